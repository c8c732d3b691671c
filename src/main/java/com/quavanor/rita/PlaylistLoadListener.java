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
    public final void onLoadError(String html, int status)
    {
        // Only statuses -3 and -1 keep the HTML on the owner; all other statuses are ignored.
        if (status == -3 ||
                status == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}
