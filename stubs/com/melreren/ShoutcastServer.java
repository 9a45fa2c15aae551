/*
 * Status fields are read under the object lock that the stream handler also uses to update the
 * counters, so one status line sees consistent counts.
 */
package com.melreren;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast server, for the tracks' `url` and `stream` entries on this machine.
 * It serves the audio files of one folder under /audio/NAME, streams them one after another
 * under /stream, and answers /7.html with its own status: the listeners counted from its open
 * stream connections, its bitrate and the title of the file it streams.
 *
 * Run: java -cp target/classes com.melreren.ShoutcastServer [port] [folder] [bitrate]
 */
public class ShoutcastServer {
  private static final int MAX_LISTENERS = 32;

  private final HttpServer server;
  private final File[] tracks;
  private final int bitrate;
  private final Set<String> uniqueListeners = new HashSet<String>();
  private int currentListeners;
  private int peakListeners;
  private volatile String songTitle = "";

  public ShoutcastServer(int port, File folder, int bitrate) throws IOException {
    tracks = folder.listFiles();
    Arrays.sort(tracks);
    this.bitrate = bitrate;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String status;
        synchronized (ShoutcastServer.this) {
          // The second field is always 1 here, even with no listener, whereas the real server
          // reports 0 while no source feeds it; peak and unique counts are never reset.
          status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
              + uniqueListeners.size() + "," + ShoutcastServer.this.bitrate + "," + songTitle;
        }
        send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes("UTF-8"));
      }
    });
    server.createContext("/audio/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (file.isFile() && file.getParentFile().equals(folder)) {
          send(exchange, "audio/ogg", Files.readAllBytes(file.toPath()));
        } else {
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
        }
      }
    });
    server.createContext("/stream", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        stream(exchange);
      }
    });
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** Sends the folder's files in turn, at about the bitrate, until the listener leaves. */
  private void stream(HttpExchange exchange) throws IOException {
    synchronized (this) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    try {
      for (int i = 0; ; i = (i + 1) % tracks.length) {
        String name = tracks[i].getName();
        songTitle = name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length());
        byte[] audio = Files.readAllBytes(tracks[i].toPath());
        // The real server relays a live source, but this one loops the files, sending a tenth of a
        // second per 100 ms: 96 kbit/s gives 96*1000/8/10 = 1200 bytes.
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
        for (int offset = 0; offset < audio.length; offset += chunk) {
          out.write(audio, offset, Math.min(chunk, audio.length - offset));
          out.flush();
          Thread.sleep(100);
        }
      }
    } catch (IOException | InterruptedException e) {
      // The listener left
    } finally {
      synchronized (this) {
        currentListeners--;
      }
      exchange.close();
    }
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
    File folder = new File(args.length > 1 ? args[1] : "stubs/shoutcast");
    int bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 128;
    ShoutcastServer server = new ShoutcastServer(port, folder, bitrate);
    server.start();
    System.out.println("SHOUTcast stand-in on http://localhost:" + server.getPort() + "/");
  }
}
