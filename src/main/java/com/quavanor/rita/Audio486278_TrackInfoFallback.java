package com.quavanor.rita;

final class Audio486278_TrackInfoFallback implements Runnable {

	final Audio486278 this$0;
	final AudioItem val$item;
	
	Audio486278_TrackInfoFallback(Audio486278 audio486278, AudioItem audioitem) {
		this$0 = audio486278;
		val$item = audioitem;
	}
	@Override
	public final void run() {
		// Shows only the item's title and description; artist, album, year and Shoutcast text are
		// blank.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.clearPendingTrackInfoItem();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Fields are assigned before this call copies them.
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
