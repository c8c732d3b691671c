package com.quavanor.rita;

/**
 * Fills the track-info fields from item and the fetched trackinfo, then replaces dialog 3 with
 * dialog 2.
 */
final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio486277 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio486277 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio486277.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings, not null.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio486277.resetTrackInfoScroll(activity);
        // The flag is set before clearPendingTrackInfoItem runs.
        activity.showingTrackInfo = true;
        Audio486277.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
