/*
 * Starts a real loopback HTTP server whose /7.html answers 200 with a page that has no commas, so
 * ShoutcastInfoTask ends with NO_STATUS_LINE. The stream is looked up twice through pendingItem
 * and showDialog(3). The main looper is idled between sleeps so the AsyncTask's result reaches the
 * screen. The request count shows that the second lookup does not go to the host.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio603290's own track-info rule, beyond the jobs every screen shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio603290Test
{
  /** A stream host without a SHOUTcast status page is asked once; later lookups show the track at once. */
  @Test
  public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception
  {
    final AtomicInteger asked = new AtomicInteger();
    // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      asked.incrementAndGet();
      final byte[] page = "<html><body>Plain radio</body></html>".getBytes();
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    try
    {
      // The services play no part here.
      final Application app = RuntimeEnvironment.getApplication();
      // With both services declared unbindable, the screen's bindService calls return false.
      shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
      shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
      final Audio603290 screen = Robolectric.buildActivity(Audio603290.class).setup().get();
      // The task asks /7.html on this host and port; the /stream path itself is never requested.
      final AudioItem stream = new AudioItem(AudioItem.TrackType.LIVE_STREAM,
          "http://localhost:" + server.getAddress().getPort() + "/stream", "Plain radio", "No status page");
      for (int lookup = 0; lookup < 2; lookup++)
      {
        // As the context menu's track info entry does it.
        screen.showingTrackInfo = false;
        screen.pendingItem = stream;
        screen.showDialog(3);
        // The wait is capped at 200 × 20 ms = 4 s and does not fail by itself; the assertions
        // after it decide the outcome.
        for (int wait = 0; wait < 200 && !screen.showingTrackInfo; wait++)
        {
          Thread.sleep(20);
          shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Plain radio", screen.trackInfoTitle);
        // "" means the dialog shows no stream status, as a lookup without metadata should.
        assertEquals("", screen.trackInfoShoutcast);
      }
      // Two lookups but a single request, because the second lookup does not ask the host again.
      assertEquals(1, asked.get());
    }
    finally
    {
      server.stop(0);
    }
  }
}
