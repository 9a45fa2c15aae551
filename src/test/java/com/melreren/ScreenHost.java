/*
 * Stands in for the Android system around one screen under test. The constructor installs the
 * media info and storage state, creates the player and cache services once, and registers their
 * binders so that the screen's bindService calls on the listed intents reach those same instances.
 * settle alternates idling the main looper with handing queued started-service intents to deliver,
 * which sends player and cache intents to the shared controllers and builds a fresh instance for
 * any other service. describe renders a screen as plain text. Build one host per test before
 * starting a screen, so the bindings exist when the screen binds.
 */
package com.melreren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part for the screens under Robolectric: it binds the player and cache
 * services, hands every started service its intent, runs the main looper, mounts the external
 * storage and gives Robolectric's MediaPlayer the media info it needs (two seconds a source).
 */
class ScreenHost {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept for the whole test, so intents delivered later reach the same service instances the
   * screen is bound to.
   */
  final ServiceController<AudioService> player;
  final ServiceController<AudioCacheService> cache;

  ScreenHost() {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // Every data source reports a duration of 2000 ms with no preparation delay.
        return new ShadowMediaPlayer.MediaInfo(2000, 0);
      }
    });
    AudioCacheService.registerCacheMap(AudioCacheMap.CURRENT_FILE, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    player = Robolectric.buildService(AudioService.class).create();
    cache = Robolectric.buildService(AudioCacheService.class).create();
    for (String action : new String[] {"com.melreren.audio.action.START", AudioService.ACTION_PLAY}) {
      // Robolectric looks up bindings by the intent, so each action a caller may bind with is
      // registered separately, both with the same player binder.
      bind(new Intent(action, null, app, AudioService.class), player.get().onBind(null));
    }
    bind(new Intent("com.melreren.AudioCache.action.START", null, app, AudioCacheService.class), cache.get().onBind(null));
  }

  private void bind(Intent intent, IBinder binder) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
  }

  /** Starts a screen as the launcher does, with extra launch extras, and lets it settle. */
  <T extends Activity> ActivityController<T> start(Class<T> screen, Intent extras) {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    // setup() runs the activity through create, start, resume and visible. Any given extras are
    // merged into the launcher intent, so the screen reads them as launch extras.
    ActivityController<T> controller = Robolectric.buildActivity(screen, extras != null ? main.putExtras(extras) : main).setup();
    settle();
    return controller;
  }

  /** Runs the looper and the started services until nothing more happens. */
  void settle() {
    // The 50-round limit bounds the loop, so services that keep starting one another cannot hang a
    // test.
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        try {
          // Lets background tasks finish and post their results
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Quiet rounds before round 6 never end the loop, so at least six 20 ms waits, about 120
        // ms, pass before it gives up on late work. A service queued during the wait sends the
        // loop round again.
        if (shadowOf(app).peekNextStartedService() == null && round > 5) {
          return;
        }
        continue;
      }
      deliver(intent);
    }
  }

  private void deliver(Intent intent) {
    String name = intent.getComponent().getClassName();
    if (name.equals(AudioService.class.getName())) {
      // Starting the command on the shared controller keeps all state in the instance the screen
      // is bound to.
      player.withIntent(intent).startCommand(0, 1);
    } else if (name.equals(AudioCacheService.class.getName())) {
      cache.withIntent(intent).startCommand(0, 1);
    } else if (name.equals(FileDownloader.class.getName())) {
      // A new FileDownloader is built for each intent, so no state carries over between downloads.
      Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    } else {
      try {
        Class<?> type = Class.forName(name);
        // Any other service is found by its class name and built fresh for this intent.
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        // Cancel intents go through onStartCommand only and are not also handed to onHandleIntent.
        if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
          ((android.app.Service) service).onStartCommand(intent, 0, 1);
          return;
        }
        // getDeclaredMethod finds onHandleIntent only when the class itself declares it, not when
        // it is inherited. setAccessible lets a non-public override be called.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      } catch (ReflectiveOperationException e) {
        // A reflection failure fails the test, with the service's class name as the message.
        throw new AssertionError(name, e);
      }
    }
  }

  /** What the screen shows: its title, one line a track row, and the now-playing text. */
  static String describe(Activity screen) {
    StringBuilder text = new StringBuilder(String.valueOf(screen.getTitle())).append('\n');
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    // The adapter is null until the screen has attached one; the loop then adds no rows.
    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      text.append("  ").append(((AudioItem) adapter.getItem(i)).title).append('\n');
    }
    View nowPlaying = screen.findViewById(R.id.track_title);
    // The instanceof check also covers a screen without this view, since findViewById then returns
    // null.
    if (nowPlaying instanceof TextView) {
      text.append("Now playing: ").append(((TextView) nowPlaying).getText()).append('\n');
    }
    return text.toString();
  }
}
