/*
 * Removes dialog 3 from the given Audio603356 and shows a long toast saying track info could not
 * be fetched.
 */
package com.dordalio.heniolala;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio603356 audio;
	
	TrackInfoErrorToast(Audio603356 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
