/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be read. No
 * track-info field changes.
 */
package com.dordalio.heniolala;

import android.widget.Toast;

final class Audio603321_TrackInfoErrorRunnable implements Runnable {
	final Audio603321 owner;
	Audio603321_TrackInfoErrorRunnable(Audio603321 audio) {
		owner=audio;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	}

}
