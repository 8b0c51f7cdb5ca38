/*
 * Builds the screen and waits for its list to load from the host. It then stops the host and
 * recreates the screen, so the list can only come from the manager's saved file. Finally it checks
 * that stopping the screen starts the manager's SAVE action.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio603330's own use of its manager: onCreate loads unless the manager is busy, onStop saves unless it is saving. */
@RunWith(RobolectricTestRunner.class)
public class Audio603330Test
{
  @Test
  public void aRecreatedScreenLoadsItsSavedListAndStoppingSavesIt() throws Exception
  {
    final ScreenJobsTest.Phone phone = new ScreenJobsTest.Phone();
    try
    {
      final ActivityController<Audio603330> screen = Robolectric.buildActivity(Audio603330.class).setup();
      phone.run(() -> rows(screen) > 3);
      // The row count after the first load, which the recreated screen must reach again.
      final int expanded = rows(screen);
      // Without the host, the recreated screen's list can only come from the manager's file.
      phone.stopHost();
      screen.recreate();
      // The loaded list is written back at once; stopping while that save runs would not save again.
      phone.run(() -> rows(screen) == expanded && Audio603330_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);

      // Pause comes before stop, as the activity lifecycle requires; onStop is where the save is
      // started.
      screen.pause().stop();
      // peekNextStartedService returns null when no service was started, and the assertion then
      // compares the action against null.
      final Intent started = shadowOf(phone.app).peekNextStartedService();
      assertEquals("com.dordalio.heniolala.Audio603330.PlaylistManager.action.SAVE",
          started == null ? null : started.getAction());
      // Finishes the activity's lifecycle before Phone is switched off.
      screen.destroy();
    }
    finally
    {
      phone.off();
    }
  }

  /**
   * Gives 0 while the RecyclerView has no adapter yet, so the wait conditions can poll before the
   * list loads.
   */
  private static int rows(ActivityController<Audio603330> screen)
  {
    final RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    return adapter == null ? 0 : adapter.getItemCount();
  }
}
