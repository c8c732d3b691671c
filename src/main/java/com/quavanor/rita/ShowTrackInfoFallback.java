package com.quavanor.rita;

// Shows the track info without the details from the callback

final class ShowTrackInfoFallback implements Runnable
{
	private final Audio486287 owner;
	private final AudioItem item;

	ShowTrackInfoFallback(Audio486287 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as Audio486287_TrackInfoLoadedCallback with null track info, except that
		// the pending item is dropped before the fields are filled.
		owner.removeDialog(Audio486287.TRACK_INFO_PROGRESS);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.showDialog(Audio486287.TRACK_INFO_DIALOG);
	}
}
