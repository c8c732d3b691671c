package com.quavanor.rita;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio486282 owner;

    TrackInfoErrorRunnable(Audio486282 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a toast instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
