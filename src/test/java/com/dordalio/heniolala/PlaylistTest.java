/*
 * Checks Playlist with its builder, expander and loader on the inputs the screens use: the
 * Audio603279 resource arrays under the folder Audio603279/playlist_0, plus an AudioHost that
 * serves the m3u and pls files. The host is started once before all tests and stopped after the
 * last one. screenList and expand build a fresh playlist for each test, so no test sees another's
 * index, modes or shuffled order. The only shared state is the saved JSON file in the app's file
 * area, which savesAndLoadsTheFileWithItsAge writes, back-dates and overwrites itself.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's rules as the screens and the playlist managers use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Shared by every test in the class. Expected track URIs are built with host.url, so they match
   * whatever base the host reports.
   */
  private static AudioHost host;

  @BeforeClass
  public static void startHost() throws Exception
  {
    // Started before any test because the expansion tests fetch their playlists from it; if it
    // fails to start, the whole class fails.
    host = AudioHost.start(new File("stubs/host-files"));
  }

  @AfterClass
  public static void stopHost()
  {
    // Stopped once, after the last test, so later test classes can start their own host.
    host.stop();
  }

  private static Context context()
  {
    return RuntimeEnvironment.getApplication();
  }

  /** Audio603279's list as its onCreate builds it. */
  private static Playlist screenList()
  {
    // The folder is set on the first builder, while the mode and id are set on the builder that
    // fromResources returns. The four arrays are read in parallel, one track per index.
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context());
    builder.folder = "Audio603279/playlist_0";
    final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(context(), R.array.Audio603279_track_files,
        R.array.Audio603279_track_titles, R.array.Audio603279_track_descriptions, R.array.Audio603279_track_types);
    // SEQUENTIAL makes a fresh list play in list order until a test changes the mode.
    resourceBuilder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    resourceBuilder.id = "com.dordalio.heniolala.Audio603279";
    return resourceBuilder.build();
  }

  /** The expansion as the managers run it, on the screen's four arrays or on given ones. */
  private static Playlist expand(String[] files, String[] titles, String[] descriptions, String[] types)
  {
    // A new expander is pending. addTracks followed by build runs the whole expansion before build
    // returns, so afterwards it is neither running nor cancelled.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio603279/playlist_0");
    assertTrue(expander.isPending());
    // build returns null when a playlist URL cannot be expanded or the expander was cancelled; the
    // tests below rely on that.
    final Playlist playlist = expander.addTracks(files, titles, descriptions, types).build();
    assertFalse(expander.isRunning() || expander.isCancelled());
    return playlist;
  }

  private static String[] array(int id)
  {
    // Reads the same string arrays that fromResources reads, so expand works on exactly the
    // screen's data.
    return context().getResources().getStringArray(id);
  }

  @Test
  public void buildsFromTheScreenArraysAndIsExpandable() throws Exception
  {
    // isExpandable is checked on the raw arrays before anything is built; the built list below
    // holds a PLAYLIST_URL item at index 3.
    assertTrue(Playlist.isExpandable(context(), R.array.Audio603279_track_types, R.array.Audio603279_track_files));
    final Playlist playlist = screenList();
    // Before expansion the list has one item per array entry: asset, remote file, live stream and
    // playlist URL at indices 0 to 3.
    assertEquals(4, playlist.size());
    final AudioItem asset = playlist.getItem(0);
    assertTrue(asset.isAsset() && !asset.isShareable() && !asset.isCacheable());
    // The asset is found under the playlist's folder, as the screens open it.
    assertTrue(context().getAssets().open(playlist.folder + "/" + asset.uri).read() >= 0);
    assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).isShareable());
    assertTrue(playlist.getItem(2).type.isLiveStream() && !playlist.getItem(2).isCacheable());
    assertEquals(AudioItem.TrackType.PLAYLIST_URL, playlist.getItem(3).type);
    // An index past the end gives null rather than throwing. A new list has no current track, so
    // its index is -1.
    assertNull(playlist.getItem(4));
    assertEquals(-1, playlist.getCurrentIndex());
    // indexOfUri matches the item's uri string, so the stream's address is found at index 2.
    assertEquals(2, playlist.indexOfUri("http://localhost:18080/stream"));

    // Screens keep the item in their saved state.
    final Parcel parcel = Parcel.obtain();
    // The item goes through a Parcel as saved state would. The data position must be rewound to 0
    // before it can be read back.
    parcel.writeParcelable(playlist.getItem(1), 0);
    parcel.setDataPosition(0);
    final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
    // The copy is a different object, but isSame and indexOf compare by content, so it is still
    // found at index 1; neither the empty item nor null counts as the same.
    assertNotSame(playlist.getItem(1), copy);
    assertTrue(AudioItem.isSame(copy, playlist.getItem(1)) && playlist.indexOf(copy) == 1);
    assertFalse(AudioItem.empty().isSameAs(copy) || AudioItem.isSame(null, copy));
  }

  @Test
  public void expandsTheM3uAndPlsOfTheHost()
  {
    // The three items before the playlist URL are kept, and the URL at index 3 is replaced by the
    // host's three files: 3 + 3 = 6 items.
    final Playlist expanded = expand(array(R.array.Audio603279_track_files), array(R.array.Audio603279_track_titles),
        array(R.array.Audio603279_track_descriptions), array(R.array.Audio603279_track_types));
    assertEquals(6, expanded.size());
    // The expanded list keeps the expander's folder, so asset items still open from there.
    assertEquals("Audio603279/playlist_0", expanded.folder);
    assertEquals("Morning Bells", expanded.getItem(1).title);
    final String[] titles = {"Evening Tide", "Morning Bells", "Night Train"};
    for (int i = 0; i < 3; i++)
    {
      // The expanded items start at index 3 in the playlist's order. Each uri lies under /files/
      // and is named after its title with spaces turned into underscores, for example Morning
      // Bells gives /files/Morning_Bells.wav. All three are cacheable and share one description.
      final AudioItem track = expanded.getItem(3 + i);
      assertEquals(titles[i], track.title);
      assertEquals(host.url("/files/" + titles[i].replace(' ', '_') + ".wav"), track.uri);
      assertTrue(track.isCacheable());
      assertEquals("Every file the audio host serves", track.description);
    }

    // A list made only of the pls URL expands to just its three files, so Night Train lands at
    // index 2.
    final Playlist pls = expand(new String[] {host.url("/playlist.pls")}, new String[] {"pls"}, new String[] {"d"},
        new String[] {"playlist_url"});
    assertEquals(3, pls.size());
    assertEquals("Night Train", pls.getItem(2).title);
    assertEquals(host.url("/files/Night_Train.wav"), pls.getItem(2).uri);
  }

  @Test
  public void anUnreachablePlaylistFailsTheExpansion()
  {
    // The managers turn a null playlist into ERROR_EXPANDING.
    assertNull(expand(new String[] {"a.wav", "http://localhost:1/list.m3u"}, new String[] {"a", "b"},
        new String[] {"", ""}, new String[] {"asset", "playlist_url"}));
    // Whether the address cannot be reached or the host lacks the file, the whole result is null,
    // even when other items, such as the asset above, were fine.
    assertNull(expand(new String[] {host.url("/missing.m3u")}, new String[] {"b"}, new String[] {""},
        new String[] {"playlist_url"}));

    // Cancelling before addTracks makes build return null, and the expander stays cancelled
    // afterwards.
    final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "folder");
    cancelled.cancel();
    assertNull(cancelled.addTracks(new String[] {"a.wav"}, new String[] {"a"}, new String[] {""},
        new String[] {"asset"}).build());
    assertTrue(cancelled.isCancelled());
  }

  @Test
  public void savesAndLoadsTheFileWithItsAge() throws Exception
  {
    // The repeat mode, shuffle mode, current index and shuffled order are all set before saving,
    // so the reload can be checked for each of them.
    final Playlist playlist = screenList();
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    playlist.shuffle();
    // Saved under that file name in the app's file area; getFileStreamPath below points at the
    // same file.
    new Playlist.PlaylistLoader(playlist).save(context(), "Audio603279_playlist.json");

    // A new loader is pending. open reads the file and sets timestamp from the file's modification
    // time, and read then builds the playlist.
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    assertTrue(loader.isPending());
    final long now = System.currentTimeMillis();
    loader.open(context(), "Audio603279_playlist.json");
    assertFalse(loader.isFailed() || loader.isCancelled());
    // 86400000 ms is one day; the file that was just written must be between 0 and one day old.
    assertTrue(now - loader.timestamp >= 0 && now - loader.timestamp < 86400000L);
    final Playlist loaded = loader.read(context());
    // The reloaded list matches the original in items, content and shuffled order, and it keeps
    // the repeat mode and the file list.
    assertTrue(loaded.matches(playlist) && loaded.isSameAs(playlist) && loaded.hasSameOrder(playlist));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertArrayEquals(playlist.files, loaded.files);

    // A file saved two days ago is older than the managers' one-day age.
    final File file = context().getFileStreamPath("Audio603279_playlist.json");
    // Only the modification time changes, so open still succeeds, and now minus timestamp comes to
    // about 172800000 ms.
    assertTrue(file.setLastModified(now - 2 * 86400000L));
    final Playlist.PlaylistLoader stale = new Playlist.PlaylistLoader();
    stale.open(context(), "Audio603279_playlist.json");
    assertTrue(System.currentTimeMillis() - stale.timestamp > 86400000L);

    try
    {
      // This name was never saved, so open throws FileNotFoundException.
      new Playlist.PlaylistLoader().open(context(), "Audio603290_playlist.json");
      fail("a missing file must throw FileNotFoundException (NOT_FOUND)");
    }
    catch (FileNotFoundException expected)
    {
    }
    // Overwriting the JSON with text that is not a playlist makes open throw IOException and
    // leaves the loader failed.
    try (FileWriter writer = new FileWriter(file))
    {
      writer.write("#EXTM3U");
    }
    final Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
    try
    {
      broken.open(context(), "Audio603279_playlist.json");
      fail("a file that holds no playlist must throw IOException (ERROR_LOADING)");
    }
    catch (IOException expected)
    {
    }
    assertTrue(broken.isFailed());

    final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
    // A loader set to CANCELLED before open stays cancelled: open does not throw, and read returns
    // null.
    cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    cancelled.open(context(), "Audio603279_playlist.json");
    assertTrue(cancelled.isCancelled() && cancelled.read(context()) == null);
  }

  @Test
  public void advancesByRepeatMode()
  {
    final Playlist playlist = screenList();
    // With no current track (-1), a manual advance starts at 0. Calling previous at 0 stays at 0
    // when repeat is off.
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertTrue(playlist.isCurrentIndex(0));
    playlist.previous();
    assertEquals(0, playlist.getCurrentIndex());

    // OFF: the last track is the end.
    playlist.setCurrentIndex(2);
    // From index 2, completing moves to 3 and returns true. Completing the last track returns
    // false and leaves the index at 3.
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(3, playlist.getCurrentIndex());

    // ONE_TRACK: an ended track plays again, Next moves on.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Under ONE_TRACK, COMPLETED keeps index 1, while MANUAL moves on to 2.
    playlist.setCurrentIndex(1);
    playlist.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals(1, playlist.getCurrentIndex());
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, playlist.getCurrentIndex());

    // ALL_TRACKS: both ends wrap.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Under ALL_TRACKS, completing index 3 wraps to 0, and previous from 0 wraps back to 3.
    playlist.setCurrentIndex(3);
    playlist.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    assertEquals(3, playlist.getCurrentIndex());
  }

  @Test
  public void shuffledListsPlayEveryTrackOnceInTheirOrder()
  {
    final Playlist playlist = screenList();
    final Playlist other = screenList();
    // Only the mode has changed, so before shuffle() the two lists still agree in order, content
    // and items.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    assertTrue(playlist.hasSameOrder(other) && playlist.isSameAs(other) && playlist.matches(other));
    // shuffle() builds its order starting from the current index 2. Advancing until advance
    // returns false collects exactly one round, for example [2, x, y, z].
    playlist.setCurrentIndex(2);
    playlist.shuffle();
    final List<Integer> order = new ArrayList<>();
    do
    {
      order.add(playlist.getCurrentIndex());
    }
    while (playlist.advance(Playlist.AdvanceReason.MANUAL));
    // The current track starts the round, and the round plays every track once.
    assertEquals(2, (int) order.get(0));
    assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
    // matches and hasSameOrder take the shuffled order into account and now fail; isSameAs
    // compares only the items and still holds.
    assertFalse(playlist.hasSameOrder(other) || playlist.matches(other));
    assertTrue(playlist.isSameAs(other) && playlist.hasSameOrder(playlist));

    // previous walks the shuffled order back; SEQUENTIAL goes by list order again.
    playlist.previous();
    // At the end of the round the current index is order[3]. previous steps back along the
    // shuffled order to order[2], not to the neighbour in list order.
    assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    // Back in SEQUENTIAL, advancing from 1 goes to 2 in list order, whatever the earlier shuffle
    // was.
    playlist.setCurrentIndex(1);
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, playlist.getCurrentIndex());
  }
}
