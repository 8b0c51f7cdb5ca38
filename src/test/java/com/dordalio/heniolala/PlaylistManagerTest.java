/*
 * Runs the same four tests once per playlist manager. Each parameter row gives the manager's name,
 * its IntentService class and its static playlist setter, getter and status reader, whose method
 * names differ between managers. Action and broadcast names are built from the name, and every
 * intent carries the same file name and Audio603279 resource arrays. A test seeds or clears the
 * manager's static playlist, runs onHandleIntent through reflection on a created instance, idles
 * so local broadcasts arrive, then compares the broadcasts and status with what the action should
 * produce.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each of the eight playlist managers, run as the system runs an IntentService, on its own actions. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Extra names share this prefix across managers, while actions and broadcasts use the
   * per-manager prefix.
   */
  private static final String EXTRA = "com.dordalio.heniolala.PlaylistManager.extra.";

  /**
   * The name column labels each run.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers()
  {
    // The casts fix each method reference to the functional type the constructor takes.
    return Arrays.asList(
        new Object[] {"Audio603279", Audio603279_PlaylistManager.class,
            (Consumer<Playlist>) Audio603279_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603279_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603279_PlaylistManager::getStatus},
        new Object[] {"Audio603290", Audio603290_PlaylistManager.class,
            (Consumer<Playlist>) Audio603290_PlaylistManager::setLoadedPlaylist,
            (Supplier<Playlist>) Audio603290_PlaylistManager::getLoadedPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603290_PlaylistManager::readStatus},
        new Object[] {"Audio603301", Audio603301_PlaylistManager.class,
            (Consumer<Playlist>) Audio603301_PlaylistManager::setLoadedPlaylist,
            (Supplier<Playlist>) Audio603301_PlaylistManager::getLoadedPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603301_PlaylistManager::getStatus},
        new Object[] {"Audio603312", Audio603312_PlaylistManager.class,
            (Consumer<Playlist>) Audio603312_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603312_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603312_PlaylistManager::readStatus},
        new Object[] {"Audio603321", Audio603321_PlaylistManager.class,
            (Consumer<Playlist>) Audio603321_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603321_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603321_PlaylistManager::getStatus},
        new Object[] {"Audio603330", Audio603330_PlaylistManager.class,
            (Consumer<Playlist>) Audio603330_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603330_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603330_PlaylistManager::getStatus},
        new Object[] {"Audio603342", Audio603342_PlaylistManager.class,
            (Consumer<Playlist>) Audio603342_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603342_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603342_PlaylistManager::readStatus},
        new Object[] {"Audio603356", Audio603356_PlaylistManager.class,
            (Consumer<Playlist>) Audio603356_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audio603356_PlaylistManager::getCurrentPlaylist,
            (Function<ContextWrapper, PlaylistStatus>) Audio603356_PlaylistManager::readStatus});
  }

  private final String name;
  private final Class<? extends IntentService> manager;
  private final Consumer<Playlist> setPlaylist;
  private final Supplier<Playlist> getPlaylist;
  private final Function<ContextWrapper, PlaylistStatus> status;
  private final String prefix;
  private final ContextWrapper context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();

  public PlaylistManagerTest(String name, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
      Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status)
  {
    this.name = name;
    this.manager = manager;
    this.setPlaylist = setPlaylist;
    this.getPlaylist = getPlaylist;
    this.status = status;
    // For Audio603279 this is "com.dordalio.heniolala.Audio603279.PlaylistManager.", to which
    // "action." or "broadcast." and the action name are added.
    prefix = "com.dordalio.heniolala." + name + ".PlaylistManager.";
  }

  @Before
  public void listen()
  {
    final IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED",
        "ERROR"})
    {
      filter.addAction(prefix + "broadcast." + action);
    }
    // Lets broadcasts that carry the DEFAULT category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** A screen's unexpanded list (Audio603279's arrays: asset, file, stream, playlist URL) handed to the manager. */
  private Playlist seed()
  {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    // Folder and id follow the manager's name, so the list belongs to the manager under test.
    builder.folder = name + "/playlist";
    builder.id = "com.dordalio.heniolala." + name;
    final Playlist playlist = builder.fromResources(context, R.array.Audio603279_track_files,
        R.array.Audio603279_track_titles, R.array.Audio603279_track_descriptions, R.array.Audio603279_track_types)
        .build();
    // Placed in the manager's static slot, which EXPAND and SAVE act on.
    setPlaylist.accept(playlist);
    return playlist;
  }

  private Intent intent(String action)
  {
    // Every intent carries the file name and the four resource arrays, whatever its action.
    return new Intent(prefix + "action." + action, null, context, manager)
        .putExtra(EXTRA + "FILENAME", name + "_playlist.json")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio603279_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio603279_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio603279_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio603279_track_types);
  }

  /** As the system runs it: onHandleIntent on the created service (IntentService's own thread is not run). */
  private void handle(IntentService service, Intent intent) throws Exception
  {
    // onHandleIntent is protected, so reflection with setAccessible calls it on the created
    // service.
    final Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, intent);
    // Idling delivers the local broadcasts the handler sent.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void handle(Intent intent) throws Exception
  {
    // A new service instance for each intent.
    handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
  }

  /** The broadcasts' last words, with the STATUS extra when there is one. */
  private List<String> sent()
  {
    final List<String> sent = new ArrayList<>();
    for (Intent intent : broadcasts)
    {
      final String status = intent.getStringExtra(EXTRA + "STATUS");
      // The per-manager prefix is cut off and any status appended, giving for example
      // "broadcast.ERROR ERROR_EXPANDING".
      sent.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
    }
    broadcasts.clear();
    return sent;
  }

  @Test
  public void expandsAPlaylistUrlIntoItsTracks() throws Exception
  {
    final Playlist unexpanded = seed();
    // Started only for the expansion and stopped in finally even when handling throws.
    final AudioHost host = AudioHost.start(new File("stubs/host-files"));
    try
    {
      handle(intent("EXPAND"));
    }
    finally
    {
      host.stop();
    }

    assertEquals(List.of("broadcast.PLAYLIST_EXPANDED"), sent());
    assertEquals(PlaylistStatus.EXPANDED, status.apply(context));
    final Playlist expanded = getPlaylist.get();
    assertTrue(expanded.isSameAs(unexpanded));
    // The playlist URL gave way to the three files the host lists.
    assertEquals(6, expanded.size());
    assertEquals(host.url("/files/Evening_Tide.wav"), expanded.getUri(3));
    assertEquals("Night Train", expanded.getItem(5).title);
  }

  @Test
  public void savesThePlaylistAndLoadsItBack() throws Exception
  {
    final Playlist saved = seed();
    handle(intent("SAVE"));
    assertEquals(List.of("broadcast.PLAYLIST_SAVED"), sent());
    assertEquals(PlaylistStatus.SAVED, status.apply(context));

    // Clearing the static slot makes the loaded list come only from the saved file.
    setPlaylist.accept(null);
    // The age limit is far above the age of a file written moments before, so the status is FRESH.
    handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(List.of("broadcast.PLAYLIST_LOADED"), sent());
    assertEquals(PlaylistStatus.FRESH, status.apply(context));
    final Playlist loaded = getPlaylist.get();
    // All four items return, the playlist URL at index 3 still unexpanded.
    assertTrue(loaded.isSameAs(saved) && loaded.size() == 4);
    assertEquals(saved.getUri(3), loaded.getUri(3));
  }

  @Test
  public void anUnreadableSavedPlaylistEndsTheLoadInError() throws Exception
  {
    // Text that is not a playlist, in the file LOAD reads.
    Files.write(context.getFileStreamPath(name + "_playlist.json").toPath(), "not a playlist".getBytes());
    handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(context));
    final String sent = sent().toString();
    // Only that ERROR_LOADING appears somewhere in the broadcasts is required; the list is the
    // failure message.
    assertTrue(sent, sent.contains("ERROR_LOADING"));
  }

  @Test
  public void failedAndCancelledExpansionsEndInTheirErrorStatus() throws Exception
  {
    // No host: the playlist URL cannot be read.
    final Playlist unexpanded = seed();
    // No host is started here, so the expansion fails and the static slot still holds the very
    // same object.
    handle(intent("EXPAND"));
    assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), sent());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(context));
    assertTrue(getPlaylist.get() == unexpanded);

    // CANCEL arrives (onStartCommand, on the main thread) before the queued EXPAND runs.
    final IntentService service = Robolectric.buildIntentService(manager, intent("CANCEL")).create().get();
    service.onStartCommand(intent("CANCEL"), 0, 1);
    // The two-argument handle runs EXPAND on the same instance that received CANCEL.
    handle(service, intent("EXPAND"));
    assertEquals(List.of("broadcast.ERROR CANCELLED_EXPANDING"), sent());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(context));
  }
}
