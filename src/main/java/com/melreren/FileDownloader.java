/*
 * Downloads requests one at a time on a single worker thread, writing to a temporary file that is
 * renamed into place, and answers each through AudioCacheSaver.reply with an action name and the
 * request's extras. A cancel marks the source URI in a shared set at once; the worker checks that
 * set between chunks, and a later request for the same URI clears the mark.
 */
package com.melreren;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a web file to a local path, one at a time, and tells of its progress through local
 * broadcasts that carry the request's extras. A cancel request is taken at once, even while
 * downloads wait.
 */
public class FileDownloader extends Service {
  private static final String BROADCAST = "com.melreren.FileDownloader.broadcast.";
  private static final String EXTRA = "com.melreren.extra.";

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Source URIs marked for cancellation; concurrent because the main thread adds to it while the
   * worker reads and removes.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    if (intent == null) {
      return START_NOT_STICKY;
    }
    final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    if ("com.melreren.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelled.add(fromUri);
    } else {
      // Clears a cancel mark left by an earlier request so it can't stop this new download.
      cancelled.remove(fromUri);
      worker.execute(new Runnable() {
        @Override
        public void run() {
          download(intent, fromUri);
          // Stops once the last request has been handled
          stopSelf(startId);
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdownNow();
    super.onDestroy();
  }

  private void download(Intent request, String fromUri) {
    File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
    // An existing file counts as done unless overwrite is asked for, so no connection is made.
    if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", request);
      return;
    }
    // Bytes go to a .part file first, so the target never holds a partial download.
    File part = new File(target.getPath() + ".part");
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
      // Keeps only the media type, e.g. "audio/mpeg; charset=x" gives "audio/mpeg"; a missing type
      // becomes the text "null".
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // A non-200 status or a listed MIME type fails the request through the catch below, which
      // sends ERROR.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || (unacceptable != null && unacceptable.contains(type))) {
        connection.disconnect();
        throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + type);
      }
      AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADING", request);
      // May be -1 when the server sends no length; it is passed on unchanged.
      long total = connection.getContentLength();
      long done = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[16384];
        // The cancel mark is checked after each read, so a cancel stops the copy within one 16 KB
        // chunk.
        for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
          out.write(buffer, 0, n);
          done += n;
          Intent progress = new Intent().putExtras(request);
          AudioCacheSaver.reply(this, BROADCAST + "PROGRESS", progress.putExtra(EXTRA + "PROGRESS_BYTES", done)
              .putExtra(EXTRA + "TOTAL_BYTES", total));
        }
      } finally {
        out.close();
        in.close();
        connection.disconnect();
      }
      // remove both tests and clears the mark, so a later request for the URI starts unmarked.
      if (cancelled.remove(fromUri)) {
        part.delete();
        AudioCacheSaver.reply(this, BROADCAST + "CANCELLED", request);
      } else if (part.renameTo(target)) {
        AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", request);
      } else {
        throw new IOException(target.getPath());
      }
    } catch (IOException e) {
      part.delete();
      AudioCacheSaver.reply(this, BROADCAST + "ERROR", new Intent().putExtras(request)
          .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
    }
  }
}
