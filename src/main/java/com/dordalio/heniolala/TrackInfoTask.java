/*
 * Subclasses choose the input and result types and report no progress. The shared readTags turns a
 * MediaMetadataRetriever's title, artist, album and year into a TrackInfo, and tag maps each
 * missing key to "", so TrackInfo's never-null rule holds.
 */
package com.dordalio.heniolala;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run in the background for the track context menu's "track info": the tags of a
 * file (AssetInfoTask, FileInfoTask) or a live stream's status (ShoutcastInfoTask). The screens keep the
 * running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
  /** The tags of the data source the retriever was given. */
  static TrackInfo readTags(MediaMetadataRetriever retriever)
  {
    final TrackInfo info = new TrackInfo();
    info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    // extractMetadata gives null when the source lacks the key, for example a file with no year
    // tag.
    final String value = retriever.extractMetadata(key);
    return value == null ? "" : value;
  }
}
