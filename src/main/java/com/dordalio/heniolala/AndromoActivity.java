/*
 * Sets up each playlist screen in a fixed order. The subclass's layout comes first, then the
 * toolbar and its Up arrow, then the status bar colour. The toolbar colour callback and the ad
 * hook follow once the posted Runnable runs. Up navigation depends on getParentClassNamesArray:
 * getParentClass walks that array, and both ParentChecker and onOptionsItemSelected use the first
 * class it can load. Subclasses override the boolean hooks to turn the toolbar, the Up arrow and
 * the window colour on or off, and call addCacheMenuEntries so that every context menu uses the
 * same item groups.
 */
package com.dordalio.heniolala;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the playlist screens: it sets the content view and the toolbar, offers Up to the
 * parent screen named in getParentClassNamesArray, tells the screen its toolbar colours and when
 * its ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /** Finds the first parent activity class that this app holds. */
  public static class ParentChecker
  {
    /**
     * True only for an AndromoActivity whose getParentClassNamesArray names at least one class
     * that Class.forName can load. With the default empty array it is never reachable.
     */
    public boolean isReachable(Activity activity, String style)
    {
      return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This must run before findViewById, since the toolbar only exists once the subclass's layout
    // is set. A layout without R.id.toolbar just skips the toolbar setup.
    setContentView();

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null && isToolbarEnabled())
    {
      setSupportActionBar(toolbar);
      // Up shows only for a screen that is not a detail screen and whose isParentReachable returns
      // true, so with the defaults here it stays hidden. getSupportActionBar is not null right
      // after setSupportActionBar.
      getSupportActionBar().setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
    }

    final TypedValue primary = new TypedValue();
    // With resolveRefs true the resolved colour is in data. -1 marks an attribute the theme does
    // not resolve, and it also skips the status bar colour below.
    final int primaryColor = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1;
    if (getHandleCustomWindowColor() && primaryColor != -1)
    {
      getWindow().setStatusBarColor(primaryColor);
    }
    getWindow().getDecorView().post(new Runnable()
    {
      @Override
      public void run()
      {
        // The Runnable can run after the screen has begun closing, so isFinishing skips both
        // callbacks in that case.
        if (!isFinishing())
        {
          // Posted: the screens colour their music controls, which their onCreate inflates after this one.
          onToolbarSwatchReady(primaryColor, -1);
          onDelayedAdLoad();
        }
      }
    });
  }

  /** Sets the screen's layout; called by onCreate before the toolbar is set up. */
  protected abstract void setContentView();

  /**
   * Subclasses must supply both analytics strings, since neither has a default here.
   */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return false;
  }

  /**
   * The default is an empty array, which makes getParentClass return null: Up is then unavailable
   * and the home item falls through to super.
   */
  public String[] getParentClassNamesArray()
  {
    return new String[0];
  }

  /** Called with the toolbar colours; -1 keeps the colour that the toolbar theme gives. */
  protected void onToolbarSwatchReady(int color, int textColor)
  {
  }

  /** Called once the screen is up and its ads may load. */
  public void onDelayedAdLoad()
  {
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /**
   * The offline-cache entries of a remote track's context menu, groups 11 to 19 with the track's position as
   * item id, as every screen's onContextItemSelected handles them.
   */
  protected static void addCacheMenuEntries(ContextMenu menu, int position)
  {
    // All nine entries carry the same item id, so a handler tells them apart by group and reads
    // the track position from the item id. For example, group 12 with id 4 means download the
    // track at position 4.
    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
    menu.add(12, position, 0, R.string.audio_context_menu_download);
    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    menu.add(14, position, 0, R.string.audio_context_menu_play);
    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
    menu.add(16, position, 0, R.string.audio_context_menu_pause);
    menu.add(17, position, 0, R.string.audio_context_menu_stop);
    menu.add(18, position, 0, R.string.audio_context_menu_restart);
    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
  }

  /**
   * This is an overload, not an override, because its parameters differ from Activity's, so the
   * framework never calls it. It returns true without touching menu.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare)
  {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The parent is looked up on every click, so a subclass's array is read fresh each time.
    final Class<?> parent = getParentClass();
    if (item.getItemId() == android.R.id.home && parent != null)
    {
      // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the parent in the task and closes
      // the screens above it instead of stacking a new copy. finish then closes this screen as
      // well.
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private Class<?> getParentClass()
  {
    for (String name : getParentClassNamesArray())
    {
      try
      {
        // Returns on the first name that loads, so the array's order is its priority order.
        return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
        // Not part of this app: try the next one.
      }
    }
    // Reached for an empty array or when no name loads.
    return null;
  }
}
