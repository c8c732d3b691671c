package com.quavanor.rita;

final class AudioInfoResultHandler implements TrackInfoCallback {
    final Audio486286 outer;

    final AudioItem item;

    AudioInfoResultHandler(final Audio486286 audio , final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * This replaces any earlier track info: it removes dialog 3 and clears old fields. Title and
     * description come from the item, and artist, album and year come from info, or stay empty
     * when info is null.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        final String track;

        this.outer.removeDialog(3);

        Audio486286.clearTrackInfoTask(this.outer);

        track = this.item.title;

        this.outer.trackInfoTitle = track;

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
        this.outer.showDialog(2);
    }
}
