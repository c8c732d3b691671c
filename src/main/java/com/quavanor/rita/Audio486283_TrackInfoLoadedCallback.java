package com.quavanor.rita;

final class Audio486283_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio486283 this$0;
    private final AudioItem paramTrack;

    Audio486283_TrackInfoLoadedCallback(final Audio486283 this$0, final AudioItem paramTrack) {
        this.this$0 = this$0;
        this.paramTrack = paramTrack;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackMetadata) {
        // Dialog 3 is removed before dialog 2 is filled in and shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.paramTrack.title;
        // Without metadata the fields are set to empty strings, so no values from an earlier track
        // remain on screen.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared on every call; this path never fills in the stream field.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.paramTrack.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
