package com.quavanor.rita;

final class Audio486283_TrackInfoFallback implements Runnable {

    final Audio486283 this$0;
    private final AudioItem paramTrack;

    Audio486283_TrackInfoFallback(final Audio486283 this$0, final AudioItem paramTrack) {
        this.this$0 = this$0;
        this.paramTrack = paramTrack;
    }

    @Override
    public final void run() {
        // Same result as the metadata callback without metadata, but here clearPendingTrackInfoItem
        // runs before the fields are filled in.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.trackInfoTitle = this.paramTrack.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.paramTrack.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
