/*
 * Tests the background lookups: StreamInfoTask reads a station's status, and AssetInfoTask and
 * UrlInfoTask read tags. Both listeners append to one shared results list, so each test checks
 * outcomes by position and count. finish() waits for the background work and then drains the main
 * looper, where the result callbacks run. Tag values come from metadata registered on
 * Robolectric's ShadowMediaMetadataRetriever, not from decoding the audio.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
  private final List<Object> results = new ArrayList<Object>();

  private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
    @Override
    public void onLoaded(StreamInfo info) {
      results.add(info);
    }

    @Override
    public void onError(String url, int code) {
      // An error is stored as "url code", so errors and results can sit in the same list and be
      // compared as plain strings.
      results.add(url + " " + code);
    }
  };

  private final DialogCallback callback = new DialogCallback() {
    @Override
    public void onTrackInfo(TrackInfo info) {
      results.add(info);
    }
  };

  private void finish(TrackInfoTask<?, ?> task) throws Exception {
    // get() only waits for the background step, and the listener call is posted to the main
    // looper, so the idle that follows is needed before results is read.
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void stationStatusComesFromTheRunningServer() throws Exception {
    // Port 0 lets the system pick a free port, which getPort() then reports; the 96 given here is
    // the bitrate the status must echo.
    ShoutcastServer server = new ShoutcastServer(0, new File("stubs/shoutcast"), 96);
    server.start();
    try {
      String stream = "http://localhost:" + server.getPort() + "/stream";
      HttpURLConnection listening = (HttpURLConnection) new URL(stream).openConnection();
      // Reading one byte means the stream handler has already counted this connection, so the
      // status reports one listener.
      listening.getInputStream().read();
      StreamInfoTask task = new StreamInfoTask(listener);
      finish((StreamInfoTask) task.execute(stream));
      // The connection stays open until the lookup is done, so the listener is still counted when
      // the status is read.
      listening.disconnect();
      StreamInfo info = (StreamInfo) results.get(0);
      assertEquals(1, results.size());
      assertEquals(1, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(1, info.peakListeners);
      // 32 is the fixed listener limit of the test server, and the title is the first sorted file
      // name without its extension.
      assertEquals(32, info.maxListeners);
      assertEquals(1, info.uniqueListeners);
      assertEquals(96, info.bitrate);
      assertEquals("daybreak", info.getSongTitle());
    } finally {
      server.stop();
    }
  }

  @Test
  public void anUnreachableServerOrAnotherPageGivesAnErrorThenNoInfo() throws Exception {
    // Answers every path with an ordinary HTML page that has no status line, so the lookup reaches
    // a server but cannot parse it.
    HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    other.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] page = "<html><body>Icecast lives here</body></html>".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
      }
    });
    other.start();
    String otherUrl = "http://localhost:" + other.getAddress().getPort() + "/live";
    finish((StreamInfoTask) new StreamInfoTask(listener).execute(otherUrl));
    // Once stopped, the same URL refuses connections, which gives the second run its failure.
    other.stop(0);
    finish((StreamInfoTask) new StreamInfoTask(listener).execute(otherUrl));
    // Each failed run is expected to add two entries, an onError and then onLoaded(null): -3 for
    // the page in the wrong form, -1 for the server that cannot be reached.
    assertEquals(otherUrl + " -3", results.get(0));
    assertNull(results.get(1));
    assertEquals(otherUrl + " -1", results.get(2));
    assertNull(results.get(3));
  }

  @Test
  public void tagsAreReadFromAnAssetAndFromAFile() throws Exception {
    AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio469640/playlist_891018_700909_469640/morning.ogg");
    // The metadata is keyed by this descriptor, offset and length, so it is found only if the task
    // passes the same three values to the retriever.
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melreren Ensemble");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    ShadowMediaMetadataRetriever.addMetadata("/sdcard/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
    finish((AssetInfoTask) new AssetInfoTask(callback).execute(asset));
    // finish() completes each task before the next starts, so index 0 holds the asset's tags and
    // index 1 holds the file's.
    finish((UrlInfoTask) new UrlInfoTask(callback).execute("/sdcard/tone.ogg"));
    assertEquals("Melreren Ensemble", ((TrackInfo) results.get(0)).artist);
    assertEquals("2019", ((TrackInfo) results.get(0)).year);
    assertEquals("Weather", ((TrackInfo) results.get(1)).album);
  }

  @Test
  public void aSourceThatCantBeReadGivesNoTags() throws Exception {
    // The registered exception makes reading this source throw, and the test expects a single null
    // result with no other callback.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.ogg"), new IllegalArgumentException());
    finish((UrlInfoTask) new UrlInfoTask(callback).execute("/sdcard/broken.ogg"));
    assertEquals(1, results.size());
    assertNull(results.get(0));
  }
}
