/*
 * Runs each load request on the IntentService worker thread: it reads the named file, registers
 * the set with AudioCacheService, and answers with a local broadcast ending in LOADED,
 * FILE_NOT_FOUND or ERROR that carries the request's extras.
 */
package com.melreren;

import android.app.IntentService;
import android.content.Intent;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache set from its app-private file and registers it under that name with the cache
 * service before telling that it is loaded.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.melreren.extra.FILENAME");
    String result;
    try {
      AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(this, fileName));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    AudioCacheSaver.reply(this, "com.melreren.AudioCacheLoader.broadcast." + result, intent);
  }
}
