/*
 * Holds a track's cache entry in public mutable fields, plus one shared entry for tracks the cache
 * does not track.
 */
package com.melreren;

/**
 * The cache entry of one track: whether its file is downloaded, where, and what is happening
 * to it.
 */
public class CacheItem {
  public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * Returned by every empty() call, so a change to its fields shows in all of them.
   */
  private static final CacheItem EMPTY = new CacheItem();

  public boolean cached;
  public CacheState state = CacheState.NONE;
  /** The local file, or "" when there is none. */
  public String path = "";
  /** The saved playback position, in ms. */
  public int progress;

  /** An entry for a track the cache does not track. */
  public static CacheItem empty() {
    return EMPTY;
  }
}
