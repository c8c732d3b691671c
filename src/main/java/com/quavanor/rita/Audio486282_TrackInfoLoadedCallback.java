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
        // Dialog 3 is removed first. The fields are filled before resetTrackInfoScroll and
        // showDialog(2), so the dialog shows them.
        owner.removeDialog(3);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
}
