/*
 * Drives AudioCacheService against a live AudioHost that serves stubs/host-files, and runs the
 * worker services the cache starts by hand in runUntil. setUp starts the host, mounts external
 * storage, records the cache's local broadcasts and clears the shared entry for INDEX through
 * putCache. Each test binds a service with bind(), calls download, cancelDownload or
 * deleteCachedFile, and polls runUntil until the expected broadcast or item state appears.
 * Assertions then check the item's state, the file on disk against the host's source, the
 * foreground state and the saved index, and tearDown destroys whatever services were built.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache as a screen uses it: bound AudioCacheService, its workers run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * The index name given to setCurrentCache and putCache; the first test also waits for a file of
   * this name in the app's private files directory.
   */
  private static final String INDEX = "audio_cache.dat";
  private AudioHost host;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  /**
   * Built by runUntil on the first FileDownloader start and reused for every later one, so it
   * stays null in tests that never start a download.
   */
  private ServiceController<FileDownloader> downloader;
  /**
   * Raised before each FileDownloader startCommand, so every delivered intent in a test gets a
   * distinct start id.
   */
  private int startId;
  /**
   * Every matching broadcast in order of arrival; last() searches it from the end.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      received.add(intent);
    }
  };

  @Before
  public void setUp() throws Exception
  {
    // Set only for this start and cleared right after, so the property does not remain in the JVM
    // for other tests.
    System.setProperty("audiohost.port", "0");
    host = AudioHost.start(new File("stubs/host-files"));
    System.clearProperty("audiohost.port");
    // Storage must read as mounted before bind() creates the service.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    final IntentFilter filter = new IntentFilter();
    for (String action : new String[] { "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE" })
    {
      // All four actions share this prefix; the DEFAULT category added below lets broadcasts that
      // carry it still match the filter.
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // putCache is static, so without clearing the entry a cache held by an earlier test in the
    // same JVM could be reused.
    AudioCacheService.putCache(INDEX, null);
  }

  @After
  public void tearDown()
  {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Every test calls bind(), so controller is set; downloader exists only if a download was
    // started.
    controller.destroy();
    if (downloader != null)
    {
      downloader.destroy();
    }
    host.stop();
  }

  /** Binds the cache service as the screens' cache connection does and picks the shared index. */
  private AudioCacheService bind()
  {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // Only create() is run on the controller; onBind is called directly and the service object is
    // taken from the ServiceBinder's serviceRef, as a screen's connection would get it.
    final AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    cache.setCurrentCache(INDEX);
    // A done check that is always true gives exactly one pass, running whatever worker
    // setCurrentCache started before the service is returned.
    runUntil(() -> true);
    return cache;
  }

  /** Runs the services started so far as the system would, and idles the main looper, until done. */
  private void runUntil(Callable<Boolean> done)
  {
    // One 15-second deadline per wait; each pass idles the looper, drains started services, checks
    // done, then sleeps 20 ms.
    final long end = System.currentTimeMillis() + 15000;
    try
    {
      do
      {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so every start is handled once,
        // and starts made while handling one are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
          final String name = intent.getComponent().getClassName();
          if (name.equals(FileDownloader.class.getName()))
          {
            if (downloader == null)
            {
              // FileDownloader keeps one controller and gets startCommand, while the three
              // IntentService workers below get a new instance each with onHandleIntent called on
              // the test thread.
              downloader = Robolectric.buildService(FileDownloader.class).create();
            }
            downloader.withIntent(intent).startCommand(0, ++startId);
          }
          else if (name.equals(AudioCacheLoader.class.getName()))
          {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
          }
          else if (name.equals(AudioCacheSaver.class.getName()))
          {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
          }
          else if (name.equals(AudioCacheUpdater.class.getName()))
          {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
          }
          // Idling after each service lets broadcasts and main-thread work it posted run before
          // the next intent is taken.
          shadowOf(Looper.getMainLooper()).idle();
        }
        if (done.call())
        {
          return;
        }
        // Sleeping between passes makes the deadline wall-clock time rather than a count of
        // passes.
        Thread.sleep(20);
      }
      while (System.currentTimeMillis() < end);
    }
    catch (Exception e)
    {
      // An exception from a service, the looper or done fails the test with the cause attached.
      throw new AssertionError(e);
    }
    // Reached only when the deadline passes without done returning true.
    throw new AssertionError("timed out");
  }

  private Intent last(String action)
  {
    // Searching backward means the newest broadcast whose action ends with the suffix wins; null
    // when none matches, which the runUntil conditions rely on.
    for (int i = received.size() - 1; i >= 0; i--)
    {
      if (received.get(i).getAction().endsWith(action))
      {
        return received.get(i);
      }
    }
    return null;
  }

  @Test
  public void downloadsIntoTheCacheSavesTheIndexAndDeletes() throws Exception
  {
    final AudioCacheService first = bind();
    final String url = host.url("/files/Night_Train.wav");
    assertTrue(first.download(url, false, false, null));
    // Right after download the service has not yet left the foreground, so the wait below needs
    // both the broadcast and that stop.
    assertFalse(shadowOf(first).isForegroundStopped());
    runUntil(() -> last("DOWNLOADED") != null && shadowOf(first).isForegroundStopped());

    final CacheItem item = first.getCacheItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.available);
    final File file = new File(first.getItemPath(url));
    // The item's recorded file name, joined to the cache directory, gives the same path
    // getItemPath returns and the broadcast carries.
    assertEquals(new File(first.getCacheDirectory(), item.fileName), file);
    assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra("com.dordalio.heniolala.extra.TO_PATH"));
    // Byte-for-byte match with the host's source file.
    assertArrayEquals(Files.readAllBytes(new File("stubs/host-files/Night_Train.wav").toPath()), Files.readAllBytes(file.toPath()));

    // Asking again for a cached track answers at once and leaves no notification up.
    assertTrue(first.download(url, false, false, null));
    runUntil(() -> last("ALREADY_IN_CACHE") != null);
    assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra("com.dordalio.heniolala.extra.FROM_URI"));
    assertTrue(shadowOf(first).isForegroundStopped());

    // The saved index is loaded again by a new service, as after a restart.
    runUntil(() -> app.getFileStreamPath(INDEX).exists());
    controller.destroy();
    // One more pass runs any worker the destroy started.
    runUntil(() -> true);
    // Clearing the static entry makes the new service's cache come from the saved file rather than
    // from memory.
    AudioCacheService.putCache(INDEX, null);
    final AudioCacheService cache = bind();
    assertTrue(cache.isCached(url));
    assertEquals(file.getPath(), cache.getItemPath(url));

    assertTrue(cache.deleteCachedFile(url));
    runUntil(() -> last("DELETED") != null);
    assertFalse(file.exists());
    assertFalse(cache.isCached(url));
  }

  @Test
  public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnIndex()
  {
    final AudioCacheService cache = bind();
    final String url = host.url("/files/Morning_Bells.wav");
    assertTrue(cache.download(url, false, false, null));
    // The switch happens while the download is still queued; its result must land in INDEX, where
    // it started, not in other_cache.dat.
    cache.setCurrentCache("other_cache.dat");
    runUntil(() -> last("DOWNLOADED") != null && shadowOf(cache).isForegroundStopped());
    assertFalse(cache.hasItem(url));

    cache.setCurrentCache(INDEX);
    // No runUntil pass follows the switch back, and the item is still found as cached.
    assertTrue(cache.isCached(url));
    assertTrue(new File(cache.getItemPath(url)).exists());
  }

  @Test
  public void aFailedDownloadReportsItsErrorAndCachesNothing()
  {
    final AudioCacheService cache = bind();
    // Each case pairs a path with text the error message must contain: a status code for a missing
    // file, a content type for a page that is not audio.
    final String[][] cases = { { "/files/Missing.wav", "404" }, { "/files/not_audio.html", "text/html" } };
    for (String[] failure : cases)
    {
      // Cleared per case so last("ERROR") can only find this case's broadcast.
      received.clear();
      final String url = host.url(failure[0]);
      assertTrue(cache.download(url, false, false, null));
      runUntil(() -> last("ERROR") != null && shadowOf(cache).isForegroundStopped());
      assertTrue(last("ERROR").getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE").contains(failure[1]));
      assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
      assertFalse(cache.isCached(url));
    }
    // After both failures the cache directory holds no file at all.
    assertEquals(0, new File(cache.getCacheDirectory()).list().length);
  }

  @Test
  public void cancelStopsADownload()
  {
    final AudioCacheService cache = bind();
    // The host's live stream runs for half a minute.
    final String url = host.url("/stream");
    assertTrue(cache.download(url, false, false, null));
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Progress shows the file's name in the download notification.
    runUntil(() -> "stream".equals(String.valueOf(
        shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText())));
    // Once progress shows, the item is mid-download.
    assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(url).state);

    // The cancel must end the wait well inside the stream's half minute; 10 seconds shows it was
    // cut short rather than run to its end.
    final long start = System.currentTimeMillis();
    cache.cancelDownload(url);
    runUntil(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
    assertTrue(System.currentTimeMillis() - start < 10000);
    assertTrue(shadowOf(cache).isForegroundStopped());
    assertFalse(cache.isCached(url));
    // No partial file is left behind.
    assertEquals(0, new File(cache.getCacheDirectory()).list().length);
  }
}
