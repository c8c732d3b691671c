package com.quavanor.rita;

final class PlaylistLoadListener implements LiveStreamInfoTask.PlaylistListener
{
    private final Audio486282 owner;
    private final AudioItem item;

    PlaylistLoadListener(Audio486282 activity, AudioItem current)
    {
        owner = activity;
        item = current;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String uri, int errorCode)
    {
        // Only these two codes keep the stream's URI on the owner; all other codes are ignored.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS ||
                errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
        {
            owner.lastBadHtml = uri;
        }
    }
}
