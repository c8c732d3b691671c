/*
 * TrackInfoCallback for one Audio486283 track that shows the track-info dialog once its metadata
 * lookup ends, with or without a result. The track given at construction supplies title and
 * description, and the result supplies artist, album and year. All of them go into the owner's
 * shared trackInfo fields before dialog 2 is shown. The owner's task and pending item are both
 * cleared along the way.
 */
package com.quavanor.rita;

final class Audio486283_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio486283 owner;
    private final AudioItem item;

    Audio486283_TrackInfoLoadedCallback(final Audio486283 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackMetadata) {
        // The progress dialog is removed before the track-info dialog is filled in and shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // Without metadata the fields are set to empty strings, so no values from an earlier track
        // remain on screen.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared on every call; this path never fills in the stream field.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // showingTrackInfo is set and the pending item dropped only after every field is written,
        // just before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(2);
    }
}
