/*
 * Runs the inherited ScreenJobs tests against the Audio469645 screen, declaring it expandable
 * through expandable() returning true.
 */
package com.melreren;

import android.app.Activity;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio469645Test extends ScreenJobs {
  @Override
  Class<? extends Activity> screenClass() {
    return Audio469645.class;
  }

  @Override
  boolean expandable() {
    return true;
  }
}
