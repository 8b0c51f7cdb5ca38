package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Window;
import com.dordalio.heniolala.host.AudioHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio603301's own track-info rules, beyond the jobs ScreenJobsTest runs on every screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio603301Test
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> started = new HashMap<>();
  private AudioHost host;
  private HttpServer statusHost;
  private Audio603301 screen;

  @After
  public void tearDown()
  {
    System.clearProperty("robolectric.bindRealServices");
    if (host != null)
    {
      host.stop();
    }
    if (statusHost != null)
    {
      statusHost.stop(0);
    }
  }

  /** The phone's part: runs the main looper and the services the screen starts (the bound ones bind really). */
  @SuppressWarnings("unchecked")
  private void run(BooleanSupplier done) throws Exception
  {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10))
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
      {
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type != AudioService.class && type != AudioCacheService.class)
        {
          started.computeIfAbsent(type, c -> Robolectric.buildService((Class<? extends Service>) c).create().get())
              .onStartCommand(intent, 0, 1);
        }
      }
    }
  }

  /** Binds the loopback port the screen's arrays name, which another run on this machine may hold for a while. */
  private static <T> T onPort18080(Callable<T> bind) throws Exception
  {
    for (int i = 0; ; i++)
    {
      try
      {
        return bind.call();
      }
      catch (BindException e)
      {
        assertTrue("port 18080 stays taken", i < 240);
        Thread.sleep(500);
      }
    }
  }

  /** Picks the track-info entry (group 6) of the track's context menu. */
  private void trackInfo(int position) throws Exception
  {
    final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
        .getConstructor(Context.class).newInstance(screen);
    screen.onCreateItemContextMenu(menu, position);
    screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(position));
    run(() -> screen.trackInfoTask == null);
  }

  @Test
  public void anUnreadableFileSaysSoAndAStreamWithoutStatusPageIsAskedOnce() throws Exception
  {
    System.setProperty("robolectric.bindRealServices", "true");
    host = onPort18080(() -> AudioHost.start(new File("stubs/host-files")));
    screen = Robolectric.buildActivity(Audio603301.class).setup().get();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);

    // The remote file's tags cannot be read: TrackInfoErrorRunnable's toast, no info dialog.
    final String file = screen.getResources().getStringArray(R.array.Audio603301_track_files)[1];
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<String, String>()),
        new IllegalArgumentException());
    trackInfo(1);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.title_text) != null).count());

    // The stream's host answers /7.html with a page that is no status page (NO_STATUS_LINE): the info shows
    // without status, and the next look-up of that stream shows it at once, without asking again.
    host.stop();
    host = null;
    final AtomicInteger asked = new AtomicInteger();
    statusHost = onPort18080(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0));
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
    run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals(1, asked.get());
    ShadowDialog.getLatestDialog().dismiss();
    trackInfo(2);
    run(() -> ShadowDialog.getLatestDialog().isShowing());
    assertEquals(1, asked.get());
  }
}
