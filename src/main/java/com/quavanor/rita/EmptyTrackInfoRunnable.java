/*
 * Runs on the owning activity to show the track info dialog for an item that has no stream
 * details. It closes the loading dialog and drops the task and pending-item references. It takes
 * the title and description from the item, blanks the other fields, and opens the info dialog.
 */
package com.quavanor.rita;

/**
 * This matches Audio486282_TrackInfoLoadedCallback with null info, except that
 * the pending item is dropped before the fields are set.
 */
final class EmptyTrackInfoRunnable implements Runnable
{
    private final Audio486282 owner;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio486282 activity, AudioItem currentItem)
    {
        owner = activity;
        item = currentItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio486282.DIALOG_TRACK_INFO_LOADING);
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
        owner.showDialog(Audio486282.DIALOG_TRACK_INFO);
    }
}
