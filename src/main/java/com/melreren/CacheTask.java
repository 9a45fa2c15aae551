/*
 * Declares the listener through which cache status changes reach clients, by key.
 */
package com.melreren;

/**
 * The audio cache as its clients hold it.
 */
public interface CacheTask {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
