package com.quavanor.rita;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	
	private final Audio486280 owner;
	private final AudioItem item;
	
	/**
	 * @param owner - The outer instance.
	 * @param item - The title track that the info was retrieved for.
	 */
	TrackInfoLoadCallback(Audio486280 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		// The dialog is dismissed and the pending task dropped before the owner's track fields are
		// overwritten.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;

		// Without info the title and description still show, with empty strings rather than nulls
		// for artist, album and year.
		if(trackInfo != null) {

			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		// The flag is set before the pending item is dropped and the info dialog is shown.
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
