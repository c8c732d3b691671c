package com.quavanor.rita;

final class AudioInfoReadyRunnable implements Runnable {
    final Audio486286 outer;
    final AudioItem item;

    AudioInfoReadyRunnable( final Audio486286 audio , final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * This matches AudioInfoResultHandler with no info: artist, album, year and shoutcast stay
     * empty. Unlike it, the dialog is reset before the fields are filled.
     */
    @Override
    public final void run() {
        final String track;
        this.outer.removeDialog(3);

        Audio486286.clearTrackInfoTask(this.outer);

        Audio486286.clearPendingTrackInfoItem(this.outer);

        track = this.item.title;

        this.outer.trackInfoTitle = track;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";

        this.outer.trackInfoDescription = this.item.description;

        Audio486286.resetTrackInfoScroll(this.outer);

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
