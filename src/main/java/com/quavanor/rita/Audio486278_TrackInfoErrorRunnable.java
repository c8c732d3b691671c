package com.quavanor.rita;

import android.widget.Toast;

final class Audio486278_TrackInfoErrorRunnable
    implements Runnable
{

  final Audio486278 this$0;

  Audio486278_TrackInfoErrorRunnable(Audio486278 audio486278)
  {
    this$0 = audio486278;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
