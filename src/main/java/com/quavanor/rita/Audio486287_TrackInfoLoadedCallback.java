/*
 * TrackInfoCallback for one Audio486287 track that fills the owner's shared track-info fields from
 * the track and the lookup result. It then resets scrolling, marks the dialog as showing and
 * clears the pending item. Finally it opens TRACK_INFO_DIALOG.
 */
package com.quavanor.rita;

final class Audio486287_TrackInfoLoadedCallback implements TrackInfoCallback
{
	private final Audio486287 owner;
	private final AudioItem item;

	Audio486287_TrackInfoLoadedCallback(Audio486287 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Removes the progress dialog and drops the pending task before the track-info dialog is shown.
		owner.removeDialog(Audio486287.TRACK_INFO_PROGRESS);
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;
		
		// A null trackInfo clears artist, album and year, so no values from the previous track
		// remain.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Blanked on every call, since this callback never has stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		// Cleared only after all fields are written, right before the dialog is shown.
		owner.clearPendingTrackInfoItem();
		owner.showDialog(Audio486287.TRACK_INFO_DIALOG);
	}
}
