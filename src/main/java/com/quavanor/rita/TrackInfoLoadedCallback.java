package com.quavanor.rita;

/**
 * Fills the track-info fields from item and the fetched track info, then replaces the progress
 * dialog with the track-info dialog.
 */
final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio486277 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio486277 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio486277.DIALOG_TRACK_INFO_PROGRESS);
        Audio486277.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio486277.resetTrackInfoScroll(activity);
        // The flag is set before the pending item is dropped.
        activity.showingTrackInfo = true;
        Audio486277.clearPendingTrackInfoItem(activity);
        activity.showDialog(Audio486277.DIALOG_TRACK_INFO);
    }
}
