package com.quavanor.rita;

final class ShoutcastListener implements LiveStreamInfoTask.PlaylistListener {
    final Audio486277 activity;
    final AudioItem item;

    ShoutcastListener(Audio486277 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the returned HTML on the activity. Other errors are ignored
        // here.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }
}
