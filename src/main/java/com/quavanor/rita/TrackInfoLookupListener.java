package com.quavanor.rita;

import com.quavanor.rita.LiveStreamInfoTask.PlaylistListener;

/**
 * Receives the results of a Shoutcast info lookup for an item.
 */
final class TrackInfoLookupListener implements PlaylistListener {

	private final Audio486280 owner;
	private final AudioItem item;
	
	/**
	 * @param owner - The outer instance.
	 * @param item - The item that the lookup is for.
	 */
	TrackInfoLookupListener(Audio486280 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onLoadError(String uri, int errorCode) {
		// Only these two codes keep the stream's URI on the owner. The URI is dropped for every
		// other code.
		if(errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS || errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST) {
			owner.lastBadHtml = uri;
		}
	}
}
