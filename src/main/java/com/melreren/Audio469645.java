/*
 * Drives a music-player screen for one playlist: it lists the tracks in a RecyclerView, mirrors a
 * bound AudioService in its seek bar, time labels, title and buttons, and forwards play, pause,
 * seek and mode commands to that service as start intents. The playlist comes from
 * Audio469645_PlaylistManager, either loaded from a saved JSON file or expanded from resource
 * arrays, and arrives through a local broadcast; a playlist that cannot be expanded is built
 * directly from the arrays. A bound AudioCacheService tracks downloads, and CacheSyncTask
 * reconciles its records with the files on disk and with the player. onStart binds both services
 * and registers the receivers, onStop saves and undoes all of it, and the service connection
 * decides which playlist copy the activity and the service share. Row context menus add track-info
 * dialogs, ringtone, notification and alarm sounds behind permission prompts, sharing and cache
 * actions.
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
 * The activity is its own click listener for the transport and mode buttons and its own row-click
 * and context-menu listener for PlaylistAdapter, so all user input funnels into onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Audio469645 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled=true;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog: the info dialog and the progress dialog shown while a
     * lookup runs. onCreateDialog builds them and onPrepareDialog fills or starts them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Becomes the folder of both built playlists; onPrepareDialog prefixes it to asset names, and
     * setRingtoneForItem passes the playlist folder to SetRingtoneService.
     */
    private static final String DEFAULT_FILE_DIR = "Audio469645/playlist_891018_700909_469645";

    /**
     * A single shared helper, used here only to decide whether Up has a parent to go to.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();


    /**
     * Group ids for the context menu entries. The group picks the action in onContextItemSelected,
     * while each entry's item id carries the row position; the cache actions use literal groups
     * from 11 upward.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Runtime permission request codes. startRingtoneAction also stores them as the pending
     * request, and onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Last background colour passed to onToolbarSwatchReady, painted onto the music controls.
     */
    private int toolbarColor;

    /**
     * Holds the request type (ringtone, notification or alarm) while a permission or settings
     * screen is pending; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the item awaiting a permission; -1 means none. Both fields are
     * set and cleared together.
     */
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * Mirror of the title text, written only by setTrackTitle. It is saved across recreation and
     * compared with the no-track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Taken from the binder on connect and cleared only in onDestroy; most controls test it before
     * sending a command, and isPlayingCurrentPlaylist requires it.
     */
    private AudioService audioService;
    private Toast toast = null;
    /**
     * True between the cache connection and its loss or onStop; onStop reads it to decide whether
     * to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. Cache actions call it directly when present and otherwise send the same
     * request as a start command.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private CacheTask cacheTask;
    /**
     * Sync task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the info dialog, filled by showTrackInfo and shown by onPrepareDialog. They are
     * saved in onSaveInstanceState so a recreated dialog shows the same text; an empty or null
     * value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the result
     * arrives or the lookup is cancelled, and onSaveInstanceState saves it so onCreate can tell
     * that a lookup was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri whose metadata is not fetched; shouldFetchMetadata compares against it and
     * onSaveInstanceState keeps it. volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the resource arrays describe a playlist that can be expanded. It decides whether a
     * saved playlist is loaded or one is built straight from resources, and whether onStop and
     * onRestart talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch and cleared once playback has been attempted, on the
     * service connection or in refreshAdapter, whichever first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on every onPause.
     */
    private boolean configChanging;

    /**
     * Tints for the active and inactive controls; applyColorTheme overwrites both at the end of
     * onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu exists and when the playlist cannot
     * be expanded, in which case showRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. onCreate uses it, restored from the saved state, to
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves the label resource; 0 afterwards means the label is plain text,
     * and AppResources.getAppName then loads the label instead.
     */
    int appId = -1;
    /**
     * Track index from the launch intent; -1 means none. It is consumed once by the service
     * connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist shown in the list. After a connect or a playlist broadcast it may be the very
     * object the service holds, so index and mode changes on it reach the service too.
     */
    private Playlist playlist;

    // Set to true when we bind to the service so we can unbind when the
    // activity stops
    private boolean serviceBound = false;
    // Set to true when starting the service so that we don't start it again
    // on screen layout changes.
    private boolean serviceStarting = false;

    /**
     * On connect, the activity and the service agree on one playlist. An empty service takes ours.
     * A service already holding a matching playlist keeps its copy, and we adopt it so its playing
     * state and index show in the list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its reference; every
            // use below checks audioService for null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Set a flag that we're bound to the service
            serviceBound = true;

            // The UI is refreshed before the playlist exchange below, so seek bar and buttons
            // reflect the service as it was found.
            refreshPlaybackUi();
            if (audioService != null) {
                // A service already paused on this playlist makes the time label blink at once,
                // just as a Paused broadcast would.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // pendingTrackIndex 0 and setStartPlaying(false) hand the playlist over
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A non-empty service playlist that does not match is left alone; the activity
                    // keeps its own copy and the service goes on with its own list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the playlist we have if it matches
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's object so the rows are drawn
                        // from the same playlist the service holds.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested in the launch intent wins over autoplay on start. Both flags
                // are cleared so the play happens once per launch, even if the service reconnects.
                // Only a service that is stopped, or paused on another playlist, is started.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Set shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the current cache file, merges this
     * screen's own saved cache records into it and starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // No null check follows, so the service read from the binder must be present here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Set a flag that we're bound to the service
            cacheServiceBound = true;

            // The current cache file is set before merging so the loaded entries are merged into
            // that file's records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio469645_cache.dat");
            // A fresh task is made for each connection; onStop cancels it, and its result is only
            // used to redraw the list.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469645.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Receives AudioService's local broadcasts and maps them onto the controls: state changes,
     * position ticks, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts from the service describe whatever playlist it plays. They are ignored
            // unless that is this activity's playlist, so another list's playback never drives
            // these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melreren.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state travels as the name of a PlaybackState constant; valueOf throws for a
                // missing or unknown name.
                String stateString = intent
                        .getStringExtra("com.melreren.extra.STATE");
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (playbackState) {
                case Stopped:
                    // The seek bar may be null after onStop, so it is looked up again before being
                    // reset to zero.
                    if (seekBar == null) {
                        seekBar = (SeekBar) Audio469645.this
                                .findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    // Stopped shows the play button, ends the blinking and leaves the time label
                    // visible at 0:00.
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, unless it already shows the no-track text,
                    // which is left as it is.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Preparing shows the new track's title at once and resets the position while
                    // the track loads, with the pause button already showing.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playing re-reads title, duration and position from the service and, while
                    // the player plays, restarts the progress loop through refreshPlaybackUi.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    // Paused keeps the last position on screen and starts the blink timer on the
                    // time label.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Redrawing the list after every state change lets rows show the new playing or
                // paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melreren.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                // Position ticks are dropped until a seek bar has been found; the extra defaults
                // to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.melreren.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String text = intent
                        .getStringExtra("com.melreren.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no-track string. While the player is stopped,
                // any other text is blanked unless the no-track text is already showing.
                if (text == null || text.length() == 0) {
                    // The no-track string stands in for empty text, so statusText then matches it
                    // and later refreshes may replace it with the service's title.
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.melreren.broadcast.ERROR"
                    .equals(intentAction)) {
                // A non-null error message replaces the title. Since statusText then differs from
                // the no-track string, refreshPlaybackUi leaves it showing instead of the
                // service's title.
                String message = intent
                        .getStringExtra("com.melreren.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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
            String intentAction = intent.getAction();
            if ("com.melreren.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.melreren.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Updates the seek bar from the player position and reposts itself every 1000 ms only while
     * the player is playing. Pausing or stopping therefore ends the loop, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition() returns -1 when no position is known. The bar gets -1 but the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the playlist manager's broadcasts: it adopts a loaded or expanded playlist, turns a
     * failed load into an expansion, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // If the service is playing the playlist we're loading, it
                // receives the loaded playlist as well.
                boolean isPlaying = false;
                // This must run before the playlist field is replaced below, because matches()
                // compares the service playlist with the old one. A service with no playlist at
                // all also counts as playing this list, so it receives the loaded playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        isPlaying = true;
                    } else {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            isPlaying = true;
                        }
                    }
                }

                // Shuffle and repeat are read from preferences before the swap and stamped onto
                // the loaded playlist. A playlist loaded from disk would otherwise bring back
                // whatever modes were saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                // The result is read from the manager's static current playlist; null means
                // nothing came back, and the screen is left as it was.
                Playlist loaded = Audio469645_PlaylistManager
                        .getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // syncServicePlaylist runs before refreshAdapter, so the loaded playlist has
                    // taken over the service's current index and player state, where that method
                    // applies them, before the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist to restore position next time
                    savePlaylist();

                    // audioService cannot be null here because isPlaying is only set to true
                    // inside the null check above.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed only after the swap, so isPlayingCurrentPlaylist
                    // now compares against the loaded playlist.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // When the manager could not load a saved playlist, the playlist is expanded from
                // the resources instead, and this leads to the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            } else if ("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same check as for a loaded playlist, again taken before the field is replaced.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        isPlaying = true;
                    } else {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            isPlaying = true;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loaded = Audio469645_PlaylistManager
                        .getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded branch, this one neither saves the playlist nor refreshes
                    // the controls; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is hidden even when no playlist came back, so a failed or
                // empty expansion never leaves it spinning.
                hideRefreshProgress();
            } else if ("com.melreren.Audio469645.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent
                        .getStringExtra("com.melreren.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException if the status extra is not a
                // PlaylistStatus name. Only an expanding error stops the refresh progress; load
                // and save errors change nothing on screen.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Switches for the context entries and the share icon. All start true and nothing here changes
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Views cached by the setters on first use. onStop clears only the title view and the seek
     * bar; the time labels stay cached.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Starts false, so the first blink tick hides the label and the next shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible. The flag holds the
     * state for the next tick, not the current one. stopBlinking makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)"; a link item also gets " " and its uri. An item without a title shows its uri. The
     * caption is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        // The caption starts empty, so a null item, or an item with neither title nor uri, gives
        // listening_to around an empty caption.
        String caption = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: artist B and year 2001 without an album give "Song (B, 2001)",
                // year 2001 alone gives "Song (2001)", and no album, artist or year leaves "Song"
                // with no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                // A link item gets a space and its uri after the title, for instance "Song (A)"
                // followed by its uri.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                caption = title;
            } else {
                // Without a title the uri is the whole caption; an empty uri leaves the caption
                // empty.
                if (item.uri != null && item.uri.length() > 0) {
                    caption = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, caption);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469645_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from a string array resource; AndromoActivity's Up handling opens the
     * first of them that can be loaded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the parent class names alone.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The user comes back here from the system write-settings screen. The pending action is
     * resumed only if writing is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionType != -1) {
                    // startRingtoneAction records the same pending values again before asking for
                    // storage access, so the chain continues as if the settings check had passed.
                    startRingtoneAction(pendingPermissionRequest,
                            pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent as start intents built
     * from the service's own action names and class, so nothing is sent while no service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play first hands this playlist to the service, then asks for the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.melreren.extra.TRACK_INDEX",
                            (playlist != null) ? playlist
                                    .getCurrentIndex() : 0);
                    intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on another playlist, prev and next move only the local
                // selection and redraw the list; nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    // audioService cannot be null here, because isPlayingCurrentPlaylist has just
                    // checked it.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moving the selection redraws the list so the new current row is marked,
                        // even though nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Next advances with AdvanceReason.MANUAL, the reason a user tap passes.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Anything other than SEQUENTIAL counts as on, so a tap always switches to the
                // other order and shows its toast.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles the repeat mode: ALL_TRACKS to OFF, OFF to ONE_TRACK, ONE_TRACK
                // to ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist position, as added in onCreateItemContextMenu, and
        // the group id selects the action. An id of -1 is not a position, so it goes to the
        // superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info only records the item and opens the progress dialog; onPrepareDialog
            // starts the actual lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        this.pendingTrackInfoItem = track;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                // The three sound entries need write-settings access first. Without it the
                // settings prompt is shown, and onActivityResult resumes the action once access is
                // granted.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        startWriteSettingsAction(PERMISSION_REQUEST_RINGTONE,
                                index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                index);
                    } else {
                        startWriteSettingsAction(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(PERMISSION_REQUEST_ALARM_SOUND,
                                index);
                    } else {
                        startWriteSettingsAction(
                                PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareString = buildTrackDescription(audioItem);
                            // If the description comes out empty, the app's name is shared inside
                            // listening_to instead.
                            if (shareString.length() == 0) {
                                shareString = getString(
                                        R.string.listening_to,
                                        AppResources.getAppName(this,
                                                appId));
                            }

                            // The literal action and extra are those of Intent.ACTION_SEND and
                            // Intent.EXTRA_TEXT, so any app that accepts plain text can receive
                            // the share.
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT",
                                    shareString);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Cache and play: a downloadable, non-live item is downloaded together with an
            // autoplay PendingIntent that plays this row through AudioService.
            case 11:
                if (playlist != null) {
                    AudioItem item1=playlist.getItem(index);
                    if (item1!= null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from UniqueIds. With flags
                        // 0, a second getService call with an equal intent and the same code would
                        // hand back the existing PendingIntent rather than a new one.
                        int requestCode=UniqueIds.next();
                        Playlist playlist2 = playlist;
                        String titleScreen=item1.title;
                        Intent intentIf = new Intent("com.melreren.audio.action.PLAY", null, this,
                                AudioService.class);
                        intentIf.putExtra("com.melreren.extra.TRACK_INDEX", index);
                        intentIf.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            intentIf.putExtra("com.melreren.extra.PLAYLIST_ID", playlist2.id);
                        }
                        // The play intent carries index, player type, playlist id, the manager's
                        // action prefix and, when present, the title, so it is complete without
                        // this activity.
                        intentIf.putExtra("com.melreren.extra.PLAYLIST_MANAGER_PREFIX", Audio469645_PlaylistManager.getActionPrefix());
                        if (titleScreen != null && !titleScreen.isEmpty()) {
                            intentIf.putExtra("com.melreren.extra.TITLE", titleScreen);
                        }
                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio469645_PlaylistManager.createLoadIntent(this, "Audio469645_playlist.json");

                        // The playlist load intent travels inside the play intent, so the service
                        // can reload this playlist by itself when it starts from the download
                        // callback without this activity.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);

                        intentIf.putExtra("com.melreren.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        // The play intent is not sent now. It is handed to the cache service and
                        // fired once the download allows playback, which is what the AUTOPLAY
                        // extras ask for.
                        PendingIntent pIntent = PendingIntent.getService(this, requestCode, intentIf, 0);
                        // A null PendingIntent aborts with a toast, and true is still returned
                        // because the menu item has been consumed.
                        if (pIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download
                        // request is sent as a start command carrying the same uri and autoplay
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true, pIntent);
                        } else {
                            Intent intent = new Intent("com.melreren.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melreren.extra.FROM_URI",
                                    item1.uri);
                            intent.putExtra("com.melreren.extra.AUTOPLAY", true);
                            intent.putExtra("com.melreren.extra.AUTOPLAY_INTENT", pIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            // Queues a download without autoplay. Live streams are skipped as in the branch above.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.uri);
                        } else {
                            Intent intent = new Intent("com.melreren.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melreren.extra.FROM_URI",
                                    item1.uri);
                            intent.putExtra("com.melreren.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Both groups play the chosen row through playTrack, which also makes it the
            // playlist's current index.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen
            // index is playable. pendingTrackIndex and startPlaying are reset first so the command
            // does not restart a track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds the chosen track to 0. The player is sought only when it plays this
            // playlist, but the cached progress is reset in either case. The list is redrawn only
            // if something was actually reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached copy goes through the bound cache service or, without one, a
            // DELETE start command carrying the uri.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        } else {
                            Intent intent = new Intent("com.melreren.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melreren.extra.FROM_URI",
                                    item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Groups not handled here go to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls, restores saved state and then obtains a playlist in one of three ways:
     * waiting for a manager that is already busy, asking it to load the saved file, or building
     * the playlist straight from resources. Playback itself waits for the service connection made
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469645_activity_title);
        // The controls come from a stub when the layout has one; without it, the buttons below are
        // looked up in the main layout as they are.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated layout's own root id in place, so later lookups of that id
            // still find the controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps them; the other
        // buttons only need this listener.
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

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler must be in the layout; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppResources.getAppId(this);
        }
        // Both flags start false and are set from the saved state below.
        boolean fromNotification = false;
        boolean gettingTrackInfo = false;
        // The restored values are read before the playlist is loaded below, because whether track
        // info is showing decides the playlist's maximum age.
        if (savedInstanceState != null) {
            // Activity being restored from saved state which means that it is
            // being recreated
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running before recreation, and it makes the
            // playlist load below use a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            // The saved title is put back at once; setTrackTitle also restores statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The saved spinner request lets onCreateOptionsMenu show progress for a refresh still
            // running.
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // The launch intent may name a track to play and tell whether the screen was opened from
        // the notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay on start applies only to a fresh launch that did not come from the
        // notification. Recreation after a rotation, or opening from the notification, must not
        // restart playback.
        autoPlayOnStart = savedInstanceState == null
                && fromNotification == false;

        // While the playlist manager is still working, the current attempt is not repeated. On a
        // fresh start only the expandable flags are worked out, and the spinner is shown if an
        // expansion is running.
        if (Audio469645_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469645_track_types,
                        R.array.Audio469645_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only while the manager is expanding, not while it is otherwise
            // busy.
            if (Audio469645_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // An idle manager leaves the choice to this activity: an expandable playlist is loaded
            // from its saved file, any other is built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469645_track_types, R.array.Audio469645_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 forces a reload when track info was showing or being fetched.
                // Otherwise a saved playlist up to 24*60*60*1000 = 86,400,000 ms (one day) old is
                // accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // with the stored shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                        this);
                // This playlist gets the same folder, id and modes as the one expandPlaylist
                // builds, so both paths give playlists with the same id.
                playlistBuilder.folder = DEFAULT_FILE_DIR;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(
                        this, R.array.Audio469645_track_files,
                        R.array.Audio469645_track_titles,
                        R.array.Audio469645_track_descriptions,
                        R.array.Audio469645_track_types);
                // AUTOMATIC is the same expand mode expandPlaylist sets.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is requested here and again by onDelayedAdLoad one second after onPostCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the colours from the toolbar theme; onPostCreate later calls
        // onToolbarSwatchReady, which applies the theme again with -1 as the text colour.
        applyColorTheme(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id and reused; onPrepareDialog fills it on every show, and
        // removeDialog forces a new one next time.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent since the alert dialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                // Closing by OK or cancel clears the flag, so a later recreation no longer treats
                // the dialog as open or forces a fresh load for it.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate, because the lookup reports nothing until it ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the item, so
                // a late result does not open the info dialog.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh on every build, so entries removed below come back only if
        // their flags allow them.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with its own icon; otherwise it is
        // removed.
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A refresh started before this
        // menu existed is shown now.
        if (needRefreshAction) {
            // The refresh entry is kept as the target for showRefreshProgress and
            // hideRefreshProgress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Monitor expanding progress from the last activity
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The base overload returns the framework's result for this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancelling the lookup keeps a result from arriving after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // progressRunnable and the other callbacks check audioService for null, so clearing it
        // stops them from commanding the service after destruction.
        audioService = null;

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareString = "";

                // Sharing prefers the service's live title and link. The current playlist entry is
                // used only when nothing is playing, and the app's default title when both are
                // empty.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track string is not shared as a title, since it describes no track.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to,
                                trackTitle);
                    }
                    // A link item adds its uri after the title, or is shared as the uri alone when
                    // the title was unusable.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item1.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so there is nothing to
                    // describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Just share the playlist entry
                        shareString = buildTrackDescription(playlist
                                .getCurrentItem());
                    }
                }

                // The fallback applies when neither the service nor the playlist gave any text.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppResources.getAppName(this,
                                    appId));
                }

                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareString);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter scrolls back to
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only with a playlist; without one nothing
                // changes and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        // Everything else, including Up, reaches AndromoActivity, which opens a reachable parent
        // screen.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * State is saved on every pause, so the scroll position and current track survive even if the
     * process is killed before onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Both dialog ids are prepared here on every show, after the base class has done its part.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section, made of a heading, a divider line and a text, is shown with its
                // text when the value is non-empty and hidden otherwise. The title always shows
                // and falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutCastView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutCast = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCast != null) {
                            shoutCast.setText(trackInfoShoutcast);
                            shoutCast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCast != null) {
                            shoutCast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll position is applied after layout, because scrolling
                                // before the text is measured would have no effect.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses how to fetch info. A live stream is queried with StreamInfoTask unless its
            // uri equals lastBadStreamUrl, in which case empty info is shown. An asset item is read
            // through its file descriptor; any other item goes through UrlInfoTask.
            case TRACK_INFO_PROGRESS_DIALOG:
                if (pendingTrackInfoItem != null) {
                    // The item is copied to a local that the listeners and the fallback runnable
                    // receive, so they keep it after the field is cleared.
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (shouldFetchMetadata(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.ResultListener listener = new Audio469645TrackInfoLoadListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(
                                    listener);
                            // The task is stored so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // For a stream known to be bad, empty info shows the item's own title
                            // and description without a network request.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {

                        pendingTrackInfoItem = item;

                        DialogCallback listener = new Audio469645TrackInfoDialogCallback(this, item);

                        // Assets live inside the app package, so they are read through a file
                        // descriptor from the asset manager rather than by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(
                                    listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String file = item.uri;
                                // Assets sit under the playlist namespace, so a file "a.mp3" in
                                // namespace "x/y" is opened as "x/y/a.mp3". An empty or null
                                // namespace uses the file name alone.
                                String dir = playlist.folder;
                                if (dir != null && !"".equals(dir)) {
                                    file = dir + "/" + file;
                                }
                                AssetFileDescriptor fd = this.getAssets()
                                        .openFd(file);
                                // AssetInfoTask closes the descriptor once the retriever has taken
                                // its data.
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The lookup state is cleared before the fallback runnable is
                                // posted, so a late cancel finds nothing to cancel.
                                if (handler != null) {
                                    handler.post(new Audio469645ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask fileInfoTask = new UrlInfoTask(
                                    listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after recreation lost it, the progress
                    // dialog is removed on the next loop pass rather than during its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new Audio469645TrackInfoErrorRunnable(this));
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked; OFF is the default repeat entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resourceId = (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(resourceId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resourceId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selected = submenu.findItem(resourceId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Grant results are looked up by request code, and the item comes from the pending index. The
     * pending state is cleared afterwards in every case, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty result array counts as denied, so nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Clearing happens for every request code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * On returning to the activity, an expanded playlist is expanded again and a saved one is
     * reloaded with the one-day age limit. Other manager states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio469645_PlaylistManager
                    .readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs when the activity is recreated for a configuration change, so
        // configChanging marks that case.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // invoked when the activity may be temporarily destroyed, save the instance
    // state here
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a lookup runs; onCreate treats its presence as a
        // lookup that was in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved whether or not the dialog is showing.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * serviceStarting stops a second bind while the first is still connecting. Receivers are
     * registered once and are null again after onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound at most once per start; onStop clears the flags so the next
        // start binds again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Establish a connection with the service
            Intent intent = new Intent("com.melreren.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so serviceStarting also guards its
            // bind, and onStop unbinds both.
            bindService(new Intent("com.melreren.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.melreren.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("com.melreren.broadcast.POSITION_CHANGED");
            audioServiceFilter
                    .addAction("com.melreren.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melreren.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.melreren.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melreren.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneFilter);
            }
        }

        // Local broadcasts reach only receivers registered when they are sent, so manager replies
        // that come while the activity is stopped are lost; onRestart asks again from the saved
        // status.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.melreren.Audio469645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.melreren.Audio469645.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistFilter);
            }
        }

        // The controls are redrawn from any service already known; the connection callback redraws
        // them again on the first bind.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving, so two saves do not run at once.
     * Unbinding clears serviceStarting so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is saved; a resource-built one is rebuilt in every onCreate.
        if (playlistExpandable) {
            if (!Audio469645_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding, so it stops between items instead of going
        // on with a service that is being released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is unbound too;
        // the cache was bound with the player in onStart.
        if (cacheServiceBound || serviceStarting) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // All three receivers are unregistered and nulled, so the next onStart registers fresh
        // ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped here and found again after restart, which keeps receivers and
        // runnables from writing to stale views.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is collapsed while the screen is not visible, and the pending flag
        // is cleared with it.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {

        // A -1 background leaves the controls' color unchanged; the text color is still applied.
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back.
     * Positions outside the playlist get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // A row without an item still gets the generic header and the sound and share entries,
            // but no track info or cache entries.
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is left out on devices without a phone, matching the check in
        // setRingtoneForItem.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        // Notification and alarm sounds are offered on any device; setRingtoneForItem refuses only
        // ringtones without a phone.
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
        // The cache entries use the groups 11, 12, 13, 18 and 19 of onContextItemSelected.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Passing -1 takes the accent from the toolbar theme. If the theme cannot be resolved, the
     * previous accent stays. Shuffle and repeat use the inactive color until their icons are set
     * for a mode.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // Resolve the default color in the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The inactive colour starts equal to the accent and is then derived from it through the
        // toolbar theme when one is set.
        this.inactiveColor = this.accentColor;

        // Resolve the inactive color in the toolbar theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarTheme), this.accentColor);
        }

        // Play, pause, prev, next and the title and time texts take the accent colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Before Android M, writing system settings is granted at install, so no runtime check exists.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23, so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device with no TelephonyManager counts as having telephony, so the ringtone entry is
     * offered rather than hidden.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true if TelephonyManager was unable to be created
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches
     * ours. Most controls use this to decide between commanding the service and editing the local
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Any non-null uri other than lastBadStreamUrl is fetched; a null uri never is.
     */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager service to load the saved playlist file, passing the given maximum age;
        // PlaylistManagerReceiver handles the broadcast that answers it.
        Intent intent = new Intent(
                "com.melreren.Audio469645.PlaylistManager.action.LOAD", null, this,
                Audio469645_PlaylistManager.class);
        intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME",
                "Audio469645_playlist.json");
        intent.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Carries the service's current track and player state over to the
    // loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist loaded) {
        // The current index is carried over only when the service already holds a playlist that
        // differs from ours but matches the loaded one. If the service playlist is the same object
        // as ours, only the player state is copied. If it matches neither, the method returns
        // early and the service keeps its own playlist untouched.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one the
                    // service reports as current. Otherwise the current item is looked up again in
                    // the loaded playlist, first by item and then by uri. For example, a track
                    // that moved from position 3 to 5 after expanding is still found.
                    if (currentIndex == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService
                                .getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If the lookup ends at -1 or outside the loaded list, the loaded playlist
                    // keeps its own current index rather than taking an invalid one.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist inherits the service's playback state so the list shows the
                // track as playing or paused straight after the swap.
                loaded.playerState = audioService.getPlaybackState();
            }
            // The service receives the loaded playlist whenever the early return is not taken,
            // including when it had no playlist at all.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /** Shows the stream info that Audio469645TrackInfoLoadListener delivers. */
    static void showTrackInfo(Audio469645 activity, AudioItem item, StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /** Clears the finished lookup, once its progress dialog is removed. */
    static void clearTrackInfoLookup(Audio469645 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Starts the info dialog's text at its top, once its fields are set. */
    static void resetTrackInfoScroll(Audio469645 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Redraws the rows before the info dialog opens. */
    static void redrawRows(Audio469645 activity) {
        if (activity.recyclerView != null && activity.recyclerView.getAdapter() != null) {
            activity.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called from the task listener. Task state is cleared at once, and the dialog work is posted
     * to the handler so it runs on the main thread after the current call returns.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        // Clearing first means a progress-dialog cancel arriving now finds no task and leaves the
        // dialog to the posted removal.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup gets a new
                    // one with a fresh cancel listener.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // With stream info, the title becomes the item title, a blank line, then the
                    // song title. An empty song title leaves the item title alone. The shoutcast
                    // block lists status, listeners, peak, max and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        // The platform line separator joins the parts; for example item "Radio"
                        // with song "Tune" gives "Radio", a blank line and "Tune".
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item
                                .title + newLine + newLine
                                + info.getSongTitle() : item
                                .title;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener, peak, max and bitrate numbers are formatted into their string
                        // resources.
                        String shoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results never set artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;

                    // A new result opens at the top; only a recreated dialog restores a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Shuffle shows the accent color when on and the inactive color otherwise.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        // The indicator is looked up on each call, so it works before and after onStop alike.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        int color;
        switch (playOrder) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                // SHUFFLE keeps the drawable already set and only changes the tint to the accent.
                color = accentColor;
                break;
            default:
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a PlayOrder. Because a
     * default is passed, the fallbacks to the playlist and the service apply only when there are
     * no preferences.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // For example, a stored "SHUFFLE" gives SHUFFLE, and no stored value gives SEQUENTIAL.
            shuffleMode = Playlist.PlayOrder.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The local playlist is reshuffled on every switch to shuffle. The service playlist is
     * reshuffled only if it does not share state with ours, so a shared list is shuffled once. The
     * choice is written to preferences with commit().
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist takes the new order too, whether or not it is this one.
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                boolean sharing = false;
                if (playlist != null) {
                    sharing = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sharing) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playOrder);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit() writes synchronously, so the order is stored before any other screen
                // reads the shared file.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIcon(
            Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode goes to the service as well as the local playlist, so a running track follows it
     * without a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // For example, a stored "ONE_TRACK" gives ONE_TRACK, and no stored value gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * If the options menu is not built yet, there is no item to animate. refreshInProgress records
     * the request, and onCreateOptionsMenu replays it. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * With no menu item only the flag is cleared, so a later menu build shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears the reference. When the
     * service does not play this playlist, the controls are disabled and reset to zero and
     * no-track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so its progress is in the same unit as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing sensible is showing,
                    // so a message such as an error text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position is known, so the bar goes to 0 and the label shows
                    // 0:00.
                    int position = audioService.getPosition();

                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // position is reused for the duration; an unknown duration of -1 also shows
                    // 0:00.
                    position = audioService.getDuration();
                    time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(time);

                    // The progress loop starts only while playing. Calling this again while
                    // playing posts a second copy of the runnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // An unprepared track keeps the bar enabled but at 0.
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int position, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist. The
                        // time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter
                                        .format(position));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the bar cannot be dragged.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked the label up; then it stops the timer and
     * leaves the label visible, whatever the last tick did.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the request before asking, because the answer arrives later through a dialog or
     * onRequestPermissionsResult. When storage access is already granted, the sound is set at once
     * and the pending state is cleared.
     */
    private void startRingtoneAction(int requestType, int index) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionType = index;
        // ContextCompat and ActivityCompat keep this path working on versions before runtime
        // permissions.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog reuses the pending request type as the permission request
                // code, so onRequestPermissionsResult can tell which sound to set.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Audio469645.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // At this point we have storage permissions
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Ringtone, notification and alarm actions need permission to write system settings before
     * storage permission is checked. Cancelling or declining drops the pending request.
     */
    private void startWriteSettingsAction(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package so the user lands
                        // on its own toggle.
                        Uri uri = Uri.parse("package:com.melreren");

                        intent.setData(uri);

                        // The result comes back to onActivityResult, which re-checks
                        // canWriteSettings rather than reading the result code.
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, item found, not a live stream, and
     * for ringtones a phone. Each failure shows its own toast. Only an item that passes all of
     * them goes to SetRingtoneService, along with its folder.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An index outside the playlist leaves audioItem null and leads to the
                // selected-item error.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The item travels as a Parcelable extra together with the playlist folder
                        // and the RingtoneManager type.
                        intent.putExtra("com.melreren.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        intent.putExtra(
                                "com.melreren.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.melreren.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText mirrors the title and is saved across recreation. Other code compares it with the
     * no-track string to decide whether to overwrite it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler created with the activity on the main thread; task callbacks post dialog work
     * through it so it runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Creates the adapter on first use and later only swaps its playlist. The saved scroll
     * position from savePlaybackState is restored each time.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listeners; the row layout is this
            // screen's own.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio469645));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Example: a saved listIndex of 12 brings row 12 into view; with none saved the list
            // starts at row 0.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matches = true;
            if (autoPlayTrack >= 0) {
                matches = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                // Autoplay runs only if the service is stopped, or paused on a different playlist.
                // A paused track of this same playlist is left to resume by hand. Both autoplay
                // flags are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                matches = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The index is set on the playlist before the adapter is read, and nothing plays unless the
     * adapter has an item there. Binding happens here too, so the first play also connects the UI
     * when the service was not bound yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            Object data = adapter.getItem(index);
            audioItem = (AudioItem) data;
        }
        // Without a service nothing starts, although the chosen row became current above.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is switched off and startIndex reset before the PLAY intent names the
                // index to play.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.melreren.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;

                    // Establish a connection with the service
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat live in this shared file rather than in activity preferences, so other
     * player screens read the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melreren.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The manager gets an empty playlist holding only namespace, modes and id. The expanded tracks
     * are built from the resource arrays named in the extras, and the result is saved to the
     * playlist file.
     */
    private void expandPlaylist() {
        // The request goes out with the application context, so it does not depend on this
        // activity instance.
        Intent intent = new Intent(
                "com.melreren.Audio469645.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469645_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                this);
        playlistBuilder.folder = DEFAULT_FILE_DIR;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio469645_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The resource ids name the arrays for files, titles, descriptions and track types, the
        // same arrays onCreate builds a non-expandable playlist from.
        intent.putExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469645_track_files);
        intent.putExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469645_track_titles);
        intent.putExtra(
                "com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469645_track_descriptions);
        intent.putExtra(
                "com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469645_track_types);
        intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME",
                "Audio469645_playlist.json");
        intent.putExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner shows now, or as soon as the menu exists; PLAYLIST_EXPANDED or an expanding
        // error hides it.
        showRefreshProgress();
    }

    /**
     * If no row is fully visible, -1 becomes 0 and the list reopens at the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // These values go to the activity's own preferences, separate from the shared mode
            // file of getPrefs.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences
                        .edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Alongside the list position, the playlist's player state name and
                        // current index are stored.
                        editor.putString(
                                "playerState",
                                playlist.playerState
                                        .name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queuing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(Audio469645.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist reaches the manager through a static field rather than the intent, so it must
     * be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melreren.Audio469645.PlaylistManager.action.SAVE",
                null, this,
                Audio469645_PlaylistManager.class);
        intent.putExtra(
                "com.melreren.PlaylistManager.extra.FILENAME",
                "Audio469645_playlist.json");
        Audio469645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * what the player is doing now. doInBackground returns Boolean true when any record changed,
     * so the list gets redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground dereferences it without a null check.
         */
        Audio469645 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            // Returns false when there is no playlist or no cache service, so nothing is redrawn.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per run, so a change during a run takes effect
                // next time.
                boolean autoCached = CachePolicy.isCacheEnabled();
                boolean queued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no item of this list is treated as current.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the run
                    // between items.
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            // Untracked uris skip the file checks but can still take the current
                            // item's status below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    // The file check happens only when auto caching is on. With
                                    // auto caching off, found stays false and every item marked
                                    // cached is marked uncached.
                                    if (autoCached && activity.audioCacheService != null) {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File localFile = new File(path);
                                            found = localFile.exists();
                                        }
                                    }

                                    if (!found) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached only if its file still
                                    // exists. Otherwise its status drops back to NONE so it can be
                                    // downloaded again.
                                    boolean found = false;
                                    if (autoCached && activity.audioCacheService != null) {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File localFile = new File(path);
                                            found = localFile.exists();
                                        }
                                    }

                                    if (found) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Restart any queued downloads.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads are resubmitted only while queueing is enabled,
                                // and only for non-live streams, because a live stream has no end
                                // to download.
                                if (queued && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on any item other than
                                    // the one the service is playing now is stale, so it becomes
                                    // STOPPED.
                                    if (!matches || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (matches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run. Play states cannot be
                    // judged here, so they are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (autoCached && activity.audioCacheService != null) {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File localFile = new File(path);
                                            found = localFile.exists();
                                        }
                                    }

                                    if (!found) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCached && activity.audioCacheService != null) {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File localFile = new File(path);
                                            found = localFile.exists();
                                        }
                                    }

                                    if (found) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Nothing is undone on cancel; records changed before the cancel stay changed.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so this cast cannot fail.
            boolean changed = (Boolean) result;

            // A cancelled task does not touch the list even when it reported changes, because
            // onStop may already have released the views.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
