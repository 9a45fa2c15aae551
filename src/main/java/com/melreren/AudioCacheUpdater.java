/*
 * For one finished download it takes the set for the given file name: the one AudioCacheService
 * holds, else the one read from the file, else a new empty set. It then sets the entry's path,
 * cached flag and DOWNLOADED state in that order and writes the whole set back.
 */
package com.melreren;

import android.app.IntentService;
import android.content.Intent;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache set of another file than the current one, and saves
 * that file, as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioCacheSaver.runInForeground(this);
    String fileName = intent.getStringExtra("com.melreren.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.melreren.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        // A missing file starts a fresh set, but any other read error ends as ERROR with nothing
        // saved.
        try {
          map = AudioCacheMap.readFrom(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.melreren.extra.PATH"));
      // Setting the flag to true never deletes a file, because setCached deletes only when the
      // flag goes from true to false.
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.writeTo(this, fileName);
    } catch (IOException e) {
      result = "ERROR";
    }
    AudioCacheSaver.reply(this, "com.melreren.AudioCacheUpdater.broadcast." + result, intent);
    stopForeground(true);
  }
}
