/*
 * TrackInfoCallback for one Audio486282 track. When the metadata lookup ends, it closes
 * DIALOG_TRACK_INFO_LOADING and clears the owner's task. It copies the track's title and
 * description and the lookup's artist, album and year into the owner's fields. Then it resets
 * scrolling, sets showingTrackInfo, drops the pending item and opens DIALOG_TRACK_INFO.
 */
package com.quavanor.rita;

final class Audio486282_TrackInfoLoadedCallback implements TrackInfoCallback
{
    private final Audio486282 owner;
    private final AudioItem item;

    Audio486282_TrackInfoLoadedCallback(Audio486282 activity, AudioItem currentItem)
    {
        owner = activity;
        item = currentItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // The loading dialog is removed first. The fields are filled before the track-info dialog
        // is shown, so the dialog shows them.
        owner.removeDialog(Audio486282.DIALOG_TRACK_INFO_LOADING);
        owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;
        // Null info blanks artist, album and year, so values from an earlier track are not shown.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream field is blanked on every call, since this path has no stream info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, just before the dialog opens.
        owner.clearPendingTrackInfoItem();
        owner.showDialog(Audio486282.DIALOG_TRACK_INFO);
    }
}
