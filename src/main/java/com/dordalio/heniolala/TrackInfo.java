/*
 * TrackInfoTask.readTags fills these public fields directly, one tag after another.
 */
package com.dordalio.heniolala;

/** The tags read from a track's file: "" for a tag the file does not have, never null. */
public class TrackInfo
{
  public String title = "";
  public String artist = "";
  public String album = "";
  public String year = "";
}
