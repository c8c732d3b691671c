package com.quavanor.rita;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
    final Audio486286 outer;

    AudioInfoErrorRunnable( final Audio486286 audio ) {
        this.outer = audio;
    }

    /**
     * The progress dialog is removed first, then a long toast reports the failure.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(Audio486286.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
