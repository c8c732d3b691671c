package com.quavanor.rita;

final class ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {
    final Audio486277 activity;
    final AudioItem item;

    ShoutcastListener(Audio486277 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(String uri, int errorCode)
    {
        // Only these two codes keep the stream's URI on the activity. Other errors are ignored
        // here.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS || errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
        {
            activity.lastBadHtml = uri;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }
}
