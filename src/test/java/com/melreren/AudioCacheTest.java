/*
 * Drives AudioCacheService under Robolectric against a local ShoutcastServer serving files from
 * stubs/shoutcast, recording the last segment of each local broadcast action in order. Services
 * started by the app are not run on their own: tests pull the start intents from the shadow
 * application, build FileDownloader, AudioCacheSaver and AudioCacheLoader by hand, then idle the
 * main looper so posted work runs and broadcasts arrive. setUp calls registerCacheMap before
 * creating the service and consumes the loader start that creation is expected to make. download
 * then polls until DOWNLOADED or ERROR appears.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String CACHE = "com.melreren.AudioCache.";
  private static final String EXTRA = "com.melreren.extra.";
  private final Application context = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<String>();
  private ShoutcastServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private String url;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      // Keeps only the text after the last dot, so "com.melreren.AudioCache.broadcast.DOWNLOADED"
      // is stored as "DOWNLOADED" and the downloader's progress action as "PROGRESS".
      broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
  };

  @Before
  public void setUp() throws Exception {
    server = new ShoutcastServer(0, new File("stubs/shoutcast"), 128);
    server.start();
    // The URL is built from the port the running server reports, so it must come after start().
    url = "http://localhost:" + server.getPort() + "/audio/daybreak.ogg";
    AudioCacheService.registerCacheMap(AudioCacheMap.CURRENT_FILE, null);
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(CACHE + "broadcast." + name);
    }
    filter.addAction("com.melreren.FileDownloader.broadcast.PROGRESS");
    // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    service.setCurrentFile(AudioCacheMap.CURRENT_FILE);
    // Fails setUp if creating the service started no AudioCacheLoader, and removes that start so
    // later lookups see only newer ones.
    started(AudioCacheLoader.class);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    controller.destroy();
    server.stop();
  }

  /** The next service the app started, of the given class. */
  private Intent started(Class<?> serviceClass) {
    // Consumes queued start intents in order and drops those of other classes until one matches,
    // so a dropped start can't be found by a later call.
    for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
        return intent;
      }
    }
    throw new AssertionError("not started: " + serviceClass.getSimpleName());
  }

  private void command(String action, Intent extras) {
    // Delivers the action with flags 0 and start id 1, then idles the main looper so the service's
    // posted work and broadcasts complete before the caller asserts.
    controller.withIntent(new Intent(CACHE + "action." + action).putExtras(extras)).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void requestDownload(boolean autoPlay, PendingIntent play) {
    command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", autoPlay)
        .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
  }

  private void download(boolean autoPlay, PendingIntent play) throws Exception {
    requestDownload(autoPlay, play);
    // The downloader is found through the start the DOWNLOAD command made, then built and run by
    // hand.
    Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
    int seen = broadcasts.size();
    // Polls up to 500 times, 10 ms apart, looking only at broadcasts after index seen; for
    // example, "[PROGRESS, DOWNLOADED]" matches and ends the wait early.
    for (int i = 0; i < 500 && !broadcasts.subList(seen, broadcasts.size()).toString().matches(".*(DOWNLOADED|ERROR).*"); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void handle(Class<? extends IntentService> serviceClass) {
    Intent intent = started(serviceClass);
    IntentService worker = (IntentService) Robolectric.buildService(serviceClass, intent).create().get();
    // Calls onHandleIntent directly on the test thread, so the work finishes before the looper is
    // idled.
    if (worker instanceof AudioCacheSaver) {
      ((AudioCacheSaver) worker).onHandleIntent(intent);
    } else {
      ((AudioCacheLoader) worker).onHandleIntent(intent);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int playIntentsSent() {
    int sent = 0;
    for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
      // Counts AudioService starts and drains the queue, so the next call counts only starts made
      // after this one.
      sent += AudioService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
    }
    return sent;
  }

  @Test
  public void downloadCachesTheFileWithProgressThenSavesTheSet() throws Exception {
    download(false, null);
    assertTrue(broadcasts.contains("DOWNLOADING"));
    assertTrue(broadcasts.contains("PROGRESS"));
    assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
    assertTrue(service.hasCachedFile(url));
    File file = new File(service.getCachePath(url));
    assertEquals(new File("stubs/shoutcast/daybreak.ogg").length(), file.length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
    assertEquals(file.getPath(), AudioCacheMap.getCachedFile(url));
    // The saver is started by the finished download, and its SAVED broadcast must be the last one.
    handle(AudioCacheSaver.class);
    assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));

    // A second service, given the same registration step as setUp, must learn the URL only through
    // the loader reading what the saver wrote.
    AudioCacheService.registerCacheMap(AudioCacheMap.CURRENT_FILE, null);
    ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
    fresh.get().setCurrentFile(AudioCacheMap.CURRENT_FILE);
    handle(AudioCacheLoader.class);
    assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
    assertTrue(fresh.get().hasCachedFile(url));
    fresh.destroy();
  }

  @Test
  public void theFirstFileKeepsWhatWasTrackedBeforeIt() {
    AudioCacheService.registerCacheMap(AudioCacheMap.CURRENT_FILE, null);
    ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
    // The DOWNLOAD command reaches the new service before setCurrentFile, and the URL is still
    // expected to be tracked afterwards.
    fresh.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 1);
    fresh.get().setCurrentFile(AudioCacheMap.CURRENT_FILE);
    assertTrue(fresh.get().isTracked(url));
    fresh.destroy();
  }

  @Test
  public void cacheAndPlaySendsItsPlayIntentOnceEachTime() throws Exception {
    // The play intent targets AudioService, which is what playIntentsSent counts.
    PendingIntent play = PendingIntent.getService(context, 1,
        new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class), 0);
    download(true, play);
    assertEquals(1, playIntentsSent());
    // For a URL that is already cached, the request is expected to answer ALREADY_IN_CACHE and
    // start AudioService exactly once more, counted afresh because the earlier starts were
    // drained.
    requestDownload(true, play);
    assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
    assertEquals(1, playIntentsSent());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    download(false, null);
    File file = new File(service.getCachePath(url));
    command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", url));
    // Waits up to about one second for the file to vanish, then idles so the DELETED broadcast is
    // delivered before the asserts.
    for (int i = 0; i < 100 && file.exists(); i++) {
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    assertFalse(file.exists());
    assertFalse(service.hasCachedFile(url));
  }

  @Test
  public void aFailedDownloadIsMarkedAndEndsTheForegroundNotice() throws Exception {
    // A path that is not in the stub folder, so the download is expected to fail.
    url = "http://localhost:" + server.getPort() + "/audio/absent.ogg";
    download(false, null);
    assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
