package com.quavanor.rita;

final class TrackPlaylistListener implements PlaylistClient.PlaylistListener
{
	private final Audio486287 owner;
	private final AudioItem item;

	TrackPlaylistListener(Audio486287 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo newInfo)
	{
		owner.updateTrackInfo(item, newInfo);
	}

	@Override
	public final void onError(String currentHtml,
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
