/*
 * Handles a failed track-info read for an Audio603330 screen by closing dialog 3 and showing a
 * long toast. The screen's track fields stay as they were.
 */
package com.dordalio.heniolala;

import android.widget.Toast;

final class Audio603330_TrackInfoErrorRunnable implements Runnable {
    final Audio603330 owner;

    Audio603330_TrackInfoErrorRunnable(final Audio603330 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
