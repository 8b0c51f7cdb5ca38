package com.dordalio.heniolala;

/** Receives the tags that an AssetInfoTask or FileInfoTask read, on the main thread. */
public interface TrackInfoListener
{
  /** trackInfo is null when the file could not be read. */
  void onTrackInfo(TrackInfo trackInfo);
}
