package com.dordalio.heniolala;

import android.app.Activity;
import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long "unable to get track info"
 * toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast, so the toast is not shown over it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Activity owner;
}
