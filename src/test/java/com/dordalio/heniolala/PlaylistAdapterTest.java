/*
 * Builds a RecyclerView inside a plain activity, fills it through PlaylistAdapter with
 * Audio603279's four tracks, lays it out by hand at a fixed size and reads the rows. The Host
 * activity records every callback the adapter makes as a string in calls, so the order of taps,
 * menu building and menu selection is compared as one list.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows a screen's list shows, and that a tap and a long press reach the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
  /** Stands for a playlist screen: it implements the adapter's callbacks as the screens do. */
  public static class Host extends Activity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
  {
    /**
     * One entry per callback, holding the position or the selected item's group and id.
     */
    final List<String> calls = new ArrayList<>();
    RecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      recycler = new RecyclerView(this);
      recycler.setLayoutManager(new LinearLayoutManager(this));
      setContentView(recycler);
    }

    @Override
    public void onItemClick(int position)
    {
      calls.add("click " + position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
      calls.add("menu " + position);
      // Group 6, with the row position as item id, lets the selection callback report which row
      // the menu came from.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
      calls.add("selected " + item.getGroupId() + "/" + item.getItemId());
      return true;
    }
  }

  @Test
  public void rowsShowTheTracksAndReportTapsAndContextMenus()
  {
    final Host host = Robolectric.buildActivity(Host.class).setup().get();
    final Playlist playlist = new Playlist.PlaylistBuilder(host).fromResources(host, R.array.Audio603279_track_files,
        R.array.Audio603279_track_titles, R.array.Audio603279_track_descriptions, R.array.Audio603279_track_types).build();
    playlist.setCurrentIndex(1);
    // The host serves as context, click listener and menu listener.
    final PlaylistAdapter adapter = new PlaylistAdapter(host, host, host, playlist, R.layout.audio_list_row_audio603279);
    host.recycler.setAdapter(adapter);
    // Measuring and laying out explicitly makes the recycler create its child rows.
    layOut(host.recycler);

    assertEquals(4, host.recycler.getChildCount());
    final View row = host.recycler.getChildAt(1);
    assertEquals("Morning Bells", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
    assertEquals("A file on the audio host",
        ((TextView) row.findViewById(R.id.row_description)).getText().toString());
    // Row 1 is activated because it is the playlist's current index.
    assertTrue(row.isActivated());
    assertFalse(host.recycler.getChildAt(2).isActivated());
    assertEquals("AudioHost Live", adapter.getItem(2).title);
    // An index past the last of four tracks gives null.
    assertEquals(null, adapter.getItem(4));

    host.recycler.getChildAt(2).performClick();
    // The long press builds the menu for row 3 and returns true.
    assertTrue(host.recycler.getChildAt(3).performLongClick());
    assertEquals("[click 2, menu 3]", host.calls.toString());

    // The menu the long press built delivers its items to the activity, though the screens never
    // call registerForContextMenu.
    host.calls.clear();
    assertTrue(host.recycler.getChildAt(3).showContextMenu());
    // Item id 3, set from the row position in onCreateItemContextMenu, selects that item.
    assertTrue(host.getWindow().performContextMenuIdentifierAction(3, 0));
    assertEquals("[menu 3, selected 6/3]", host.calls.toString());

    // A null playlist leaves no rows after the next layout.
    adapter.setPlaylist(null);
    layOut(host.recycler);
    assertEquals(0, host.recycler.getChildCount());
  }

  private static void layOut(View view)
  {
    // A fixed 480 by 800 size holds all four rows.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 800);
  }
}
