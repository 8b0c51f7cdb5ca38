/*
 * STAND-IN: the remote audio host that the app's playlists name. It is not the real host: a small HTTP
 * server on this machine (loopback only) that the tests and the start run. Everything it answers is
 * computed from the files in its folder:
 *   /files/NAME      the file NAME (404 when it is missing)
 *   /playlist.m3u    an m3u playlist of every audio file it serves
 *   /playlist.pls    the same as a pls playlist
 *   /stream          a live stream that loops the audio files with ICY headers, for at most STREAM_SECONDS
 *   /7.html          the live stream's status page: current listeners, status, peak listeners,
 *                    max listeners, unique listeners, bitrate, song title
 */
package com.dordalio.heniolala.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class AudioHost
{
  /** The port the app's arrays name; the system property audiohost.port points it elsewhere. */
  public static final int DEFAULT_PORT = 18080;
  public static final int MAX_LISTENERS = 32;
  public static final int BITRATE_KBPS = 64;
  static final int STREAM_SECONDS = 30;

  private final File folder;
  private final HttpServer server;
  private final Set<String> uniqueListeners = new HashSet<>();
  private int currentListeners;
  private int peakListeners;
  private volatile String songTitle = "";

  public AudioHost(File folder, int port) throws IOException
  {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
  }

  /** Starts a host on the given folder and port, or the one audiohost.port names. */
  public static AudioHost start(File folder) throws IOException
  {
    final AudioHost host = new AudioHost(folder, Integer.getInteger("audiohost.port", DEFAULT_PORT));
    host.server.start();
    return host;
  }

  public void stop()
  {
    server.stop(0);
  }

  public String url(String path)
  {
    return "http://localhost:" + server.getAddress().getPort() + path;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    try
    {
      if (path.startsWith("/files/"))
      {
        final File file = new File(folder, path.substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder))
        {
          send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
        else
        {
          send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
      }
      else if (path.equals("/playlist.m3u"))
      {
        final StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : audioFiles())
        {
          m3u.append("#EXTINF:-1,").append(title(file)).append('\n').append(url("/files/" + file.getName())).append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
      }
      else if (path.equals("/playlist.pls"))
      {
        final List<File> files = audioFiles();
        final StringBuilder pls = new StringBuilder("[playlist]\n");
        for (int i = 0; i < files.size(); i++)
        {
          pls.append("File").append(i + 1).append('=').append(url("/files/" + files.get(i).getName())).append('\n');
          pls.append("Title").append(i + 1).append('=').append(title(files.get(i))).append('\n');
        }
        pls.append("NumberOfEntries=").append(files.size()).append("\nVersion=2\n");
        send(exchange, 200, "audio/x-scpls", pls.toString());
      }
      else if (path.equals("/7.html"))
      {
        final String status;
        synchronized (this)
        {
          // The second field, the stream status, is always 1 here, even with no audio files to
          // loop, unlike a SHOUTCAST server, which reports 0 there while no source is connected.
          status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
              + "," + BITRATE_KBPS + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
      }
      else if (path.equals("/stream"))
      {
        stream(exchange);
      }
      else
      {
        send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
      }
    }
    finally
    {
      exchange.close();
    }
  }

  private void stream(HttpExchange exchange) throws IOException
  {
    final List<File> files = audioFiles();
    synchronized (this)
    {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    try
    {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.getResponseHeaders().set("icy-name", "AudioHost live");
      exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
      exchange.sendResponseHeaders(200, 0);
      final OutputStream out = exchange.getResponseBody();
      final long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
      for (int i = 0; !files.isEmpty() && System.currentTimeMillis() < end; i = (i + 1) % files.size())
      {
        songTitle = title(files.get(i));
        out.write(Files.readAllBytes(files.get(i).toPath()));
        out.flush();
        Thread.sleep(200);
      }
    }
    catch (IOException | InterruptedException e)
    {
      // The listener went away.
    }
    finally
    {
      synchronized (this)
      {
        currentListeners--;
      }
    }
  }

  private List<File> audioFiles()
  {
    final List<File> files = new ArrayList<>();
    final File[] all = folder.listFiles();
    if (all != null)
    {
      Arrays.sort(all);
      for (File file : all)
      {
        if (contentType(file.getName()).startsWith("audio/") && !file.getName().matches(".*\\.(m3u|pls)$"))
        {
          files.add(file);
        }
      }
    }
    return files;
  }

  private static String title(File file)
  {
    return file.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
  }

  private static String contentType(String name)
  {
    final String lower = name.toLowerCase();
    if (lower.endsWith(".mp3")) return "audio/mpeg";
    if (lower.endsWith(".wav")) return "audio/wav";
    if (lower.endsWith(".ogg")) return "audio/ogg";
    if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
    if (lower.endsWith(".pls")) return "audio/x-scpls";
    if (lower.endsWith(".html")) return "text/html";
    return "application/octet-stream";
  }

  private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
  {
    send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
  }
}
