/*
 * Runs a task on the main looper every half second: each tick runs the task, then posts itself
 * again until stop removes it.
 */
package com.melreren;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
  private static final long PERIOD_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkTimer(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        task.run();
        handler.postDelayed(this, PERIOD_MILLIS);
      }
    };
  }

  public void start() {
    // The flag keeps repeated start calls from queuing a second chain of ticks.
    if (!running) {
      running = true;
      handler.postDelayed(tick, PERIOD_MILLIS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
