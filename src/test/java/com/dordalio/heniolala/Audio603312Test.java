/*
 * Writes an audio_cache.dat index before the screen opens. One DOWNLOADED entry names gone.wav,
 * which is never created, yet is marked available. The other names kept.wav, which is copied from
 * stubs, but is not marked available. Opening the screen runs its cache sync, after which each
 * entry's availability must match what is on storage.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordalio.heniolala.CacheItem.CacheState;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio603312's own rule that the per-job tests do not reach: its cache sync task. */
@RunWith(RobolectricTestRunner.class)
public class Audio603312Test
{
  /** A download whose file left storage is no longer available; a downloaded file on storage is again. */
  @Test
  public void theCacheSyncFollowsTheFilesOnStorage() throws Exception
  {
    final ScreenJobsTest.Phone phone = new ScreenJobsTest.Phone();
    try
    {
      final String gone = phone.app.getResources().getStringArray(R.array.Audio603312_track_files)[1];
      // The kept URL is the gone URL with Morning_Bells replaced by Evening_Tide, so both entries
      // share the same host and folder.
      final String kept = gone.replace("Morning_Bells", "Evening_Tide");
      final AudioCacheMap index = new AudioCacheMap(10, null);
      // The cache folder is created first, because Files.copy does not create missing parent
      // folders.
      new File(index.getDirectory()).mkdirs();
      Files.copy(new File("stubs/host-files/Evening_Tide.wav").toPath(), new File(index.getDirectory(), "kept.wav").toPath());
      index.setFilename(gone, "gone.wav");
      index.setFilename(kept, "kept.wav");
      index.setSizeAndState(gone, 0, CacheState.DOWNLOADED);
      index.setSizeAndState(kept, 0, CacheState.DOWNLOADED);
      // Only the entry whose file is missing starts out available, so the sync has to flip both
      // entries.
      index.setAvailable(gone, true);
      // Saved under the same name that getCache reads below, so the screen loads this index.
      AudioCacheSaver.save(index, phone.app.getFileStreamPath("audio_cache.dat"));

      final Audio603312 screen = Robolectric.buildActivity(Audio603312.class).setup().get();
      phone.run(() -> screen.trackList.getAdapter() != null && screen.trackList.getAdapter().getItemCount() > 3);
      final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
      // The wait ends only when the sync has marked kept available; by then gone must already have
      // been cleared.
      phone.run(() -> cache.getItem(kept).available);
      assertFalse(cache.getItem(gone).available);
      assertTrue(cache.isCached(kept));
    }
    finally
    {
      phone.off();
    }
  }
}
