/*
 * Defines the user-level checks every screen must pass. Each concrete subclass supplies the screen
 * class and whether its list has a folder entry, and JUnit runs every test below against that
 * screen. setUp starts a local stream server on port 8000 and a fresh ScreenHost before anything
 * opens. Tests then open the screen with optional launch extras and drive it through clicks,
 * menus, context menus, dialogs and permission results, calling host.settle after each step so
 * services and background work catch up. tearDown closes the screen before destroying the shared
 * services and stopping the server.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of ../shared/JOBS.md, driven on one screen as a person would. Each screen's test
 * names its screen; the tracks are those of its arrays: two assets, a web file, a live stream
 * and, on some screens, a folder.
 */
public abstract class ScreenJobs {
  /**
   * Adapter positions of the shared tracks: the two assets first, then the web file, then the live
   * stream.
   */
  static final int MORNING = 0;
  static final int EVENING = 1;
  static final int WEB_FILE = 2;
  static final int STREAM = 3;

  ScreenHost host;
  ActivityController<? extends Activity> controller;
  Activity screen;
  /**
   * A test may stop and restart the server; tearDown stops whichever instance the field holds
   * last.
   */
  ShoutcastServer server;

  abstract Class<? extends Activity> screenClass();

  /** Whether the screen's list has a folder entry. */
  abstract boolean expandable();

  /**
   * substring(9) drops the first nine characters of the screen class's simple name. A class named
   * Audio469641 gives "41", which the resource and file names rebuild as "Audio4696" + "41".
   */
  String number() {
    return screenClass().getSimpleName().substring(9);
  }

  @Before
  public void setUp() throws Exception {
    server = startServer();
    host = new ScreenHost();
  }

  static ShoutcastServer startServer() throws java.io.IOException {
    // Port 8000 is the one the stream entries point at. The 128 is the bitrate that
    // trackInfoShowsTheStationStatusOfAStream expects to see in the status text.
    ShoutcastServer server = new ShoutcastServer(8000, new File("stubs/shoutcast"), 128);
    server.start();
    return server;
  }

  @After
  public void tearDown() {
    if (controller != null) {
      // The screen is closed first, while the services it is bound to still exist.
      controller.pause().stop().destroy();
    }
    host.player.destroy();
    host.cache.destroy();
    server.stop();
  }

  void open(Intent extras) {
    controller = host.start(screenClass(), extras);
    screen = controller.get();
  }

  RecyclerView list() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // RecyclerView creates view holders only during layout, so every call measures and lays out
    // the list at a fixed 1080 by 4000 size. The row lookups then see the adapter's latest data.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 4000);
    return list;
  }

  View row(int position) {
    // findViewHolderForAdapterPosition returns null for a position that has no laid-out holder, so
    // asking for such a row throws a NullPointerException here.
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  String rowTitle(int position) {
    return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
  }

  boolean rowMarked(int position) {
    return row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    host.settle();
  }

  /** Opens the row's context menu and picks the entry with the given title; false if absent. */
  boolean rowMenu(int position, int titleRes) {
    // A ContextMenuBuilder takes the place of the menu the framework would show. createContextMenu
    // fills it through the row's listener, and entries are matched by their visible title, so a
    // missing entry returns false rather than failing.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals(screen.getString(titleRes))) {
        screen.onContextItemSelected(item);
        host.settle();
        return true;
      }
    }
    return false;
  }

  String nowPlaying() {
    return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
  }

  boolean visible(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  String title(int position) {
    return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position)).title;
  }

  AudioService player() {
    return host.player.get();
  }

  @Test
  public void openShowsTheTitleAndTracksAndPlaysTheFirst() {
    open(null);
    assertEquals(screen.getString(titleRes()), screen.getTitle().toString());
    String[] titles = screen.getResources().getStringArray(arrayRes("_track_titles"));
    // On a screen with a folder entry, the adapter is expected to hold one row more than the
    // titles array.
    assertEquals(expandable() ? titles.length + 1 : titles.length, list().getAdapter().getItemCount());
    assertEquals(titles[EVENING], rowTitle(EVENING));
    // Opening without extras starts playback of the first track and marks its row.
    assertTrue(player().isPlaying());
    assertEquals(titles[MORNING], nowPlaying());
    assertTrue(rowMarked(MORNING));
  }

  @Test
  public void openWithAnAutoPlayTrackPlaysThatTrack() {
    open(new Intent().putExtra("AutoPlayTrack", EVENING));
    assertEquals(title(EVENING), player().getNowPlayingText());
  }

  @Test
  public void openFromTheNotificationPlaysNothingNew() {
    // A launch from the notification must leave the player stopped. Most later tests open this way
    // so they start from a quiet player.
    open(new Intent().putExtra("fromNotification", true));
    assertTrue(player().isStopped());
  }

  @Test
  public void aFreshStartKeepsWhatIsPlaying() {
    open(new Intent().putExtra("fromNotification", true));
    row(EVENING).performClick();
    host.settle();
    // Only the screen is destroyed; the host still holds the player service, so the new screen
    // must pick up the evening track already playing.
    controller.pause().stop().destroy();
    open(null);
    assertTrue(player().isPlaying());
    assertEquals(title(EVENING), player().getNowPlayingText());
  }

  @Test
  public void playPauseResumeNextPreviousAndStop() {
    open(new Intent().putExtra("fromNotification", true));
    row(EVENING).performClick();
    host.settle();
    assertEquals(title(EVENING), nowPlaying());
    assertTrue(visible(R.id.pause));
    // The play and pause buttons swap visibility, so only the one that applies is shown.
    assertFalse(visible(R.id.play));
    assertTrue(rowMarked(EVENING));
    click(R.id.pause);
    assertTrue(player().isPaused());
    assertTrue(visible(R.id.play));
    click(R.id.play);
    assertTrue(player().isPlaying());
    assertEquals(title(EVENING), player().getNowPlayingText());
    click(R.id.next);
    // Next and previous move one row in the list's natural order, from evening to the web file and
    // back.
    assertEquals(title(WEB_FILE), nowPlaying());
    click(R.id.prev);
    assertEquals(title(EVENING), nowPlaying());
    menu(R.id.stop);
    assertTrue(player().isStopped());
  }

  @Test
  public void theSeekBarMovesThePositionAndTimesShowAsMinutesAndSeconds() {
    open(null);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(2000, seekBar.getMax());
    assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    // Simulates a drag: start tracking, move to 1500 and stop. The test expects the seek to take
    // effect once the drag ends, and the times to drop partial seconds, so 1500 ms shows as 0:01
    // and the 2000 ms total as 0:02.
    shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
    seekBar.setProgress(1500);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    host.settle();
    assertEquals(1500, player().getPosition());
    assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
  }

  @Test
  public void shuffleAndRepeatChangeTheModeAndAreKept() {
    open(new Intent().putExtra("fromNotification", true));
    menu(R.id.shuffle_mode_on);
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    // Tapping the repeat indicator turns ALL_TRACKS off, and each shuffle tap flips shuffle,
    // leaving shuffle on and repeat off. After reopening, the list played from a row must carry
    // exactly those modes.
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeat_is_off), toast());
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
    controller.pause().stop().destroy();
    open(new Intent().putExtra("fromNotification", true));
    row(MORNING).performClick();
    host.settle();
    assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlaylist().playOrder);
    assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
  }

  @Test
  public void goToCurrentTrackWithNoneSaysSo() {
    open(new Intent().putExtra("fromNotification", true));
    // The player is stopped after a notification launch, so there is no current track to scroll
    // to.
    menu(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), toast());
  }

  @Test
  public void shareSendsTheListeningText() {
    open(null);
    // The row's share text must carry both the title and the web file's URL. The options share
    // uses the now-playing track, MORNING, because opening without extras started it.
    assertTrue(rowMenu(WEB_FILE, R.string.audio_context_menu_share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(WEB_FILE)));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8000/audio/daybreak.ogg"));
    menu(R.id.share);
    share = shadowOf(screen).getNextStartedActivity();
    assertEquals(screen.getString(R.string.listening_to, title(MORNING)), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  Dialog trackInfo(int position) {
    assertTrue(rowMenu(position, R.string.audio_context_menu_track_info));
    // Polls up to 100 settle rounds until an AlertDialog is the latest dialog, since the track
    // info may not appear at once.
    for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
      host.settle();
    }
    return ShadowDialog.getLatestDialog();
  }

  String dialogText(Dialog dialog, int id) {
    TextView text = (TextView) dialog.findViewById(id);
    // A hidden field reads as "", so a test can assert that a section is absent.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    open(new Intent().putExtra("fromNotification", true));
    // Opens the same asset the screen will read, to build the key under which the fake metadata is
    // stored.
    android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(
        "Audio4696" + number() + "/playlist_891018_700909_4696" + number() + "/evening.ogg");
    // The transform keys a descriptor by its offset alone, so the screen's own descriptor for this
    // asset maps to the same "asset@" key as the one opened here.
    org.robolectric.shadows.util.DataSource.setFileDescriptorTransform(
        new org.robolectric.shadows.util.DataSource.FileDescriptorTransform() {
          @Override
          public String toString(java.io.FileDescriptor fd, long offset) {
            return "asset@" + offset;
          }
        });
    org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(
        afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
        android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melreren Ensemble");
    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
        android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    Dialog dialog = trackInfo(EVENING);
    assertEquals(title(EVENING), dialogText(dialog, R.id.title_text));
    assertEquals("Melreren Ensemble", dialogText(dialog, R.id.artist_text));
    assertEquals("2020", dialogText(dialog, R.id.year_text));
    // An asset has no station status, so that field must be hidden.
    assertEquals("", dialogText(dialog, R.id.shoutcast_text));
    afd.close();
  }

  @Test
  public void trackInfoShowsTheStationStatusOfAStream() {
    open(new Intent().putExtra("fromNotification", true));
    Dialog dialog = trackInfo(STREAM);
    String status = dialogText(dialog, R.id.shoutcast_text);
    // The status must begin with the online text and include the bitrate text for 128.
    assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
  }

  @Test
  public void aStreamWhoseServerIsDownShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
    // With the server down before the screen opens, the stream dialog falls back to its title and
    // description and shows no status.
    server.stop();
    open(new Intent().putExtra("fromNotification", true));
    Dialog dialog = trackInfo(STREAM);
    assertEquals(title(STREAM), dialogText(dialog, R.id.title_text));
    assertEquals("", dialogText(dialog, R.id.shoutcast_text));
    assertFalse(dialogText(dialog, R.id.description_text).isEmpty());
    dialog.dismiss();
    host.settle();
    // The server is running again, so an empty status on the second look shows that the earlier
    // failure was remembered and the server was not asked again.
    server = startServer();
    dialog = trackInfo(STREAM);
    assertEquals("", dialogText(dialog, R.id.shoutcast_text));
  }

  Object manager(String method) throws Exception {
    // Calls the first method with this name declared on the screen's "_PlaylistManager" class. It
    // is invoked as a static method, with the screen as its only argument.
    for (java.lang.reflect.Method m : Class.forName(screenClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(null, screen);
      }
    }
    throw new AssertionError(method);
  }

  @Test
  public void refreshExpandsTheFolderSavesTheListAndReopeningLoadsIt() throws Exception {
    open(new Intent().putExtra("fromNotification", true));
    android.view.Menu options = shadowOf(screen).getOptionsMenu();
    // Screens without a folder entry must not offer refresh at all.
    if (!expandable()) {
      assertNull(options.findItem(R.id.refresh));
      return;
    }
    // The refresh item is expected to carry an action view.
    assertNotNull(options.findItem(R.id.refresh).getActionView());
    menu(R.id.refresh);
    // After the refresh expands the folder, row 5 holds its last file, b_wind.
    assertEquals("b_wind", rowTitle(5));
    assertEquals(PlaylistStatus.SAVED, manager("readStatus"));
    controller.pause().stop().destroy();
    host.settle();
    File saved = new File(host.app.getFilesDir(), "Audio4696" + number() + "_playlist.json");
    String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
    // Renames the track in the saved file, so "b_wind (saved)" on reopening proves the list was
    // loaded from that file rather than expanded again.
    java.nio.file.Files.write(saved.toPath(), json.replace("\"b_wind\"", "\"b_wind (saved)\"").getBytes("UTF-8"));
    open(new Intent().putExtra("fromNotification", true));
    assertEquals("b_wind (saved)", rowTitle(5));
  }

  /** Goes through the write-settings and storage prompts, agreeing to both or refusing storage. */
  void allowWriteSettings(boolean allowed) {
    ((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
        android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
  }

  /**
   * Starts with write settings refused, so the screen shows its prompt. The positive button must
   * launch the write-settings screen for a result; settings are then allowed and the result
   * returned. Last, the storage request is answered, with 0 and -1 being PERMISSION_GRANTED and
   * PERMISSION_DENIED.
   */
  void setTone(int position, int entry, boolean grantStorage) {
    allowWriteSettings(false);
    assertTrue(rowMenu(position, entry));
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    host.settle();
    org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    if (grantStorage) {
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {grantStorage ? 0 : -1});
    host.settle();
  }

  @Test
  public void aTrackBecomesTheAlarmSoundAfterThePrompts() {
    open(new Intent().putExtra("fromNotification", true));
    setTone(EVENING, R.string.audio_context_menu_alarm_sound, true);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    // Write settings and storage are already allowed, so the second tone is expected to be set
    // with no prompts.
    rowMenu(MORNING, R.string.audio_context_menu_notification_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aLiveStreamCantBeATone() {
    open(new Intent().putExtra("fromNotification", true));
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    rowMenu(STREAM, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
    // Besides the toast, nothing may be started for a live stream, so no service intent is queued.
    assertNull(shadowOf(host.app).peekNextStartedService());
  }

  @Test
  public void aRefusedStoragePermissionSetsNoTone() {
    open(new Intent().putExtra("fromNotification", true));
    setTone(EVENING, R.string.audio_context_menu_alarm_sound, false);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void aTrackThatIsNotThereCantBeATone() {
    open(new Intent().putExtra("fromNotification", true));
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // A hand-made menu item that no row created stands for a selection whose track cannot be
    // found.
    screen.onContextItemSelected(menu.add(3, 99, 0, "alarm"));
    assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
  }

  @Test
  public void withNoPlaylistYetTheButtonsSaySo() {
    // Writing LOADING into the manager's preferences makes the screen open as if no playlist were
    // ready, so the next button must report that.
    host.app.getSharedPreferences("com.melreren.Audio4696" + number() + ".PlaylistManager", 0).edit()
        .putString("STATUS", "LOADING").commit();
    open(new Intent().putExtra("fromNotification", true));
    click(R.id.next);
    assertEquals(screen.getString(R.string.error_no_playlist), toast());
  }

  @Test
  public void cacheAndPlayDownloadsThenPlaysTheFileAndDeleteRemovesIt() {
    open(new Intent().putExtra("fromNotification", true));
    // An asset has no cache-and-play entry; only the web file offers one.
    assertFalse(rowMenu(MORNING, R.string.audio_context_menu_cache_and_play));
    assertTrue(rowMenu(WEB_FILE, R.string.audio_context_menu_cache_and_play));
    String url = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(WEB_FILE)).uri;
    // The download and the start of playback happen in the background, so this polls up to 50
    // settle rounds.
    for (int i = 0; i < 50 && !player().isPlaying(); i++) {
      host.settle();
    }
    assertTrue(player().isPlaying());
    assertEquals(title(WEB_FILE), player().getNowPlayingText());
    // Playback must come from the cached file, not from the stream.
    assertFalse(player().isStreaming());
    File cached = new File(host.cache.get().getCachePath(url));
    assertTrue(cached.isFile());
    player().seekTo(1500);
    rowMenu(WEB_FILE, R.string.audio_context_menu_reset_position);
    // After a seek to 1500 ms, resetting the position must bring it below 1000.
    assertTrue(player().getPosition() < 1000);
    rowMenu(WEB_FILE, R.string.audio_context_menu_delete_cached);
    // Deletion finishes in the background, so this polls until the file is gone or 50 rounds have
    // passed.
    for (int i = 0; i < 50 && cached.exists(); i++) {
      host.settle();
    }
    assertFalse(cached.exists());
    assertFalse(host.cache.get().hasCachedFile(url));
    rowMenu(WEB_FILE, R.string.audio_context_menu_download);
    for (int i = 0; i < 50 && !host.cache.get().hasCachedFile(url); i++) {
      host.settle();
    }
    assertTrue(host.cache.get().hasCachedFile(url));
  }

  @Test
  public void turningTheDeviceKeepsTheTrackTheModesAndTheTrackInfo() {
    open(new Intent().putExtra("fromNotification", true));
    row(EVENING).performClick();
    host.settle();
    menu(R.id.repeat_mode_single);
    trackInfo(STREAM);
    // recreate() destroys the activity and builds a new one, so the screen field must be fetched
    // again. Playback, the row mark, the repeat mode and the open dialog must all survive.
    controller.recreate();
    screen = controller.get();
    host.settle();
    assertTrue(player().isPlaying());
    assertEquals(title(EVENING), nowPlaying());
    assertTrue(rowMarked(EVENING));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Only the first line of the title field is compared, since the restored dialog may show more
    // lines below the title.
    assertEquals(title(STREAM), dialogText(dialog, R.id.title_text).split("\n")[0]);
  }

  int titleRes() {
    // getIdentifier returns 0 when no resource has that name, so a screen without a matching title
    // string makes the title check fail.
    return screen.getResources().getIdentifier("Audio4696" + number() + "_activity_title", "string", "com.melreren");
  }

  int arrayRes(String suffix) {
    return screen.getResources().getIdentifier("Audio4696" + number() + suffix, "array", "com.melreren");
  }
}
