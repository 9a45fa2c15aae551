/*
 * Gives every playlist screen one lifecycle frame. onCreate installs the layout through the
 * subclass's setContentView hook and then sets up the support action bar, hiding it when the
 * subclass turns the toolbar off. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady and schedules onDelayedAdLoad one second later on a handler that onDestroy
 * clears. The Up item walks the subclass's parent class names in order and opens the first one
 * that loads as a class.
 */
package com.melreren;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets their content and action bar, offers Up to a reachable
 * parent screen and gives the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  private static final long AD_DELAY_MILLIS = 1000;

  /**
   * Only onPostCreate posts this Runnable and only onDestroy removes it.
   */
  private final Handler handler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // Up is enabled only for a screen that is not a detail screen and whose parent can be
        // found, so a detail screen never shows the arrow.
        actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
      } else {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The screen's own onCreate has inflated its controls, so they can take the toolbar colour.
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  /**
   * The inflater and showSearch are not used here; the result is that of the framework's own
   * onCreateOptionsMenu for the menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // With no reachable name, or for any item other than Home, the event goes to the superclass.
      for (String className : getParentClassNamesArray()) {
        if (ActivityHelper.isReachable(className)) {
          // FLAG_ACTIVITY_CLEAR_TOP brings back an existing parent instance and removes the
          // screens above it, and finish() closes this one as well.
          startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          finish();
          return true;
        }
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public void onDelayedAdLoad() {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

  /**
   * Tells whether a screen has a parent screen in this app to go Up to.
   */
  public static class ActivityHelper {
    public boolean isReachable(AndromoActivity activity, String style) {
      for (String className : activity.getParentClassNamesArray()) {
        if (isReachable(className)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Class.forName loads and initializes the class; a name that cannot be found gives false
     * instead of an exception.
     */
    static boolean isReachable(String className) {
      try {
        Class.forName(className);
        return true;
      } catch (ClassNotFoundException e) {
        return false;
      }
    }
  }
}
