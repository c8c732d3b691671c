package com.quavanor.rita;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable
{
	private final Audio486287 owner;

	TrackInfoFailedToast(Audio486287 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes the progress dialog but, unlike the other outcomes, leaves the pending task set.
		owner.removeDialog(Audio486287.TRACK_INFO_PROGRESS);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
