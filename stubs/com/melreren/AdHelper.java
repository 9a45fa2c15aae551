/*
 * Methods keep no state; loadAd only hides a non-null container.
 */
package com.melreren;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and keeps the ad container hidden.
 */
public final class AdHelper {
  private AdHelper() {
  }

  public static void loadAd(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  public static void resume() {
  }
}
