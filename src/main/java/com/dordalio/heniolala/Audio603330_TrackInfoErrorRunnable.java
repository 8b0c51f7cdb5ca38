package com.dordalio.heniolala;

import android.widget.Toast;

final class Audio603330_TrackInfoErrorRunnable implements Runnable {
    final Audio603330 outer;

    Audio603330_TrackInfoErrorRunnable(final Audio603330 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
