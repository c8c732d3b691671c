/*
 * Runnable that opens the Audio486283 track-info dialog for one track without metadata. Title and
 * description come from the track, and artist, album, year and stream are blanked. Before filling
 * the fields, it closes dialog 3 and clears the owner's task and pending item. Afterwards it
 * resets scrolling and sets showingTrackInfo before showing dialog 2.
 */
package com.quavanor.rita;

final class Audio486283_TrackInfoFallback implements Runnable {

    final Audio486283 owner;
    private final AudioItem item;

    Audio486283_TrackInfoFallback(final Audio486283 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the metadata callback without metadata, but here the pending item is
        // dropped before the fields are filled in.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
