/*
 * On a background thread, builds the status page URL from the stream URL's protocol, host and
 * port, reads the page and parses it with StreamInfo.parse. An error code is recorded when the
 * server can't be reached or the page doesn't parse. On the UI thread, onPostExecute passes any
 * code to onError, then hands the result, which may be null, to onLoaded.
 */
package com.melreren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of the SHOUTcast server that serves a stream URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
  /** The server could not be reached or gave no page. */
  public static final int ERROR_UNREACHABLE = -1;
  /** The page was not in the /7.html format. */
  public static final int ERROR_BAD_PAGE = -3;

  public interface ResultListener {
    void onLoaded(StreamInfo info);

    void onError(String url, int code);
  }

  private final ResultListener listener;
  private String url;
  /**
   * Zero means no error; doInBackground sets it on the worker thread, and onPostExecute reads it
   * afterwards.
   */
  private int errorCode;

  public StreamInfoTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamInfo doInBackground(String... urls) {
    url = urls[0];
    try {
      URL stream = new URL(url);
      // Keeps the host and port but swaps the path, so a stream on port 8000 at /live is queried
      // at /7.html on port 8000; with no port, getPort gives -1 and the protocol's default is
      // used.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
          stream.getPort(), "/7.html").openConnection();
      // SHOUTcast servers give the page only to browsers
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Each wait, for connect and for read, is capped at 10 seconds.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Reading stops once 64 KiB are collected; the check comes before each write, so the page
      // can end up to one 4096-byte buffer past that size.
      for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
        page.write(buffer, 0, n);
      }
      in.close();
      connection.disconnect();
      // Null here means parse rejected the text, and that is reported as ERROR_BAD_PAGE.
      StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
      if (info == null) {
        errorCode = ERROR_BAD_PAGE;
      }
      return info;
    } catch (IOException e) {
      errorCode = ERROR_UNREACHABLE;
      return null;
    }
  }

  @Override
  protected void onPostExecute(StreamInfo info) {
    if (errorCode != 0) {
      listener.onError(url, errorCode);
    }
    listener.onLoaded(info);
  }
}
