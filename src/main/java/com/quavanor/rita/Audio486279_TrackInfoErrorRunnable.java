/*
 * Runnable that reports a failed track-info lookup for an Audio486279 owner by closing dialog 3
 * and showing the unable_to_get_track_info message as a long toast.
 */
package com.quavanor.rita;

import android.widget.Toast;

final class Audio486279_TrackInfoErrorRunnable implements Runnable
{
  /**
   * Constructor
   */
  Audio486279_TrackInfoErrorRunnable(Audio486279 owner)
  {
    this.owner = owner;
  }

  /**
   * Remove the track info progress dialog and toast R.string.unable_to_get_track_info.
   */
  @Override
  public final void run()
  {
    // Only dialog 3 is removed. The track info fields are left unchanged.
    owner.removeDialog(3);
    // The owner itself serves as the Context for the toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  /**
   * As caller of this constructor
   */
  private final Audio486279 owner;
}
