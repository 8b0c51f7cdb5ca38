/*
 * Checks the home list and the Up navigation screens get from AndromoActivity. The first test
 * builds Activity000, matches each row to the string named by SCREENS[i] plus "_activity_title"
 * and taps a row; the second builds the nested Screen with a parent list the test sets beforehand,
 * to see when Up is shown and handled.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
  /** A screen whose parent names are set by the test. */
  public static class Screen extends AndromoActivity
  {
    /**
     * Static so the test can set it before Robolectric creates the activity; each build reads
     * whatever was set last.
     */
    static String[] parents;

    @Override
    protected void setContentView()
    {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
      return "Screen";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
      // Decided by ParentChecker with "material" against the parent names returned below.
      return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
      return parents;
    }
  }

  @Test
  public void homeListsTheEightScreensAndOpensTheOneTapped()
  {
    final Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
    final ListView list = home.getListView();
    // One row per entry of Activity000.SCREENS, checked one by one below.
    assertEquals(8, list.getAdapter().getCount());
    for (int i = 0; i < 8; i++)
    {
      final int title = home.getResources().getIdentifier(Activity000.SCREENS[i] + "_activity_title", "string", home.getPackageName());
      assertEquals(home.getString(title), list.getAdapter().getItem(i));
    }

    // Tapping position 2 must start the activity for the third screen.
    shadowOf(list).performItemClick(2);
    final Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals("com.dordalio.heniolala.Audio603301", started.getComponent().getClassName());
  }

  @Test
  public void upIsOfferedOnlyWhereTheParentExists()
  {
    // The first name has no class; Up is still offered because a later name, Activity000, exists,
    // and it is that one Up opens.
    Screen.parents = new String[] { "com.dordalio.heniolala.Missing", "com.dordalio.heniolala.Activity000" };
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    ActionBar bar = screen.getSupportActionBar();
    assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    final MenuItem home = new RoboMenuItem(android.R.id.home);
    assertTrue(screen.onOptionsItemSelected(home));
    assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

    // With only a missing parent, Up is neither shown nor handled.
    Screen.parents = new String[] { "com.dordalio.heniolala.Missing" };
    screen = Robolectric.buildActivity(Screen.class).setup().get();
    assertFalse((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertFalse(screen.onOptionsItemSelected(home));
  }
}
