/*
 * Reads the tags of a bundled track. doInBackground points a MediaMetadataRetriever at the asset's
 * part of its file and passes it to readTags. onPostExecute hands the result to the listener; the
 * result is null when the asset can't be read.
 */
package com.dordalio.heniolala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a track bundled in the app's assets (opened with AssetManager.openFd). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoListener listener;

  public AssetInfoTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... assets)
  {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // The offset and length are needed because an asset descriptor covers a range inside the
      // app's package file, not a whole file. Only the first argument is used.
      retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      // The asset holds no media it can read.
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
        // The descriptor is closed here in every case, so the caller must not use it again after
        // starting the task.
        assets[0].close();
      }
      catch (IOException e)
      {
        // Nothing more is read from it.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo)
  {
    listener.onTrackInfo(trackInfo);
  }
}
