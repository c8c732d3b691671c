/*
 * Relays a live-stream lookup's outcome to the owner. A result goes to onTrackInfoLoaded together
 * with the item captured at construction, because the callback itself carries only the info.
 */
package com.quavanor.rita;

final class Audio486278_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {

	final Audio486278 owner;
	final AudioItem item;
	
	Audio486278_ShoutcastListener(Audio486278 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.onTrackInfoLoaded(item, info);
	}
	@Override
	public final void onLoadError(String uri, int errorCode) {
		// Only these two codes keep the URI; other errors are ignored.
		if(errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS || errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
			owner.lastBadHtml = uri;
	}
}
