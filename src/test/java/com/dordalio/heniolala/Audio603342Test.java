/*
 * Each test opens a fresh screen with both services unbindable and looks items up through
 * pendingItem and showDialog(3), as the context menu does. One test counts requests to a loopback
 * /7.html that answers 404 with no body, so the task fails with HTTP code 404 rather than
 * NO_STATUS_LINE. The other test registers a retriever failure for a remote file's URL and expects
 * the toast instead of the dialog.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio603342's own track-info rules, beyond the jobs every screen shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio603342Test
{
  private Audio603342 screen;

  @Before
  public void open()
  {
    // The services play no part here.
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    // Runs before each test, so every test starts from a screen of its own.
    screen = Robolectric.buildActivity(Audio603342.class).setup().get();
  }

  /** Looks the item up as the context menu's track info entry does, and waits until done. */
  private void lookUp(AudioItem item, BooleanSupplier done) throws Exception
  {
    // Reset before each lookup, so done waits for this lookup and not an earlier one.
    screen.showingTrackInfo = false;
    screen.pendingItem = item;
    screen.showDialog(3);
    // The wait is capped at 200 × 20 ms = 4 s; the caller's assertions decide whether the lookup
    // finished.
    for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++)
    {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** A stream host without a SHOUTcast status page is asked once; later lookups show the track at once. */
  @Test
  public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception
  {
    final AtomicInteger asked = new AtomicInteger();
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      asked.incrementAndGet();
      // A length of -1 sends no body, so the task reads an empty page from the error stream.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    try
    {
      final AudioItem stream = new AudioItem(AudioItem.TrackType.LIVE_STREAM,
          "http://localhost:" + server.getAddress().getPort() + "/stream", "Plain radio", "No status page");
      for (int lookup = 0; lookup < 2; lookup++)
      {
        // The lookup counts as done once the info dialog is showing.
        lookUp(stream, () -> screen.showingTrackInfo);
        assertEquals("Plain radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
      }
      // One request over two lookups, because the stream's failed status lookup is not repeated.
      assertEquals(1, asked.get());
    }
    finally
    {
      server.stop(0);
    }
  }

  /** A file whose tags can't be read ends the lookup with the error toast instead of the info dialog. */
  @Test
  public void unreadableTagsShowTheErrorToast() throws Exception
  {
    // Nothing serves this URL in this test; the retriever shadow throws as soon as the data source
    // is set.
    final String uri = "http://localhost:18080/files/Gone.wav";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
        new IllegalArgumentException("no media"));
    // Any toast ends the wait, so the assertion that follows checks its text.
    lookUp(new AudioItem(AudioItem.TrackType.REMOTE_FILE, uri, "Gone", "Not there"),
        () -> ShadowToast.getLatestToast() != null);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertFalse(screen.showingTrackInfo);
    // A failed lookup leaves no pending item and no info dialog showing.
    assertNull(screen.pendingItem);
  }
}
