package com.quavanor.rita;

final class TrackPlaylistListener implements LiveStreamInfoTask.PlaylistListener
{
	private final Audio486287 owner;
	private final AudioItem item;

	TrackPlaylistListener(Audio486287 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo newInfo)
	{
		owner.showTrackInfo(item, newInfo);
	}

	@Override
	public final void onLoadError(String uri,
			final int errorCode)
	{
		// Only these two codes store the stream's URI on the owner; all other codes are ignored.
		if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS
				|| errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
		{
			owner.lastBadHtml = uri;
		}
	}
}
