package com.quavanor.rita;

/**
 * Fallback Runnable in which just the title and description of the item are shown.
 */
final class TrackInfoFallback implements Runnable {
	
	private final Audio486280 owner;
	private final AudioItem item;
	
	/**
	 * @param owner - The outer instance.
	 * @param item - The title track that the info is being retrieved for.
	 */
	TrackInfoFallback(Audio486280 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		// Gives the same result as a load callback with null info, except the pending item is
		// dropped before the fields are set.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
