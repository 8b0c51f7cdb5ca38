/*
 * Immutable holder that ShoutcastInfoTask builds from a status page. The constructor takes its
 * arguments in the page's order (current listeners, status, peak, max, unique, bitrate, song),
 * which differs from the order the fields are declared in.
 */
package com.dordalio.heniolala;

/**
 * A live stream's status as its SHOUTcast status page (/7.html) reports it. The screens compare the
 * result with empty() by identity: only that shared instance means "no metadata".
 */
public class ShoutcastMetadata
{
  /**
   * Zeros and "" are also valid parsed values, so a separately built all-zero instance does not
   * count as empty(); only this shared instance does.
   */
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

  /** 0 when the stream is offline, any other value when it is online. */
  public final int status;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** kbit/s */
  public final int bitrate;
  private final String songTitle;

  public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    // A null title is stored as "", which keeps the rule that getSongTitle never returns null.
    this.songTitle = songTitle == null ? "" : songTitle;
  }

  public static ShoutcastMetadata empty()
  {
    return EMPTY;
  }

  /** The song now on the stream; "" when the page names none, never null. */
  public String getSongTitle()
  {
    return songTitle;
  }
}
