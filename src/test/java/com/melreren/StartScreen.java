/*
 * Runs as a JUnit test so the Robolectric runner provides the Android environment the screen
 * needs.
 */
package com.melreren;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the screen named by -Dscreen (default Audio469640) as
 * the launcher would, lets the player bind and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
  @Test
  public void start() throws Exception {
    String name = System.getProperty("screen", "Audio469640");
    ScreenHost host = new ScreenHost();
    // An unknown name fails in Class.forName, and a class that is not an Activity fails in
    // asSubclass.
    Activity screen = host.start(Class.forName("com.melreren." + name).asSubclass(Activity.class), null).get();
    System.out.print(ScreenHost.describe(screen));
  }
}
