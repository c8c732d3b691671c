/*
 * Runs when track info cannot be fetched: it takes down the track-info progress dialog and shows a
 * long toast saying the info could not be loaded.
 */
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
        activity.removeDialog(Audio486277.DIALOG_TRACK_INFO_PROGRESS);
        // Dismisses the progress dialog first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
