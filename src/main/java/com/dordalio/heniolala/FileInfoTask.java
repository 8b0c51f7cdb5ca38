/*
 * Opens the uri in a MediaMetadataRetriever on the task's worker thread, reads the tags through
 * readTags, always releases the retriever, and delivers the result, or null on failure, to the
 * listener on the main thread.
 */
package com.dordalio.heniolala;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track by its uri: a file on the device (a path) or a file on a web server (a URL). */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
  private final TrackInfoListener listener;

  public FileInfoTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris)
  {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Only the first uri is read. A URL goes through the headers overload, and any other string
      // is treated as a path on the device.
      if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
      {
        retriever.setDataSource(uris[0], new HashMap<String, String>());
      }
      else
      {
        retriever.setDataSource(uris[0]);
      }
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      // The file is missing or holds no media it can read.
      return null;
    }
    finally
    {
      try
      {
        // Released in finally, so the retriever is freed on success and on failure alike.
        retriever.release();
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
    // A null result means the tags could not be read, and the listener must handle it.
    listener.onTrackInfo(trackInfo);
  }
}
