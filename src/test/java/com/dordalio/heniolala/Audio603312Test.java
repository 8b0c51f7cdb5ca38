package com.dordalio.heniolala;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.dordalio.heniolala.CacheItem.CacheState;
import com.dordalio.heniolala.host.AudioHost;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio603312's own rule that the per-job tests do not reach: its cache sync task. */
@RunWith(RobolectricTestRunner.class)
public class Audio603312Test
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();

  /** Runs the main looper and the services the screen starts, as the system would, until done. */
  private void run(BooleanSupplier done) throws Exception
  {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10))
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
      {
        final String name = intent.getComponent().getClassName();
        // Robolectric lists the bound intents too: the screen binds with START or no action.
        if (!name.endsWith("AudioService") && !name.endsWith("AudioCacheService")
            || intent.getAction() != null && !intent.getAction().endsWith(".START"))
        {
          services.computeIfAbsent(name, n -> Robolectric.buildService(service(n)).create().get())
              .onStartCommand(intent, 0, services.size());
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> service(String name)
  {
    try
    {
      return (Class<? extends Service>) Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  /** A download whose file left storage is no longer available; a downloaded file on storage is again. */
  @Test
  public void theCacheSyncFollowsTheFilesOnStorage() throws Exception
  {
    System.setProperty("robolectric.bindRealServices", "true");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.putCache("audio_cache.dat", null);
    final String gone = app.getResources().getStringArray(R.array.Audio603312_track_files)[1];
    final String kept = gone.replace("Morning_Bells", "Evening_Tide");
    final AudioCacheMap index = new AudioCacheMap(10, null);
    new File(index.getDirectory()).mkdirs();
    Files.copy(new File("stubs/host-files/Evening_Tide.wav").toPath(), new File(index.getDirectory(), "kept.wav").toPath());
    index.setFilename(gone, "gone.wav");
    index.setFilename(kept, "kept.wav");
    index.setSizeAndState(gone, 0, CacheState.DOWNLOADED);
    index.setSizeAndState(kept, 0, CacheState.DOWNLOADED);
    index.setAvailable(gone, true);
    AudioCacheSaver.save(index, app.getFileStreamPath("audio_cache.dat"));

    AudioHost host = null;
    for (int i = 0; host == null; i++)
    {
      try
      {
        host = AudioHost.start(new File("stubs/host-files"));
      }
      catch (BindException e)
      {
        // Another run on this machine holds port 18080 for a while.
        assertTrue("port 18080 stays taken", i < 240);
        Thread.sleep(500);
      }
    }
    try
    {
      final Audio603312 screen = Robolectric.buildActivity(Audio603312.class).setup().get();
      run(() -> screen.trackList.getAdapter() != null && screen.trackList.getAdapter().getItemCount() > 3);
      final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
      run(() -> cache.getItem(kept).available);
      assertFalse(cache.getItem(gone).available);
      assertTrue(cache.isCached(kept));
    }
    finally
    {
      host.stop();
    }
  }
}
