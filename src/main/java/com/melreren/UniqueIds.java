/*
 * The counter starts at zero, so the first code is 1; atomic increments keep codes distinct across
 * threads until int overflow wraps them negative.
 */
package com.melreren;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counter that gives each PendingIntent its own request code.
 */
public final class UniqueIds {
  private static final AtomicInteger counter = new AtomicInteger();

  private UniqueIds() {
  }

  public static int next() {
    return counter.incrementAndGet();
  }
}
