/*
 * Exercises AudioService under Robolectric with a shadow MediaPlayer whose every source lasts 2000
 * ms, so a track completes after two seconds of looper time. Local broadcasts of the five
 * AudioService actions are recorded in order, and states() filters out the state changes as their
 * STATE extra strings. Commands go through startCommand followed by a main-looper idle, and the
 * playlist comes from PlaylistTest.build with the Audio469641 resource arrays.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // The arguments are duration and preparation delay, so every source prepares at once and
        // reports a duration of 2000 ms.
        return new ShadowMediaPlayer.MediaInfo(2000, 0);
      }
    });
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
        AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR}) {
      filter.addAction(action);
    }
    // The filter lists CATEGORY_DEFAULT so that the service's broadcasts carrying it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
  }

  private Playlist playlist41() {
    return PlaylistTest.build(context, "Audio469641", R.array.Audio469641_track_files, R.array.Audio469641_track_titles,
        R.array.Audio469641_track_descriptions, R.array.Audio469641_track_types);
  }

  private void send(Intent intent) {
    controller.withIntent(intent).startCommand(0, 1);
    // Idling after each command lets posted playback work and broadcasts finish before the test
    // reads state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, int index) {
    // Commands that ignore the index are sent with 0 by the tests.
    send(new Intent(action, null, context, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
  }

  private List<String> states() {
    List<String> states = new ArrayList<String>();
    for (Intent intent : broadcasts) {
      if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
        states.add(intent.getStringExtra("com.melreren.extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playPauseResumeAndStopBroadcastEachState() {
    Playlist playlist = playlist41();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    assertEquals("Evening 41", service.getNowPlayingText());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    assertEquals(2000, service.getDuration());
    send(service.getPauseAction(), 0);
    assertTrue(service.isPaused());
    // Cleared after pausing, so states() shows only what resuming broadcasts: a single Playing.
    broadcasts.clear();
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    assertEquals("[Playing]", states().toString());
    send(service.getStopAction(), 0);
    assertTrue(service.isStopped());
    // After stop, the position reads -1, and the last broadcast is a position change that follows
    // the Stopped state.
    assertEquals(-1, service.getPosition());
    Intent last = broadcasts.get(broadcasts.size() - 1);
    assertEquals(AudioService.BROADCAST_POSITION_CHANGED, last.getAction());
    assertEquals("[Playing, Stopped]", states().toString());
  }

  @Test
  public void nextAndPreviousFollowRepeatMode() {
    Playlist playlist = playlist41();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 3);
    // Index 3 is a stream; with the default repeat mode, next leaves the current index at 3.
    assertTrue(service.isStreaming());
    send(service.getNextAction(), 0);
    assertEquals(3, playlist.getCurrentIndex());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getNextAction(), 0);
    // ALL_TRACKS wraps next from the last index to 0, which is not a stream, and previous from 0
    // wraps back to 3, whose station title becomes the now-playing text.
    assertEquals(0, playlist.getCurrentIndex());
    assertFalse(service.isStreaming());
    send(service.getPreviousAction(), 0);
    assertEquals(3, playlist.getCurrentIndex());
    assertEquals("Melreren Radio", service.getNowPlayingText());
  }

  @Test
  public void completionAdvancesByRepeatMode() {
    Playlist playlist = playlist41();
    service.setPlaylist(playlist);
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 0);
    broadcasts.clear();
    // Idling for 2500 ms passes the 2000 ms duration; ONE_TRACK replays index 0, broadcasting
    // Preparing then Playing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals("[Preparing, Playing]", states().toString());
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 3);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    // With repeat OFF, completing index 3 leaves nothing to advance to, so the player stops.
    assertTrue(service.isStopped());
  }

  @Test
  public void notificationOpensTheScreenAndItsButtonsControlPlayback() {
    Playlist playlist = playlist41();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The content intent opens the Audio469641 screen with fromNotification set, and the four
    // actions are used here as: index 1 pauses, index 2 moves to the next track and index 3 stops.
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("com.melreren.Audio469641", screen.getComponent().getClassName());
    assertTrue(screen.getBooleanExtra("fromNotification", false));
    assertEquals(4, notification.actions.length);
    send(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
    assertTrue(service.isPaused());
    // Fetched again after the pause, because the buttons are read from the notification as it is
    // shown now.
    notification = shadowOf(manager).getAllNotifications().get(0);
    send(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
    assertEquals(1, playlist.getCurrentIndex());
    send(shadowOf(notification.actions[3].actionIntent).getSavedIntent());
    assertTrue(service.isStopped());
  }

  @Test
  public void cacheAndPlayFromColdLoadsThePlaylistThroughItsManager() throws Exception {
    Playlist saved = playlist41();
    // Saves the playlist as JSON so the manager has something to load; the play intent carries
    // only the playlist id, a title and a PendingIntent that starts that manager.
    new Playlist.PlaylistLoader(saved).save(context, "Audio469641_playlist.json");
    Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
        .putExtra(AudioService.EXTRA_TITLE, "Daybreak")
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 7,
            Audio469641_PlaylistManager.createLoadIntent(context, "Audio469641_playlist.json"), 0));
    send(play);
    // The title from the intent is shown before any playlist has arrived.
    assertEquals("Daybreak", service.getNowPlayingText());
    Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(Audio469641_PlaylistManager.class.getName(), load.getComponent().getClassName());
    // The manager is built by hand and its onHandleIntent runs on the test thread; the idle then
    // lets the service receive the playlist and start index 2.
    Robolectric.buildService(Audio469641_PlaylistManager.class).create().get().onHandleIntent(load);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(service.getPlaylist());
    assertTrue(service.isPlaying());
    assertEquals(2, service.getPlaylist().getCurrentIndex());
  }
}
