/*
 * Repeats a callback every INTERVAL_MS on the main thread by having each run post the next one, so
 * a single removeCallbacks breaks the chain.
 */
package com.dordalio.heniolala;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed interval until stopped; the screens blink the time label with it. */
public class BlinkTimer
{
  static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable repeat = new Runnable()
  {
    @Override
    public void run()
    {
      // The tick runs before the next one is scheduled, so a tick that calls stop() is overridden
      // by the repost that follows it.
      tick.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkTimer(Runnable tick)
  {
    this.tick = tick;
  }

  /** Starts ticking, or restarts when already running. */
  public void start()
  {
    // Removing first keeps start() from running two chains at once. The first tick comes one
    // interval later, not immediately.
    handler.removeCallbacks(repeat);
    handler.postDelayed(repeat, INTERVAL_MS);
  }

  public void stop()
  {
    handler.removeCallbacks(repeat);
  }
}
