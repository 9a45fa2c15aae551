/*
 * Runs a screen that lists audio tracks above a playback panel, and sends each user command to
 * AudioService as a service intent. Once bound, it reads the service's state directly and follows
 * its local broadcasts. Expandable playlists are loaded, saved and expanded by
 * Audio469640_PlaylistManager, which answers through PlaylistManagerReceiver; other playlists are
 * built at once from resource arrays. onStart binds the player and cache services and registers
 * three receivers, and onStop undoes each step. A per-track context menu offers a track info
 * dialog filled by background tasks, tone setting behind two permission steps, sharing, and cache
 * actions sent to AudioCacheService.
 */
package com.melreren;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into onItemClick and onCreateContextMenu through the two PlaylistAdapter
 * interfaces, and onClick serves every panel button registered in onCreate, so the whole screen
 * reports to this one object.
 */
public class Audio469640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Keys in the file returned by getPrefs. Their values are enum constant names that getPlayOrder
   * and getRepeatMode parse back with valueOf, so renaming a PlayOrder or RepeatMode constant
   * makes any value already stored under these keys unreadable.
   */
  private static final String PLAY_ORDER_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  /**
   * Keys in the activity's own preferences file (getPreferences), written by saveListState. Of the
   * three, only PREF_LIST_INDEX is read back here, in setupList, to restore the scroll position.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_PLAYER_STATE = "playerState";
  /**
   * Launch intent extra holding the playlist index to play at once; onCreate copies it into
   * autoPlayTrack, with -1 when absent.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  /**
   * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
   * the deferred refresh spinner, the title text and the expandable flag survive recreation.
   */
  private static final String EXTRA_SHOWN_TRACK_INFO = "ShowingTrackInfo";
  private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
  private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String EXTRA_STATUS_TEXT = "StatusText";
  private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String EXTRA_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
  private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Launch intent extra; when true, onCreate leaves autoStartPending false, so opening the screen
   * from a notification never starts track 0.
   */
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * File name sent with every load, save and expand request, so the manager keeps this screen's
   * list in one file under one name.
   */
  private static final String PLAYLIST_FILENAME = "Audio469640_playlist.json";


  /**
   * Context menu group ids, also used as permission request codes. onCreateContextMenu puts the
   * action in the group id and the row position in the item id, and onContextItemSelected and
   * onRequestPermissionsResult switch on these same values.
   */
  static final int ACTION_SET_RINGTONE = 1;
  static final int ACTION_SET_NOTIFICATION = 2;
  static final int ACTION_SET_ALARM = 3;
  static final int SHARE_MODE = 4;
  static final int TRACK_INFO_MODE = 6;


  /**
   * Equals TRACK_INFO_MODE (6), so the track info item that onCreateContextMenu adds under
   * TRACK_INFO_MODE is caught by the MENU_TRACK_INFO test in onContextItemSelected. Group ids in
   * this block must not collide with the values 1 to 4 above, or the switch would send an item to
   * the wrong action.
   */
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_CACHE_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CACHE_CANCEL = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_RESUME = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_POSITION = 18;
  private static final int MENU_CLEAR_CACHED = 19;


  /**
   * Ids for the showDialog, onCreateDialog and onPrepareDialog sequence. DIALOG_GETTING_TRACK_INFO
   * is the progress dialog whose preparation starts the fetch, and DIALOG_TRACK_INFO shows the
   * result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;


  private static boolean defaultEnabled = true;
  /**
   * Static helper shared by all instances; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


  /**
   * Last text passed to setTrackTitle, also saved in the bundle. Other code compares it with the
   * no_track string to decide whether the title may be replaced or cleared.
   */
  private String statusText;


  /**
   * Set in onServiceConnected and cleared only in onDestroy, so code that runs after onStop can
   * still see the last service instance; isPlaylistActive and many handlers test it for null
   * first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection and onStop or a disconnect. onStop uses it, together with
   * bindRequested, to decide whether to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  /**
   * Started on each cache connection and cancelled in onStop, because its background loop reads
   * currentPlaylist and both services.
   */
  private CacheSyncTask syncTask;
  /**
   * The refresh action once onCreateOptionsMenu keeps it, or null when the menu is not built yet
   * or the action was removed. startRefreshProgress and stopRefreshProgress test it before
   * touching the action view.
   */
  private MenuItem refreshItem;


  /**
   * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
   * from the trackInfo fields, and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the description in the track info dialog; saved in the bundle and reapplied
   * by a post in onPrepareDialog once the view has been laid out.
   */
  int trackInfoScrollY;
  /**
   * Text shown by the track info dialog. setTrackInfo or the tag callback fill these before
   * showDialog, and the bundle keeps them so a recreated dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null from the context menu choice until showTrackInfo,
   * the tag callback or a cancel clears it. Because it is saved as a parcelable, a recreated
   * progress dialog starts the fetch again in onPrepareDialog.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream URL whose last info request failed with a bad page or no server. volatile makes a write
   * from any thread visible to shouldFetchMetadata, which reads it when the next request is
   * prepared.
   */
  volatile String lastBadStreamUrl;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
   * manager. onCreate then loads instead of building, onStop saves, and onRestart reloads or
   * expands.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh action in the options menu; set only for expandable playlists and carried
   * through the bundle.
   */
  private boolean needRefreshAction;
  /**
   * Set when the refresh spinner is asked for before refreshItem exists; onCreateOptionsMenu
   * starts the spinner once the action is found.
   */
  private boolean startProgressWhenReady;


  /**
   * -1 until onCreate fetches the id; used only to look up the app name for share text.
   */
  int appId = -1;
  /**
   * ARGB white at alpha 0xdf, used for the panel controls until applyColors derives colors from
   * the toolbar theme or swatch.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private Playlist currentPlaylist;
  private CacheTask cacheTask;
  private PlayerType playerType = PlayerType.STREAM;


  /**
   * Gate the context menu's tone and share items and the share action in the options menu; each is
   * checked both when the menu is built and when an item is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;


  /**
   * Found again on every updateControls call and set to null in onStop, so a view from an earlier
   * layout is never kept.
   */
  private SeekBar seekBar;


  /**
   * Views looked up lazily on first use; trackTitleView is also reset to force a fresh lookup
   * after a track starts and in onStop.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Visibility the blinker gives the elapsed time on its next tick; it flips on each tick while
   * paused.
   */
  private boolean blinkOn = false;

  /**
   * Created with the thread that builds the activity, the main thread, so posted runnables may
   * show and remove dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation when onCreate ran.
   */
  private int lastRotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True while the track info dialog is open; both dialog close paths clear it, and the bundle
   * carries it so a recreated screen reloads the playlist regardless of its age.
   */
  boolean showingTrackInfo;
  /**
   * Set when the activity hands over a retained object for a configuration change, and reset in
   * onPause.
   */
  private boolean configChanging;
  /**
   * Track index requested by the launching intent, or -1. setupList or onServiceConnected plays it
   * once both the playlist and the service are ready, then resets it.
   */
  private int autoPlayTrack = -1;
  /**
   * Tone action and row waiting for a permission answer, or -1 for none. They carry the request
   * across the confirm dialog, the system permission prompt and the settings screen.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * True on a fresh launch that did not come from a notification; asks for track 0 to start once,
   * and is cleared after the first attempt.
   */
  private boolean autoStartPending;

  /**
   * serviceBound follows the live player connection, while bindRequested marks a bind that was
   * made and not yet unbound. Together they stop onStart from binding twice and let onStop unbind
   * a bind whose connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Player connection. On connect it refreshes the panel, reconciles the activity's and the
   * service's playlists, then applies any pending automatic start.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the audio service, cast the IBinder and get the service instance
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      // The binder exposes the service through serviceReference; the steps below still test
      // audioService for null before using it.
      serviceBound = true;
      updateControls();
      // A service found already paused on this list resumes the blinking time, which would
      // otherwise stay steady until the next state broadcast.
      if (audioService != null && isPlaylistActive()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Nothing is reconciled until the playlist exists; setupList runs the same automatic start
      // when the playlist arrives after the connection.
      if (currentPlaylist != null && audioService != null) {
        // Apply new playlist
        Playlist newPlaylist = audioService.getPlaylist();
        // When the service already holds a list for this screen, its instance is adopted so rows
        // show the service's current index and state. A non-empty list for another screen is left
        // alone, and only an empty or missing one is replaced by ours.
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (currentPlaylist.isSamePlaylist(newPlaylist)) {
            currentPlaylist = newPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          // The service has no playlist assigned, so use ours
          audioService.setPlaylist(currentPlaylist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A track requested by the launching intent wins over the default start at track 0. Both
        // flags are consumed, so a later reconnect does not play again. As in setupList, automatic
        // play never interrupts playback.
        boolean idle = audioService.isStopped()
            || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
        // Example: launched with track 3 while the service is paused on another screen's list,
        // idle is true, so track 3 plays; paused on this same list, nothing plays, yet both flags
        // are still cleared.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoStartPending = false;
        } else if (autoStartPending) {
          if (idle) {
            playTrack(0);
          }
          autoStartPending = false;
        }
      }
      // Indicators are redrawn last because getPlayOrder and getRepeatMode can fall back to the
      // service once it is set.
      updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Cache connection; it points the service at its working file, merges this screen's stored cache
   * file, then starts a sync pass that corrects each track's cache status.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the cache service, cast the IBinder and get the service instance
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The current file is chosen before the merge, and the sync task starts only after both,
      // since it reads the merged tracking data.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio469640_cache.dat");
      // A new task per connection, given the activity explicitly because its background loop reads
      // the activity's fields through that reference.
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio469640.this;
      syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // cacheTask is dropped with the connection.
      cacheTask = null;
    }
  };

  /**
   * Each tick flips the elapsed time between visible and invisible, so a paused track shows a
   * blinking time; stopBlinking restores visibility.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Refreshes the bar and elapsed time once, then posts itself again after 1000 ms only while the
   * service reports playing. A pause or stop therefore ends the loop after one more tick, and
   * updateControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        // Update progress
        int p = audioService.getPosition();
        // A position of -1 means the service has none; the bar is given -1, which ProgressBar
        // clamps to its minimum, and the time reads 0:00.
        if (p != -1) {
          seekBar.setProgress(p);
          setCurrentTime(TimeFormatter.format(p));
        } else {
          seekBar.setProgress(p);
          setCurrentTime("0:00");
        }
        // Reschedule progress update
        if (audioService.isPlaying()) {
          // Posting through the seek bar ties the callback to that view; once onStop sets seekBar
          // to null, the next run does nothing and the loop ends.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * From API 23 (M) the user must grant settings writes through a system screen, which
   * Settings.System.canWrite reports; on earlier versions the manifest permission suffices, so
   * true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Requests permission to write external storage if needed.
   * @param mode The identifier of the tone type: {@link #ACTION_SET_RINGTONE},
   *   {@link #ACTION_SET_NOTIFICATION}, or {@link #ACTION_SET_ALARM}.
   * @param index The index of the track in the active playlist
   * @see #onRequestPermissionsResult(int, String[], int[])
   */
  private void requestToneWithPermission(int mode, int index) {
    // Stored before any prompt, because the rationale dialog, the system permission prompt and
    // onRequestPermissionsResult all run later and read these fields instead of the arguments.
    pendingRequestCode = mode;
    pendingItemIndex = index;
    // With storage write already granted, the tone is set at once; otherwise the user is asked,
    // with a rationale dialog first when the platform says one should be shown.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Need to check for permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Need to show rationale for request
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
            // OK asks for the permission using pendingRequestCode, which is 1, 2 or 3, as the
            // request code, so onRequestPermissionsResult knows which tone type to set; Cancel or
            // a back press forgets the request.
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // OK
                  ActivityCompat.requestPermissions(Audio469640.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Cancel
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        // The mode doubles as the request code, matching the ACTION_SET cases in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
      }
    } else {
      // We have permission, so proceed
      switch (mode) {
        // Maps the action to a RingtoneManager type; for example mode 2 (ACTION_SET_NOTIFICATION)
        // sets the track at index as TYPE_NOTIFICATION. Other modes do nothing.
        case Audio469640.ACTION_SET_RINGTONE:
          setAsTone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case Audio469640.ACTION_SET_NOTIFICATION:
          setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case Audio469640.ACTION_SET_ALARM:
          setAsTone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared here because no permission callback follows when the tone was set directly.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   *
   * @param maxAgeMilliseconds the maximum age in milliseconds for the loaded playlist, or zero to
   * load the file regardless of its age.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    // Load the playlist from file
    Intent intent = new Intent("com.melreren.Audio469640.PlaylistManager.action.LOAD", null, this,
        Audio469640_PlaylistManager.class);
    // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
    // PlaylistManagerReceiver. onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0
    // while track info is shown.
    intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Read on each start, so a preference change made while the screen was stopped takes effect.
    playerType = PodcastPreferences.getPlayerType(this);
    // Connect to the audio service
    if (!serviceBound && !bindRequested) {
      // bindRequested is set before binding, so another onStart or playTrack does not bind a
      // second time while the connection is still pending.
      bindRequested = true;
      Intent intent = new Intent("com.melreren.audio.action.START", null, this,
          AudioService.class);
      // Player type 0 is sent with the bind intent and again with the play intents in onClick and
      // the cache-and-play path.
      intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same block as the player, which is why onStop unbinds
      // the cache whenever bindRequested is set.
      bindService(new Intent("com.melreren.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Register for broadcasts from AudioService.
    if (audioServiceReceiver == null) {
      // Receivers exist only between onStart and onStop: onStop unregisters each and sets it to
      // null, so every start registers each one once.
      IntentFilter filter = new IntentFilter("com.melreren.broadcast.STATE_CHANGED");
      filter.addAction("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melreren.broadcast.POSITION_CHANGED");
      filter.addAction("com.melreren.broadcast.TRACK_CHANGED");
      filter.addAction("com.melreren.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // Register for broadcasts from SetRingtoneService
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melreren.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melreren.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    // Register for broadcasts from PlaylistManager
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melreren.Audio469640.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Draws the panel even before the services connect, showing the idle state until the
    // connection refreshes it.
    updateControls();
  }

  /**
   * Called by the broadcast manager when the intent is received
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are ignored, so the panel and rows react only while
      // the service plays this screen's list.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.melreren.broadcast.STATE_CHANGED".equals(action)) {
        // audio player state has changed
        String stateTag = intent.getStringExtra("com.melreren.extra.STATE");
        // The state extra must be the exact name of a PlaybackState constant; valueOf throws on
        // anything else.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateTag);
        switch (state) {
          // Preparing shows the pause button and resets progress to 0:00 before the new track's
          // position is known.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisibility(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so the bar is looked up again before it is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisibility(false);
            stopBlinking();
            // The title is blanked unless it already shows the no-track text, so that text stays
            // on screen after a stop.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateControls sets the bar's maximum, total time and title, and starts the progress
            // loop for the new track.
            updateControls();
            setPlayPauseVisibility(true);
            stopBlinking();
            break;
          case Paused:
            setPlayPauseVisibility(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Rows are redrawn on every state change so each row's play state follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.melreren.broadcast.POSITION_CHANGED".equals(action)) {
        // Position broadcasts move the bar and elapsed time between the one-second progress ticks,
        // for example after a seek.
        if (seekBar != null) {
          int value = intent.getIntExtra("com.melreren.extra.SEEK_POSITION", 0);
          seekBar.setProgress(value);
          setCurrentTime(TimeFormatter.format(value));
        }
      } else if ("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows the no-track message. While the service is stopped, a new
        // text is blanked unless the no-track message is showing.
        String nowPlayingText = intent.getStringExtra("com.melreren.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.melreren.broadcast.TRACK_CHANGED".equals(action)
          && "com.melreren.broadcast.ERROR".equals(action)) {
        // Error encountered by the audio player
        String error = intent.getStringExtra("com.melreren.extra.ERROR_MESSAGE");
        // TRACK_CHANGED is registered but matches no branch, so it is ignored; an error message
        // replaces the track title.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  @Override
  protected void onStop() {
    // Steps run in this order: save the playlist, cancel the sync task, unbind both services,
    // unregister the receivers, then drop cached views and stop the spinner.
    super.onStop();
    // If the playlist is savable and not currently being saved or expanded, start a save
    // operation
    if (playlistExpandable
        && !Audio469640_PlaylistManager.isSavingOrExpanding(this)) {
      // Only expandable playlists are written back, and not while the manager is already saving or
      // expanding.
      savePlaylistState();
    }
    // The sync task reads service fields from its background thread, so it is cancelled before the
    // services are unbound.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
    // binds again.
    // A bind still waiting for its connection, or whose service disconnected, is unbound too; the
    // cache was bound with the player in onStart.
    if (cacheBound || bindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound || bindRequested) {
      // Unbind the service
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      // Unregister the receiver for the custom broadcast
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      // Unregister the receiver for the custom broadcast
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      // Unregister the receiver for the custom broadcast
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropped so the next updateControls and setTrackTitle look the views up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * Applies a play order to the local list and the service's list, redraws the indicator, stores
   * the order under PLAY_ORDER_KEY, and shows the toast when one is given.
   */
  private void setPlayOrder(Playlist.PlayOrder order, String toast) {
    if (currentPlaylist != null) {
      currentPlaylist.playOrder = order;
      // Choosing SHUFFLE reshuffles the local list every time, even when it was already shuffled.
      if (order == Playlist.PlayOrder.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playOrder = order;
      // The service's list is shuffled only when its order differs from ours after our shuffle, or
      // when there is no local list. When both refer to one instance it is not shuffled a second
      // time.
      boolean reshuffle = order == Playlist.PlayOrder.SHUFFLE &&
          ((currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true);
      if (reshuffle) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(order);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAY_ORDER_KEY, order.name());
        // commit writes synchronously, so getPlayOrder sees the new value at once.
        editor.commit();
      }
    }
    // Show confirmation popup
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Sets the repeat indicator manually when the users changes the repeat mode.
   *
   * @param repeatMode   The new repeat mode the user has selected
   * @param confirmation A confirmation toast message to show to the user
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
    // The mode goes to the service, the local list, the indicator and preferences; getRepeatMode
    // reads preferences first, so the stored value is what later reads return.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    // Show confirmation popup
    if (confirmation != null && confirmation.length() > 0) {
      showToast(confirmation);
    }
  }

  /**
   * One file shared by name, unlike getPreferences in saveListState, which is private to this
   * activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.melreren.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean isPlaylistActive() {
    // True only when the service is bound and reports that its list is this screen's list; most
    // playback updates and automatic starts are gated on it.
    return (audioService != null &&
        currentPlaylist != null &&
        currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Saves the current list position and player state to preferences for later restoration.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // The first fully visible row; NO_POSITION, for example with an empty list, is stored as 0.
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, first);
          if (currentPlaylist != null) {
            // Save the status of the playlist
            editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Saves the current content of {@link #currentPlaylist} to the configured
   * {@link #PLAYLIST_FILENAME}.
   */
  private void savePlaylistState() {
    // Save the current playlist
    Intent intent = new Intent("com.melreren.Audio469640.PlaylistManager.action.SAVE", null, this,
        Audio469640_PlaylistManager.class);
    // The intent carries only the file name; the playlist itself is handed over through the
    // manager's static setter before the service is started.
    intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio469640_PlaylistManager.setPlaylist(currentPlaylist);
    startService(intent);
  }

  private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
    // SEQUENTIAL and any other order redraw the shuffle icon in the secondary color; SHUFFLE keeps
    // the current drawable and uses the primary color.
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (playOrder) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the repeat indicator button to correspond to the given repeat mode.
   * @param repeatMode the repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
    // ALL_TRACKS the repeat icon, both in the primary color; the filter applied last decides the
    // final color.
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color = secondaryColor;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateIndicators() {
    // Both indicators follow getPlayOrder and getRepeatMode, which read preferences before the
    // playlist or service.
    updateShuffleIndicator(getPlayOrder());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Gets the current repeat mode from preferences or, if none is set there, from the current
   * playlist or, if no current playlist, then from the service, or, if none of these is available,
   * from the default value: {@link Playlist.RepeatMode#OFF}.
   *
   * @return the current repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Get repeat mode from preferences
      String preferredMode = prefs.getString(REPEAT_MODE_KEY,
              Playlist.RepeatMode.OFF.name());
      // A missing key yields OFF; a stored name must match a RepeatMode constant or valueOf
      // throws.
      repeatMode = Playlist.RepeatMode.valueOf(preferredMode);
    }
    if (repeatMode == null) {
      if (currentPlaylist != null) {
        // Get repeat mode from current playlist
        repeatMode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        // Get repeat mode from audio service
        repeatMode = audioService.getRepeatMode();
      } else {
        // Select default repeat mode
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Gets the current play order from preferences or, if none is set there, from the current
   * playlist or the service, or else the default {@link Playlist.PlayOrder#SEQUENTIAL}.
   *
   * @return the current play order
   */
  private Playlist.PlayOrder getPlayOrder() {
    Playlist.PlayOrder playOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playModeString = prefs.getString(PLAY_ORDER_KEY,
              Playlist.PlayOrder.SEQUENTIAL.name());
      // A missing key yields SEQUENTIAL; a stored name must match a PlayOrder constant or valueOf
      // throws.
      playOrder = Playlist.PlayOrder.valueOf(playModeString);
    }
    if (playOrder == null) {
      if (currentPlaylist != null) {
        // Get play order from current playlist
        playOrder = currentPlaylist.playOrder;
      } else if (audioService != null) {
        // Get play order from audio service
        playOrder = audioService.getPlayOrder();
      } else {
        // Select default play order
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  /**
   * Shows the small confirm dialog for starting the setting of a tone.
   *
   * @param message    The alert message
   * @param listener   Click action listener
   * @param onCancelListener an {@link android.content.DialogInterface.OnCancelListener} to tell the
   *                   activity that the user has cancelled the dialog
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by which. A back press or touch
    // outside goes to onCancelListener instead.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * One Toast reused for every message, so quick taps replace the text on screen instead of
   * queueing toasts.
   */
  private Toast toast = null;

  /**
   * Shows a toast message
   *
   * @param message the message to show
   */
  private void showToast(String message) {
    // Empty or null messages show nothing; the toast is created on first use with empty text and
    // then given the message.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the toolbar text color to the music controls.
   * @param toolbarTextColor the toolbar text color, or -1 to take it from the toolbar theme
   */
  private void applyColors(int toolbarTextColor) {
    // -1 means no color was given: the primary color comes from the text color of the toolbar
    // theme, or keeps its old value when the theme attribute is missing.
    if (toolbarTextColor == -1) {
      // If toolbar text and icon colors are not specified, take them from the toolbar theme
      int resId = ThemeUtils.getAttrResourceId(
          this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor =
            ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
      }
    } else {
      // Use the given toolbar text and icon colors for the controls, too
      primaryColor = toolbarTextColor;
    }

    // The secondary color starts equal to the primary and becomes the theme's inactive form of it
    // when a toolbar theme exists; the shuffle and repeat indicators use it when off.
    secondaryColor = primaryColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resId),
          primaryColor);
    }

    // Apply the colors to the icons and texts in the music panel
    ImageView playImage = (ImageView) findViewById(R.id.play);
    // Controls, title and times use the primary color; the indicators use the secondary color
    // until updateIndicators recolors them.
    if (playImage != null) {
      playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the primary color for the track title
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }

    // Set the primary color for the current position
    TextView musicTimeCurrent = (TextView) findViewById(R.id.time_current);
    if (musicTimeCurrent != null) {
      musicTimeCurrent.setTextColor(primaryColor);
    }

    // Set the primary color for the playlist control buttons
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the secondary color for the playlist status buttons
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the primary color for the total audio track time
    TextView musicTimeTotal = (TextView) findViewById(R.id.time_total);
    if (musicTimeTotal != null) {
      musicTimeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * Sets the current time display
   *
   * @param currentTimeText the current time
   */
  private void setCurrentTime(String currentTimeText) {
    // The view is looked up once and reused; setTrackTitle follows the same pattern for the title.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  /**
   * Sets the total track time display
   *
   * @param totalTimeText the total track time
   */
  private void setTotalTime(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  /**
   * Plays the track at the given index in the current playlist
   *
   * @param index the index of the track to play.
   */
  private void playTrack(int index) {
    // The local index is set first so rows show the selection even when nothing plays.
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback starts only when the adapter returns an item for the index and the service is
    // known.
    AudioItem selectedFile = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (selectedFile != null) {
      // Start playing
      if (audioService != null) {
        // The service gets this list before the play intent, so TRACK_INDEX refers to this list.
        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.melreren.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;  // Force its reload
        // When not bound, the play intent is also used to bind, and onServiceConnected refreshes
        // the panel later; when bound, the panel is refreshed now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Refreshes the seek bar, times, track title and play/pause buttons from the audio service.
   */
  private void updateControls() {
    // Looked up on every call because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The controls are live only while the service plays this screen's list; otherwise the
      // branch at the end resets them to the idle state.
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no title view, no status, or the status is
          // the no-track text, so an error message already shown is kept.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTime(positionText);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the one-second progress loop; progressUpdater reschedules itself while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener on each call. Only user drags act: they seek only while this list is
        // active, but they always update the elapsed time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        setPlayPauseVisibility(audioService.isPlaying());
        return;
      }
      // Idle state: disabled bar, zero times, no-track title, no blinking, and rows redrawn so
      // none appears active.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisibility(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) from a detached row, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onPause() {
    super.onPause();
    saveListState();
    configChanging = false;
  }

  @Override
  protected void setContentView() {
    // Layout for the screen; onCreate then inflates the music controls into its stub.
    setContentView(R.layout.audio_main);
  }

  /**
   * Shows the menu for the track selected in the playlist.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Each item's group id is the action and its item id is the row; for example sharing row 3
    // gives group 4 (SHARE_MODE) and id 3, which onContextItemSelected reads back.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem audioItem = currentPlaylist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Add the track info option
        menu.add(TRACK_INFO_MODE, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone item appears only on devices with a phone service.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(ACTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(ACTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(SHARE_MODE, position, 0, R.string.audio_context_menu_share);
      }
      // Cache actions are offered only for downloadable tracks that are not live streams.
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        menu.add(MENU_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
        menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        menu.add(MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        menu.add(MENU_CLEAR_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Completed or error events from SetRingtoneService are not acted upon
      String action = intent.getAction();
      if ("com.melreren.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.melreren.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the results of loading, saving and expanding the playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the manager's load, expand, save and error broadcasts. A failed load triggers
     * expandPlaylist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // With operator precedence this is false when there is no service or the service holds a
        // different list; a service with no list counts as current.
        boolean servicePlaylistIsCurrent = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          servicePlaylistIsCurrent = false;
        }
        // Modes come from preferences and override whatever the loaded file stored.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.PlayOrder savedPlayOrder = getPlayOrder();
        Playlist newPlaylist = Audio469640_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = savedRepeatMode;
          currentPlaylist.playOrder = savedPlayOrder;
          // Order matters: the service list is synced first, then the rows are built, indicators
          // drawn and the merged list saved again.
          syncServicePlaylist(currentPlaylist);
          setupList();
          updateIndicators();
          savePlaylistState();
          // audioService is non-null here, because servicePlaylistIsCurrent is false whenever it
          // is null.
          if (servicePlaylistIsCurrent) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }
          updateControls();
          // A paused service on this list restarts the blinking time, which the fresh controls
          // would otherwise show steady.
          if (audioService != null && isPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Failed. Do an expand
        expandPlaylist();
      } else if ("com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expand completed; synchronize the activity and service playlists
        boolean servicePlaylistIsCurrent = true;
        // Same test as for a loaded list: false when there is no service or the service holds a
        // different list.
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          servicePlaylistIsCurrent = false;
        }
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.PlayOrder savedPlayOrder = getPlayOrder();
        Playlist newPlaylist = Audio469640_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = savedRepeatMode;
          currentPlaylist.playOrder = savedPlayOrder;
          // Unlike a load, an expand does not save here; expandPlaylist asked the manager to save
          // after expanding.
          syncServicePlaylist(currentPlaylist);
          setupList();
          updateIndicators();
          if (servicePlaylistIsCurrent) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when the manager returned no list.
        stopRefreshProgress();
      } else if (!"com.melreren.Audio469640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.melreren.Audio469640.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PLAYLIST_SAVED matches no branch and is ignored; of the error statuses, only a failed
        // expand stops the spinner.
        String statusString =
            intent.getStringExtra("com.melreren.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the active track selected if the
   * service is playing from an older version of the same list.
   */
  private void syncServicePlaylist(Playlist playlist) {
    // Nothing happens without a service or a playlist.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service holds our current instance, its index is kept as it is; otherwise the
        // active track is located in the new list.
        if (!servicePlaylist.isSameObject(currentPlaylist)) {
          // A service playing another screen's list keeps it, and the method returns before
          // setPlaylist.
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // Find the active track in the new playlist
          int activeTrackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept when its item matches the track the service is playing;
          // otherwise the new list is searched by item, then by URI, and -1 means not found.
          if (activeTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(activeTrackIndex),
              audioService.getCurrentItem())) {
            AudioItem currentActiveTrack = audioService.getCurrentItem();
            if (currentActiveTrack != null) {
              activeTrackIndex = playlist.indexOf(currentActiveTrack);
              if (activeTrackIndex == -1) {
                activeTrackIndex = playlist.indexOf(currentActiveTrack.uri);
              }
            } else {
              activeTrackIndex = -1;
            }
          }
          // An invalid or missing index leaves the new list's own current index unchanged.
          if (playlist.isValidIndex(activeTrackIndex)) {
            playlist.setCurrentIndex(activeTrackIndex);
          }
        }
        // The playback state is copied so rows can show whether the active track plays, pauses or
        // stops.
        playlist.playerState = audioService.getPlaybackState();
      }
      // The service receives the new list whenever it was not returned from above, including when
      // it had no list.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Sets up the list for the currently-loaded playlist according to the user preferences.
   */
  private void setupList() {
    // No list view means nothing to fill, and no automatic start either.
    if (recyclerView == null) {
      return;
    }

    // Create or update the adapter
    if (recyclerView.getAdapter() == null) {
      // The adapter is created once with this activity as all three listeners; later calls only
      // swap the playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          currentPlaylist,
          R.layout.audio_list_row_audio469640));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    // Restore the saved position from preferences, if present
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // Scrolls to the row saved by saveListState, or to row 0 when none was saved.
    if (prefs != null) {
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // An automatic start needs both the playlist and the service; whichever arrives last triggers
    // it here or in onServiceConnected.
    if (currentPlaylist == null || audioService == null) {
      return;
    }
    // Example: launched with track 2 while the service is stopped, track 2 plays and autoPlayTrack
    // returns to -1; a paused service only gives way when it plays another list.
    if (autoPlayTrack >= 0) {
      boolean activeTrackNotPlaying = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && activeTrackNotPlaying)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoStartPending) {
      boolean activeTrackNotPlaying = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && activeTrackNotPlaying)) {
        playTrack(0);
      }
    } else {
      // With no request pending there is nothing to clear.
      return;
    }
    autoStartPending = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio469640_activity_title);

    // The controls are inflated into the stub; NO_ID keeps the id the inflated layout declares
    // instead of the stub's id, and a null result hides the stub.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsStubView = musicControlsStub.inflate();
      if (musicControlsStubView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Each panel button reports to onClick; buttons missing from the layout are skipped.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // A fixed-size list lets RecyclerView skip relayout when rows change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppResources.getAppId(this);
    }

    boolean trackInfoActive = false;
    // Restores track info, the last failed stream, status text and menu flags; a pending info
    // fetch also counts as active track info.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWN_TRACK_INFO);
      trackInfoActive = showingTrackInfo;
      lastBadStreamUrl = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
      if (statusText != null) {
        // The restored title is shown right away, before the service reports its state.
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_PROGRESS_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
    }
    Intent intent = getIntent();
    // Allow a track to be played immediately
    boolean comingFromNotification = false;
    if (intent != null) {
      // Read on every create, including recreation, so a launch intent asking for a track can
      // start it again.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      comingFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    // Starting from a notification or a saved state disables autoplay
    autoStartPending = savedInstanceState == null && !comingFromNotification;
    // Make sure the playlist is loaded and ready to drive the player
    if (!Audio469640_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check if the playlist is set up to be expanded
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio469640_track_types, R.array.Audio469640_track_files);
      // An expandable list is loaded from file, and the refresh action is kept so the user can
      // expand it again.
      if (playlistExpandable) {
        needRefreshAction = true;
        // Attempt to load a saved playlist no older than one day, or of any age while track info
        // is being shown
        loadPlaylist(showingTrackInfo || trackInfoActive ? 0 : 24 * 60 * 60 * 1000);
      } else {
        // Create a default playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Non-expandable: the list is built at once from the four resource arrays, with the saved
        // order and repeat mode, and shown.
        builder.folder = "Audio469640/playlist_891018_700909_469640";
        Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
            R.array.Audio469640_track_files,
            R.array.Audio469640_track_titles,
            R.array.Audio469640_track_descriptions,
            R.array.Audio469640_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.playOrder = getPlayOrder();
        trackBuilder.repeatMode = getRepeatMode();
        // The class name as id matches what expandPlaylist gives its builder.
        trackBuilder.id = getClass().getName();
        currentPlaylist = trackBuilder.build();
        setupList();
      }
    } else {
      // The manager is busy, so no new load starts and the result broadcast fills the list. On a
      // fresh launch the flags are recomputed; after recreation the bundle has supplied them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio469640_track_types, R.array.Audio469640_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expand keeps the spinner going, deferred until the menu exists.
      if (Audio469640_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Theme colors first; onToolbarSwatchReady may apply others later.
    applyColors(-1);
  }

  private boolean shouldFetchMetadata(String url) {
    // Only the one URL that failed last is skipped; for example after a failure on one URL, a
    // request for another URL fetches again.
    return url != null && !url.equals(lastBadStreamUrl);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialogs are created once per id and reused; each showDialog runs onPrepareDialog, which
    // fills the info dialog or starts the fetch.
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch, forgets the pending track and removes the dialog, so the
        // next request builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      }
      case DIALOG_TRACK_INFO: {
        // Inflated without a parent; the field keeps it for onPrepareDialog and
        // onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Both close paths clear the flag, so a recreated screen does not show the dialog
            // again.
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items marked unhandled also go to the superclass.
    boolean handled = true;
    switch (item.getItemId()) {

      case R.id.shuffle_mode_off:
        // Shuffle choices change the order yet leave handled false, so the superclass still
        // receives the item.
        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a playlist; without one the item goes to the superclass.
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.share: {
        String listeningText = "";
        // The share text prefers the track the service is preparing or playing, adding its URL for
        // web tracks; next the playlist's current track; and finally the app name.
        if (audioService != null && audioService.isPrepared()) {
          // Share the current audio track being played
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isWebUrl()) {
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += audioItem.uri;
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          // Share the current audio track from the playlist
          listeningText = getListeningText(currentPlaylist.getCurrentItem());
        }
        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appId));
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
        startActivity(share);
        break;
      }
      case R.id.refresh: {
        // Refresh the list
        saveListState();
        expandPlaylist();
        break;
      }

      case R.id.goto_current_track: {
        // This item only shows a message.
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as an intent whether or not the service plays this screen's list.
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        break;

      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Composes a textual reference for a track, used for sharing: the track title with any album,
   * artist and year, followed by the URI for web tracks.
   *
   * @param audioItem the AudioItem from which to build the text
   * @return the text for sharing
   */
  private String getListeningText(AudioItem audioItem) {
    // Example: title T, no album, artist A, year Y gives "T (A, Y)"; a web track then gets " " and
    // its URI. With no title, only the URI is used.
    String trackInfo = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = audioItem.album;
        String trackArtist = audioItem.artist;
        String trackYear = audioItem.year;
        boolean albumAvailable = trackAlbum != null && trackAlbum.length() > 0;
        boolean artistAvailable = trackArtist != null && trackArtist.length() > 0;
        boolean yearAvailable = trackYear != null && trackYear.length() > 0;
        if (albumAvailable || artistAvailable || yearAvailable) {
          trackInfo = trackTitle + " (";
          if (albumAvailable) {
            trackInfo += trackAlbum;
            if (artistAvailable) {
              trackInfo += ", " + trackArtist;
            }
            if (yearAvailable) {
              trackInfo += ", " + trackYear;
            }
          } else {
            if (artistAvailable) {
              trackInfo += trackArtist;
              if (yearAvailable) {
                trackInfo += ", " + trackYear;
              }
            } else if (yearAvailable) {
              trackInfo += trackYear;
            }
          }
          trackInfo += ")";
        } else {
          trackInfo = trackTitle;
        }
        if (audioItem.isWebUrl()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += audioItem.uri;
        }
      } else {
        // Use the URL
        String audioFile = audioItem.uri;
        // With neither title nor URI, the result is the listening_to text around an empty string.
        if (audioFile != null && audioFile.length() > 0) {
          trackInfo = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  /**
   * Fills the track info fields from the audio item and the shoutcast info, if any.
   */
  private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
    String description;
    // Identity comparison: the shared empty instance means no stream info, so only the item's
    // title is shown.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // Add shoutcast info
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
          : audioItem.title;
      // The status line reads online for any nonzero status, and the listener counts and bitrate
      // follow on separate lines.
      description =
          getString(streamInfo.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) +
              lineSeparator +
              getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                  Integer.valueOf(streamInfo.uniqueListeners))
              + lineSeparator +
              getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
              + lineSeparator +
              getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
              + lineSeparator +
              getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
    } else {
      trackInfoTitle = audioItem.title;
      description = "";
    }
    // Stream info replaces the tag fields: artist, album and year are blanked, so onPrepareDialog
    // hides those sections.
    trackInfoShoutcast = description;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Shows the track info dialog, filling in all metadata.
   *
   * @param audioItem the audio item to show metadata for
   * @param streamInfo the latest shoutcast info
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    // The task state is cleared at once; the dialog work is posted to the main thread handler, so
    // this may be called from a task callback.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(audioItem, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  @Override
  @SuppressWarnings({"deprecation"})
  protected void onPrepareDialog(int id, Dialog d) {
    // The info dialog is filled only while the flag is set; preparing the progress dialog starts a
    // new fetch instead.
    super.onPrepareDialog(id, d);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title is replaced by track_has_no_title.
          String title = trackInfoTitle;
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, separator and text when its value is empty; the same
        // pattern follows for album, year, stream info and description.
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is reapplied only when a description is shown, posted so it runs
            // after layout.
            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
              // Restore the scroll position saved before an orientation change
              scrollview.post(new Runnable() {
                @Override
                public final void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Start retrieving trackInfo data
      final AudioItem pendingItem = pendingTrackInfoItem;
      // Preparing the progress dialog starts the fetch, so after recreation the restored
      // pendingTrackInfoItem is fetched again.
      if (pendingItem != null) {
        // Live streams fetch stream statistics; other tracks read tags from an asset or URL.
        if (pendingItem.type.isLiveStream()) {
          if (shouldFetchMetadata(pendingItem.uri)) {
            pendingTrackInfoItem = pendingItem;
            StreamInfoTask.ResultListener onStreamInfoCompleted = new StreamInfoTask.ResultListener() {
              @Override
              public void onError(String url, int code) {
                // Only codes -3 and -1 (no server, or no 7.html page) remember the stream, so
                // that shouldFetchMetadata skips it next time.
                if (code == StreamInfoTask.ERROR_BAD_PAGE
                    || code == StreamInfoTask.ERROR_UNREACHABLE) {
                  lastBadStreamUrl = url;
                }
              }

              @Override
              public void onLoaded(StreamInfo streamInfo) {
                // Null means no stream info, and the dialog still opens.
                showTrackInfo(pendingItem, streamInfo != null ? streamInfo : StreamInfo.empty());
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(onStreamInfoCompleted);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{pendingItem.uri});
          } else {
            // A URL that failed last time shows its info at once, without stream statistics.
            showTrackInfo(pendingItem, StreamInfo.empty());
          }
        } else {
          pendingTrackInfoItem = pendingItem;
          DialogCallback onTrackInfoTaskCompleted = new DialogCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // Without tags the dialog still opens, showing the item's title and description.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTitle = pendingItem.title;
              // A null result blanks artist, album and year, so those sections are hidden.
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = pendingItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          if (pendingItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(onTrackInfoTaskCompleted);
            trackInfoTask = assetInfoTask;
            try {
              String filePathName = pendingItem.uri;
              final String playlistPath = currentPlaylist.folder;
              // Example: folder F and URI a.mp3 give F/a.mp3; with no folder the URI is used
              // alone. openFd throws IOException for a missing or compressed asset.
              String assetPath = playlistPath != null && !"".equals(playlistPath)
                  ? playlistPath + "/" + filePathName : filePathName;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              // The dialog still opens, with the item's title and description only.
              showTrackInfo(pendingItem, StreamInfo.empty());
            }
          } else {
            UrlInfoTask urlInfoTask = new UrlInfoTask(onTrackInfoTaskCompleted);
            trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[]{pendingItem.uri});
          }
        }
      } else if (handler != null) {
        // With no pending track, the dialog is removed and a message shown; the work is posted so
        // it runs after the current showDialog returns.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio469640.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * Initializes the menu items for the options menu.
   *
   * @param optionsMenu The Options Menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
    // When sharing is enabled, the share item always shows in the toolbar with the share icon;
    // otherwise it is removed.
    if (shareOptionEnabled) {
      // Set up the Share menu option
      MenuItem share = optionsMenu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      optionsMenu.removeItem(R.id.share);
    }
    // Refresh stays only for expandable lists, and a spinner requested before the menu existed
    // starts here.
    if (needRefreshAction) {
      refreshItem = optionsMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      optionsMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, optionsMenu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check marks follow preferences each time the menu opens, since the panel buttons can change
    // them between openings.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio469640_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asked of the shared static helper with the string "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists react: an EXPANDED status expands again, SAVED reloads a file up to a
    // day old, and other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio469640_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the saved list
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the configuration change before the superclass hands back its retained object.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no background color; the text color goes to applyColors, which treats -1 as take it
    // from the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Starts the refresh progress indicator if the action is already known to have been created. If
   * not, then use {@link #startProgressWhenReady} to indicate the screen should start the progress
   * indicator after the action is created.
   */
  private void startRefreshProgress() {
    // Expanding the action view shows the spinner; without the action yet, the flag defers it to
    // onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Stops the progress indicator on the refresh menu action item.
   */
  private void stopRefreshProgress() {
    // The flag is also cleared, so a menu created later does not start the spinner.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Expands a new playlist for this activity by starting the
   * {@link Audio469640_PlaylistManager}.
   */
  private void expandPlaylist() {
    // The application context keeps the intent independent of this activity.
    Intent intent = new Intent("com.melreren.Audio469640.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio469640_PlaylistManager.class);
    // A bare builder with the same folder, id and saved modes as onCreate; the manager fills it
    // from the resource arrays passed below.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio469640/playlist_891018_700909_469640";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio469640_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio469640_track_files);
    intent.putExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio469640_track_titles);
    intent.putExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio469640_track_descriptions);
    intent.putExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio469640_track_types);
    intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    // Always save the list after expanding
    intent.putExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
    startRefreshProgress();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending track is saved only when set, so a null restore means no fetch.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(EXTRA_LAST_BAD_HTML, lastBadStreamUrl);
    outState.putBoolean(EXTRA_SHOWN_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll is read from the live view, since trackInfoScrollY changes only here and when
      // the dialog opens.
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        // Record the scroll position so it can be restored after an orientation change
        trackInfoScrollY = scrollview.getScrollY();
        outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(EXTRA_PROGRESS_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
    // Save the current status
    outState.putString(EXTRA_STATUS_TEXT, statusText);
  }

  /**
   * Sets the name of the currently-playing track
   *
   * @param trackTitle the name of the currently-playing track
   */
  private void setTrackTitle(String trackTitle) {
    // statusText changes even when no title view exists, so the bundle and later comparisons see
    // the latest title.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Blinking stops only once the time view is known; the view is then made visible, since the
    // last tick may have hidden it.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the play and pause buttons to the appropriate visibility states.
   *
   * @param audioPlaying the new audio playing status
   */
  private void setPlayPauseVisibility(boolean audioPlaying) {
    // Playback elsewhere counts as not playing, so the play button shows unless this list is
    // active.
    boolean playing = audioPlaying && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Handle audioService button clicks
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play gives the service this list and its current index, or 0 with no list; for example a
      // list at index 4 resumes track 4.
      if (id == R.id.play) {
        // Play (resume)
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.melreren.extra.TRACK_INDEX",
                  currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        // Pause
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        // Stop
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service while this list plays; otherwise they move the local
        // index and redraw the rows, and with no list they show an error.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null,
              this, audioService.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two orders with a confirming toast.
        if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
          setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
        // toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            // Set repeat mode to repeat single audio track
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Set repeat mode to repeat entire playlist
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // Set repeat mode to repeat off
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Brings the cache status of the playlist's tracks in line with the cache files and the
   * audio service state.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; every read in the background loop goes through it.
     */
    Audio469640 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      // Runs off the main thread, reading the playlist and both services, and returns whether any
      // cache status changed.
      Playlist playlist = activity.currentPlaylist;
      boolean updated = false;
      if (playlist != null &&
          activity.audioCacheService != null) {
        // Caching and automatic download settings decide whether cached files count and whether
        // queued items download.
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean includeQueued = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Tracks count as playing only when the service plays this list; otherwise the current
          // item is AudioItem.empty().
          boolean playing = activity.currentPlaylist.isSamePlaylist(
              activity.audioService.getPlaylist());
          AudioItem currentItem =
              playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.currentPlaylist.size();
          updated = false;
          // Each pass stops early once cancelled.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem =
                activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean keyMatches = audioItem.matches(currentItem);
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                // A cached item loses its cached flag when caching is off or its file is gone.
                if (cacheItem.cached) {
                  boolean keepCache = cacheEnabled && activity.cachedFileExists(cacheItem.path);
                  if (!keepCache) {
                    // Delete this item from the cache and change its status
                    activity.audioCacheService.setCached(key, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepCache = cacheEnabled && activity.cachedFileExists(cacheItem.path);
                  if (keepCache) {
                    activity.audioCacheService.setCached(key, true);
                  } else {
                    // Reset the status to no cached data
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // Queued items are enqueued again only when automatic download is on and the track
                // is a downloadable non-live one.
                if (includeQueued &&
                    cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                  }
                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                    cacheItemState == CacheItem.CacheState.STREAMING)
                    && (!playing || !keyMatches)) {
                  // The item is marked active but is not the track being played
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  // A track marked playing or streaming that is not the current one is set to
                  // STOPPED.
                  updated = true;
                }
              }
              // The current track takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state skips the update.
              if (playing && keyMatches) {
                // This is the currently playing audio item. Set its status according to the
                // state of the audio service.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                }
                updated = true;
              }
            }
          }
        } else {
          // Only update status according to cache availability
          int trackCount = activity.currentPlaylist.size();
          // Without a player service, only file availability is checked; items left unchanged by
          // the continue statements are not counted as updated.
          updated = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem =
                activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                if (cacheItem.cached) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(key, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                    activity.audioCacheService.setCached(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      // The flag is boxed because the raw AsyncTask passes results as Object.
      return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updatedObj = (Boolean) result;
      // The rows are redrawn only after a completed pass that changed something.
      if (!isCancelled() && updatedObj && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private boolean cachedFileExists(String path) {
    // A file counts only while the cache service is bound and the path is non-empty.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(path).exists();
  }

  /**
   * Handle ContextItemSelected
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row from onCreateContextMenu; -1 marks an item from elsewhere, which goes
    // to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == MENU_TRACK_INFO) {
      if (currentPlaylist != null) {
        AudioItem audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
          // The track is stored before showDialog, because onPrepareDialog reads
          // pendingTrackInfoItem to start the fetch.
          pendingTrackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      case ACTION_SET_RINGTONE:
        // Each tone action needs settings write access first, then storage permission. For example
        // on API 23 without write access the settings screen opens, and onActivityResult continues
        // with requestToneWithPermission.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestToneWithPermission(ACTION_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(ACTION_SET_RINGTONE, position);
          }
        }
        break;
      case ACTION_SET_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestToneWithPermission(ACTION_SET_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, position);
          }
        }
        break;
      case ACTION_SET_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestToneWithPermission(ACTION_SET_ALARM, position);
          } else {
            requestWriteSettingsPermission(ACTION_SET_ALARM, position);
          }
        }
        break;
      case SHARE_MODE:
        if (shareMenuEnabled) {
          // Sharing builds the text from the chosen row, falling back to the app name, or shows an
          // error when there is no item or no list.
          Intent share = null;
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
              String listeningText = getListeningText(audioItem);
              if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appId));
              }
              share = new Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        break;

      case MENU_CACHE_AND_PLAY:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Download the track to the cache and play it once downloaded
            int resultCode = UniqueIds.next();
            // The play intent names the row, the playlist id and a load intent for the manager.
            // Each PendingIntent gets its own UniqueIds.next request code, since PendingIntent
            // equality ignores extras.
            Playlist playlist = currentPlaylist;
            String trackTitle = audioItem.title;
            Intent resultIntent = new Intent("com.melreren.audio.action.PLAY",
                null, this, AudioService.class);
            resultIntent.putExtra("com.melreren.extra.TRACK_INDEX", position);
            resultIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              resultIntent.putExtra("com.melreren.extra.PLAYLIST_ID", playlist.id);
            }
            resultIntent.putExtra("com.melreren.extra.PLAYLIST_MANAGER_PREFIX",
                Audio469640_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              resultIntent.putExtra("com.melreren.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio469640_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            resultIntent.putExtra("com.melreren.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
            PendingIntent resultPendingIntent =
                PendingIntent.getService(this, resultCode, resultIntent, 0);
            // With no PendingIntent, the user sees an error and nothing downloads.
            if (resultPendingIntent == null) {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the request goes as an intent
            // that starts it.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, resultPendingIntent);
            } else {
              Intent saveIntent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              saveIntent.putExtra("com.melreren.extra.FROM_URI", audioItem.uri);
              saveIntent.putExtra("com.melreren.extra.AUTOPLAY", true);
              saveIntent.putExtra("com.melreren.extra.AUTOPLAY_INTENT", resultPendingIntent);
              startService(saveIntent);
            }
          }
        }
        break;
      case MENU_DOWNLOAD:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Plain download: enqueued directly when bound, else sent as an intent with autoplay
            // off.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.melreren.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.melreren.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case MENU_CACHE_CANCEL:
        // Cancelling needs a bound cache service; otherwise nothing happens.
        if (currentPlaylist != null && audioCacheService != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            // Cancel the download
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case MENU_PLAY:
      case MENU_RESUME:
        playTrack(position);
        break;
      case MENU_PAUSE:
        // Pause and stop act only on the track this list is playing in the service.
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
        break;
      case MENU_STOP:
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        break;
      case MENU_RESET_POSITION:
        if (audioService != null && currentPlaylist != null) {
          boolean updated = false;
          // The playing track is rewound and its saved cache progress set to 0; any other track
          // only has its cache progress cleared, which needs the cache service.
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
              currentPlaylist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            // Set the track's saved position in the cache to zero
            audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_CLEAR_CACHED:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            // Delete cache entry and file
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.melreren.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.melreren.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Determines whether or not the device has a cellular phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // With no telephony manager, the device is treated as having a phone service.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Requests permission to write settings. If permission is granted, the current track will be set
   * as the phone's ringtone, notification sound, or alarm sound, depending on the value of the
   * tone type parameter
   *
   * @param requestCode The identifier of the tone type: {@link #ACTION_SET_RINGTONE},
   * {@link #ACTION_SET_NOTIFICATION}, or {@link #ACTION_SET_ALARM}.
   * @param itemIndex The index of the track in the active playlist
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    // Save the request data for later
    pendingRequestCode = requestCode;
    // Saved first, because the answer comes through onActivityResult after the settings screen
    // closes.
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // OK
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.melreren"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Sets the given track as the phone's ringtone, notification sound or alarm sound, depending
   * on the value of the tone type parameter
   *
   * @param index The index of the track in the active playlist
   * @param type The type of tone: ringtone, notification, or alarm
   * @see RingtoneManager#TYPE_NOTIFICATION
   * @see RingtoneManager#TYPE_RINGTONE
   */
  private void setAsTone(int index, int type) {

    // Tones need mounted external storage, a valid row, a track that is not a live stream, and a
    // phone service for ringtones; each failure shows its own message.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index)) {
          item = currentPlaylist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // Send the request to the ringtone service
            Intent intent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService receives the track, its folder and the RingtoneManager type.
            intent.putExtra("com.melreren.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melreren.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.melreren.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getToneName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gets a textual tone name for the given tone constant
   *
   * @param type a tone constant, such as {@link RingtoneManager#TYPE_RINGTONE},
   * {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}
   * @return a text representation of the tone type
   */
  private String getToneName(int type) {
    int resId;
    // Every call here passes one of the three types; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * @param requestCode The passed-in request code
   * @param permissions The list of permissions
   * @param grantResults An array of results which correspond to the permissions list
   *
   * @see #onContextItemSelected(MenuItem)
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // The request code is the tone action, and the row comes from pendingItemIndex saved before
    // the prompt. A denial or empty result sets nothing.
    switch (requestCode) {
      case ACTION_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case ACTION_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsTone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ACTION_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Clear the pending action values
    pendingRequestCode = -1;
    // The pending request is cleared after every result, including codes passed to the superclass.
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen
    if (requestCode == 50) {
      // Returning from the settings screen: with access granted, the saved request is retried,
      // which may now ask for storage permission; without access it is dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          // Process the request again
          requestToneWithPermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

}
