/*
 * Runnable that ends a track-info load when no tags could be read. It clears the owner's progress
 * dialog, task and pending item, fills the info fields from the item alone, and opens the info
 * dialog scrolled to the top.
 */
package com.quavanor.rita;

final class Audio486278_TrackInfoFallback implements Runnable {

	final Audio486278 owner;
	final AudioItem item;
	
	Audio486278_TrackInfoFallback(Audio486278 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// Shows only the item's title and description; artist, album, year and Shoutcast text are
		// blank.
		owner.removeDialog(Audio486278.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio486278.DIALOG_TRACK_INFO);
	}
}
