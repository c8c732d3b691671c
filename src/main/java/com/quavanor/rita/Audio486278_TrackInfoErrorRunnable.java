/*
 * Runnable that ends a track-info load on the owner with the unable_to_get_track_info toast
 * instead of a result dialog.
 */
package com.quavanor.rita;

import android.widget.Toast;

final class Audio486278_TrackInfoErrorRunnable
    implements Runnable
{

  final Audio486278 owner;

  Audio486278_TrackInfoErrorRunnable(Audio486278 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio486278.DIALOG_TRACK_INFO_PROGRESS);
    // The progress dialog is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
