/*
 * Holds an ordered track list with a current index, and the shuffle and repeat rules that move
 * that index from track to track. It also turns lists between three forms: a screen's string-array
 * resources, downloaded m3u or pls playlists, and a JSON file. PlaylistBuilder makes a list
 * straight from the arrays. PlaylistExpander does the same but replaces each PLAYLIST_URL entry
 * with the tracks it downloads, blocking on the network. PlaylistLoader writes a list to JSON and
 * reads it back. Both workers share the LoaderState machine: PENDING, RUNNING, then FINISHED or
 * FAILED, and once CANCELLED no later move takes effect.
 */
package com.dordalio.heniolala;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes that decide which
 * track comes next. Screens build it from their four string arrays (PlaylistBuilder); the playlist
 * managers expand its playlist URLs into their entries (PlaylistExpander) and keep it in a JSON
 * file (PlaylistLoader).
 */
public class Playlist
{
  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  /** When the playlist URLs of a list are expanded: AUTOMATIC, by its playlist manager. */
  public enum ExpandPolicy
  {
    AUTOMATIC
  }

  /** Why the list moves on: the user asked for the next track, or the current one ended. */
  public enum AdvanceReason
  {
    MANUAL, COMPLETED
  }

  private static final Random RANDOM = new Random();

  /** The owner's identity (the screen's class name); sent as PLAYLIST_ID. */
  public String id;
  /** Asset folder of the list's ASSET tracks, e.g. "Audio603279/playlist_0"; also its key. */
  public String folder;
  /**
   * The builders and fromJson replace these defaults. Setting shuffleMode to SHUFFLE afterwards
   * changes nothing until shuffle() fills order, because shuffled() needs an order as long as the
   * items.
   */
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
  /** The service's state the screens record with the list (its name is saved with the list position). */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  // Metadata that the managers carry from a list to its expansion; saved in the playlist file.
  public String description;
  public String creator;
  public String info;
  public String image;
  public String source;
  public String sourceOptions;
  public String sourceType;
  public String sourceTag;
  public String version;
  public String category;
  public String sortOrder;
  public String filter;
  public long timestamp;
  public boolean hasCover;
  /** The entries the list was made from (the screen's arrays). */
  public String[] files;
  public String[] titles;
  public String[] descriptions;
  public String[] trackTypes;

  /**
   * Filled only by the builders and fromJson. The four arrays are never re-read after that, so
   * they can differ from items: after expansion, one PLAYLIST_URL file stands for many items.
   */
  private final List<AudioItem> items = new ArrayList<>();
  /** The play order while shuffled: order[position] is an item index. */
  private int[] order;
  /**
   * -1 means no current track. setCurrentIndex stores any value unchecked; the getters treat an
   * out-of-range index as no track, and advance() and previous() then start from play position 0.
   */
  private int currentIndex = -1;

  /**
   * Whether the screen's list holds a playlist URL, so that it is loaded and expanded by its
   * playlist manager instead of being built directly.
   */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
  {
    final Resources res = context.getResources();
    final String[] types = res.getStringArray(typesArrayRes);
    final String[] files = res.getStringArray(filesArrayRes);
    // Bounded by the shorter of the two arrays, so a longer types array is never read past the end
    // of files. The first PLAYLIST_URL found is enough to answer.
    for (int i = 0; i < types.length && i < files.length; i++)
    {
      if (AudioItem.TrackType.fromText(types[i]) == AudioItem.TrackType.PLAYLIST_URL)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Called before a service list is compared with a screen's. Lists compare by their own fields
   * only, so there is nothing to prepare.
   */
  public static void prepareComparison()
  {
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  /** The item at index, or null when there is none. */
  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The uri (and cache key) of the item at index, or null. */
  public String getUri(int index)
  {
    final AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index)
  {
    // The -1 guard means isCurrentIndex(-1) is false even while no track is current. That matters
    // for callers that pass -1 for a row that has left the list.
    return index != -1 && index == currentIndex;
  }

  /** The index of the first item that is the same entry, or -1. */
  public int indexOf(AudioItem item)
  {
    // The first match wins, so duplicate entries always resolve to the lowest index.
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).isSameAs(item))
      {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // Items with a null uri are skipped. A null argument finds nothing, since equals(null) is
      // false.
      if (items.get(i).uri != null && items.get(i).uri.equals(uri))
      {
        return i;
      }
    }
    return -1;
  }

  /** The same logical list (same owner and folder), whatever its tracks; false for null. */
  public boolean isSameAs(Playlist other)
  {
    return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
  }

  /**
   * Equality: this very list, or the same list with the same tracks in the same order and the same
   * current track, so nothing needs carrying over from one to the other.
   */
  public boolean matches(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (!(other instanceof Playlist))
    {
      return false;
    }
    final Playlist list = (Playlist) other;
    // The cheap checks come first: owner and folder, size, and current index. Then the items are
    // compared one by one in stored order, and last the play order.
    if (!isSameAs(list) || list.size() != size() || list.currentIndex != currentIndex)
    {
      return false;
    }
    for (int i = 0; i < items.size(); i++)
    {
      if (!items.get(i).isSameAs(list.items.get(i)))
      {
        return false;
      }
    }
    // Two lists with the same items but different shuffled orders are not equal, because
    // hasSameOrder compares the track at each play position.
    return hasSameOrder(list);
  }

  /** Both lists play the same tracks in the same order (always true for the same list). */
  public boolean hasSameOrder(Playlist other)
  {
    if (other == this)
    {
      return true;
    }
    if (other == null || other.size() != size())
    {
      return false;
    }
    for (int position = 0; position < items.size(); position++)
    {
      // Each side maps the position through its own order. A shuffled list can therefore match a
      // sequential one when its order happens to be 0, 1, 2, and so on.
      if (!items.get(itemAt(position)).isSameAs(other.items.get(other.itemAt(position))))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Makes a new random play order, used while the shuffle mode is SHUFFLE. The current track comes
   * first, so the track playing now is not repeated later in the round.
   */
  public void shuffle()
  {
    final List<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
    {
      indexes.add(i);
    }
    // Example: with four items, currentIndex 2 and a shuffle of [3, 2, 0, 1], removing 2 gives [3,
    // 0, 1], and inserting it at the front gives [2, 3, 0, 1]. When no track is current, the whole
    // order stays random.
    Collections.shuffle(indexes, RANDOM);
    if (isValidIndex(currentIndex))
    {
      // Integer.valueOf makes this remove(Object), which removes the value currentIndex rather
      // than the element at that position.
      indexes.remove(Integer.valueOf(currentIndex));
      indexes.add(0, currentIndex);
    }
    order = new int[indexes.size()];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = indexes.get(i);
    }
  }

  /**
   * Moves the current index to the next track of the play order. When a track ended (not MANUAL)
   * under ONE_TRACK, the same track stays current. After the last track the list starts again under
   * ALL_TRACKS; otherwise nothing changes and false is returned.
   */
  public boolean advance(AdvanceReason reason)
  {
    if (items.isEmpty())
    {
      return false;
    }
    // ONE_TRACK repeats only when a track ends. A MANUAL advance still moves on, and with no
    // current track there is nothing to repeat.
    if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
    {
      return true;
    }
    // Example, sequential with three items and current index 2: position becomes 3, which is not
    // below size. Under ALL_TRACKS it wraps to 0 and the first track becomes current; otherwise
    // false is returned and index 2 stays current. With no current track, play starts at position
    // 0.
    int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
    if (position >= items.size())
    {
      if (repeatMode != RepeatMode.ALL_TRACKS)
      {
        return false;
      }
      position = 0;
    }
    // Turns the play position back into an item index; the two are the same unless the list is
    // shuffled.
    currentIndex = itemAt(position);
    return true;
  }

  /**
   * Moves the current index to the previous track of the play order. Before the first track it
   * goes to the last under ALL_TRACKS and stays on the first otherwise.
   */
  public void previous()
  {
    if (items.isEmpty())
    {
      return;
    }
    // Example: with the current track at play position 0, position becomes -1. ALL_TRACKS then
    // gives the last position, size - 1; any other mode restarts the first track. With no current
    // track, the first position is taken.
    int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
    if (position < 0)
    {
      position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }
    currentIndex = itemAt(position);
  }

  private boolean shuffled()
  {
    // An order whose length differs from the item count is ignored, and play is sequential. That
    // happens before the first shuffle(), or when a file's order does not fit its items.
    return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
  }

  private int itemAt(int position)
  {
    return shuffled() ? order[position] : position;
  }

  private int positionOf(int index)
  {
    // A linear search through order. When the list is not shuffled, the position is the index
    // itself.
    if (shuffled())
    {
      for (int position = 0; position < order.length; position++)
      {
        if (order[position] == index)
        {
          return position;
        }
      }
    }
    return index;
  }

  /** Items made from the four parallel arrays (files, titles, descriptions, track types). */
  static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types)
  {
    final List<AudioItem> list = new ArrayList<>();
    // files sets the count. The other three arrays must be at least as long, or this loop throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < files.length; i++)
    {
      list.add(new AudioItem(AudioItem.TrackType.fromText(types[i]), files[i], titles[i], descriptions[i]));
    }
    return list;
  }

  /**
   * Builds a screen's list from its four string-array resources, with its folder, id and modes.
   * The tracks are taken as they are: playlist URLs are expanded by the playlist managers.
   */
  public static class PlaylistBuilder
  {
    public String folder;
    public String id;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Empty arrays by default, so build() without fromResources gives an empty list rather than
     * failing on null.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];

    public PlaylistBuilder(Context context)
    {
    }

    public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
        int typesRes)
    {
      final Resources res = context.getResources();
      files = res.getStringArray(filesRes);
      titles = res.getStringArray(titlesRes);
      descriptions = res.getStringArray(descriptionsRes);
      types = res.getStringArray(typesRes);
      return this;
    }

    public Playlist build()
    {
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.folder = folder;
      playlist.expandPolicy = expandPolicy;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // The builder's arrays are handed over as they are, so the list and the builder share them.
      playlist.files = files;
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = types;
      playlist.items.addAll(itemsOf(files, titles, descriptions, types));
      // shuffle() sizes order from items, so it must follow addAll. currentIndex is still -1 here,
      // so the whole order is random.
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /**
   * A playlist manager's expansion: every PLAYLIST_URL entry is downloaded (m3u or pls) and replaced
   * by the tracks it lists. It blocks, so it runs on the manager's worker thread; cancel() may come
   * from any thread. build() gives null when a playlist could not be read or the work was cancelled.
   */
  public static class PlaylistExpander
  {
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String creator;
    public String info;
    public String image;
    public String source;
    public String sourceOptions;
    public String sourceType;
    public String sourceTag;
    public String version;
    public String category;
    public String sortOrder;
    public String filter;
    public long timestamp;
    public boolean hasCover;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final String id;
    private final String folder;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * volatile, because cancel() writes these fields from another thread while the worker reads
     * them between entries and inside download().
     */
    private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
    private volatile HttpURLConnection connection;

    public PlaylistExpander(String id, String folder)
    {
      this.id = id;
      this.folder = folder;
    }

    /** Reads the entries, expanding playlist URLs; see build() for the result. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // After a cancel, nothing is read and the state stays CANCELLED.
      if (!moveTo(PlaylistLoader.LoaderState.RUNNING))
      {
        return this;
      }
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = types;
      try
      {
        for (AudioItem entry : itemsOf(files, titles, descriptions, types))
        {
          // Cancellation is checked between entries. A download already underway is stopped by
          // cancel() disconnecting its connection, which surfaces as an IOException.
          if (isCancelled())
          {
            return this;
          }
          if (entry.type == AudioItem.TrackType.PLAYLIST_URL)
          {
            items.addAll(download(entry));
          }
          else
          {
            items.add(entry);
          }
        }
        // After a cancel, moveTo refuses, so the state stays CANCELLED and build() gives null.
        moveTo(PlaylistLoader.LoaderState.FINISHED);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Any IOException fails the whole expansion: a malformed URL, a non-200 reply, a timeout
        // or a disconnect. Tracks gathered so far remain in items, but build() refuses them. If
        // the list was cancelled, this move is refused too.
        moveTo(PlaylistLoader.LoaderState.FAILED);
      }
      return this;
    }

    public Playlist build()
    {
      // Only FINISHED builds; PENDING, RUNNING, FAILED and CANCELLED all give null.
      if (state != PlaylistLoader.LoaderState.FINISHED)
      {
        return null;
      }
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.folder = folder;
      // The metadata comes from the public fields, which the caller fills before build(); the
      // arrays are the ones given to addTracks.
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.description = description;
      playlist.creator = creator;
      playlist.info = info;
      playlist.image = image;
      playlist.source = source;
      playlist.sourceOptions = sourceOptions;
      playlist.sourceType = sourceType;
      playlist.sourceTag = sourceTag;
      playlist.version = version;
      playlist.category = category;
      playlist.sortOrder = sortOrder;
      playlist.filter = filter;
      playlist.timestamp = timestamp;
      playlist.hasCover = hasCover;
      playlist.files = files;
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = trackTypes;
      playlist.items.addAll(items);
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
      return playlist;
    }

    public boolean isPending()
    {
      return state == PlaylistLoader.LoaderState.PENDING;
    }

    public boolean isRunning()
    {
      return state == PlaylistLoader.LoaderState.RUNNING;
    }

    public boolean isCancelled()
    {
      return state == PlaylistLoader.LoaderState.CANCELLED;
    }

    public void cancel()
    {
      // The state is set before the disconnect. The read that fails then lands in the catch of
      // addTracks, where moveTo cannot replace CANCELLED with FAILED.
      state = PlaylistLoader.LoaderState.CANCELLED;
      // Read once into a local, because download()'s finally may clear the field in between;
      // checking and using the field twice could meet null.
      final HttpURLConnection open = connection;
      if (open != null)
      {
        open.disconnect();
      }
    }

    private synchronized boolean moveTo(PlaylistLoader.LoaderState next)
    {
      if (state == PlaylistLoader.LoaderState.CANCELLED)
      {
        return false;
      }
      state = next;
      return true;
    }

    /** The tracks of an m3u or pls playlist; relative entries are resolved against its URL. */
    private List<AudioItem> download(AudioItem entry) throws IOException
    {
      final URL url = new URL(entry.uri);
      final HttpURLConnection http = (HttpURLConnection) url.openConnection();
      // Published before the blocking calls below, so that cancel() can reach this connection
      // while it waits.
      connection = http;
      try
      {
        // In milliseconds: 15 s to connect, 30 s between reads. getResponseCode is where the
        // request is actually sent and the reply awaited.
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          throw new IOException(entry.uri + ": HTTP " + http.getResponseCode());
        }
        final List<String> lines = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(
            new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
          // Trimming and dropping blank lines lets the header test and the "#" tests below ignore
          // surrounding spaces.
          if (line.trim().length() > 0)
          {
            lines.add(line.trim());
          }
        }
        final List<AudioItem> tracks = new ArrayList<>();
        // A list is taken as pls only when its first non-blank line is "[playlist]", in any case;
        // anything else is read as m3u.
        if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"))
        {
          readPls(url, entry, lines, tracks);
        }
        else
        {
          String title = null;
          for (String line : lines)
          {
            // Example: "#EXTINF:215,My Song" sets the title to "My Song" for the next non-comment
            // line, then the title is reset. A later line with no #EXTINF of its own is named from
            // its uri. Other "#" lines are skipped.
            if (line.toUpperCase().startsWith("#EXTINF:") && line.indexOf(',') > 0)
            {
              title = line.substring(line.indexOf(',') + 1).trim();
            }
            else if (!line.startsWith("#"))
            {
              tracks.add(track(url, line, title, entry));
              title = null;
            }
          }
        }
        return tracks;
      }
      finally
      {
        // Cleared before disconnecting, so a later cancel() finds no connection to close.
        connection = null;
        http.disconnect();
      }
    }

    private static void readPls(URL url, AudioItem entry, List<String> lines, List<AudioItem> tracks)
        throws IOException
    {
      final List<String> fileKeys = new ArrayList<>();
      final List<String> fileValues = new ArrayList<>();
      final List<String> titleKeys = new ArrayList<>();
      final List<String> titleValues = new ArrayList<>();
      for (String line : lines)
      {
        final int equals = line.indexOf('=');
        // Example: "File2=song.mp3" gives key "file2", stored as suffix "2" with value "song.mp3",
        // and "Title2=Song" gives suffix "2". Lines without '=', or with '=' first, get an empty
        // key and are skipped, which covers the "[playlist]" header.
        final String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase() : "";
        if (key.startsWith("file"))
        {
          fileKeys.add(key.substring(4));
          fileValues.add(line.substring(equals + 1).trim());
        }
        else if (key.startsWith("title"))
        {
          titleKeys.add(key.substring(5));
          titleValues.add(line.substring(equals + 1).trim());
        }
      }
      // Tracks follow the order of the File lines, not their numbers. For a repeated Title suffix,
      // the first one wins.
      for (int i = 0; i < fileKeys.size(); i++)
      {
        final int titleIndex = titleKeys.indexOf(fileKeys.get(i));
        tracks.add(track(url, fileValues.get(i), titleIndex < 0 ? null : titleValues.get(titleIndex), entry));
      }
    }

    private static AudioItem track(URL playlistUrl, String location, String title, AudioItem entry)
        throws IOException
    {
      // A relative location resolves against the playlist URL, and an absolute one is kept. A
      // malformed location throws MalformedURLException, an IOException that fails the expansion.
      final String uri = new URL(playlistUrl, location).toString();
      if (title == null || title.length() == 0)
      {
        // With no title, the last path segment is used, e.g. "song.mp3".
        title = uri.substring(uri.lastIndexOf('/') + 1);
      }
      // Every expanded track is a REMOTE_FILE and takes the description of the PLAYLIST_URL entry
      // it came from.
      return new AudioItem(AudioItem.TrackType.REMOTE_FILE, uri, title, entry.description);
    }
  }

  /**
   * Reads and writes a playlist file (JSON, in the app's files directory). open() reads the file
   * and its time; a file that is no JSON fails the open without throwing (isFailed). The state is
   * set to CANCELLED from another thread to stop a load.
   */
  public static class PlaylistLoader
  {
    public enum LoaderState
    {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    /**
     * Public, so another thread can set CANCELLED directly; moveTo then refuses every later move.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** The file's last modification time, ms since the epoch. */
    public long timestamp;

    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Throws FileNotFoundException when there is no such file, IOException when it holds no playlist. */
    public void open(Context context, String filename) throws IOException
    {
      // After a cancel, open() returns without reading, and read() then gives null.
      if (!moveTo(LoaderState.RUNNING))
      {
        return;
      }
      final File file = context.getFileStreamPath(filename);
      // FileNotFoundException is an IOException, so callers that catch IOException still see the
      // state already at FAILED.
      if (!file.isFile())
      {
        moveTo(LoaderState.FAILED);
        throw new FileNotFoundException(file.getPath());
      }
      timestamp = file.lastModified();
      final InputStream in = new FileInputStream(file);
      final String text;
      try
      {
        // The buffer is sized from the file's length. The loop is needed because read may return
        // fewer bytes than asked; on -1 it stops, and only the bytes read are decoded.
        final byte[] data = new byte[(int) file.length()];
        int read = 0;
        while (read < data.length)
        {
          final int count = in.read(data, read, data.length - read);
          if (count < 0)
          {
            break;
          }
          read += count;
        }
        // UTF-8, the same charset save() writes.
        text = new String(data, 0, read, StandardCharsets.UTF_8);
      }
      finally
      {
        in.close();
      }
      // The state moves to FAILED before the exception is thrown, so isFailed() is true when the
      // caller catches it.
      try
      {
        json = new JSONObject(text);
        moveTo(LoaderState.FINISHED);
      }
      catch (JSONException e)
      {
        moveTo(LoaderState.FAILED);
        throw new IOException("Bad playlist file", e);
      }
    }

    /** The playlist of the opened file, or null when nothing was opened. */
    public Playlist read(Context context) throws IOException
    {
      // Null when no open() succeeded or the load was cancelled.
      if (json == null || isCancelled())
      {
        return null;
      }
      try
      {
        return fromJson(json);
      }
      catch (JSONException | IllegalArgumentException e)
      {
        throw new IOException("Bad playlist file", e);
      }
    }

    public void save(Context context, String filename) throws IOException
    {
      if (!moveTo(LoaderState.RUNNING))
      {
        return;
      }
      final String text;
      try
      {
        // The JSON is built before the file is opened, so a JSONException fails before the
        // existing file is touched.
        text = toJson(playlist).toString();
      }
      catch (JSONException e)
      {
        moveTo(LoaderState.FAILED);
        throw new IOException("Playlist cannot be written", e);
      }
      // MODE_PRIVATE replaces the file's previous contents.
      final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try
      {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      finally
      {
        out.close();
      }
      // FINISHED only after the stream has closed.
      moveTo(LoaderState.FINISHED);
    }

    public boolean isPending()
    {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning()
    {
      return state == LoaderState.RUNNING;
    }

    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    public boolean isFailed()
    {
      return state == LoaderState.FAILED;
    }

    /**
     * synchronized, so the CANCELLED check and the write happen as one step. CANCELLED is final.
     */
    private synchronized boolean moveTo(LoaderState next)
    {
      if (state == LoaderState.CANCELLED)
      {
        return false;
      }
      state = next;
      return true;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException
    {
      final JSONObject json = new JSONObject();
      // In org.json, put with a null value removes the key, so null fields are left out of the
      // file. string() reads them back as null, because isNull is true for a missing key.
      json.put("id", playlist.id);
      json.put("folder", playlist.folder);
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("expandPolicy", playlist.expandPolicy.name());
      // Stored as it is, including -1 for no current track.
      json.put("currentIndex", playlist.currentIndex);
      json.put("description", playlist.description);
      json.put("creator", playlist.creator);
      json.put("info", playlist.info);
      json.put("image", playlist.image);
      json.put("source", playlist.source);
      json.put("sourceOptions", playlist.sourceOptions);
      json.put("sourceType", playlist.sourceType);
      json.put("sourceTag", playlist.sourceTag);
      json.put("version", playlist.version);
      json.put("category", playlist.category);
      json.put("sortOrder", playlist.sortOrder);
      json.put("filter", playlist.filter);
      json.put("timestamp", playlist.timestamp);
      json.put("hasCover", playlist.hasCover);
      json.put("files", toArray(playlist.files));
      json.put("titles", toArray(playlist.titles));
      json.put("descriptions", toArray(playlist.descriptions));
      json.put("trackTypes", toArray(playlist.trackTypes));
      // Written only after a shuffle, or when it came from a file. fromJson restores it, and
      // shuffled() ignores it if its length does not fit the items.
      if (playlist.order != null)
      {
        final JSONArray order = new JSONArray();
        for (int index : playlist.order)
        {
          order.put(index);
        }
        json.put("order", order);
      }
      // The items are saved with fields the four arrays lack (artist, album, year). A read()
      // therefore restores expanded tracks without downloading them again.
      final JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items)
      {
        final JSONObject entry = new JSONObject();
        // The type's text form, which fromText turns back into the type on read.
        entry.put("type", item.type.text);
        entry.put("uri", item.uri);
        entry.put("title", item.title);
        entry.put("description", item.description);
        entry.put("artist", item.artist);
        entry.put("album", item.album);
        entry.put("year", item.year);
        items.put(entry);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      final Playlist playlist = new Playlist();
      playlist.id = string(json, "id");
      playlist.folder = string(json, "folder");
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
      playlist.currentIndex = json.getInt("currentIndex");
      playlist.description = string(json, "description");
      playlist.creator = string(json, "creator");
      playlist.info = string(json, "info");
      playlist.image = string(json, "image");
      playlist.source = string(json, "source");
      playlist.sourceOptions = string(json, "sourceOptions");
      playlist.sourceType = string(json, "sourceType");
      playlist.sourceTag = string(json, "sourceTag");
      playlist.version = string(json, "version");
      playlist.category = string(json, "category");
      playlist.sortOrder = string(json, "sortOrder");
      playlist.filter = string(json, "filter");
      playlist.timestamp = json.getLong("timestamp");
      playlist.hasCover = json.getBoolean("hasCover");
      playlist.files = strings(json, "files");
      playlist.titles = strings(json, "titles");
      playlist.descriptions = strings(json, "descriptions");
      playlist.trackTypes = strings(json, "trackTypes");
      final JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++)
      {
        final JSONObject entry = items.getJSONObject(i);
        final AudioItem item = new AudioItem(AudioItem.TrackType.fromText(entry.getString("type")),
            string(entry, "uri"), string(entry, "title"), string(entry, "description"));
        item.artist = string(entry, "artist");
        item.album = string(entry, "album");
        item.year = string(entry, "year");
        playlist.items.add(item);
      }
      // Optional: with no order, the list plays sequentially until shuffle() runs.
      final JSONArray order = json.optJSONArray("order");
      if (order != null)
      {
        playlist.order = new int[order.length()];
        for (int i = 0; i < playlist.order.length; i++)
        {
          playlist.order[i] = order.getInt(i);
        }
      }
      return playlist;
    }

    private static Object toArray(String[] values)
    {
      // A null array becomes JSON null, which strings() reads back as null rather than as an empty
      // array.
      return values == null ? JSONObject.NULL : new JSONArray(java.util.Arrays.asList(values));
    }

    private static String string(JSONObject json, String key)
    {
      // isNull is true for both a missing key and JSON null. Otherwise optString gives the string
      // form; a stored number 5 reads as "5".
      return json.isNull(key) ? null : json.optString(key);
    }

    private static String[] strings(JSONObject json, String key) throws JSONException
    {
      final JSONArray array = json.optJSONArray(key);
      if (array == null)
      {
        return null;
      }
      final String[] values = new String[array.length()];
      for (int i = 0; i < values.length; i++)
      {
        // Null elements stay null instead of becoming a string.
        values[i] = array.isNull(i) ? null : array.getString(i);
      }
      return values;
    }
  }
}
