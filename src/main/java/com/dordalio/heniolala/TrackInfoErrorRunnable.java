package com.dordalio.heniolala;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio603290 domain) {
        $outer = domain;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast, so the toast is not shown over it.
        $outer.removeDialog(3);
        Toast.makeText($outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio603290 $outer;
}
