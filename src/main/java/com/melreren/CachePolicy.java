/*
 * Answers the cache settings with fixed values, and ties permission to download or delete to the
 * cache switch.
 */
package com.melreren;

/**
 * The cache settings: caching and automatic downloads are on.
 */
public final class CachePolicy {
  private CachePolicy() {
  }

  /** Downloaded files count as cached. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Tracks still queued are downloaded again. */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }

  /** Files may be downloaded into the cache and deleted from it. */
  public static boolean isAllowed() {
    // Follows isCacheEnabled, so it is always true here.
    return isCacheEnabled();
  }
}
