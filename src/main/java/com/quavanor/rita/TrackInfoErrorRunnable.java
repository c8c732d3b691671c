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
        // Dismisses the loading dialog and shows a toast instead of the track info dialog.
        owner.removeDialog(Audio486282.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
