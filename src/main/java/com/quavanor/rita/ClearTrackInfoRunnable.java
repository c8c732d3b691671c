package com.quavanor.rita;

/**
 * Shows only the item's own title and description, with every fetched field blanked. The progress
 * dialog is replaced by the track-info dialog.
 */
final class ClearTrackInfoRunnable
    implements Runnable
{
    final Audio486277 activity;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio486277 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio486277.DIALOG_TRACK_INFO_PROGRESS);
        Audio486277.clearTrackInfoTask(activity);
        // Here the pending item is dropped before the fields are set, unlike in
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
        activity.showDialog(Audio486277.DIALOG_TRACK_INFO);
    }
}
