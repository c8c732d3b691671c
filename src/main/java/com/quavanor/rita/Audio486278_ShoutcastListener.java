package com.quavanor.rita;

final class Audio486278_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {

	final Audio486278 this$0;
	final AudioItem val$item;
	
	Audio486278_ShoutcastListener(Audio486278 audio486278, AudioItem audioitem) {
		this$0 = audio486278;
		val$item = audioitem;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		this$0.onTrackInfoLoaded(val$item, shoutcastinfo);
	}
	@Override
	public final void onLoadError(String s, int i) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if(i == -3 || i == -1)
			this$0.lastTrackInfoHtml = s;
	}
}
