/*
 * Handles save requests one at a time on the IntentService worker thread. It shows the foreground
 * notification, writes the set that AudioCacheService holds under the requested file name, replies
 * with a SAVED or ERROR local broadcast carrying the request's extras, and then removes the
 * notification. AudioCacheLoader and AudioCacheUpdater reuse its static helpers.
 */
package com.melreren;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * Saves the cache set registered under a file name to that app-private file, as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    runInForeground(this);
    String fileName = intent.getStringExtra("com.melreren.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    // ERROR is the default, so a file name with no registered set is reported as ERROR and nothing
    // is written.
    String result = "ERROR";
    try {
      if (map != null) {
        map.writeTo(this, fileName);
        result = "SAVED";
      }
    } catch (IOException e) {
      // Reported as ERROR
    }
    reply(this, "com.melreren.AudioCacheSaver.broadcast." + result, intent);
    stopForeground(true);
  }

  /** Shows the cache's quiet notification while a service works in the foreground. */
  static void runInForeground(Service service) {
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
  }

  /** Sends a local broadcast that carries the request's extras. */
  static void reply(Context context, String action, Intent request) {
    // The request's extras are copied in, so the receiver can tell which file the answer is for.
    Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }
}
