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
     * empty. Unlike it, the pending track is dropped before the fields are filled.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(Audio486286.DIALOG_GETTING_TRACK_INFO);

        Audio486286.clearTrackInfoTask(this.outer);

        Audio486286.clearPendingTrackInfoItem(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";

        this.outer.trackInfoDescription = this.item.description;

        Audio486286.resetTrackInfoScroll(this.outer);

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio486286.DIALOG_TRACK_INFO);
    }
}
