/*
 * Negative input shows as 0:00, partial seconds are dropped, and minutes never roll over into
 * hours, so 3600000 gives "60:00".
 */
package com.dordalio.heniolala;

import java.util.Locale;

/** Formats a playback time for the music controls. */
public final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 754000 gives "12:34". */
  public static String format(int millis)
  {
    final int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
