package com.quavanor.rita;

import android.widget.Toast;

final class UnableToLoadTrackInfoRunnable
    implements Runnable
{
    final Audio486277 activity;

    UnableToLoadTrackInfoRunnable(Audio486277 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dismisses dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
