/*
 * Finds the app's display name: the label's string resource when the manifest gives one, otherwise
 * the label the package manager loads for the application.
 */
package com.melreren;

import android.content.Context;

/**
 * The app's own name, for texts that have no track to name.
 */
public final class AppResources {
  private AppResources() {
  }

  /** The string resource of the app's label, or 0 when the label is plain text. */
  public static int getAppId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int appId) {
    if (appId > 0) {
      return context.getString(appId);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
