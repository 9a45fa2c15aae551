/*
 * Shows one playlist of tracks with music controls and plays it through a bound AudioService,
 * while AudioCacheService keeps each track's download and cache status. onCreate builds the
 * playlist from resource arrays or asks Audio469641_PlaylistManager to load or expand it. onStart
 * binds both services and registers local broadcast receivers. From then on the receivers, the
 * service connections and the CacheSyncTask write into the shared playlist, audioService and
 * cacheService fields, and then redraw the seek bar, title and list. Shuffle and repeat modes are
 * kept in shared preferences that all audio activities read. onStop saves the playlist, cancels
 * the sync task, unbinds both services and unregisters the receivers, so binding and registration
 * happen again on every start.
 */
package com.melreren;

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

import com.melreren.Playlist.PlayOrder;
import com.melreren.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio469641 event handler.
 * 
 * NOTE: This activity implements the item click and context menu
 * listener interfaces of the PlaylistAdapter class.
 */
public class Audio469641 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Synchronizes the cache states of the playlist tracks with the cache
     * and audio services.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity this task reads from its worker thread. It must be set before execute(),
         * because doInBackground dereferences it with no null check; cacheConnection sets it right
         * after creating the task.
         */
        Audio469641 host;


        /**
         * Checks the cache state of every playlist track in a worker thread.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true when any cache record is rewritten during the pass. onPostExecute then
            // redraws the list only when something really changed, instead of after every sync.
            boolean playlistChanged = false;

            // Both references are read from the worker thread. If either is still null (the
            // service is not bound yet), no item is checked and the task returns false, so nothing
            // is redrawn.
            if ((host.playlist != null) && (host.cacheService != null)) {
                // Both policy flags are read once before the loop, so every track in one pass is
                // judged by the same settings even if they change while the task runs.
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                // See whether there is a service playlist and see whether it
                // is the same as our current one.
                if (host.audioService != null) {
                    // See whether the playlists are the same.
                    boolean samePlaylist = host.playlist.isSamePlaylist(
                                            host.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current item. The playback-status block further down also requires
                    // samePlaylist, so it cannot mark any of this playlist's tracks as playing.
                    AudioItem currentItem = samePlaylist
                                                ? host.audioService.getCurrentItem()
                                                : AudioItem.empty();

                    // Check statuses based on the current playlist.
                    int playlistSize = host.playlist.size();

                    // The size is taken once before the loop. The loop also checks isCancelled on
                    // each turn, so cancel(true) from onStop ends the pass after the current track
                    // instead of walking the whole list.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        // Null entries are skipped silently, so a playlist with holes still syncs
                        // its other tracks.
                        if (item != null) {
                            String fileOrUrl = item.uri;
                            // Computed once per track and used twice: to clear stale playing
                            // badges on other tracks, and to set the live playback status on this
                            // one.
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only URIs the cache service already tracks get their cached flag and
                            // queued state reconciled. The playback-status block below is outside
                            // this check, so it runs for the current track even when it is
                            // untracked.
                            if (host.cacheService.isTracked(fileOrUrl)) {
                                CacheItem cacheItem
                                    = host.cacheService.getCacheItem(fileOrUrl);

                                // A record marked cached is kept only if policy still allows
                                // caching and the file exists at a non-empty path. For example,
                                // with caching switched off in policy, cachingAllowed is false,
                                // the flag is cleared and the list is redrawn.
                                if (cacheItem.cached) {
                                    // Item is cached. Make sure policy still
                                    // allows caching and that the file is
                                    // actually cached.
                                    boolean cachingAllowed
                                        = cachingEnabled &&
                                          (host.cacheService != null) &&
                                          (cacheItem.path != null) &&
                                          (cacheItem.path.length() > 0) &&
                                          (new File(
                                            cacheItem.path)).exists();

                                    // Clearing the flag here means the list stops showing a cached
                                    // badge for a file that is gone or no longer allowed.
                                    if (!cachingAllowed) {
                                        // Mark track item as un-cached.
                                        host.cacheService.setCached(fileOrUrl, false);
                                        // Records that still pass the check leave the flag false,
                                        // so a pass where every cached file is present and allowed
                                        // causes no redraw.
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is not marked as cached but its
                                    // status is "downloaded". Mark it as
                                    // cached if the file is there, otherwise
                                    // clear the status.
                                    boolean isCached
                                        = cachingEnabled &&
                                          (host.cacheService != null) &&
                                          (cacheItem.path != null) &&
                                          (cacheItem.path.length() > 0) &&
                                          (new File(
                                            cacheItem.path)).exists();

                                    // A DOWNLOADED record becomes cached when its file is present
                                    // and caching is allowed. Otherwise its state goes back to
                                    // NONE. Either way the record changed, so the list is redrawn.
                                    if (isCached) {
                                        host.cacheService.setCached(fileOrUrl,
                                                             true);
                                    } else {
                                        host.cacheService.setStatus(fileOrUrl,
                                                              CacheItem.CacheState.NONE);
                                    }

                                    // Set on both branches above, because each branch writes to
                                    // the record.
                                    playlistChanged = true;
                                }

                                // See whether item is queued and possibly needs
                                // to be downloaded.
                                CacheItem.CacheState status = cacheItem.state;

                                // Only QUEUED tracks are enqueued, and only while auto-download is
                                // on. Tracks that are not downloadable and live streams stay
                                // queued and are never sent to the downloader.
                                if (autoDownloadEnabled &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        // Do not download live streams.
                                        if (!item.type.isLiveStream()) {
                                            // enqueueDownload is called from the worker thread.
                                            // This flag change is not counted in playlistChanged,
                                            // so the list is not redrawn for it.
                                            host.cacheService.enqueueDownload(fileOrUrl);
                                        }
                                    }
                                } else if (((status
                                    == CacheItem.CacheState.PLAYING) ||
                                    (status
                                    == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !isCurrentItem)) {
                                    // Item shows as playing but it is either
                                    // not the same playlist or not the current
                                    // item. Mark as stopped.
                                    host.cacheService.setStatus(fileOrUrl,
                                                                CacheItem.CacheState.STOPPED);

                                    // Example: track 3 still shows PLAYING from an earlier
                                    // session, but the service now plays track 5 of this playlist.
                                    // isCurrentItem is false for track 3, so it is set to STOPPED
                                    // and the list is redrawn.
                                    playlistChanged = true;
                                }
                            }

                            // Only the track the service is on right now gets a live status. A
                            // streaming track shows STREAMING and a local one PLAYING. If the
                            // service is neither playing nor paused, the current track's status is
                            // left as it is.
                            if (samePlaylist && isCurrentItem) {
                                // Handle playback status on the current
                                // item.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(fileOrUrl,
                                                                    CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setStatus(fileOrUrl,
                                                                    CacheItem.CacheState.PLAYING);
                                    }

                                    // Set on every pass while the current track plays, so the list
                                    // is redrawn after every sync during playback.
                                    playlistChanged = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(fileOrUrl,
                                                                CacheItem.CacheState.PAUSED);

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Only check the cached states.
                    int playlistSize = host.playlist.size();

                    // With no audio service bound, only the cached flags and DOWNLOADED states are
                    // reconciled. Queued downloads are not started and playback statuses are not
                    // touched, because there is no current item to compare against.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String fileOrUrl = item.uri;

                            // Same gate as in the bound-service loop. Untracked URIs are skipped
                            // entirely here, since this loop has no playback-status block.
                            if (host.cacheService.isTracked(fileOrUrl)) {
                                CacheItem cacheItem
                                    = host.cacheService.getCacheItem(fileOrUrl);

                                // The same file-and-policy test as in the bound-service branch. A
                                // cached record whose file is gone has its flag cleared.
                                if (cacheItem.cached) {
                                    boolean cachingAllowed
                                        = cachingEnabled &&
                                          (host.cacheService != null) &&
                                          (cacheItem.path != null) &&
                                          (cacheItem.path.length() > 0) &&
                                          (new File(
                                            cacheItem.path)).exists();

                                    if (!cachingAllowed) {
                                        host.cacheService.setCached(fileOrUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached
                                        = cachingEnabled &&
                                          (host.cacheService != null) &&
                                          (cacheItem.path != null) &&
                                          (cacheItem.path.length() > 0) &&
                                          (new File(
                                            cacheItem.path)).exists();

                                    // The same resolution as in the bound-service branch:
                                    // DOWNLOADED becomes cached if the file is there, otherwise it
                                    // goes back to NONE.
                                    if (isCached) {
                                        host.cacheService.setCached(fileOrUrl,
                                                             true);
                                    } else {
                                        host.cacheService.setStatus(fileOrUrl,
                                                              CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is a raw AsyncTask whose result type is Object. onPostExecute
            // casts it back.
            return new Boolean(playlistChanged);
        }


        /**
         * Nothing to undo. AsyncTask calls onCancelled instead of onPostExecute after cancel(), so
         * a cancelled pass never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }


        /**
         * Redraws the playlist if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail. The value is
            // auto-unboxed in the test below.
            Boolean changed = (Boolean) result;

            // isCancelled is checked again here because cancel may land after the work finished.
            // The recyclerView check covers a task that completes without a list view in place.
            if (!isCancelled() && changed && (host.recyclerView != null)) {
                // Reload the recycler view.
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    // A full redraw, because the pass does not record which rows changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }// End CacheSyncTask


    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }// End AudioCacheServiceReceiver


    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver
        extends
            BroadcastReceiver {
        /**
         * Handles an audio service broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every later branch compares this action against the broadcast names registered in
            // onStart and returns once it has handled one.
            String action = intent.getAction();

            // Until the audio service is bound, and while it plays another playlist, every
            // broadcast is dropped. This keeps another activity's playback from driving this
            // activity's controls.
            if (!isPlayingCurrentPlaylist()) {
                // Not playing our playlist. No need to update the player UI.
                return;
            }

            if ("com.melreren.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service state has changed. See where it went.
                String stateString
                    = intent.getStringExtra("com.melreren.extra.STATE");
                intent.getIntExtra(
                        "com.melreren.extra.PLAYER_TYPE",
                        0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if its text is not the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState state
                    = AudioService.PlaybackState.valueOf(stateString);

                // Maps each playback state to a control layout. Preparing and Playing show the
                // pause button, Stopped and Paused show the play button, and only Paused leaves
                // the time blinking.
                switch (state) {
                    case Preparing :
                        if (audioService != null) {
                            // While a track is preparing, the title is taken from the service,
                            // because no NOW_PLAYING_TEXT broadcast may have arrived yet.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Play button has become pause button.
                        updatePlayPauseButtons(true);
                        // Stopped here so a time that was blinking during pause becomes solid
                        // again when a new track starts.
                        stopBlink();

                        // Clear track position information.
                        if (seekBar != null) {
                            // The seek bar and time restart at zero for the new track.
                            // refreshPlayerUi sets the real maximum once the service reports it is
                            // prepared.
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped :
                        // resetProgress looks the seek bar up itself if the cached field was
                        // cleared by onStop.
                        resetProgress();

                        // Pause button has become play button.
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Keeps the "no track" placeholder and blanks any other title, so a
                        // stopped player does not go on showing the last track's name. A null
                        // statusText leaves the title as it is.
                        if ((statusText != null) &&
                            !statusText.equals(
                                getString(
                                    R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing :
                        // refreshPlayerUi reads position and duration from the service and queues
                        // the first one-second progress tick.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused :
                        // Pause button has become play button.
                        updatePlayPauseButtons(false);
                        // The pause button has become the play button. Blinking the time marks the
                        // paused track until playback resumes or stops.
                        startBlink();
                        break;

                    // Other states change no controls but still fall through to the list redraw
                    // below.
                    default :
                        break;
                }// End switch()

                // Redraw the recycler view to show which item is now playing.
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();

                // recyclerView is used here with no null check, relying on onCreate having set it
                // before onStart registered this receiver.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Returns so one broadcast is handled by exactly one branch.
                return;
            }

            // Position updates arrive as milliseconds, the same unit the seek bar's maximum is set
            // in by refreshPlayerUi. A missing extra moves the bar to 0.
            if ("com.melreren.broadcast.POSITION_CHANGED".equals(action)) {
                // Update track position in UI.
                if (seekBar != null) {
                    int progress
                        = intent.getIntExtra(
                            "com.melreren.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(progress);
                    // The time text is formatted from the same millisecond value that moves the
                    // bar, so the two stay in step.
                    setCurrentTime(TimeFormatter.format(progress));
                }

                return;
            }

            // An empty or missing text shows "no track". A text that arrives after playback has
            // stopped becomes an empty title, unless the title already reads "no track".
            if ("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingText
                    = intent.getStringExtra(
                                "com.melreren.extra.NOW_PLAYING_TEXT");

                if ((newNowPlayingText == null) ||
                    (newNowPlayingText.length() == 0)) {
                    // Example: an empty text arrives, so the title becomes the "no track" string
                    // whatever the playback state.
                    newNowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           !statusText.equals(getString(R.string.no_track))) {
                    // Example: the service is Stopped and the title shows an old track name. The
                    // new text is replaced with "", so no stale track stays on screen.
                    newNowPlayingText = "";
                }

                setTrackTitle(newNowPlayingText);
                return;
            }

            if ("com.melreren.broadcast.TRACK_CHANGED".equals(action)) {
                // Recognised but ignored here. The STATE_CHANGED handling already redraws the list
                // to show the new current track.
                return;
            }

            // Error text takes the title's place and is stored in statusText like any title. A
            // broadcast without a message changes nothing.
            if ("com.melreren.broadcast.ERROR".equals(action)) {
                String message
                    = intent.getStringExtra(
                                "com.melreren.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }

                return;
            }
        }
    }// End AudioServiceReceiver


    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver
        extends
            BroadcastReceiver {
        /**
         * Handles a playlist manager broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch matches one PlaylistManager broadcast registered in onStart and returns
            // once it is handled.
            String action = intent.getAction();

            // A load has finished. The audio service comparison is made before the playlist field
            // is replaced, so it compares the service against the old playlist. A service with no
            // playlist also counts as a match.
            if ("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatchesAudioService
                    = (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                       audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read from preferences before the loaded playlist replaces the
                // field. This way the user's saved modes override whatever modes were stored in
                // the playlist file.
                RepeatMode repeatMode
                    = getRepeatMode();
                PlayOrder shuffleMode
                    = getShuffleMode();

                // The manager passes the loaded playlist through its static current-playlist slot,
                // not through the broadcast extras.
                Playlist loadedPlaylist
                    = Audio469641_PlaylistManager.getCurrentPlaylist();

                // A load that yields null leaves the current playlist and UI untouched.
                if (loadedPlaylist != null) {
                    // Set the last-saved playlist.
                    playlist = loadedPlaylist;

                    // Restore current settings.
                    playlist.repeatMode = repeatMode;
                    // Written straight onto the loaded object, so the later save and the service
                    // see the restored modes.
                    playlist.playOrder = shuffleMode;

                    // Runs after the field is replaced. syncServicePlaylist moves the service's
                    // current track onto the new object, and leaves alone a service that is
                    // playing some other playlist.
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    // Reads the modes back from preferences to recolour the shuffle and repeat
                    // buttons.
                    updateModeIndicators();

                    // Now, save the playlist.
                    savePlaylist();

                    // If we need to, pass the playlist to the audio service.
                    if (playlistMatchesAudioService) {
                        // Runs only when the service had no playlist or had the old version of
                        // this one, so playback of another activity's playlist is not taken over.
                        audioService.setPlaylist(playlist);
                        // startIndex is reset whenever this activity hands the service a playlist.
                        audioService.startIndex = 0;
                    }

                    // Update the player UI.
                    refreshPlayerUi();

                    // refreshPlayerUi does not start blinking, so a service that is already paused
                    // on this playlist has to be marked here.
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState()
                         == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }// End if ( loadedPlaylist != null )

                // Returns so the same broadcast cannot also reach the later branches.
                return;
            }

            if ("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded. Expand it.
                expandPlaylist();
                return;
            }

            // Same hand-off as PLAYLIST_LOADED, but no save is started here, because
            // expandPlaylist asked the manager to save after expanding.
            if ("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesAudioService
                    = (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                       audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode
                    = getRepeatMode();
                PlayOrder shuffleMode
                    = getShuffleMode();

                // Like the load path, this reads the manager's static slot. expandPlaylist put the
                // unexpanded playlist there before starting the service.
                Playlist expandedPlaylist
                    = Audio469641_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore current settings.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Keeps the service's current track when the expanded list is the same
                    // playlist, as in the load path.
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // If we need to, pass the playlist to the audio service.
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }// End if ( expandedPlaylist != null )

                // The spinner is stopped even when no playlist came back, so a failed expansion
                // does not leave it running.
                stopRefreshProgress();
                return;
            }

            if ("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Playlist errors carry their kind as a PlaylistStatus name. Only an expansion error
            // changes the UI, by stopping the spinner.
            if ("com.melreren.Audio469641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString
                    = intent.getStringExtra(
                                "com.melreren.PlaylistManager.extra.STATUS");

                // A missing status extra is ignored. A status text that names no PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException.
                if (statusString != null) {
                    PlaylistStatus status
                        = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_LOADING :
                        break;

                    case ERROR_SAVING :
                        break;

                    case ERROR_EXPANDING :
                        // Could not expand the playlist.
                        stopRefreshProgress();
                        break;

                    default :
                        break;
                    }// End switch()
                }// End if ( statusString != null )

                return;
            }
        }
    }// End PlaylistManagerReceiver


    /**
     * Receives broadcasts from the ringtone setter service.
     */
    public class SetRingtoneReceiver
        extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service results are matched and return without changing the UI. Errors
            // are reported only through the toasts in setAsSound.
            String action = intent.getAction();

            if ("com.melreren.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.melreren.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }// End onReceive()
    }


    /** Static flag; not read anywhere. */
    private static boolean defaultEnabled = true;

    /** Helper that tells whether the parent activity is reachable. */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** Background color of the music controls. */
    private int toolbarColor;

    /** Text currently-playing. */
    private String statusText;

    /** The audio service object. */
    private AudioService audioService;

    /** The activity's service broadcast receiver. */
    private AudioServiceReceiver audioReceiver;

    /** Set to true once we bind to the audio cache service. */
    private boolean cacheBound;

    /** The audio cache service object. */
    private AudioCacheService cacheService;

    /** The activity's ringtone setter broadcast receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The activity's playlist receiver. */
    private PlaylistManagerReceiver playlistReceiver;

    /** The activity's broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The background cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /** The track info view. */
    private View trackInfoView;

    /** The saved scroll position of the track metadata. */
    int trackInfoScrollY;

    /** The title of the track being presented. */
    String trackInfoTitle;

    /** The name of the album. */
    String trackInfoAlbum;

    /** The name of the artist. */
    String trackInfoArtist;

    /** The production year. */
    String trackInfoYear;

    /** The SHOUTcast data. */
    String trackInfoShoutcast;

    /** The track description. */
    String trackInfoDescription;

    /** Track whose info is being fetched. */
    AudioItem pendingTrackItem;

    /** Current task getting track metadata. */
    TrackInfoTask currentTask;

    /** Last stream whose SHOUTcast HTML was bad. */
    volatile String lastBadStreamUrl;

    /** Set to true if playlist can be expanded. */
    private boolean playlistExpandable;

    /** Set to true if pending auto-play. */
    private boolean autoPlayPending;

    /** Set to true if retaining instance. */
    private boolean retainingInstance;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Refresh list menu item. */
    private MenuItem refreshMenuItem;

    /** Set to true once start refresh progress before menu ready. */
    private boolean progressWhenReady;

    /** Set to true when options menu requires "Refresh" menu item. */
    private boolean refreshNeeded;

    /** True if showing track info dialog. */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** The background cache action task. */
    private CacheTask cacheTask;

    /** The progress bar within the clip. */
    private SeekBar seekBar;

    /** The current track position view of the music controls. */
    private TextView currentTimeView;

    /** The total track length view of the music controls. */
    private TextView totalTimeView;

    /** The title view that displays the currently-playing track title. */
    private TextView titleView;

    /** The play button view of the music controls. */
    private ImageButton playButton;

    /** The pause button view of the music controls. */
    private ImageButton pauseButton;

    /** The app label resource from AppResources.getAppId. -1 if not yet initialized. */
    int appId = -1;

    /** Pending request code for permissions check. */
    private int pendingRequestCode = -1;

    /** Pending track index for permissions check. */
    private int pendingTrackIndex = -1;

    /** The currently-active player type. */
    private PlayerType playerType
        = PlayerType.STREAM;

    /** The toast. */
    private Toast toast = null;

    /** The playback button indicator color when it is active. */
    private int activeColor = 0xdfffffff;

    /** The playback button indicator color when it is inactive. */
    private int inactiveColor = 0xdfffffff;

    /** Set to true once we bind to the audio service. */
    private boolean serviceBound = false;

    /** Set to true when binding requested. */
    private boolean serviceBindRequested = false;

    /** Set to true if we can adjust ringtone. */
    private boolean ringtoneMenuEnabled = true;

    /** Set to true if we can adjust notification sound. */
    private boolean notificationMenuEnabled = true;

    /** Set to true if we can adjust alarm sound. */
    private boolean alarmMenuEnabled = true;

    /** Set to true if we can share this activity. */
    private boolean shareMenuEnabled = true;

    /** Set to true to show share menu item. */
    private boolean shareOptionEnabled = true;

    /** Current visibility state of the blinking position view. */
    private boolean blinkVisible = false;

    /** Handler for posting to the UI thread. */
    private final Handler handler
        = new Handler();

    /** Current display rotation. -1 means uninitialized. */
    private int displayRotation = -1;

    /** Track to auto-play when we start the activity. */
    private int autoPlayTrack = -1;

    /**
     * Service connection for playing audio.
     */
    private ServiceConnection playerConnection
        = new ServiceConnection() {
            // The binder is expected to be a ServiceBinder. Its serviceReference supplies the
            // service object, and the later steps check audioService for null before using it.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService)
                                ((ServiceBinder) binder).serviceReference.get();
                // Set here rather than at bind time. onStop and playTrack use it to decide whether
                // they still have to bind or unbind.
                serviceBound = true;

                // Update our audio player UI.
                refreshPlayerUi();

                // If our playlist is paused, start blinking.
                if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused)) {
                    // A service that was already paused on this playlist before binding is marked
                    // by blinking, as in the playlist receiver.
                    startBlink();
                }

                // If the playlist is not built yet, the sync and auto-play below wait for
                // refreshPlaylistView, which runs once the playlist arrives.
                if ((playlist != null) && (audioService != null)) {
                    // Use playlist stored in service if it exists.
                    // Otherwise, put our playlist in the service.
                    Playlist servicePlaylist
                        = audioService.getPlaylist();

                    // A service holding a non-empty playlist is treated as already playing
                    // something. An empty or missing one is simply given this activity's playlist.
                    if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0)) {
                        // When both are the same playlist, the activity takes over the service's
                        // object. The adapter and the service then share one instance, so track
                        // changes made by the service show up in the list.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Update our playlist to reference
                            // what the audio service is playing.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            // Auto-play is switched off in the service for both hand-offs, because
                            // this activity decides below whether to start a track.
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter
                                = (PlaylistAdapter)
                                    recyclerView.getAdapter();

                            if (adapter != null) {
                                // The adapter is repointed as well, because it still holds the
                                // activity's old Playlist object.
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Runs only when the service had no tracks, so it never replaces a
                        // playlist the service is playing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play fires here when the service connects after the playlist exists.
                    // As in refreshPlaylistView, only a service that is idle, or paused on another
                    // playlist, is started.
                    boolean idle = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                    // An explicit AutoPlayTrack index from the launch intent wins over launcher
                    // auto-play. Both flags are cleared whether or not playback started, so the
                    // request is not tried again on a later connection or in refreshPlaylistView.
                    if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Started from the launcher.
                        if (idle) {
                            // A launcher start with no prescribed track plays from the first
                            // track, under the same idle rule.
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }

                // Mode buttons are recoloured from preferences whether or not a playlist exists
                // yet.
                updateModeIndicators();
            }


            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps pointing at the old object. playTrack
                // checks serviceBound to decide whether to bind again.
                serviceBound = false;
            }
        };

    /**
     * Audio cache service connection.
     */
    private ServiceConnection cacheConnection
        = new ServiceConnection() {
            // Runs each time the cache service binds, which is once per onStart, so a new sync
            // pass runs on each start.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService)
                                ((ServiceBinder) binder).serviceReference.get();
                // onStop tests this flag, together with serviceBindRequested, before unbinding.
                cacheBound = true;
                // Both calls are made before the sync task is created, so the task's isTracked and
                // getCacheItem lookups run after them.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio469641_cache.dat");
                // A new task is made for each connection, since an AsyncTask instance can be
                // executed only once.
                cacheSyncTask = new CacheSyncTask();
                // host must be set before execute, because doInBackground reads it right away on
                // the worker thread.
                cacheSyncTask.host = Audio469641.this;
                cacheSyncTask.execute();
            }


            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // cacheService itself is not cleared, so code that checks it for null still sees
                // the old reference.
                cacheBound = false;
                cacheTask = null;
            }
        };

    /**
     * The background cursor blinking task.
     */
    private BlinkTimer blinker
        = new BlinkTimer(new Runnable() {
            // BlinkTimer runs this body. Each run flips the current-time view between visible and
            // invisible, so two runs make one blink.
            @Override
            public final void run() {
                // Nothing happens until setCurrentTime or resetProgress has looked the view up.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(
                                        View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(
                                        View.INVISIBLE);
                    }

                    // blinkVisible is the state the next run applies. stopBlink forces the view
                    // visible without resetting this flag.
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Updates the playback position once a second while playing.
     */
    private Runnable progressRunnable
        = new Runnable() {
            // Each run moves the seek bar to the service's position and re-posts itself only while
            // the service is playing, so pausing or stopping ends the chain.
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPositionMs
                            = audioService.getPosition();

                        // -1 from getPosition means no position is known. The text then falls back
                        // to 0:00.
                        if (currentPositionMs != -1) {
                            seekBar.setProgress(
                                         currentPositionMs);
                            setCurrentTime(
                                TimeFormatter.format(currentPositionMs));
                        } else {
                            seekBar.setProgress(
                                         currentPositionMs);
                            setCurrentTime("0:00");
                        }

                        // Queue up the next playback UI update.
                        if (audioService.isPlaying()) {
                            // Posted on the seek bar, so the tick runs on the UI thread one second
                            // later. A new chain starts each time refreshPlayerUi finds the
                            // service playing.
                            seekBar.postDelayed(
                                progressRunnable,
                                1000L);
                        }
                    }
                }
            }
        };


    /**
     * Builds the "Listening to ..." text for an item.
     * 
     * @param item  item for base text.
     * 
     * @return  description string.  Not null.
     */
    private String buildListeningText(AudioItem item) {
        // Returns the listening_to text around a description built from the item's fields, for
        // share messages.
        String baseDesc = "";

        if (item != null) {
            String title = item.title;

            // A titled item gets its title plus an optional bracketed list of album, artist and
            // year. An untitled item falls back to its uri.
            if ((title != null) && (title.length() > 0)) {
                String city = item.album;
                String country = item.artist;
                String genre = item.year;
                boolean haveCity
                    = (city != null) && (city.length() > 0);
                boolean haveCountry
                    = (country != null) && (country.length() > 0);
                boolean haveGenre
                    = (genre != null) && (genre.length() > 0);

                // The album, artist and year fields are used under the local names city, country
                // and genre.
                baseDesc = title;

                // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". Only the
                // present parts are joined, with ", " between them, so no empty brackets or stray
                // commas appear.
                if (haveCity || haveCountry || haveGenre) {
                    baseDesc += " (";

                    if (haveCity) {
                        baseDesc += city;

                        if (haveCountry) {
                            baseDesc += ", " + country;
                        }

                        if (haveGenre) {
                            baseDesc += ", " + genre;
                        }
                    } else if (haveCountry) {
                        baseDesc += country;

                        if (haveGenre) {
                            baseDesc += ", " + genre;
                        }
                    } else if (haveGenre) {
                        baseDesc += genre;
                    }

                    baseDesc += ")";
                }

                // Web items also get their uri after a space. Example: "T (A, Y)" followed by a
                // space and the item's uri.
                if (item.isWebUrl()) {
                    // Append the item's URL.
                    if (baseDesc.length() > 0) {
                        baseDesc += " ";
                    }

                    baseDesc += item.uri;
                }
            } else {
                // With no title, the uri alone is used. An item with neither leaves baseDesc
                // empty.
                String fileOrUrl = item.uri;

                if ((fileOrUrl != null) && (fileOrUrl.length() > 0)) {
                    baseDesc = item.uri;
                }
            }
        }// End if ( item != null )

        // baseDesc may be empty here. The listening_to format is still applied, so the result is
        // that string with an empty argument.
        return getString(
                R.string.listening_to,
                baseDesc);
    }// End buildListeningText()


    /**
     * Sets a track as ringtone, notification or alarm sound, asking for the
     * storage permission first if needed.
     * 
     * @param requestCode  request code of the sound type.
     * @param trackIndex   index of the track.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        // Stored in fields because the dialog callbacks and onRequestPermissionsResult run later
        // and need to know which sound type and track were asked for.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // 0 is PackageManager.PERMISSION_GRANTED. Any other result means the storage permission is
        // still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The system asks for an explanation first, so the user sees the rationale dialog
            // before the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can tell which sound type to
                                // set.
                                ActivityCompat.requestPermissions(Audio469641.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
                            // Cancel or any other button drops the pending request, so a later
                            // permission result cannot act on it.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog by back press or an outside touch clears the pending
                    // request the same way the cancel button does.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The result comes asynchronously, so no sound is set in this call.
                return;
            }

            // No rationale is needed, so the system prompt is shown directly.
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // The permission is already granted, so the sound is set right away for the sound type
        // stored in the request code.
        switch (requestCode) {
            case REQUEST_SAVE_CODE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_CODE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_CODE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared here because the request was handled synchronously, not through a permission
        // callback.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * Loads any updated playlist, then updates playlist view when done.
     * 
     * @param maxAgeMs  max age of playlist, milliseconds.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Asks the playlist manager service to load the saved JSON playlist. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast handled by
        // PlaylistManagerReceiver.
        Intent loadPlaylistIntent
            = new Intent(
                "com.melreren.Audio469641.PlaylistManager.action.LOAD",
                null,
                this,
                Audio469641_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                                "com.melreren.PlaylistManager.extra.FILENAME",
                                "Audio469641_playlist.json");
        // The age limit is passed through to the manager in milliseconds.
        loadPlaylistIntent.putExtra(
            "com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);

        // Start the service to load the playlist.
        startService(loadPlaylistIntent);
    }


    /**
     * Fills the track info fields from an item and its station info.
     * 
     * @param item  track item.
     * @param info  station info.  Null or empty if none.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // item must be non-null, because its title and description are read on both branches.
        String shoutcast;

        // Compared by reference with StreamInfo.empty(), so only that instance (or null) counts
        // as having no station info. item must not be null.
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Song" give "Station", a blank line, then
            // "Song". An empty song title leaves only the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Builds the station block one line each for status, current and unique listeners,
            // peak, maximum and bitrate. A non-zero status reads as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            // An empty string makes onPrepareDialog hide the station section.
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Station info has no artist, album or year. Blanking them stops values left over from an
        // earlier track from showing.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Shows the track info dialog for an item.
     * 
     * @param item  track item.
     * @param info  station info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the fetch bookkeeping first, so the progress dialog's cancel listener and
        // onSaveInstanceState no longer see a fetch in progress.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The handler was created with the activity on the UI thread, so the dialog work runs
            // there even if the result arrives on another thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the managed progress dialog is rebuilt
                    // fresh the next time it is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first so onPrepareDialog fills the views and
                    // onSaveInstanceState keeps the dialog across recreation.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }


    /**
     * Updates the shuffle mode indicator in the UI.
     * 
     * @param shuffleMode  new shuffle mode.
     */
    private void updateShuffleIndicator(PlayOrder shuffleMode) {
        // Recolours the shuffle button to match a mode. SEQUENTIAL is drawn in the inactive colour
        // and SHUFFLE in the active one.
        ImageButton modeIndicator
            = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (modeIndicator != null) {
            int activeColor;

            switch (shuffleMode) {
                case SEQUENTIAL :
                    modeIndicator.setImageDrawable(
                                        getResources().getDrawable(
                                                                R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveColor;
                    break;

                case SHUFFLE :
                    activeColor = this.activeColor;
                    break;

                // Any other PlayOrder value gets the plain icon and the inactive colour, and
                // returns before the common tint below.
                default :
                    modeIndicator.setImageDrawable(
                                                getResources().getDrawable(
                                                                R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }

            // One tint call is shared by the two known modes, using the colour chosen in the
            // switch.
            modeIndicator.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }
    }// End updateShuffleIndicator()


    /**
     * Sets the shuffle mode.
     * <p>
     * The toast message may be null to skip showing it.
     * 
     * @param shuffleMode  new shuffle mode.
     * @param message      message to show in toast, or null.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String message) {
        // Shuffles this activity's copy first. When the service holds the same object, it is then
        // already in shuffled order.
        if (playlist != null) {
            playlist.playOrder = shuffleMode;

            // If we are moving to shuffle mode, make sure we are shuffled.
            if (shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist may be the same object as this one, which it is after
        // onServiceConnected adopted it.
        if (servicePlaylist != null) {
            servicePlaylist.playOrder
                = shuffleMode;

            if (shuffleMode == PlayOrder.SHUFFLE) {
                boolean needShuffle = true;

                if (playlist != null) {
                    // Example: both fields point at one shared Playlist. It was shuffled above,
                    // hasSameOrder is then true and no second shuffle happens. Separate objects in
                    // different orders are shuffled again.
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update shuffle mode indicator in UI.
        updateShuffleIndicator(shuffleMode);

        // Save state, which is global to all audio activities.
        SharedPreferences settings
            = getPrefs();

        // Saved under PLAYLIST_MODE in the shared audio preferences, which getShuffleMode reads
        // back.
        if (settings != null) {
            SharedPreferences.Editor editor
                = settings.edit();

            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        // A null or empty message shows no toast. The options-menu paths pass null, so they change
        // the mode silently.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }// End setShuffleMode()


    /**
     * Sets the repeat mode indicator in the UI.
     * 
     * @param repeatMode  new repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView modeIndicator
            = (ImageView) findViewById(R.id.indicator_repeat);

        if (modeIndicator != null) {
            int activeColor;

            // OFF uses the plain icon and the inactive tint. ONE_TRACK and ALL_TRACKS use their
            // icons and the active tint applied after the switch.
            switch (repeatMode) {
                case OFF :
                    modeIndicator.setImageDrawable(
                                        getResources().getDrawable(
                                                                R.drawable.ic_repeat_black_24dp));
                    activeColor = inactiveColor;
                    break;

                case ONE_TRACK :
                    modeIndicator.setImageDrawable(
                                        getResources().getDrawable(
                                                                R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;

                case ALL_TRACKS :
                    modeIndicator.setImageDrawable(
                                        getResources().getDrawable(
                                                                R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(
                                            ThemeUtils.getAttrColor(
                                    this,
                                    R.attr.colorPrimary));
                    activeColor = this.activeColor;
                    break;

                // Unknown values get the plain icon and the inactive tint, and return early like
                // the shuffle indicator does.
                default :
                    modeIndicator.setImageDrawable(
                                        getResources().getDrawable(
                                                                R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);

                    return;
            }

            // Applied last, so for the known modes this tint is the one that remains on the icon.
            modeIndicator.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }
    }// End updateRepeatIndicator()


    /**
     * Sets the repeat mode.
     * <p>
     * The toast message may be null to skip showing it.
     * 
     * @param repeatMode  new repeat mode.
     * @param message     message to show in toast, or null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service's repeat mode is set first, then the local playlist's, so both agree even
        // when they are separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI widgets to reflect the new repeat mode.
        updateRepeatIndicator(repeatMode);

        // Save state, which is global to all audio activities.
        SharedPreferences settings
            = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor
                = settings.edit();

            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                // Saved synchronously under REPEAT_MODE, which getRepeatMode reads back.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }// End setRepeatMode()


    /**
     * Shows a dialog asking the user for a permission.
     * 
     * @param message         message to show.
     * @param clickListener   button listener.
     * @param cancelListener  cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back press or an outside touch go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }


    /**
     * Shows the play or the pause button.
     * 
     * @param playing  true if the player is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing this activity's own playlist. Playback of
        // another playlist shows the play button.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // The view is found lazily and kept, so later calls skip findViewById.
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
                // Returns early because the pause button has just been shown.
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true unless the stream is the last one whose metadata was bad.
     * 
     * @param fileOrUrl  stream URL.
     * 
     * @return  true if metadata should be fetched.
     */
    private boolean shouldFetchMetadata(String fileOrUrl) {
        // Remembers only the most recent failing stream. If stream A fails and then stream B
        // fails, A is fetched again next time. A null URL is never fetched, and a null
        // lastBadStreamUrl blocks nothing.
        return fileOrUrl != null && !fileOrUrl.equals(lastBadStreamUrl);
    }


    /**
     * Asks the user to allow writing system settings.
     * 
     * @param requestCode  request code of the sound type.
     * @param trackIndex   index of the track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored like requestSetSound does, so onActivityResult can retry the request after the
        // settings screen closes.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen for this package's write-settings
                            // permission. The return arrives in onActivityResult with
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.melreren"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                    default:
                        {
                            // Any button other than OK drops the pending request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Passes a loaded playlist to the audio service, keeping the service's
     * current track if the playlists match.
     * 
     * @param newPlaylist  loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist
                = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service already holds the exact same object, its current index is
                // already right and no matching is needed.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // The service plays a different playlist, so it keeps that playlist and the
                    // new one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Sync the track index.
                    int currentTrackIndex
                        = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched for again.
                    if ((currentTrackIndex == -1) ||
                        !AudioItem.isSame(
                                servicePlaylist.getItem(currentTrackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem
                            = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Matches by item first and then by uri. Example: the current item's
                            // object is not in the new list but its uri is at index 4, so 4 is
                            // used.
                            currentTrackIndex
                                = newPlaylist.indexOf(currentItem);

                            // If we can't match the object,
                            // try matching the name.
                            if (currentTrackIndex == -1) {
                                currentTrackIndex
                                    = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // Without a current item the index is -1, which is not valid, so the
                            // new playlist keeps its own index.
                            currentTrackIndex = -1;
                        }
                    }

                    // Restore current track index, if it is valid.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        // Applied only if valid, so an item that is no longer in the list cannot
                        // set an out-of-range index.
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copy the current player state.
                newPlaylist.playerState
                    = audioService.getPlaybackState();
            }

            // Reached when there was no service playlist, or it matched. startIndex is then reset
            // as on every hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Shows a toast.
     * 
     * @param message  message to show.  Null or empty to ignore.
     */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the text on screen instead of queuing
        // behind the last one.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }// End showToast()


    /**
     * Applies colors to UI widgets.
     * 
     * @param swatchTextColor  color for appbar text, from swatch;
     *        -1 to use the toolbar theme color.
     */
    private void applyColors(int swatchTextColor) {
        // -1 means no swatch colour was given. The text colour then comes from the toolbar theme
        // attribute, if the theme defines one.
        if (swatchTextColor == -1) {
            int themeId
                = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // A theme id of 0 means the attribute is unset, and activeColor keeps its previous
            // value.
            if (themeId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                activeColor = swatchTextColor;
            }
        } else {
            activeColor = swatchTextColor;
        }

        // Use this for inactive state.
        inactiveColor = activeColor;

        // Blend in the toolbar color for inactive state.
        int themeId
            = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        // The inactive colour is derived from the active one through the toolbar theme. Without
        // the theme both colours stay equal.
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView controlButton;

        // Play, pause, previous and next buttons and both time labels get the active colour.
        controlButton = (ImageView) findViewById(R.id.play);

        if (controlButton != null) {
            controlButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.pause);

        if (controlButton != null) {
            controlButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView
            = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        controlButton = (ImageView) findViewById(R.id.prev);

        if (controlButton != null) {
            controlButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.next);

        if (controlButton != null) {
            controlButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Both mode buttons start in the inactive colour. updateShuffleIndicator and
        // updateRepeatIndicator recolour them for their current modes.
        controlButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (controlButton != null) {
            controlButton.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (controlButton != null) {
            controlButton.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }// End applyColors()


    /**
     * Sets a track as ringtone, notification or alarm sound.
     * 
     * @param trackIndex  index of the track.
     * @param soundType   one of the RingtoneManager types.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is the Environment state for usable external storage. Without it, only a toast
        // explains that the sound cannot be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                // An invalid index gives a null item and the "could not get selected item" toast,
                // instead of an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become a system sound. The toast names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices without phone service. Notification and
                    // alarm sounds are still allowed there.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual copy and registration is done by SetRingtoneService, given the
                    // item, the playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melreren.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melreren.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melreren.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Displays the currently-playing track's total track length in the UI.
     * 
     * @param positionStr  track length.
     */
    private void setTotalTime(String positionStr) {
        // Looks the view up lazily, like setCurrentTime does.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(positionStr);
        }
    }


    /**
     * Plays a track of the playlist.
     * 
     * @param trackIndex  index of the track.
     */
    private void playTrack(int trackIndex) {
        // The index is set before the service gets the playlist, so the service sees the chosen
        // track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Plays only if the adapter has an item at this index and a service object exists.
        // Otherwise the call changes nothing beyond the local index.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Starting the service, and not only binding to it, keeps playback running after
            // onStop unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melreren.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView forces refreshPlayerUi to take the title from the service,
            // because its title check passes when titleView is null.
            titleView = null;

            // serviceBound can be false while audioService is set, for example after a disconnect.
            // Binding again lets onServiceConnected refresh the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }


    /**
     * Displays the currently-playing track's current track position in the UI.
     * 
     * @param positionStr  track position.
     */
    private void setCurrentTime(String positionStr) {
        // Looks the view up lazily and keeps it, because the progress tick calls this once a
        // second.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(positionStr);
        }
    }


    /**
     * Returns name of sound type.
     * 
     * @param type  one of
     *       {@link android.media.RingtoneManager#TYPE_RINGTONE},
     *       {@link android.media.RingtoneManager#TYPE_NOTIFICATION},
     *       {@link android.media.RingtoneManager#TYPE_ALARM}.
     *
     * @return  name found.  Not null.
     * 
     * @throws  IllegalArgumentException  if invalid type.
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings. Any other type throws
        // IllegalArgumentException instead of returning a name.
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                stringResId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }// End getSoundTypeName()


    /**
     * Displays the currently-playing track title in the UI.
     * 
     * @param title  title of the track.
     */
    private void setTrackTitle(String title) {
        // statusText is cached for the "no track" comparisons elsewhere and is saved in
        // onSaveInstanceState.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Expands the playlist in the background.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the resource arrays. The result
        // comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandPlaylistIntent
            = new Intent(
                "com.melreren.Audio469641.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio469641_PlaylistManager.class);

        // The builder gets only folder, modes and id. The track arrays go to the manager as
        // resource ids in the intent extras.
        Playlist.PlaylistBuilder playlistBuilder
            = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio469641/playlist_891018_700909_469641";
        playlistBuilder.expandMode
            = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playOrder
            = getShuffleMode();
        playlistBuilder.repeatMode
            = getRepeatMode();
        // The class name is the playlist id that isSamePlaylist comparisons are expected to rely
        // on.
        playlistBuilder.id
            = getClass().getName();

        // The playlist is handed to the playlist manager for expanding.
        Audio469641_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Each array is passed by resource id, so the manager reads files, titles, descriptions
        // and types itself.
        expandPlaylistIntent.putExtra(
                  "com.melreren.PlaylistManager.extra.FILES_RES_ID",
                  R.array.Audio469641_track_files);
        expandPlaylistIntent.putExtra(
                  "com.melreren.PlaylistManager.extra.TITLES_RES_ID",
                  R.array.Audio469641_track_titles);
        expandPlaylistIntent.putExtra(
                  "com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  R.array.Audio469641_track_descriptions);
        expandPlaylistIntent.putExtra(
            "com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio469641_track_types);
        expandPlaylistIntent.putExtra(
                  "com.melreren.PlaylistManager.extra.FILENAME",
                  "Audio469641_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        expandPlaylistIntent.putExtra(
                  "com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  true);
        startService(expandPlaylistIntent);

        // Update progress indicator, if we can.
        startRefreshProgress();
    }// End expandPlaylist()


    /**
     * Shows the playlist in the recycler view and starts any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener.
        // Later calls just repoint it at the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio469641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);

        if (activityPrefs != null) {
            // Restores the first fully visible row that savePreferences stored, or row 0 if none
            // was stored.
            int listIndex = activityPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service. Whichever of this method and
        // onServiceConnected runs second is the one that can start it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Because && binds tighter than ||, this is stopped, or paused on another
                // playlist. Example: paused on this same playlist, so no restart happens.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even if playback did not start, so the prescribed track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a pending launcher auto-play there is nothing left to do, and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Reached on both auto-play branches, so neither one runs again later.
            autoPlayPending = false;
        }
    }


    /**
     * Returns the shared preferences of the audio activities.
     * 
     * @return  shared preferences.
     */
    private SharedPreferences getPrefs() {
        // One preference file shared by every audio activity, so shuffle and repeat modes carry
        // over between them.
        return getSharedPreferences(
                            "com.melreren.AudioActivity",
                            Context.MODE_PRIVATE);
    }


    /**
     * Returns current repeat mode, loading it from persistent backing store if
     * necessary.
     * 
     * @return  current repeat mode.
     */
    private RepeatMode getRepeatMode() {
        // Because getString defaults to OFF, repeatMode is set whenever preferences exist. A
        // stored name that is not a RepeatMode constant makes valueOf throw.
        SharedPreferences settings
            = getPrefs();
        RepeatMode repeatMode = null;

        if (settings != null) {
            repeatMode
                = RepeatMode.valueOf(
                            settings.getString(
                                "REPEAT_MODE",
                                RepeatMode.OFF.name()));
        }

        // The fallback chain runs only when preferences were unavailable.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }// End getRepeatMode()


    /**
     * Returns current shuffle mode, loading it from persistent backing store
     * if necessary.
     * 
     * @return  current shuffle mode.
     */
    private PlayOrder getShuffleMode() {
        // Mirrors getRepeatMode, with SEQUENTIAL as the stored default and the same fallback
        // chain.
        SharedPreferences settings
            = getPrefs();
        PlayOrder shuffleMode = null;

        if (settings != null) {
            shuffleMode
                = PlayOrder.valueOf(
                            settings.getString(
                                "PLAYLIST_MODE",
                                PlayOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }// End getShuffleMode()


    /**
     * Saves the scroll position and the player state.
     */
    private void savePreferences() {
        // Skipped entirely before the layout manager exists, so the player state is not saved then
        // either.
        if (layoutManager != null) {
            // Get the first fully-visible item.
            int firstPosition
                    = layoutManager.findFirstCompletelyVisibleItemPosition();

            // An empty or fully scrolled-away list reports NO_POSITION, which is stored as row 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences activityPrefs
                = getPreferences(Context.MODE_PRIVATE);

            if (activityPrefs != null) {
                SharedPreferences.Editor editor
                    = activityPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    // Persist current player state.
                    if (playlist != null) {
                        // The player state and current index are kept in this activity's own
                        // preferences, not the shared audio file.
                        editor.putString(
                                    "playerState",
                                    playlist.playerState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, since this runs from onPause and the Options
                    // refresh.
                    editor.commit();
                }
            }
        }
    }// End savePreferences()


    /**
     * Returns true if current playlist is the one in the audio service.
     * 
     * @return  true if current playlist is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever either side is missing, so callers need not check audioService before
        // asking.
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(
                                    audioService.getPlaylist());
    }// End isPlayingCurrentPlaylist()


    /**
     * Returns true if we may write system settings.
     * 
     * @return  true if settings can be written.
     */
    private boolean canWriteSettings() {
        // Writing system settings needs runtime approval only from API 23 on. Older versions are
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Returns true if the device has a phone, or if that is unknown.
     * 
     * @return  true if the device can have a ringtone.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as phone present, so the ringtone option is not
        // hidden when the phone type cannot be checked.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Starts refresh progress, or remembers to start it when the menu is ready.
     */
    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows its progress. Without the menu item yet,
        // the flag makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                          refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Need to start the progress when the menu is ready.
            progressWhenReady = true;
        }
    }


    /**
     * Clears the seek bar and the current position.
     */
    private void resetProgress() {
        // The view is looked up again when needed, because onStop clears the cached seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }


    /**
     * Stops refresh progress.
     */
    private void stopRefreshProgress() {
        // The flag is cleared even with no menu item, so onCreateOptionsMenu does not start a
        // spinner after the work has ended.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                           refreshMenuItem);
        }

        progressWhenReady = false;
    }


    /**
     * Update the player views.
     */
    private void refreshPlayerUi() {
        // Always looked up again, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Live controls appear only when the service plays this activity's own playlist.
            // Everything else falls to the reset path at the end.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // See whether the player is ready.
                boolean playerReady
                    = audioService.isPrepared();

                // Position and duration are read only once the player is prepared. Before that the
                // bar is only zeroed.
                if (playerReady) {
                    // The bar's maximum is the duration in milliseconds, so progress values are
                    // positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    // Show current track title if it is not already set.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service when the title view was cleared,
                        // nothing has been shown yet, or only "no track" is showing.
                        setTrackTitle(
                            audioService.getNowPlayingText());
                    }

                    int currentPositionMs
                        = audioService.getPosition();
                    String positionStr;

                    // -1 from getPosition means no position, shown as 0:00.
                    if (currentPositionMs != -1) {
                        seekBar.setProgress(currentPositionMs);
                        positionStr = TimeFormatter.format(currentPositionMs);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    setCurrentTime(positionStr);

                    int totalTimeMs
                        = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    String title = (totalTimeMs != -1)
                                        ? TimeFormatter.format(
                                                totalTimeMs)
                                        : "0:00";
                    setTotalTime(title);

                    // Queue up the next playback UI update.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second tick only while playing. A paused track shows
                        // its position without updates.
                        seekBar.postDelayed(
                            progressRunnable,
                            1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Make the seek bar responsive to user input.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener is set on every refresh, replacing the previous one.
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls this class makes itself. Only
                        // a user drag seeks, and only when the service is on this playlist, though
                        // the time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }


                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Chooses play or pause from the service's live state, instead of the state of the
                // last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Player is not available.
            seekBar.setEnabled(false);
            // The reset path disables the bar and blanks the controls, so a user cannot seek a
            // playlist the service is not playing.
            seekBar.setProgress(
                        0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // Setting the placeholder here is what the "no track" comparisons elsewhere look for.
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter
                = recyclerView.getAdapter();

            // The list is redrawn so rows drop any playing marks.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }// End refreshPlayerUi()


    /**
     * Saves the playlist in background.
     */
    private void savePlaylist() {
        // The playlist goes through the manager's static slot before the SAVE intent starts, so
        // the manager finds it when the intent arrives.
        Intent savePlaylistIntent
            = new Intent(
                "com.melreren.Audio469641.PlaylistManager.action.SAVE",
                null,
                this,
                Audio469641_PlaylistManager.class);

        savePlaylistIntent.putExtra(
                "com.melreren.PlaylistManager.extra.FILENAME",
                "Audio469641_playlist.json");

        // Set the current playlist for the save process.
        Audio469641_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }


    /**
     * Starts blinking the current position.
     */
    private void startBlink() {
        // Started by the Paused state and when an already-paused service is detected.
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Stops blinking and shows the current position.
     */
    private void stopBlink() {
        // Does nothing until the current-time view has been looked up. Otherwise the time is
        // forced back to visible, whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Updates the shuffle and repeat mode indicators.
     */
    private void updateModeIndicators() {
        // Both indicators follow the stored preferences, not the playlist object.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Plays the selected track.
     * 
     * @param trackIndex  index of the selected track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, which an adapter can report for a row with no position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
    }// End onTrackSelected()


    /**
     * Builds context menu for a track.
     * 
     * @param menu        menu to be populated with items.  Not null.
     * @param trackIndex  index of selected track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Every item uses the action as its group id and the track index as its item id.
        // onContextItemSelected reads both to know what to do and to which track.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem
                = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // The track info entry is offered only when the item exists. Its title also
                // becomes the menu header.
                menu.add(
                    CONTEXT_MENU_TRACK_INFO,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check setAsSound makes.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(
                    CONTEXT_MENU_RINGTONE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_NOTIFICATION,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_ALARM,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(
                    CONTEXT_MENU_SHARE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
            }

            // The download entries appear only for downloadable tracks that are not live streams,
            // the same test the download handlers repeat.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(CONTEXT_MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_RESTART, trackIndex, 0, R.string.audio_context_menu_reset_position);
                menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }// End onCreateTrackContextMenu()


    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the activity's title resource to the analytics hooks of the base class.
        return getString(R.string.Audio469641_activity_title);
    }// End getActivityTitleForAnalytics()


    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type string for analytics.
        return "Audio";
    }// End getActivityTypeForAnalytics()


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }// End getHandleCustomWindowColor()


    /**
     * Returns parent class names list from resource.
     *
     * @return  The parent class names list.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }// End getParentClassNamesArray()


    @Override
    protected boolean isDetailActivity() {
        return false;
    }// End isDetailActivity()


    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" string to the shared helper that decides whether
        // the up button can reach a parent.
        return activityHelper.isReachable(
                        this,
                        "material");
    }// End isParentReachable()


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }// End isToolbarEnabled()


    /**
     * Handles the user's response to the request to allow writing settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here. If the permission was granted and a
        // request is pending, requestSetSound goes on to check storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // See if there is anything to do.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetSound(
                            pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // A refusal drops the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Passed on for every request code, so base-class results still arrive.
        super.onActivityResult(
            requestCode,
            resultCode,
            data);
    }// End onActivityResult()


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles clicks on the player controls.
     * 
     * @param   view button view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored. Each button id maps to one action below.
        if (view != null) {
            int viewId
            = view.getId();

            if (viewId == R.id.play) {
                // Play hands the service this playlist and starts the play action at the current
                // index, or 0 without a playlist. Nothing happens before a service object exists.
                if (audioService != null) {
                    audioService.setPlaylist(
                            playlist);
                    audioService.startIndex = 0;
                    Intent playIntent
                        = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                        "com.melreren.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    playIntent.putExtra(
                        "com.melreren.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent
                        = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent
                        = new Intent(
                        audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this playlist plays, the service moves to the previous track. Otherwise
                // only the local current index moves back and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    // Let the service play the track.
                    Intent prevIntent
                        = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // The same split as previous, using a MANUAL advance when the service is not on
                // this playlist.
                if (isPlayingCurrentPlaylist()) {
                    // Let the service play the track.
                    Intent nextIntent
                        = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                if (getShuffleMode()
                    == PlayOrder.SEQUENTIAL) {
                    // Toggles between SEQUENTIAL and SHUFFLE, saves the choice and shows a toast
                    // naming the new mode.
                    setShuffleMode(
                        PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                RepeatMode repeatMode
                    = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }// End switch()
            }
        }
    }// End onClick()


    /**
     * Handles the selection of a track context menu item.
     * 
     * @param item The context menu item that was selected.
     * 
     * @return true if consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateContextMenu stored.
        int playlistIndex = item.getItemId();

        if (playlistIndex != -1) {
            // The group id carries the chosen action.
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem
                            = playlist.getItem(
                                            playlistIndex);

                        if (audioItem != null) {
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads this item and starts
                            // the metadata fetch.
                            pendingTrackItem = audioItem;
                            // The track info flow continues in onPrepareDialog, which starts the
                            // fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_RINGTONE :
                    if (ringtoneMenuEnabled) {
                        // Write-settings permission is checked first. requestSetSound then checks
                        // storage permission before the sound is set.
                        if (canWriteSettings()) {
                            requestSetSound(
                                REQUEST_SAVE_CODE_RINGTONE,
                                playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SAVE_CODE_RINGTONE,
                                playlistIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_NOTIFICATION :
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(
                                REQUEST_SAVE_CODE_NOTIFICATION,
                                playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SAVE_CODE_NOTIFICATION,
                                playlistIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_ALARM :
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(
                                REQUEST_SAVE_CODE_ALARM,
                                playlistIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SAVE_CODE_ALARM,
                                playlistIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_SHARE :
                    // The share intent is built only if sharing is enabled and the item is found.
                    // Otherwise a toast explains why.
                    Intent shareIntent = null;

                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem
                                = playlist.getItem(
                                                playlistIndex);

                            if (audioItem != null) {
                                String desc
                                    = buildListeningText(audioItem);

                                // Falls back to naming the app when the item gives no text.
                                if (desc.length() == 0) {
                                    // Make a generic description.
                                    desc
                                        = getString(
                                            R.string.listening_to,
                                            AppResources.getAppName(
                                                                     this,
                                                                     appId));
                                }

                                shareIntent
                                    = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    desc);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            // Returns at once after starting the chooser. The case's break also
                            // ends in a return of true.
                            return true;
                        }
                    }

                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem
                            = playlist.getItem(playlistIndex);

                        if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching, and so
                            // replacing, one made earlier for another track.
                            int requestCode = UniqueIds.next();
                            Playlist curPlaylist
                                = playlist;
                            String title = audioItem.title;

                            // Ask the audio service to play the track when
                            // its download is complete.
                            Intent playIntent
                                = new Intent(
                                    "com.melreren.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // The track index and player type tell the service what to play once
                            // the download ends.
                            playIntent.putExtra(
                                "com.melreren.extra.TRACK_INDEX",
                                playlistIndex);
                            playIntent.putExtra(
                                "com.melreren.extra.PLAYER_TYPE",
                                0);

                            // The playlist id lets the service check the playlist it gets against
                            // the one that asked for the download.
                            if (curPlaylist != null) {
                                playIntent.putExtra(
                                    "com.melreren.extra.PLAYLIST_ID",
                                    curPlaylist.id);
                            }

                            // The manager's action prefix and load intent let the service reload
                            // this activity's playlist before playing.
                            playIntent.putExtra(
                                "com.melreren.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469641_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra(
                                    "com.melreren.extra.TITLE",
                                    title);
                            }

                            // The load intent is wrapped in its own PendingIntent, with its own
                            // unique request code, so it does not clash with the play intent.
                            Intent loadPlaylistIntent
                                = Audio469641_PlaylistManager.createLoadIntent(
                                                this,
                                                "Audio469641_playlist.json");

                            // Load updated playlist, then play it.
                            playIntent.putExtra(
                                            "com.melreren.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                        this,
                                                        UniqueIds.next(),
                                                        loadPlaylistIntent,
                                                        0));

                            // Flags 0 creates or reuses a PendingIntent under this unique request
                            // code.
                            PendingIntent playPendingIntent
                                = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the service is started with a DOWNLOAD
                                // intent carrying the same play request.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent
                                        = new Intent(
                                            "com.melreren.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra(
                                             "com.melreren.extra.FROM_URI",
                                             audioItem.uri);
                                    downloadIntent.putExtra(
                                        "com.melreren.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra(
                                        "com.melreren.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                // Only the PendingIntent failure returns here. Other paths reach
                                // the common return of true.
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem
                            = playlist.getItem(playlistIndex);

                        if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            // A bound cache service queues the download directly. Otherwise the
                            // cache service is started with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                                audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent
                                = new Intent(
                                    "com.melreren.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                     "com.melreren.extra.FROM_URI",
                                     audioItem.uri);

                            // Queue the download. Do not play the track.
                            downloadIntent.putExtra(
                                "com.melreren.extra.AUTOPLAY",
                                false);

                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL:
                    // Cancelling needs a bound cache service. Without one the selection still
                    // counts as handled.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem
                            = playlist.getItem(
                                            playlistIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(
                                           audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups play the indexed track through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_JUMP_TO_TRACK:
                    playTrack(playlistIndex);
                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the track the service is on in this playlist. Any
                    // other row is ignored.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent
                            = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent
                            = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case CONTEXT_MENU_RESTART:
                    // Restarting resets the saved progress. For the playing track it also seeks
                    // the service to the start.
                    if ((audioService != null) && (playlist != null)) {
                        boolean startOver = false;

                        // The playing track seeks to 0 and its stored progress is cleared too.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Go to start of track.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                                playlist.getItemUri(playlistIndex),
                                                0);
                            }

                            startOver = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                            playlist.getItemUri(playlistIndex),
                                            0);

                            startOver = true;
                        }

                        // The list is redrawn so the reset position shows in the row.
                        if (startOver) {
                            RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    // A bound cache service deletes the file directly. Otherwise a DELETE intent
                    // goes to the cache service.
                    if (playlist != null) {
                        AudioItem audioItem
                            = playlist.getItem(
                                            playlistIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(
                                               audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent
                                = new Intent(
                                    "com.melreren.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                     "com.melreren.extra.FROM_URI",
                                     audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default :
                    // Groups not listed here belong to the base class.
                    return super.onContextItemSelected(item);
            }// End switch

            // Every group handled above ends here as consumed.
            return true;
        }

        // An item id of -1 carries no track index, so it goes to the base class.
        return super.onContextItemSelected(item);
    }// End onContextItemSelected()


    /**
     * Called when the activity is first created.
     * 
     * @param bundle  previously saved state.  Null if none.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The local broadcast manager is fetched once. onStart and onStop register and unregister
        // the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469641_activity_title);

        // Show music controls.
        ViewStub musicControlsStub
            = (ViewStub)
                findViewById(R.id.music_controls);

        // The music controls are inflated into the stub's place. NO_ID lets the inflated root keep
        // the id from its own layout.
        if (musicControlsStub != null) {
            final int layoutId = R.layout.music_controls;

            musicControlsStub.setLayoutResource(layoutId);
            musicControlsStub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up player controls.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them. The other buttons only need a listener.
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

        // The recycler view is assumed present. Many later methods use it with no null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when rows change but the list's own size does
        // not.
        recyclerView.setHasFixedSize(true);

        layoutManager
            = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is looked up once per instance for the generic share text.
        if (appId == -1) {
            appId = AppResources.getAppId(this);
        }

        // See if there is any state from a previous launch to restore.
        boolean showingSomeTrackInfo;

        // A recreated activity gets back its track info fields, its title and its refresh flags.
        if (bundle != null) {
            showingSomeTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingSomeTrackInfo;
            lastBadStreamUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            // A fetch that was still running counts as showing track info, so the playlist load
            // below accepts any age.
            if (pendingTrackItem != null) {
                showingSomeTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title is shown right away, before any service binds.
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingSomeTrackInfo = false;
        }

        // Check for prescribed track to auto-play.
        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // -1 means no prescribed track. onServiceConnected or refreshPlaylistView plays any
            // other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Launcher auto-play applies only to a fresh start that did not come from a notification.
        // Example: recreated after rotation, the bundle is non-null, so there is no auto-play.
        autoPlayPending = (bundle == null) && !fromNotification;

        // When the manager is idle, the playlist is built or requested now. When it is busy, its
        // pending broadcast is expected to deliver the playlist.
        if (!Audio469641_PlaylistManager.isLoadingOrExpanding(
                                                this)) {
            playlistExpandable
                = Playlist.isExpandable(
                        this,
                        R.array.Audio469641_track_types,
                        R.array.Audio469641_track_files);

            // 86400000 ms is 24 hours, the normal age limit for reusing a saved playlist.
            if (playlistExpandable) {
                // Load the playlist, accepting any age when we only
                // need the track info again.
                refreshNeeded = true;
                loadPlaylist(
                    (!showingTrackInfo && !showingSomeTrackInfo)
                       ?  86400000L
                       :  0L);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays on
                // the UI thread and shown at once.
                Playlist.PlaylistBuilder playlistBuilder
                    = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio469641/playlist_891018_700909_469641";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(
                    this,
                    R.array.Audio469641_track_files,
                    R.array.Audio469641_track_titles,
                    R.array.Audio469641_track_descriptions,
                    R.array.Audio469641_track_types
                );
                trackBuilder.expandMode
                    = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playOrder
                    = getShuffleMode();
                trackBuilder.repeatMode
                    = getRepeatMode();
                trackBuilder.id
                    = getClass().getName();

                // Modes come from preferences, so the new playlist follows the user's last shuffle
                // and repeat choice.
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags. A recreated activity keeps the values
            // restored from its bundle.
            if (bundle == null) {
                refreshNeeded = playlistExpandable
                    = Playlist.isExpandable(
                                this,
                                R.array.Audio469641_track_types,
                                R.array.Audio469641_track_files);
            }

            // Shows the spinner for an expansion already under way when the activity appears.
            if (Audio469641_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Tell the system to use the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad. onDelayedAdLoad repeats this call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The current rotation is stored for later comparison.
            displayRotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady provides swatch colours.
        applyColors(-1);
    }// End onCreate()


    /**
     * Creates the two managed dialogs. Their content is filled in each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so the dialog is not restored after
                        // the next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // An indeterminate spinner, because the fetch reports no progress.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running fetch and discards the dialog. Without
                            // a task, cancelling only closes it.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * The media options menu.
     * 
     * @param   menu  menu to be initialized.  Not null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu, then removes the share or refresh items when they are not
        // wanted.
        MenuInflater inflater
        = getMenuInflater();
        inflater.inflate(
         R.menu.audio_list_options_menu,
        menu);

// With sharing enabled, share is forced into the action bar with its icon. Otherwise the item is
// removed.
if (shareOptionEnabled) {
MenuItem shareItem
    = menu.findItem(
        R.id.share);

if (shareItem != null) {
    shareItem.setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS);

    if (shareItem != null) {
        shareItem.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(
                       R.drawable.ic_share_black_24dp);
    }
}
} else {
menu.removeItem(
 R.id.share);
}

// The refresh item exists only for expandable playlists. Its reference is kept so the progress
// action view can be expanded and collapsed.
if (refreshNeeded) {
// Retain reference so we can animate it.
refreshMenuItem = menu.findItem(R.id.refresh);

// Start progress indicator if so requested.
if (progressWhenReady) {
// Starts a spinner requested before the menu existed, for example by expandPlaylist during
// onCreate.
startRefreshProgress();
}
} else {
// Cleared so startRefreshProgress only sets the flag instead of touching a removed item.
refreshMenuItem = null;

 menu.removeItem(
R.id.refresh);
}

// The base class's three-argument variant finishes the menu.
return super.onCreateOptionsMenu(
 inflater,
 menu,
 false);
    }// End onCreateOptionsMenu()


    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again after the base class's delayed-load work.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onDestroy() {
        // Cancel any pending task.
        if (currentTask != null) {
            // Cancels a metadata fetch so its callback does not show a dialog on a destroyed
            // activity.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        // Cleared so the service object is not used after the activity is destroyed.
        audioService = null;
        super.onDestroy();
    }


    /**
     * Handles user's selection from options menu.
     * 
     * @param   item  item to be handled.  Not null.
     * 
     * @return  true if handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled. Unhandled ids fall through to the base class at the end.
        int itemId
        = item.getItemId();
        RepeatMode repeatMode = null;
        PlayOrder shuffleMode = null;
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track :
                // Only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved first, so refreshPlaylistView can restore it
                    // after the re-expansion.
                    savePreferences();

                    // Re-expand the playlist.
                    expandPlaylist();
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all :
                // Repeat choices apply only with a playlist, and show no toast.
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(
                        repeatMode,
                        null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(
                        repeatMode,
                        null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(
                        repeatMode,
                        null);
                    handled = true;
                }

                break;

            case R.id.share :
                // Counts as handled even if no activity picks up the share intent.
                handled = true;

                // Compose a message describing what the user is listening to.
                Intent shareIntent
                    = null;
                String desc = "";
                AudioItem audioItem
                    = null;

                // A prepared service describes what it is actually playing. Without one, the
                // playlist's current item is described.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying
                        = audioService.getNowPlayingText();

                    if ((nowPlaying != null) &&
                        (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(
                            getString(R.string.no_track))) {
                        desc
                            = getString(
                                R.string.listening_to,
                                nowPlaying);
                    }

                    audioItem
                        = audioService.getCurrentItem();

                    // Web items get their uri appended after a space, as buildListeningText does.
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (desc.length() > 0) {
                            desc
                                += " ";
                        }

                        desc
                            += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    audioItem
                        = playlist.getCurrentItem();
                    desc
                        =
                        buildListeningText(audioItem);
                }

                // Falls back to naming the app, so the share text is never empty.
                if (desc.length() == 0) {
                    // Make a generic description.
                    desc
                        = getString(
                            R.string.listening_to,
                            AppResources.getAppName(
                                                                 this,
                                                                 appId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(shareIntent);

                break;

            // Shuffle changes need no playlist and show no toast.
            case R.id.shuffle_mode_off :
                shuffleMode = PlayOrder.SEQUENTIAL;
                setShuffleMode(
                    shuffleMode,
                    null);
                break;

            case R.id.shuffle_mode_on :
                shuffleMode = PlayOrder.SHUFFLE;
                setShuffleMode(
                    shuffleMode,
                    null);
                break;

            case R.id.stop:
                // Sends the stop action if a service exists. The case counts as handled either
                // way.
                if (audioService != null) {
                    Intent stopIntent
                        = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }// End switch

        // Only ids not handled above reach the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }// End onOptionsItemSelected()


    @Override
    protected void onPause() {
        // The scroll position and player state are saved on every pause, so they survive the
        // process being killed.
        super.onPause();

        // Save list scroll info and player state.
        savePreferences();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown, from the trackInfo fields or from
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the views only while the flag is set and the view exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // Empty titles show the "track has no title" string instead of a blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its field has text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description is last so the saved scroll position can be restored after its
                // text is set.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has sized the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns once the description is filled, after scheduling the scroll.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A fetch starts only if a pending item was set by the context menu or restored from
            // the bundle.
            final AudioItem trackItem = this.pendingTrackItem;

            if (trackItem != null) {
                // Live streams get station info. Other tracks get their tags read from the audio
                // data.
                if (trackItem.type.isLiveStream()) {
                    // Live stream: get the SHOUTcast station info.
                    if (shouldFetchMetadata(trackItem.uri)) {
                        // Kept while the fetch runs, so onSaveInstanceState can restart it after
                        // recreation.
                        this.pendingTrackItem = trackItem;
                        // Only the success path closes the progress dialog.
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                // A null result becomes StreamInfo.empty, which fillTrackInfo
                                // compares by reference to mean no station info.
                                showTrackInfo(trackItem, info != null ? info : StreamInfo.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 (no server, or no 7.html page) remember the
                                // failing stream, so it is not fetched again the next time info is
                                // asked for it.
                                if (code == StreamInfoTask.ERROR_UNREACHABLE
                                        || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    // Only these two codes remember the stream. Other failures can
                                    // be tried again the next time.
                                    lastBadStreamUrl = url;
                                }
                            }
                        };
                        StreamInfoTask stationInfoTask = new StreamInfoTask(listener);
                        // Kept so cancelling the progress dialog or onDestroy can cancel it.
                        currentTask = stationInfoTask;
                        stationInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A stream remembered as bad skips the fetch and shows the plain track info at
                    // once.
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackItem = trackItem;
                // Receives the tags from either reader and shows them in the info dialog.
                DialogCallback tagsListener = new DialogCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // An empty or missing title tag falls back to the playlist title. Without
                        // tags, artist, album and year are blank.
                        String title = info != null ? info.title : null;
                        // Example: tag title "Song" replaces the playlist title. A null or empty
                        // tag title keeps the playlist's title.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        // Cleared before posting, so cancelling the spinner afterwards does
                        // nothing.
                        currentTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            // Posted so the dialog change runs on the UI thread.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are read through an asset file descriptor. Anything else goes to
                // UrlInfoTask.
                if (trackItem.isAsset()) {
                    // Read the tags from the bundled asset.
                    AssetInfoTask assetTagsTask = new AssetInfoTask(tagsListener);
                    // Stored before openFd, which can throw. The catch clears it again.
                    currentTask = assetTagsTask;

                    try {
                        String fileOrUrl = trackItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "F" and uri "a.mp3" give "F/a.mp3". A null or empty
                        // folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileOrUrl : fileOrUrl;
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed.
                        assetTagsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog shows the playlist's title and description without
                        // tags, instead of an error.
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(trackItem, StreamInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every track that is neither live nor a bundled asset has its tags read from its
                // uri.
                UrlInfoTask urlTagsTask = new UrlInfoTask(tagsListener);
                currentTask = urlTagsTask;
                urlTagsTask.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item, the spinner is closed and a toast reports that no info can be
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio469641.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    /**
     * Checks the menu items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem;
        SubMenu modeSubMenu;
        MenuItem selectedItem;
        int itemId;

        // Check off the shuffle mode, if shuffle mode item exists.
        modeMenuItem
            = menu.findItem(R.id.shuffle_mode);

        if (modeMenuItem != null) {
            modeSubMenu
                = modeMenuItem.getSubMenu();

            if (modeSubMenu != null) {
                // Any non-SEQUENTIAL order checks the "on" item.
                itemId = getShuffleMode() == PlayOrder.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                selectedItem = modeSubMenu.findItem(itemId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check off the repeat mode.
        modeMenuItem = menu.findItem(R.id.repeat_mode);

        if (modeMenuItem != null) {
            modeSubMenu = modeMenuItem.getSubMenu();

            if (modeSubMenu != null) {
                RepeatMode repeatMode
                    = getRepeatMode();

                // OFF and any unknown mode check the "off" item.
                switch (repeatMode) {
                    case OFF :
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                selectedItem = modeSubMenu.findItem(itemId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }// End onPrepareOptionsMenu()


    /**
     * Handles the result of the storage permission request.
     * 
     * @param requestCode   code passed to requestPermissions().
     * @param permissions   names of the requested permissions.  Not null.
     * @param grantResults  granted results for the corresponding permissions.  Not null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant result of 0 means granted. The stored track index says which track to set.
        switch (requestCode) {
            case REQUEST_SAVE_CODE_RINGTONE :
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SAVE_CODE_NOTIFICATION :
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SAVE_CODE_ALARM :
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default :
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
                break;
        }// End switch()

        // None pending any more.
        pendingRequestCode = -1;
        // Cleared after every result, granted or not, so a stale index cannot be used later.
        pendingTrackIndex = -1;
    }// End onRequestPermissionsResult()


    @Override
    protected void onRestart() {
        // For expandable playlists, picks up work the manager finished while the activity was
        // stopped.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status
                = Audio469641_PlaylistManager.readStatus(
                                                        this);

            // An EXPANDED status expands again, with the spinner. A SAVED status reloads with the
            // 24-hour age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }// End onRestart()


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
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the track info and UI state.
     * 
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);

        // A fetch that was still running is saved so onCreate can see it and onPrepareDialog can
        // start it again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is saved only while the dialog shows. Otherwise the last stored
        // value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Get current metadata scroll position.
            View scrollView
                = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track info fields are saved whether or not a dialog is showing.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress state.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // The refresh flags come back in onCreate without calling the manager again.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }// End onSaveInstanceState()


    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds both services and registers the receivers. onStop undoes each step.
        super.onStart();

        playerType
            = PodcastPreferences.getPlayerType(
                            this);

        // The bind-requested flag stops a second bind while a connection is still pending. Both
        // services are bound together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent
                = new Intent(
                    "com.melreren.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type sent is 0, not the playerType just read.
            startIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
            bindService(
                startIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
            bindService(
                new Intent("com.melreren.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created once per start. onStop clears it, so a restart registers it
        // again.
        if (audioReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.melreren.broadcast.STATE_CHANGED");

            filter.addAction("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melreren.broadcast.POSITION_CHANGED");
            filter.addAction("com.melreren.broadcast.TRACK_CHANGED");
            filter.addAction("com.melreren.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver
                = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
                // arrive.
                broadcastManager.registerReceiver(
                    audioReceiver,
                    filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.melreren.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.melreren.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver
                = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melreren.Audio469641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melreren.Audio469641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver
                = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver,
                    filter);
            }
        }

        // Refresh player UI with current track information, if available.
        refreshPlayerUi();
    }// End onStart()


    /**
     * Saves the playlist, unbinds from the audio service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable &&
            !Audio469641_PlaylistManager.isSavingOrExpanding(
                                                    this)) {
            savePlaylist();
        }

        // If the cache sync task is active, then cancel it.
        if (cacheSyncTask != null) {
            // Cancelled with interrupt, so the pass ends early. onPostExecute does not run for it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding ends only the binding. Playback started with startService keeps running.
        // A bind still waiting for its connection, or whose service disconnected, is unbound too;
        // the cache was bound with the player in onStart.
        if (cacheBound || serviceBindRequested) {
            // The cache service is unbound whenever the player bind was requested, because onStart
            // binds both together.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and cleared, so onStart creates a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        // Collapses any running refresh spinner and clears the pending flag.
        stopRefreshProgress();
    }// End onStop()


    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int swatchTextColor) {
        // -1 means no swatch. Otherwise the controls' background takes the swatch colour.
        if (swatchColor != -1) {
            // Save the music controls color.
            toolbarColor = swatchColor;

            LinearLayout controlsLayout
                = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Called whether or not a swatch colour came, so the text colour is applied either way.
        applyColors(swatchTextColor);
    }// End onToolbarSwatchReady()


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // Supplies this activity's layout to the base class.
        setContentView(R.layout.audio_main);
    }


    /** Context menu group: set as ringtone. */
    private final static int CONTEXT_MENU_RINGTONE
        = 1;

    /** Context menu group: set as notification sound. */
    private final static int CONTEXT_MENU_NOTIFICATION
        = 2;

    /** Context menu group: set as alarm sound. */
    private final static int CONTEXT_MENU_ALARM
        = 3;

    /** Context menu group: share the track. */
    private final static int CONTEXT_MENU_SHARE
        = 4;

    /** Context menu group: show track info. The item ID is the playlist index. */
    private final static int CONTEXT_MENU_TRACK_INFO
        = 6;

    /** Context menu group: download the track and play it. */
    private final static int CONTEXT_MENU_DOWNLOAD
        = 11;

    /** Context menu group: download the track without playing it. */
    private final static int CONTEXT_MENU_DOWNLOAD_ONLY
        = 12;

    /** Context menu group: cancel pending download. */
    private final static int CONTEXT_MENU_CANCEL
        = 13;

    /** Context menu group: play the track. */
    private final static int CONTEXT_MENU_PLAY
        = 14;

    /** Context menu group: jump to the track. */
    private final static int CONTEXT_MENU_JUMP_TO_TRACK
        = 15;

    /** Context menu group: pause the current track. */
    private final static int CONTEXT_MENU_PAUSE
        = 16;

    /** Context menu group: stop the current track. */
    private final static int CONTEXT_MENU_STOP
        = 17;

    /** Context menu group: start the track over. */
    private final static int CONTEXT_MENU_RESTART
        = 18;

    /** Context menu group: delete any local cached copy of the track. */
    private final static int CONTEXT_MENU_DELETE_FROM_CACHE
        = 19;

    /** Request to write system settings. */
    private static final int REQUEST_WRITE_SETTINGS
        = 50;

    /** Request to allow writing ringtone. */
    private static final int REQUEST_SAVE_CODE_RINGTONE
        = 1;

    /** Request to allow writing notification sound. */
    private static final int REQUEST_SAVE_CODE_NOTIFICATION
        = 2;

    /** Request to allow writing alarm. */
    private static final int REQUEST_SAVE_CODE_ALARM
        = 3;

    /** Track information dialog. */
    private static final int DIALOG_TRACK_INFO
        = 2;

    /** Progress dialog while getting track information. */
    private static final int DIALOG_GETTING_TRACK_INFO
        = 3;
}
