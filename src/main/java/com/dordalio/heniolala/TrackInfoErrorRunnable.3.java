package com.dordalio.heniolala;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio603342 audio;

  TrackInfoErrorRunnable(Audio603342 audio)
  {
    this.audio = audio;
  }

  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
