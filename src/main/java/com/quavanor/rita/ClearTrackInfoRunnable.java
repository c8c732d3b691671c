package com.quavanor.rita;

/**
 * Shows only the item's own title and description, with every fetched field blanked. Dialog 3 is
 * replaced by dialog 2.
 */
final class ClearTrackInfoRunnable
    implements Runnable
{
    final Audio486277 activity;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio486277 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio486277.clearTrackInfoTask(activity);
        // Here the overlay is updated before showingTrackInfo is set, unlike in
        // TrackInfoLoadedCallback.
        Audio486277.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio486277.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
