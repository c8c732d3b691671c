package com.quavanor.rita;

import android.widget.Toast;

/**
 * Fallback Runnable to be used if an error occurs in which nothing can be done 
 * other than dismissing the dialog and Toasting the fact. 
 */
final class TrackInfoErrorNotifier implements Runnable {
	
	private final Audio486280 owner;
	
	TrackInfoErrorNotifier(Audio486280 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only dismisses the dialog. Unlike the other handlers, it drops neither the pending task
		// nor the pending item.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
