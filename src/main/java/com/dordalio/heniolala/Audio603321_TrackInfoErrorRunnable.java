package com.dordalio.heniolala;

import android.widget.Toast;

final class Audio603321_TrackInfoErrorRunnable implements Runnable {
	final Audio603321 outer;
	Audio603321_TrackInfoErrorRunnable(Audio603321 audio) {
		outer=audio;
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	}

}
