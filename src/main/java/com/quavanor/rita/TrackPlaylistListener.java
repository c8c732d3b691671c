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
	public final void onLoadError(String currentHtml,
			final int errorCode)
	{
		// Only codes -3 and -1 store the HTML on the owner; all other codes are ignored.
		if (errorCode == -3
				|| errorCode == -1)
		{
			owner.lastBadHtml = currentHtml;
		}
	}
}
