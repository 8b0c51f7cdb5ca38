/*
 * Runs every screen listed in screens through the same user actions under Robolectric. Each test
 * gets a new Phone, which starts the audio host, records what media players are asked to play, and
 * binds the app's real services; its run method pumps the main looper and delivers started
 * services until a condition holds. A test opens its screen from Activity000 and keeps every
 * ActivityController in opened, so tearDown can destroy the ones still alive. shown tracks the
 * screen in front, and every view helper reads from it. Screen data is looked up by the screen's
 * simple name, for example Audio603290_track_titles.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 2 to 10 of JOBS.md on each playlist screen, opened from the home screen and used as a user
 * would (taps, options menu, track context menu); results are read from views, toasts, started
 * intents, notifications, preferences and files only. A screen joins by adding its class below.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
  /**
   * Each class becomes one run of every test, named after the class. Its simple name then selects
   * its resource arrays and its row in Activity000.SCREENS.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    return Arrays.asList(new Object[][] { {Audio603279.class}, {Audio603290.class}, {Audio603301.class}, {Audio603312.class}, {Audio603321.class}, {Audio603330.class}, {Audio603342.class}, {Audio603356.class} });
  }

  /** The phone's part: the stand-in host, services started and bound as the system would, media info. */
  static class Phone
  {
    /**
     * The services the screens bind to. run must not deliver their bind intents as start commands,
     * and service obtains them by binding instead.
     */
    static final List<Class<?>> BOUND = Arrays.asList(AudioService.class, AudioCacheService.class);
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class for the whole test, so repeated starts reach the same
     * object.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /** The data sources that media players were asked to play, in order. */
    final List<DataSource> played = new ArrayList<>();
    AudioHost host;
    /**
     * Counts up across all start commands, so every onStartCommand call gets a distinct start id.
     */
    private int startId;

    Phone() throws Exception
    {
      // Set before anything binds and cleared in off, so it applies to this test only.
      System.setProperty("robolectric.bindRealServices", "true");
      // Storage starts out mounted; job7 unmounts it later to check the refusal.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Runs for every Phone, so each test begins from the same cache entry.
      AudioCacheService.putCache("audio_cache.dat", null);
      // Only a bundled track is opened by file descriptor: the phone knows it as the source "asset".
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
      // Every data source given to a media player is recorded in played and reported as 600000 ms
      // long, which is 10:00. That is why job3 expects a total of 10:00 and job4 idles 601 s to
      // end a track.
      ShadowMediaPlayer.setMediaInfoProvider(source ->
      {
        played.add(source);
        return new ShadowMediaPlayer.MediaInfo(600000, 0);
      });
      startHost();
    }

    /** The host on its port 18080; another run on this machine may hold it for a while. */
    void startHost() throws Exception
    {
      // On BindException it retries every 500 ms. When i reaches 1200, about 600 s of waiting, the
      // assertion fails.
      for (int i = 0; host == null; i++)
      {
        try
        {
          host = AudioHost.start(new File("stubs/host-files"));
        }
        catch (BindException e)
        {
          assertTrue("port 18080 stays taken", i < 1200);
          Thread.sleep(500);
        }
      }
    }

    void stopHost()
    {
      // host is cleared so that off does not stop it again and startHost's loop starts a new one.
      host.stop();
      host = null;
    }

    /** Runs the main looper and the started services, and lets background work go on, until done (20 s at most). */
    void run(BooleanSupplier done) throws Exception
    {
      // Each pass idles 20 ms of looper time, delivers pending start intents, and only then checks
      // done, so run(() -> true) still makes one full pass. The 10 ms real sleep lets worker
      // threads and the host make progress.
      for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10))
      {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
          // Robolectric lists bound intents too: the bound services are bound with START or no action.
          final Class<?> type = Class.forName(intent.getComponent().getClassName());
          // A bound service is started only when its intent carries an action that does not end in
          // .START. After each start command the looper is drained so that whatever the service
          // posted runs at once.
          if (!BOUND.contains(type) || (intent.getAction() != null && !intent.getAction().endsWith(".START")))
          {
            service(type).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
          }
        }
        if (done.getAsBoolean())
        {
          return;
        }
        assertTrue("timed out", System.currentTimeMillis() < end);
      }
    }

    /** The running instance: the bound services' through a binding of the system's own, which keeps them started. */
    @SuppressWarnings("unchecked")
    Service service(Class<?> type)
    {
      // Services that are not bound are built and created directly. Bound ones go through
      // bindService with BIND_AUTO_CREATE, and that binding keeps them alive for the rest of the
      // test.
      return services.computeIfAbsent(type, c ->
      {
        if (!BOUND.contains(c))
        {
          return Robolectric.buildService((Class<? extends Service>) c).create().get();
        }
        final Service[] bound = new Service[1];
        app.bindService(new Intent(app, c), new ServiceConnection()
        {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder)
          {
            // The app's ServiceBinder holds serviceRef, which is the only way the service instance
            // is reached here.
            bound[0] = (Service) ((ServiceBinder<?>) binder).serviceRef.get();
          }

          @Override
          public void onServiceDisconnected(ComponentName name)
          {
          }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs only once the main looper is idled; without this idle,
        // bound[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
      });
    }

    void off()
    {
      for (Service service : services.values())
      {
        if (service instanceof IntentService)
        {
          service.onDestroy();
        }
      }
      if (host != null)
      {
        stopHost();
      }
      System.clearProperty("robolectric.bindRealServices");
      // Undoes the file-descriptor transform and the media info set up in the constructor, along
      // with the other data source state.
      DataSource.reset();
      // The support library's broadcast manager is a static singleton: the next test starts with none, so the
      // services this phone bound stop hearing its broadcasts.
      org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class,
          "mInstance", null);
    }
  }

  private final Class<? extends Activity> screen;
  private final String name;
  private Phone phone;
  private Application app;
  /**
   * Every controller built by open or recreate, in order. The last one is the screen on show.
   */
  private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
  /**
   * The activity that view, menu, dialog and toast helpers read from; it is replaced on every open
   * and recreate.
   */
  private Activity shown;

  public ScreenJobsTest(Class<? extends Activity> screen)
  {
    this.screen = screen;
    name = screen.getSimpleName();
  }

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    app = phone.app;
  }

  @After
  public void tearDown()
  {
    phone.off();
    for (ActivityController<? extends Activity> controller : opened)
    {
      // Screens already destroyed by close or recreate are skipped, so no lifecycle step runs
      // twice.
      if (!controller.get().isDestroyed())
      {
        controller.pause().stop().destroy();
      }
    }
  }

  /** Taps the screen on the home screen and opens what it starts, with the extras given; waits for its list. */
  private Activity open(int autoPlayTrack) throws Exception
  {
    // The home screen is set up fresh each time. The row clicked is this screen's index in
    // Activity000.SCREENS, so the intent it starts must name this screen's class.
    final Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
    shadowOf(home.getListView()).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(name));
    final Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // The extra is added only for 0 or above; -1 opens the screen without it.
    if (autoPlayTrack >= 0)
    {
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    }
    final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
    opened.add(controller);
    shown = controller.get();
    // Waits for more than three rows, for example 6 for a four-entry list whose playlist URL
    // expanded into three files.
    phone.run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3);
    return shown;
  }

  /**
   * The screen is turned: recreated from its saved state with the same launch intent. A managed dialog that shows is
   * saved with that state as Android saves it (Robolectric keeps its own dialogs out of the state).
   */
  private void recreate() throws Exception
  {
    final Bundle state = new Bundle();
    // getLastShownDialogId is null when no managed dialog has been shown.
    final Integer id = shadowOf(shown).getLastShownDialogId();
    final Bundle dialogs = new Bundle();
    if (id != null && shadowOf(shown).getDialogById(id).isShowing())
    {
      // These keys follow the layout that Activity uses to restore managed dialogs from saved
      // state.
      dialogs.putIntArray("android:savedDialogIds", new int[] {id});
      dialogs.putBundle("android:dialog_" + id, shadowOf(shown).getDialogById(id).onSaveInstanceState());
    }
    // saveInstanceState runs between stop and destroy, as it does on a rotation, so the screen's
    // own state is already in the bundle before the dialogs are added to it.
    opened.get(opened.size() - 1).pause().stop().saveInstanceState(state).destroy();
    if (!dialogs.isEmpty())
    {
      state.putBundle("android:savedDialogs", dialogs);
    }
    // The new instance gets the old intent, so extras such as AutoPlayTrack are read again.
    final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, shown.getIntent())
        .setup(state);
    opened.add(controller);
    shown = controller.get();
    // Makes a single pass only; callers wait for their own conditions afterwards.
    phone.run(() -> true);
  }

  private void close()
  {
    opened.get(opened.size() - 1).pause().stop().destroy();
  }

  private String[] array(String part)
  {
    // Looks up arrays by name, for example Audio603279_track_files. getIdentifier returns 0 for a
    // missing name, and getStringArray then throws.
    return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + part, "array",
        app.getPackageName()));
  }

  private RecyclerView list()
  {
    return (RecyclerView) shown.findViewById(R.id.recycler);
  }

  private View row(int position) throws Exception
  {
    // Scrolling and then running the phone lets the RecyclerView lay out the row, since an
    // off-screen position has no view holder.
    list().scrollToPosition(position);
    phone.run(() -> list().findViewHolderForAdapterPosition(position) != null);
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private boolean visible(int id)
  {
    return shown.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void tap(int id) throws Exception
  {
    shown.findViewById(id).performClick();
    phone.run(() -> true);
  }

  /** Long-presses the track's row and picks its context-menu entry of the given group. */
  private void contextMenu(int position, int group) throws Exception
  {
    // The platform's internal ContextMenuBuilder is created by reflection, so the row's own
    // context-menu code fills a real menu.
    final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
        .getConstructor(Context.class).newInstance(shown);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      // Entries are found by group id, the number each test passes (for example 6, which opens the
      // info dialog in job6). The first entry of that group is taken.
      if (menu.getItem(i).getGroupId() == group)
      {
        // Goes through onMenuItemSelected with FEATURE_CONTEXT_MENU, the path Activity uses for
        // context-menu picks, so onContextItemSelected handles it.
        shown.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
        phone.run(() -> true);
        return;
      }
    }
    fail("no context-menu entry " + group);
  }

  private void optionsMenu(int id) throws Exception
  {
    // Robolectric dispatches the options item by id, as if the user had picked it.
    shadowOf(shown).clickMenuItem(id);
    phone.run(() -> true);
  }

  private MenuItem toolbarItem(int id)
  {
    // Toolbar items are read from the toolbar's own menu, where the refresh action view lives.
    return ((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  private String trackTitle()
  {
    // Read from the decor view, so the title is found wherever the screen's layout places it.
    return text(shown.getWindow().getDecorView(), R.id.track_title);
  }

  private String toast()
  {
    return ShadowToast.getTextOfLatestToast();
  }

  /** The user says yes to what the screen asks (its dialog, a permission, the write-settings screen); what was asked. */
  private List<String> agree() throws Exception
  {
    final ShadowActivity activity = shadowOf(shown);
    final List<String> asked = new ArrayList<>();
    ShadowActivity.PermissionsRequest answered = null;
    // Each of the six passes answers at most one request (a dialog first, then a new permission
    // request, then the settings screen) and then runs the phone, which is enough for a chain of
    // such steps.
    for (int i = 0; i < 6; i++)
    {
      final Dialog dialog = ShadowDialog.getLatestDialog();
      final ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
      final ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
      if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null)
      {
        dialog.findViewById(android.R.id.button1).performClick();
      }
      else if (request != null && request != answered)
      {
        // A request already answered is skipped by identity, because getLastRequestedPermission
        // keeps returning it.
        answered = request;
        asked.addAll(Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        final int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
      }
      else if (settings != null)
      {
        asked.add(settings.intent.getAction());
        // The settings screen counts as agreed once the app-op is allowed and RESULT_OK is
        // delivered for its intent.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
      }
      phone.run(() -> true);
    }
    return asked;
  }

  private void writeSettings(int mode)
  {
    // Sets WRITE_SETTINGS for this app's uid and package. job7 sets MODE_ERRORED first, so the
    // screen has to send the user to the settings screen.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), mode);
  }

  @Test
  public void job2ShowsThePlaylist() throws Exception
  {
    open(-1);
    // The expected title comes from the string named after the screen, for example
    // Audio603279_activity_title.
    assertEquals(shown.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
        app.getPackageName())), ((Toolbar) shown.findViewById(R.id.toolbar)).getTitle().toString());
    final String[] titles = array("titles");
    final String[] descriptions = array("descriptions");
    // The first three tracks as the arrays give them; the playlist URL is expanded after them.
    for (int i = 0; i < 3; i++)
    {
      assertEquals(titles[i], text(row(i), R.id.row_title));
      assertEquals(descriptions[i], text(row(i), R.id.row_description));
    }
    // Nothing is playing yet: play and the seek bar are shown, and pause is hidden.
    assertTrue(visible(R.id.play) && visible(R.id.seekbar) && !visible(R.id.pause));
  }

  @Test
  public void job3PlaysWithTheControlsAndTheLaunchExtra() throws Exception
  {
    open(-1);
    final String[] titles = array("titles");
    // Tapping a row plays it. The 600000 ms from the Phone shows as 10:00, and the playback
    // notification carries the track's title.
    row(0).performClick();
    phone.run(() -> visible(R.id.pause));
    assertEquals(titles[0], trackTitle());
    assertEquals("10:00", text(shown.getWindow().getDecorView(), R.id.time_total));
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertEquals(titles[0], shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

    tap(R.id.pause);
    phone.run(() -> visible(R.id.play));
    tap(R.id.next);
    phone.run(() -> visible(R.id.pause) && titles[1].equals(trackTitle()));
    tap(R.id.prev);
    phone.run(() -> visible(R.id.pause) && titles[0].equals(trackTitle()));
    final SeekBar seekBar = (SeekBar) shown.findViewById(R.id.seekbar);
    // onProgressChanged with fromUser set to true is the user seeking to 30000 ms, which shows as
    // 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    phone.run(() -> "0:30".equals(text(shown.getWindow().getDecorView(), R.id.time_current)));
    tap(R.id.stop);
    // Stopping also removes the playback notification.
    phone.run(() -> visible(R.id.play) && shadowOf(notifications).getAllNotifications().isEmpty());

    close();
    // Opened again with AutoPlayTrack 1, the second track plays without a tap.
    open(1);
    phone.run(() -> visible(R.id.pause) && titles[1].equals(trackTitle()));
    // Turned after a stop, the screen reads the same launch intent again but plays nothing.
    tap(R.id.stop);
    // The number of sources played so far is kept, to check after the screen is turned.
    phone.run(() -> visible(R.id.play));
    final int played = phone.played.size();
    recreate();
    phone.run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3);
    // A second pass gives any delayed start the chance to show up before the count is compared.
    phone.run(() -> true);
    assertTrue(visible(R.id.play) && played == phone.played.size());
  }

  @Test
  public void job4ShuffleAndRepeatFromTheMenu() throws Exception
  {
    open(-1);
    // Both modes are stored in these shared preferences, under PLAYLIST_MODE and REPEAT_MODE.
    final SharedPreferences modes = app.getSharedPreferences("com.dordalio.heniolala.AudioActivity", 0);
    final ImageView shuffle = (ImageView) shown.findViewById(R.id.indicator_shuffle);
    final ImageView repeat = (ImageView) shown.findViewById(R.id.indicator_repeat);
    // The shuffle indicator's filter in SEQUENTIAL is the reference: SHUFFLE changes it, and
    // SEQUENTIAL brings back an equal one.
    final Object sequential = shuffle.getColorFilter();
    optionsMenu(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    assertNotEquals(sequential, shuffle.getColorFilter());
    optionsMenu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    assertEquals(sequential, shuffle.getColorFilter());

    optionsMenu(R.id.repeat_mode_single);
    assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    final String first = array("titles")[0];
    row(0).performClick();
    phone.run(() -> visible(R.id.pause));
    // 601 s of looper time passes the 600 s track length, so the track ends, and ONE_TRACK plays
    // the first track again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
    phone.run(() -> visible(R.id.pause) && first.equals(trackTitle()));

    // The last track ends: repeat all goes round to the first, repeat off stops.
    final int last = list().getAdapter().getItemCount() - 1;
    // last is the final row after expansion. When it ends, ALL_TRACKS wraps to the first title,
    // while repeat off stops and shows play.
    optionsMenu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    row(last).performClick();
    phone.run(() -> visible(R.id.pause) && !first.equals(trackTitle()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
    phone.run(() -> visible(R.id.pause) && first.equals(trackTitle()));
    optionsMenu(R.id.repeat_mode_off);
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    row(last).performClick();
    phone.run(() -> visible(R.id.pause) && !first.equals(trackTitle()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
    phone.run(() -> visible(R.id.play));
  }

  @Test
  public void job5ExpandsTheRemotePlaylistKeepsItAndRefreshes() throws Exception
  {
    open(-1);
    // For example, four array entries give 4 - 1 + 3 = 6 rows.
    final int expanded = list().getAdapter().getItemCount();
    // The host's m3u or pls lists its three files in place of the playlist URL.
    assertEquals(array("files").length - 1 + 3, expanded);
    close();

    // The next start loads the saved playlist, without the host.
    phone.stopHost();
    // The saved list comes back with the host down, so the row count cannot come from a new
    // expansion.
    open(-1);
    assertEquals(expanded, list().getAdapter().getItemCount());
    // While it works, refresh expands the toolbar item's action view, and it collapses the view
    // when done; with no host the list keeps its saved rows.
    optionsMenu(R.id.refresh);
    assertTrue(toolbarItem(R.id.refresh).isActionViewExpanded());
    phone.run(() -> !toolbarItem(R.id.refresh).isActionViewExpanded());
    assertEquals(expanded, list().getAdapter().getItemCount());

    phone.startHost();
    // With the host back, refreshing gives the same count, because the host still serves the same
    // three files.
    optionsMenu(R.id.refresh);
    phone.run(() -> !toolbarItem(R.id.refresh).isActionViewExpanded());
    assertEquals(expanded, list().getAdapter().getItemCount());
  }

  @Test
  public void job6ShowsTrackInfoFromTagsAndStreamStatus() throws Exception
  {
    open(-1);
    // Tags are keyed by the source name asset, which is what the Phone calls the bundled track, so
    // they reach row 0.
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    contextMenu(0, 6);
    phone.run(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertTrue(text(info, R.id.title_text).contains(array("titles")[0]));
    assertEquals("The Bells", text(info, R.id.artist_text));
    assertEquals("Chimes", text(info, R.id.album_text));
    assertEquals("2021", text(info, R.id.year_text));
    assertEquals(array("descriptions")[0], text(info, R.id.description_text));
    // button1 is the dialog's positive button, which closes the dialog.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

    // Turned while the tags are read: the screen asks again from its saved state before its playlist is back.
    final PausedExecutorService reading = new PausedExecutorService();
    // The paused executor holds back the tag-reading task so the screen turns first. reset lets
    // later tasks run normally, and runAll then finishes the held task.
    ShadowPausedAsyncTask.overrideExecutor(reading);
    contextMenu(0, 6);
    recreate();
    ShadowPausedAsyncTask.reset();
    reading.runAll();
    phone.run(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
        && "The Bells".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text)));

    // Robolectric prepares a managed dialog only when it creates it: the stream's info on a fresh screen.
    close();
    // A fresh screen is needed so the stream's dialog is created, and therefore prepared, for row
    // 2.
    open(-1);
    contextMenu(2, 6);
    phone.run(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
    final String status = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text);
    // The stream status must contain the host's bitrate and listener limit, formatted with the
    // screen's own strings.
    assertTrue(status, status.contains(shown.getString(R.string.metadata_bitrate, AudioHost.BITRATE_KBPS)));
    assertTrue(status, status.contains(shown.getString(R.string.metadata_max_listeners, AudioHost.MAX_LISTENERS)));
  }

  @Test
  public void job7SetsASoundAfterThePermissionStepsAndRefusesAStream() throws Exception
  {
    // Registers PlaybackTest's provider class under MediaStore.AUTHORITY, so the screen's media
    // store calls reach it.
    Robolectric.setupContentProvider(PlaybackTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
    open(-1);
    // MODE_ERRORED makes the screen ask for write-settings access; agree grants that and the
    // storage permission, and records both.
    writeSettings(AppOpsManager.MODE_ERRORED);
    contextMenu(0, 2);
    final List<String> asked = agree();
    assertTrue(asked.toString(), asked.contains("android.settings.action.MANAGE_WRITE_SETTINGS")
        && asked.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    // The step is done once a default notification sound URI is set.
    phone.run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

    // Row 2 is the live stream; group 3 on it is refused with a toast that names the alarm sound.
    contextMenu(2, 3);
    assertEquals(shown.getString(R.string.unable_to_set_live_stream, shown.getString(R.string.alarm_sound)), toast());
    // With storage unmounted, group 1 on the bundled track is refused with the ringtone message.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    contextMenu(0, 1);
    assertEquals(shown.getString(R.string.unable_to_set_no_external_storage, shown.getString(R.string.ringtone)),
        toast());
  }

  @Test
  public void job8SharesTheTrackFromBothMenus() throws Exception
  {
    open(-1);
    final String[] titles = array("titles");
    // The context menu shares a row without playing it, while the options Share item shares the
    // track that is playing.
    contextMenu(1, 4);
    Intent sent = shadowOf(shown).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

    row(0).performClick();
    phone.run(() -> visible(R.id.pause));
    optionsMenu(R.id.share);
    sent = shadowOf(shown).getNextStartedActivity();
    assertEquals("text/plain", sent.getType());
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
  }

  @Test
  public void job9CachesARemoteTrackPlaysAndDeletesIt() throws Exception
  {
    // An old cache file of this screen names a download that is already on storage.
    final String url = array("files")[1];
    // The cache map is filled by hand: old.wav is a copy of a host file, marked downloaded and
    // available for row 1's URL, and then saved as the screen's own index, name_cache.dat.
    final AudioCacheMap old = new AudioCacheMap(10, null);
    final File dir = new File(old.getDirectory());
    dir.mkdirs();
    Files.copy(new File("stubs/host-files/Morning_Bells.wav").toPath(), new File(dir, "old.wav").toPath());
    old.setFilename(url, "old.wav");
    old.setSizeAndState(url, 0, CacheItem.CacheState.DOWNLOADED);
    old.setAvailable(url, true);
    final File oldIndex = app.getFileStreamPath(name + "_cache.dat");
    AudioCacheSaver.save(old, oldIndex);

    open(-1);
    // Waits until the screen has removed the old index file.
    phone.run(() -> !oldIndex.exists());
    contextMenu(1, 14);
    phone.run(() -> visible(R.id.pause));
    // The last source played is old.wav's path, so the track came from the cache and not from the
    // host.
    assertEquals(DataSource.toDataSource(new File(dir, "old.wav").getPath()), phone.played.get(phone.played.size() - 1));

    final SeekBar seekBar = (SeekBar) shown.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    // After a 30 s seek, group 18 brings the time back to 0:00, group 17 stops playback, and group
    // 19 empties the cache directory.
    contextMenu(1, 18);
    phone.run(() -> "0:00".equals(text(shown.getWindow().getDecorView(), R.id.time_current)));
    contextMenu(1, 17);
    phone.run(() -> visible(R.id.play));
    contextMenu(1, 19);
    phone.run(() -> dir.list().length == 0);

    // Downloaded again, with the cache's progress notification, and played from the cache.
    contextMenu(1, 11);
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // The download shows its progress under the R.id.audio_download_notification id.
    assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    // It is done when the track plays and the directory holds exactly one file, and that file must
    // be the last source played.
    phone.run(() -> visible(R.id.pause) && dir.list().length == 1);
    assertEquals(DataSource.toDataSource(new File(dir, dir.list()[0]).getPath()),
        phone.played.get(phone.played.size() - 1));
    close();
    // Closing the screen is followed by the shared audio_cache.dat index appearing in the app's
    // file area.
    phone.run(() -> app.getFileStreamPath("audio_cache.dat").exists());
  }

  @Test
  public void job10GoesToTheCurrentTrackOrSaysThereIsNone() throws Exception
  {
    open(-1);
    optionsMenu(R.id.goto_current_track);
    // With nothing playing, the item only shows the no_current_track toast.
    assertEquals(shown.getString(R.string.no_current_track), toast());

    final int last = list().getAdapter().getItemCount() - 1;
    row(last).performClick();
    phone.run(() -> visible(R.id.pause));
    // Toasts are cleared so the check below sees only what the second pick shows.
    ShadowToast.reset();
    list().scrollToPosition(0);
    optionsMenu(R.id.goto_current_track);
    assertFalse(ShadowToast.showedToast(shown.getString(R.string.no_current_track)));
    // Scrolled to the top first, the list must then bring the playing last row into view.
    phone.run(() -> list().findViewHolderForAdapterPosition(last) != null);
  }
}
