/*
 * Shows a list of the playlist screens and starts the one the user taps. The SCREENS array drives
 * both steps: onCreate turns each entry into the title resource shown in the list, and
 * onListItemClick turns the tapped position back into that entry to build the activity's class
 * name.
 */
package com.dordalio.heniolala;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the playlist screens by title and opens the one tapped. */
public class Activity000 extends ListActivity
{
  /**
   * Each entry must be the simple class name of an activity in the app's package and also the
   * prefix of a string resource named entry plus "_activity_title". List positions index this
   * array.
   */
  static final String[] SCREENS = { "Audio603279", "Audio603290", "Audio603301", "Audio603312",
      "Audio603321", "Audio603330", "Audio603342", "Audio603356" };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final String[] titles = new String[SCREENS.length];
    for (int i = 0; i < SCREENS.length; i++)
    {
      // getIdentifier returns 0 when no such resource exists, and getString(0) then throws
      // Resources.NotFoundException, so one missing title stops onCreate.
      titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));
    }
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id)
  {
    // The position maps straight to SCREENS because the adapter holds titles in the same order.
    // For example, position 2 starts the package name plus ".Audio603301".
    startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
  }
}
