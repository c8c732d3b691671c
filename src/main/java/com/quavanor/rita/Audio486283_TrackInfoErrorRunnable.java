/*
 * Runnable an Audio486283 owner runs when a track-info lookup fails, using the owner as the
 * toast's Context.
 */
package com.quavanor.rita;

import android.widget.Toast;

final class Audio486283_TrackInfoErrorRunnable implements Runnable {

    final Audio486283 owner;

    Audio486283_TrackInfoErrorRunnable(final Audio486283 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first, then a long toast reports the failure.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
