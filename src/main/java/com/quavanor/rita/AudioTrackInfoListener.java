package com.quavanor.rita;

final class AudioTrackInfoListener implements LiveStreamInfoTask.PlaylistListener {
    final Audio486286 outer;

    final AudioItem item;

    AudioTrackInfoListener( final Audio486286 audio , final AudioItem item) {
        this.outer = audio;

        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.outer.applyTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadError(String msg, final int error_code) {
        // The message is kept in lastBadHtml only for error codes -3 and -1. Other codes are
        // ignored.
        if (error_code == -3
                || error_code == -1) {
            this.outer.lastBadHtml = msg;
        }
    }
}
