/*
 * Drives the screen through its real context menu. trackInfo builds the platform's internal
 * ContextMenuBuilder by reflection, fills it through onCreateItemContextMenu and selects the item
 * whose id equals the position. It then waits, through ScreenJobsTest.Phone, until trackInfoTask
 * is cleared. The single test first makes the retriever fail for one remote file. It then stops
 * Phone's host and binds its own server on port 18080, whose /7.html answers with a page that has
 * no status line.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Window;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio603301's own track-info rules, beyond the jobs ScreenJobsTest runs on every screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio603301Test
{
  /**
   * Kept in fields so tearDown can stop them even when an assertion fails partway through.
   */
  private ScreenJobsTest.Phone phone;
  private HttpServer statusHost;
  private Audio603301 screen;

  @After
  public void tearDown()
  {
    // Still null when the test failed before it could bind the port.
    if (statusHost != null)
    {
      statusHost.stop(0);
    }
    phone.off();
  }

  /** Picks the track-info entry (group 6) of the track's context menu. */
  private void trackInfo(int position) throws Exception
  {
    // ContextMenuBuilder is an internal platform class, so it is built by name through its Context
    // constructor.
    final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
        .getConstructor(Context.class).newInstance(screen);
    screen.onCreateItemContextMenu(menu, position);
    // Relies on the menu's item ids being equal to the track position.
    screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(position));
    // The lookup counts as finished once the screen clears trackInfoTask.
    phone.run(() -> screen.trackInfoTask == null);
  }

  @Test
  public void anUnreadableFileSaysSoAndAStreamWithoutStatusPageIsAskedOnce() throws Exception
  {
    phone = new ScreenJobsTest.Phone();
    screen = Robolectric.buildActivity(Audio603301.class).setup().get();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // More than 3 rows ensures that positions 1 and 2 exist before they are picked.
    phone.run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);

    // The remote file's tags cannot be read: TrackInfoErrorRunnable's toast, no info dialog.
    final String file = screen.getResources().getStringArray(R.array.Audio603301_track_files)[1];
    // The exception is registered for exactly this URL with empty headers, so setting that data
    // source on the retriever throws.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<String, String>()),
        new IllegalArgumentException());
    trackInfo(1);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // No dialog containing a title_text view has been shown, so the info dialog never opened.
    assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.title_text) != null).count());

    // The stream's host answers /7.html with a page that is no status page (NO_STATUS_LINE): the info shows
    // without status, and the next look-up of that stream shows it at once, without asking again.
    phone.stopHost();
    final AtomicInteger asked = new AtomicInteger();
    // The port can stay taken for a while after stopHost, so binding is retried every 500 ms,
    // giving up after about 1200 failures, roughly ten minutes.
    for (int i = 0; statusHost == null; i++)
    {
      try
      {
        // The stream item on this screen is expected to point at loopback port 18080, since this
        // server stands in as its host.
        statusHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
      }
      catch (BindException e)
      {
        assertTrue("port 18080 stays taken", i < 1200);
        Thread.sleep(500);
      }
    }
    statusHost.createContext("/7.html", exchange ->
    {
      asked.incrementAndGet();
      final byte[] page = "<html><body>Moved elsewhere</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    statusHost.start();
    trackInfo(2);
    phone.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    // The first lookup of the stream asked the host once.
    assertEquals(1, asked.get());
    ShadowDialog.getLatestDialog().dismiss();
    // The second lookup of the same stream must show the dialog without a new request.
    trackInfo(2);
    phone.run(() -> ShadowDialog.getLatestDialog().isShowing());
    // Still one request after two lookups.
    assertEquals(1, asked.get());
  }
}
