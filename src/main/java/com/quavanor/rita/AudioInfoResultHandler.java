package com.quavanor.rita;

final class AudioInfoResultHandler implements TrackInfoCallback {
    final Audio486286 outer;

    final AudioItem item;

    AudioInfoResultHandler(final Audio486286 audio , final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * This replaces any earlier track info: it removes the progress dialog and clears old fields. Title and
     * description come from the item, and artist, album and year come from info, or stay empty
     * when info is null.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this.outer.removeDialog(Audio486286.DIALOG_GETTING_TRACK_INFO);

        Audio486286.clearTrackInfoTask(this.outer);

        this.outer.trackInfoTitle = this.item.title;

        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always empty for this kind of result.
        this.outer.trackInfoShoutcast = "";

        this.outer.trackInfoDescription = this.item.description;

        Audio486286.resetTrackInfoScroll(this.outer);

        this.outer.showingTrackInfo = true;
        Audio486286.clearPendingTrackInfoItem(this.outer);
        this.outer.showDialog(Audio486286.DIALOG_TRACK_INFO);
    }
}
