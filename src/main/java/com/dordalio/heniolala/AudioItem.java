/*
 * Holds one playlist track and carries it between components as a Parcelable. TrackType maps the
 * type strings in the screens' arrays to enum values, and the is* methods derive what a track
 * allows from its type. isSame and isSameAs decide whether two items are the same playlist entry,
 * and the shared EMPTY item never matches a real one.
 */
package com.dordalio.heniolala;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what kind of source it is (type) and the texts shown
 * for it. The tag fields (artist, album, year) are filled when the file's tags are read.
 */
public class AudioItem implements Parcelable
{
  /**
   * The kinds of track a playlist holds. Each has the track-type string that the screens' _types
   * arrays use.
   */
  public enum TrackType
  {
    /** A file in the app's assets, under the playlist's folder. */
    ASSET("asset"),
    /** A file on the device, uri is its path. */
    LOCAL_FILE("local_file"),
    /** An audio file on a web server; it can be cached. */
    REMOTE_FILE("remote_file"),
    /** A live (SHOUTcast/Icecast) stream. */
    LIVE_STREAM("live_stream"),
    /** An m3u or pls playlist on a web server, expanded into its entries. */
    PLAYLIST_URL("playlist_url");

    /**
     * Must match the screens' type strings exactly, because fromText compares with equals.
     */
    public final String text;

    TrackType(String text)
    {
      this.text = text;
    }

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }

    /** The type a track-type string names; throws IllegalArgumentException for any other text. */
    public static TrackType fromText(String text)
    {
      // The search is case-sensitive, and a null text matches no type and throws.
      for (TrackType type : values())
      {
        if (type.text.equals(text))
        {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown track type: " + text);
    }
  }

  /**
   * Every field is null, so isSameAs rejects it. isSame(EMPTY, EMPTY) is still true, since a == b
   * is checked first.
   */
  private static final AudioItem EMPTY = new AudioItem();

  public TrackType type;
  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;

  public AudioItem()
  {
  }

  public AudioItem(TrackType type, String uri, String title, String description)
  {
    this.type = type;
    this.uri = uri;
    this.title = title;
    this.description = description;
  }

  /** The placeholder for "no item": it is the same as no real track. */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  /** Null-tolerant: two nulls are the same, a null and an item are not. */
  public static boolean isSame(AudioItem a, AudioItem b)
  {
    // isSame(null, null) is true, while isSame(null, item) and isSame(item, null) are false.
    return a == b || (a != null && a.isSameAs(b));
  }

  /** The same playlist entry: same source, type and title. The empty item matches nothing. */
  public boolean isSameAs(AudioItem other)
  {
    // Description and the tag fields are ignored. Two items with the same uri, type and title but
    // different artists count as the same.
    return other != null && uri != null && uri.equals(other.uri) && type == other.type
        && TextUtils.equals(title, other.title);
  }

  public boolean isAsset()
  {
    return type == TrackType.ASSET;
  }

  /** A web address, worth appending to share text (not an asset or a file on the device). */
  public boolean isShareable()
  {
    return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM || type == TrackType.PLAYLIST_URL;
  }

  /** A remote file that can be downloaded into the cache. */
  public boolean isCacheable()
  {
    return type == TrackType.REMOTE_FILE;
  }

  @Override
  public String toString()
  {
    // Gives text such as title <uri>, and shows "null" for missing fields.
    return title + " <" + uri + ">";
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The type is written by its enum name, or as a null string when there is none.
    out.writeString(type == null ? null : type.name());
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      final String type = in.readString();
      // Java evaluates the arguments left to right, so uri, title and description are read in the
      // order they were written. An unknown type name makes valueOf throw.
      final AudioItem item = new AudioItem(type == null ? null : TrackType.valueOf(type), in.readString(),
          in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      // The three tag fields are read last, matching writeToParcel's order. Any change to one
      // method must be made in the other.
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
