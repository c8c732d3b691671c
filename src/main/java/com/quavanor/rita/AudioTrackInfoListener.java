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
    public final void onLoadError(String uri, final int errorCode) {
        // The URI is kept in lastBadHtml only for error codes ERROR_BAD_ADDRESS and
        // ERROR_NOT_SHOUTCAST. Other codes are ignored.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS
                || errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST) {
            this.outer.lastBadHtml = uri;
        }
    }
}
