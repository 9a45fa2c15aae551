/*
 * Tests the playlist manager service of one screen by calling its intent handler directly and
 * recording every local broadcast it sends. setUp registers a receiver for the five broadcast
 * actions, creates the service and seeds the static playlist with only an id and a folder. Each
 * test then sends EXPAND, LOAD or CANCEL intents through handle, which drains the main looper so
 * the receiver has run before the assertions. The broadcasts list keeps results in arrival order,
 * so later checks index into it by position, with the two expand broadcasts always at 0 and 1.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions and broadcasts are named PREFIX plus "action." or "broadcast." plus a name. Extras use
   * the different stem EXTRA, so the two must not be swapped when building intents.
   */
  private static final String PREFIX = "com.melreren.Audio469640.PlaylistManager.";
  private static final String EXTRA = "com.melreren.PlaylistManager.extra.";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Each entry is the broadcast name left after PREFIX and "broadcast.", followed by ":" and the
   * STATUS extra when one is present, e.g. "PLAYLIST_NOT_LOADED:STALE".
   */
  private final List<String> broadcasts = new ArrayList<String>();
  private Audio469640_PlaylistManager manager;

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // An intent matches a filter only if the filter holds every category the intent carries, so
    // adding CATEGORY_DEFAULT keeps broadcasts that carry it from being dropped.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.", so a
        // PREFIX + "broadcast.PLAYLIST_SAVED" action is recorded as "PLAYLIST_SAVED".
        broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
      }
    }, filter);
    // Only create() is run; the tests call onHandleIntent themselves, so the work happens
    // synchronously on the test thread.
    manager = Robolectric.buildService(Audio469640_PlaylistManager.class).create().get();
    Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
    seed.id = "com.melreren.Audio469640";
    seed.folder = "Audio469640/playlist_891018_700909_469640";
    // The playlist is static, so every test restarts from this same seed, whatever an earlier test
    // left behind.
    Audio469640_PlaylistManager.setPlaylist(seed.build());
  }

  private Intent expand() {
    // Asks for expansion from the four Audio469640 arrays and for the result to be saved under
    // this file name, which the LOAD intents read back.
    return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILENAME", "Audio469640_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio469640_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio469640_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio469640_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio469640_track_types);
  }

  private void handle(Intent intent) {
    manager.onHandleIntent(intent);
    // LocalBroadcastManager delivers broadcasts through the main looper, so idling it is what
    // makes them reach the receiver before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void expandThenSaveThenLoad() {
    handle(expand());
    assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
    assertEquals(6, Audio469640_PlaylistManager.getPlaylist().size());
    assertEquals(PlaylistStatus.SAVED, Audio469640_PlaylistManager.readStatus(manager));
    // Clearing the static playlist means a non-null playlist after LOAD can only come from the
    // saved file.
    Audio469640_PlaylistManager.setPlaylist(null);
    handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio469640_playlist.json"));
    assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
    assertEquals("more/b_wind.ogg", Audio469640_PlaylistManager.getPlaylist().getItemUri(5));
  }

  @Test
  public void aStaleOrMissingFileIsNotLoaded() throws Exception {
    handle(expand());
    // The 5 ms sleep makes the saved file at least 5 ms old, so a MAX_AGE_MILLISECS of 1 must
    // treat it as stale.
    Thread.sleep(5);
    handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio469640_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "absent.json"));
    // subList(2, 4) skips the two broadcasts from the expansion and checks only the two loads.
    assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND]", broadcasts.subList(2, 4).toString());
  }

  @Test
  public void cancelStopsTheLoad() {
    handle(expand());
    Audio469640_PlaylistManager.setPlaylist(null);
    // CANCEL goes through onStartCommand rather than the handler. The test expects the following
    // LOAD to end with ERROR:CANCELLED_LOADING and to leave the playlist null.
    manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
    handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio469640_playlist.json"));
    assertEquals("ERROR:CANCELLED_LOADING", broadcasts.get(2));
    assertTrue(Audio469640_PlaylistManager.getPlaylist() == null);
  }
}
