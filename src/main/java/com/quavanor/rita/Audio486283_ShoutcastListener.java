package com.quavanor.rita;

/**
 * Passes live stream info for one track back to the activity.
 */
final class Audio486283_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {

    final Audio486283 this$0;
    private final AudioItem paramTrack;

    Audio486283_ShoutcastListener(final Audio486283 this$0, final AudioItem paramTrack) {
        this.this$0 = this$0;
        this.paramTrack = paramTrack;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.paramTrack, shoutcastInfo);
    }

    @Override
    public final void onLoadError(final String s, final int n) {
        // Keep the response text for these error codes.
        switch (n) {
            case -3:
            case -1: {
                // Only the latest text is kept; each matching error overwrites the previous one.
                this.this$0.lastBadHtml = s;
            }
            default: {}
        }
    }
}
