/*
 * doInBackground runs on the AsyncTask worker thread. It fetches /7.html from the host and port of
 * streamUrls[0], strips the tags and parses the comma-separated fields. On any failure it records
 * the page and a code through fail. onPostExecute then runs on the main thread and reads those
 * fields, so errorHtml and errorCode pass from the worker to the listener through the AsyncTask's
 * own ordering.
 */
package com.dordalio.heniolala;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page /7.html at the stream's host. The page
 * holds one line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata>
{
  /** Receives a stream's status on the main thread. */
  public interface Listener
  {
    /** metadata is null when the status page could not be read. */
    void onMetadata(ShoutcastMetadata metadata);

    /**
     * Called before onMetadata(null) when the lookup failed: html is the page the host sent (null when
     * none came) and code the HTTP status, or NO_STATUS_LINE, NOT_CONNECTED or BAD_STATUS_LINE.
     */
    default void onError(String html, int code)
    {
    }
  }

  /** The page holds no status line: it is not a SHOUTcast status page. */
  public static final int NO_STATUS_LINE = -1;
  /** The host could not be reached or the page not read. */
  public static final int NOT_CONNECTED = -2;
  /** The status line is there but its fields are missing or not numbers. */
  public static final int BAD_STATUS_LINE = -3;

  /**
   * Applied both to connecting and to each read, so either step gives up after 10 seconds.
   */
  static final int TIMEOUT_MS = 10000;

  private final Listener listener;
  /**
   * Written only by fail. After a successful parse they stay null and 0.
   */
  private String errorHtml;
  private int errorCode;

  public ShoutcastInfoTask(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... streamUrls)
  {
    String html = null;
    try
    {
      // Only the first URL is used. A URL without a port gives -1, and the URL constructor then
      // uses the protocol's default port; the stream's path is dropped.
      final URL stream = new URL(streamUrls[0]);
      final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
          stream.getPort(), "/7.html").openConnection();
      // SHOUTcast servers answer /7.html only to browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      try
      {
        final int code = connection.getResponseCode();
        // Bodies of 4xx and 5xx answers come from the error stream. That stream may be null, and
        // read then gives "". For example, a 404 with no body gives html "" and code 404.
        html = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (code != HttpURLConnection.HTTP_OK)
        {
          // Any status other than 200, other 2xx and 3xx included, fails with the HTTP code itself
          // as the error code.
          return fail(html, code);
        }
      }
      finally
      {
        // Runs on the early return above too, so the connection is always released.
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      // html is assigned only after the page has been read in full, so this path always reports a
      // null page. A malformed stream URL lands here as well.
      return fail(html, NOT_CONNECTED);
    }

    // Removes everything from < to >: "<html><body>5,1,9,100,4,128,Song</body></html>" becomes
    // "5,1,9,100,4,128,Song".
    final String text = html.replaceAll("<[^>]*>", "").trim();
    if (text.indexOf(',') < 0)
    {
      return fail(html, NO_STATUS_LINE);
    }
    // The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the song "A,
    // B". Fewer than seven fields make fields[6] out of range, which ends in BAD_STATUS_LINE.
    final String[] fields = text.split(",", 7);
    try
    {
      // The arguments follow the page's field order, which the constructor takes as is.
      return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[5].trim()), fields[6].trim());
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
    {
      return fail(html, BAD_STATUS_LINE);
    }
  }

  /**
   * Returns null so each failure path can end with a single return statement.
   */
  private ShoutcastMetadata fail(String html, int code)
  {
    errorHtml = html;
    errorCode = code;
    return null;
  }

  private static String read(InputStream in) throws IOException
  {
    if (in == null)
    {
      return "";
    }
    try
    {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; )
      {
        out.write(buffer, 0, n);
      }
      // The page bytes are decoded as UTF-8.
      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  @Override
  protected void onPostExecute(ShoutcastMetadata metadata)
  {
    if (metadata == null)
    {
      // On failure, onError always comes first and onMetadata(null) follows.
      listener.onError(errorHtml, errorCode);
    }
    listener.onMetadata(metadata);
  }
}
