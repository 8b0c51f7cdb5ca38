/*
 * Checks ShoutcastInfoTask against the loopback AudioHost. With one live listener, the host's
 * figures must come back as metadata. With nothing listening at the address, an error and then
 * null metadata must follow.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live stream's status, read from the stand-in host's status page, and a failed lookup. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest
{
  private AudioHost host;
  private final List<Object> results = new ArrayList<>();

  @Before
  public void startHost() throws Exception
  {
    // Every test binds the same port, so each host must be stopped after its test before the next
    // one can start.
    host = AudioHost.start(new File("stubs/host-files"));
  }

  @After
  public void stopHost()
  {
    host.stop();
  }

  @Test
  public void readsTheStreamStatusWhileSomeoneListens() throws Exception
  {
    final InputStream listener = new URL(host.url("/stream")).openStream();
    try
    {
      // Once bytes arrive, the host has set its song title from the first audio file in name
      // order, because it sets the title before writing each file.
      listener.read(new byte[1024]);
      lookUp(host.url("/stream"));
    }
    finally
    {
      listener.close();
    }
    final ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(0);
    assertEquals(1, results.size());
    // With that one listener the status page reads 1,1,1,32,1,64,Evening Tide, in the order
    // current, status, peak, max, unique, bitrate, title.
    assertEquals(1, metadata.status);
    assertEquals(1, metadata.currentListeners);
    assertEquals(1, metadata.uniqueListeners);
    assertEquals(1, metadata.peakListeners);
    assertEquals(AudioHost.MAX_LISTENERS, metadata.maxListeners);
    assertEquals(AudioHost.BITRATE_KBPS, metadata.bitrate);
    assertEquals("Evening Tide", metadata.getSongTitle());
  }

  @Test
  public void aHostThatCannotBeReachedGivesAnErrorThenNoMetadata() throws Exception
  {
    lookUp("http://localhost:1/stream");
    // The string concatenation turns the null html into the text null.
    assertEquals("error null " + ShoutcastInfoTask.NOT_CONNECTED, results.get(0));
    assertNull(results.get(1));
    assertEquals(2, results.size());
  }

  private void lookUp(String streamUrl) throws Exception
  {
    final ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
    {
      @Override
      public void onMetadata(ShoutcastMetadata metadata)
      {
        results.add(metadata);
      }

      @Override
      public void onError(String html, int code)
      {
        results.add("error " + html + " " + code);
      }
    });
    task.execute(streamUrl);
    task.get();
    // Draining the main looper lets callbacks queued there reach results before the assertions
    // read it.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
