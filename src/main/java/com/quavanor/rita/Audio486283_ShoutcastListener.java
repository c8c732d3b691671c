/*
 * Forwards a LiveStreamInfoTask result for one Audio486283 track. Info goes to owner.showTrackInfo
 * together with the track fixed at construction. On ERROR_BAD_ADDRESS or ERROR_NOT_SHOUTCAST, the
 * failing URI is stored in owner.lastBadHtml.
 */
package com.quavanor.rita;

/**
 * Passes live stream info for one track back to the activity.
 */
final class Audio486283_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {

    final Audio486283 owner;
    private final AudioItem item;

    Audio486283_ShoutcastListener(final Audio486283 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onLoadError(final String uri, final int errorCode) {
        // Keep the stream's URI for these error codes.
        switch (errorCode) {
            case LiveStreamInfoTask.ERROR_BAD_ADDRESS:
            case LiveStreamInfoTask.ERROR_NOT_SHOUTCAST: {
                // Only the latest URI is kept; each matching error overwrites the previous one.
                this.owner.lastBadHtml = uri;
            }
            // Other error codes leave lastBadHtml as it was.
            default: {}
        }
    }
}
