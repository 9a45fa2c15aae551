/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, while
 * playback itself runs in AudioService and downloaded-file state lives in AudioCacheService, both
 * bound in onStart and unbound in onStop. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded in the background by
 * Audio469643_PlaylistManager, which hands the result over through a static slot and announces it
 * with local broadcasts caught by PlaylistManagerReceiver. Service and playlist can arrive in
 * either order, so onServiceConnected, refreshPlaylistAdapter and that receiver each reconcile the
 * activity's playlist with the service's and consume the one-shot auto-play request. The controls
 * follow the service through AudioServiceReceiver broadcasts and a one-second progress poll, and
 * the track context menu sets sounds behind a write-settings then storage permission chain, shares
 * text, shows track info and drives cache downloads.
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

public class Audio469643 extends AndromoActivity implements View.OnClickListener,
		   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable returns its answer for this
     * activity under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Text for the track-info dialog (id 2): showTrackInfo fills these fields, onPrepareDialog
	 * copies them into the dialog views and hides any section whose value is null or empty, and
	 * onSaveInstanceState with onCreate carry them across recreation so a re-shown dialog keeps
	 * its content.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info description: read from the scroll view in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 by
     * showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    /**
     * Background colour of the music controls; replaced only when onToolbarSwatchReady reports a
     * swatch other than -1.
     */
    private int toolbarColor;
	/**
	 * Last text given to setTitleText, stored even when the title view cannot be found. The
	 * Stopped and now-playing branches compare it with the no_track string to tell a real title
	 * from the no-track text, and it is saved across recreation.
	 */
	private String statusText;
    /**
     * Item whose track info is being fetched: set before showDialog(3), cleared by showTrackInfo,
     * by the progress dialog's cancel or by a failed asset open. Saved as "GettingTrackInfo", and
     * a restored value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The fetch started in onPrepareDialog; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL for which shouldFetchMetadata answers false, so a live stream with that URL
     * gets the empty-info dialog instead of a new fetch. Kept across recreation under
     * "LastBad7Html"; volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it; onStop
     * unregisters them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK button and cancel
     * clear it. onPrepareDialog fills the views only when it is set, and a saved true value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Layout manager of playlistView; gives savePlaybackState the first fully visible row and lets
     * refreshPlaylistAdapter scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * saved across recreation. When false, onCreateOptionsMenu removes the item.
     */
    private boolean needsRefresh;
    /**
     * One-shot request to start track 0 once both the playlist and the service exist; true only on
     * a first creation that did not come from a notification, and cleared by whichever of
     * onServiceConnected or refreshPlaylistAdapter handles it.
     */
    private boolean autoPlayOnStart;
    /**
     * List of tracks; its PlaylistAdapter is created by refreshPlaylistAdapter and redrawn after
     * playback or cache state changes.
     */
    protected RecyclerView playlistView;
    private View trackInfoView;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays. When true the playlist
     * comes from the playlist manager instead of being built in onCreate, onStop saves it and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. It may be swapped for the service's own instance in
     * onServiceConnected or for the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver, so code should read the field each time rather than keep a copy.
     */
    private Playlist playlist;
    private CacheTask cacheTask;
    /**
     * View references looked up on first use; titleView and seekBar are also dropped in onStop,
     * and titleView in playTrackAt, so the next access finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu; until then
     * startRefreshAnimation records the request in refreshAnimating, and onCreateOptionsMenu
     * replays it once the item is found.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private SeekBar seekBar;
    /**
     * Set when the activity hands over non-configuration state and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Reconciles cache records once the cache service connects; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so one start and stop pair registers each at most once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by playerConnection and cleared in onDestroy; null until the bind completes, so nearly
	 * every method tests it before use.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; when null, cache actions in the context menu fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding becomes true when bindService is called and stays true after the connection
	 * arrives. onStart binds only when neither it nor serviceBound is set, and onStop unbinds
	 * whenever either is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	/**
	 * Application id looked up once in onCreate; used to find the app name for share text when no
	 * track text exists.
	 */
	int appId = -1;
	/**
	 * Sound type and track carried across the permission dialogs, the system settings screen and
	 * the permission callback; -1 means nothing pending. Each path through the chain that
	 * finishes, granted or refused, resets both to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three codes name the sound type: saveWithPermission and onRequestPermissionsResult map
	 * 1 to ringtone, 2 to notification and 3 to alarm, and the same value serves as the storage
	 * permission request code, so the callback knows which type was asked for.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 1;
	private static final int REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_SETTINGS_ALARM = 3;

    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme or a swatch colour, and the shuffle and repeat icon updates read them afterwards.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * These flags gate both the context-menu entries and their handlers; shareButtonEnabled
     * decides whether the toolbar share action is shown.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Next visibility the blink tick applies to the elapsed-time view; flipped on every tick.
	 */
	private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; track-info results are delivered through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. When set it wins over
     * autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. On connection it refreshes the controls, aligns the activity
     * and service playlists, carries out a pending auto-play request and restores the shuffle and
     * repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service){

			// The binder holds the service through serviceReference; the steps below still test
			// audioService for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Run first so the seek bar, times and title reflect the service before the playlist
			// handover below.
			refreshPlaybackUi();

			// A service paused on this playlist keeps the elapsed time steadily visible instead of
			// blinking.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkController != null)
						blinkController.stop();
				}
			}

			// If the service already has a playlist there is no need to create a new one.
			if (playlist != null && audioService != null) {
				// Three outcomes: an empty service gets the activity playlist; a service already
				// on an equal playlist keeps its instance, which the activity and adapter then
				// share; a service on another playlist keeps it untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// startIndex is reset to 0 and the service's auto-play flag is turned off,
						// so starting playback is left to playTrackAt below.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Make sure we're using the same instance.
                    playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter may not be created yet
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested track takes priority over auto-play of track 0. Both flags are
				// cleared, so a later reconnect after onStop/onStart does not start playback
				// again. Only a service that is stopped, or paused on another playlist, is started.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: a stopped service is idle, so the requested track plays; a service
				// paused on this same playlist is not idle, so its paused position is left alone
				// and only the flags are cleared.
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			// Update the shuffle and repeat modes.
			updateShuffleIcon(loadShuffleMode());
			// The icons follow the persisted modes, which is where setShuffleMode and
			// setRepeatMode record each change.
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName className){
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at its data files and starts a CacheSyncTask to
	 * reconcile cache records with the files on disk and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service){

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Initialize the cache service.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio469643_cache.dat");
			// The sync task starts only after the stored cache records are loaded and merged, so
			// it reconciles the merged set; owner is assigned before execute because
			// doInBackground reads it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio469643.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected (ComponentName className){
			cacheBound = false;
			cacheTask = null;
		}
	};

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Example: after
     * startBlinking makes it visible with blinkVisible false, the first tick hides it and the
     * second shows it again. The tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reschedules itself only while playing, so a pause ends it and
                    // refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)", and a web URL item then gets a space and its uri appended.
     * Without a title the non-empty uri is used alone. The text always goes through the
     * listening_to format string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; the parts keep the order artist, album, year, separated by commas.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (haveYear) {
                            sb.append(", ");
							sb.append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
					sb.append(")");
					title = sb.toString();
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                // No title: the uri becomes the text when it is non-empty, otherwise the text
                // stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, needing write access to external storage. The code and track
     * are stored first because the rationale dialog and the permission callback run later and read
     * them from the fields. When access is already granted, setAsSound runs at once with the type
     * chosen by the code.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Shown when the system reports that an explanation should precede a new request.
				String message = getString(R.string.file_save_permission_request);

				// Show an explanation to the user asynchronously. After the user sees the explanation,
				// request the permission again.
				DialogInterface.OnClickListener onClick;
				DialogInterface.OnCancelListener onCancel;
				onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK asks for the permission with the pending code, so
						// onRequestPermissionsResult sees the sound type; Cancel or any other
						// button drops the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								android.support.v4.app.ActivityCompat.requestPermissions(Audio469643.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, onClick, onCancel);

			} else {

				// No explanation needed, we can request the permission.

				android.support.v4.app.ActivityCompat.requestPermissions(Audio469643.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionCode);	// The callback method gets the result of the request.
			}

		} else {

			// Permission has already been granted.

			switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_WRITE_SETTINGS_ALARM:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after the direct path too, so a later callback finds nothing pending.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * of data it may use; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.melreren.Audio469643.PlaylistManager.action.LOAD", null, this, Audio469643_PlaylistManager.class);
        intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469643_playlist.json");
        intent.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers a track-info result: clears the task and pending item at once, then on the UI
     * thread closes the progress dialog, fills the trackInfo fields and shows dialog 2. Posting
     * through uiHandler lets it be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing it rather than dismissing it makes
                    // a later request build it afresh through onCreateDialog.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as "no info".
                    boolean goodInfo = info != null && info != StreamInfo.empty();
                    if (goodInfo) {
                        String newline = System.getProperty("line.separator");
                        String desc = item.title;
                        // The song title from the stream info follows the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0)
                            desc += newline + newline + info.getSongTitle();
                        trackInfoTitle = desc;
                        String shoutcast = "";
                        // A status other than 0 counts as online. The listener, peak, max and
                        // bitrate lines each use their own format string, separated by the
                        // platform line separator.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += newline;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += newline;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += newline;

                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // instead of showing values left from an earlier item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the views only when it is
                    // true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

	/**
	 * Tints the shuffle indicator by mode: SHUFFLE keeps the current drawable in the accent
	 * colour, while SEQUENTIAL and any other mode get the shuffle drawable in the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {

				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a play order everywhere it lives: the activity playlist, the service playlist, the
	 * indicator and the "PLAYLIST_MODE" preference that loadShuffleMode reads back; a non-empty
	 * message is toasted.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				// Switching to SHUFFLE calls shuffle on the activity playlist each time;
				// SEQUENTIAL only changes the mode field.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service may hold a different instance from the activity, so its playlist gets the
		// same mode separately.
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				// Reshuffle unless the service playlist holds the same tracks as the activity playlist.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast and before
				// the menu or a click reads it back.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat indicator: OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the
	 * repeat-one drawable in the accent colour, and ALL_TRACKS the plain drawable in the accent
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {

				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the activity playlist, the indicator and the
	 * "REPEAT_MODE" preference that loadRepeatMode reads back; a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Make sure the audio service uses the repeat mode we just selected.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			// Make sure the playlist uses the repeat mode we just selected.
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog (String message, DialogInterface.OnClickListener onClick,
									DialogInterface.OnCancelListener onCancel){
		// Both buttons share the click listener; cancelling goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows pause and hides play only when the argument is true and the service is on this
	 * activity's playlist; otherwise play is shown. The buttons are looked up on first use.
	 */
	private void updatePlayButtons (boolean showMainButton){
		boolean playing = showMainButton && isPlayingPlaylist();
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
	 * False for a null URL and for the URL recorded in lastBadStreamUrl, which makes
	 * onPrepareDialog show empty stream info without fetching.
	 */
	private boolean shouldFetchMetadata(String url) {
        return url != null &&
                !url.equals(lastBadStreamUrl);
    }

    /**
     * First step when the app may not write system settings: stores the pending code and track,
     * explains, and on OK opens the system screen that grants this package the right. Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick;
		DialogInterface.OnCancelListener onCancel;
		onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// First obtain permission to write settings
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.melreren"));
						// The outcome returns to onActivityResult under
						// REQUEST_WRITE_SETTINGS_PERMISSION, which checks canWriteSettings again
						// rather than reading the result code.
						startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};

		// Show an explanation to the user.
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * Ignores null or empty messages; the single Toast is created lazily with empty text and then
	 * updated for each message.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. -1 means take the accent from the text colour of the toolbar
     * theme; if that theme attribute is missing the previous accentColor stays. Any other value
     * becomes the accent directly. The inactive colour is then derived from the accent through the
     * toolbar theme.
     */
    private void applyThemeColors(int previewAccentColor) {
		if (previewAccentColor == -1) {
			// Fetch the accent color from the toolbar theme attribute
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				previewAccentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeRes));
				accentColor = previewAccentColor;
			}
		} else {
			// Use the preview color
			accentColor = previewAccentColor;
		}

		// Default inactive colour when no toolbar theme is present.
		inactiveColor = accentColor;

		// Compute the inactive color from the toolbar theme attribute
		int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeRes), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView statusView = (TextView) findViewById(R.id.track_title);
		if (statusView != null) statusView.setTextColor(accentColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(accentColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(accentColor);
    }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, that the device has phone service. Each
	 * failure shows a toast and stops; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int audioType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {

					// Can't set a ringtone to a stream
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Disallow setting the phone ringtone on a device without phone service
					if (!hasPhoneService() && audioType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start the service to set the sound in the background.
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service does the work in the background; its RINGTONE_SET and ERROR
					// broadcasts are the ones SetRingtoneReceiver registers for.
					intent.putExtra("com.melreren.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melreren.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.melreren.SetRingtoneService.RINGTONE_TYPE", audioType);
					startService(intent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(audioType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * The total-time view is looked up on first use and the reference kept; setCurrentTimeText
	 * does the same for the elapsed time.
	 */
	private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
        }
    }

	private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
        }
    }

	/**
	 * Starts a track by index: marks it current in the activity playlist, checks the adapter has
	 * an item there, hands the playlist to the service and sends the play action with TRACK_INDEX.
	 * Returns early when the adapter or item is missing, and does nothing further while the
	 * service is not bound.
	 */
	private void playTrackAt (int selected){
		// Tell the activity playlist which track to play.
		if (playlist != null)
			playlist.setCurrentIndex(selected);

		AudioItem item = null;
		// The item is read through the adapter; without an adapter nothing plays, though the
		// playlist index has already been set.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(selected);
		if (item == null)
			return;

		if (audioService != null) {
			// Set the service to play from the beginning of the same playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Action and class come from the service itself, so the request reaches the same
			// service class that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melreren.extra.TRACK_INDEX", selected);
			startService(intent);

			// Dropping titleView makes the next setTitleText look the view up again.
			titleView = null;
			// If the service is not bound yet it binds now and onServiceConnected refreshes the
			// controls; otherwise they are refreshed here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int audioType) {
		switch (audioType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + audioType);
        }
	}

	/**
	 * statusText is kept even when no title view is found, so it can be saved and compared later.
	 */
	private void setTitleText(String message){
		statusText = message;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
	 * the same folder, id, expand mode and persisted modes is placed in the manager's static slot
	 * first, then the EXPAND intent carries the array resource ids and asks for the result to be
	 * saved. The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melreren.Audio469643.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),  Audio469643_PlaylistManager.class);

		// Cache the current playlist in the playlist manager.

		// ID
		String id = "Audio469643/playlist_891018_700909_469643";

		// Playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = id;

		// Playlist expansion mode
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		// Play order
		builder.playOrder = loadShuffleMode();

		// Repeat mode
		builder.repeatMode = loadRepeatMode();

		// Playlist ID
		builder.id = getClass().getName();

		// Cache the playlist for the playlist manager
		Audio469643_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469643_track_files);
		intent.putExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469643_track_titles);
		intent.putExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469643_track_descriptions);
		intent.putExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469643_track_types);
		intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469643_playlist.json");
		intent.putExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the refresh spinner, or records the request until the menu item exists.
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list: creates the adapter on the first call and updates it
	 * afterwards, scrolls to the saved "listIndex", then, when the service is bound too, performs
	 * a pending auto-play request. This covers the playlist arriving after the service connection;
	 * onServiceConnected covers the opposite order.
	 */
	private void refreshPlaylistAdapter() {

        if (playlistView == null)
            return;

		if (playlistView.getAdapter() == null) {
			// The activity serves as the click and context-menu listener for the adapter's rows.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469643));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

        // Row saved by savePlaybackState; 0 on the first run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

		// Same rule as in onServiceConnected: only a stopped service, or one paused on another
		// playlist, is started, and a requested track takes priority over track 0.
		if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Start playing at a requested track index
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart)
                    return;
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrackAt(0);
            }

			// Don't auto start again.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Player preferences kept under one shared file name, separate from the activity's own
	 * preferences used for the list position; they hold the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.melreren.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When preferences exist the mode comes from "REPEAT_MODE", defaulting to OFF; the playlist,
	 * service and OFF fallbacks apply only when no preferences are available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

        // First try to restore the repeat mode from preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String stringMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no mode.
            repeatMode = Playlist.RepeatMode.valueOf(stringMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * When preferences exist the order comes from "PLAYLIST_MODE", defaulting to SEQUENTIAL; the
     * playlist, service and SEQUENTIAL fallbacks apply only without preferences.
     */
    private Playlist.PlayOrder loadShuffleMode() {

        // First try to restore the shuffle mode from preferences
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String stringMode = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(stringMode);
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences; nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	/**
	 * Central guard: true only when the service is bound and its playlist counts as the same as
	 * the activity's; the controls and broadcasts act on the service only then.
	 */
	private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The write-settings check exists from Android M on; older versions always report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * A missing TelephonyManager counts as having phone service, so only a reported
	 * PHONE_TYPE_NONE hides and blocks the ringtone option.
	 */
	private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private void startRefreshAnimation() {
        // Start the progress animation, or remember to start it once the menu item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

	/**
	 * Clears the pending request too, so a menu built later does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

	/**
	 * Synchronises the seek bar, times, title and buttons with the service. When the service plays
	 * this playlist the bar is enabled, sized to the duration, updated every second while playing,
	 * and a user drag seeks. Otherwise everything resets to 0:00 with the no_track title and a
	 * blinking time.
	 */
	private void refreshPlaybackUi() {

		// Looked up on every call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when there is no cached title view,
				// no title yet, or the no_track text; otherwise the shown title is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int progress;
					String time;
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					// -1 from either getter shows as 0:00.
					time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(time);

					// Starts the once-a-second update loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

			// A new listener on each call, acting only on user drags. The seek is sent only while
			// the service is still on this playlist, but the time label follows the drag in either
			// case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayButtons(audioService.isPlaying());
		} else {
			// No service or a different playlist: controls are disabled and reset, the time
			// blinks, and the list is redrawn to drop playback state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			startBlinking();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist travels to the manager through its static slot, not the intent, so the slot is
	 * set before SAVE is sent.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.melreren.Audio469643.PlaylistManager.action.SAVE", null, this, Audio469643_PlaylistManager.class);
        intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469643_playlist.json");
        Audio469643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Needs the elapsed-time view to have been looked up already; the view starts visible and the
	 * timer then toggles it.
	 */
	private void startBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	// Hands a newly loaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service is on the activity's own playlist object, its index already fits
				// and no remapping is needed.
				if (!servicePlaylist.isSameObject(playlist)) {
					// A service on a different playlist is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item being played;
					// otherwise that item is looked up in the new list, first as an item and then
					// by uri. Example: the service plays "b.mp3" at index 3 of its old list and
					// the new list has it at 5, so the new list's current index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An item that is not found leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Sync play/pause state
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The new playlist replaces the service's in every case that reaches here, including a
			// service with no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// True if the cache service has the given cached file on disk.
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

    // Start playback
	@Override
	public void onItemClick(int id){

		// Negative positions are ignored.
		if (id < 0)
			return;

		playTrackAt(id);
	}

	/**
	 * Builds the per-track menu. The group id names the action and the item id carries the track
	 * index, which onContextItemSelected reads back. The cache entries appear only for
	 * downloadable items that are not live streams.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,int id){
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
			// The cache entries use the groups 11, 12, 13, 18 and 19 of onContextItemSelected.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, id, Menu.NONE, R.string.audio_context_menu_cache_and_play);
				menu.add(12, id, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, id, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(18, id, Menu.NONE, R.string.audio_context_menu_reset_position);
				menu.add(19, id, Menu.NONE, R.string.audio_context_menu_delete_cached);
			}
		}
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469643_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: canWriteSettings is checked again rather
        // than the result code. If allowed and a request is pending, the storage permission step
        // follows; if refused, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed () {

        super.onBackPressed();
	}

	// Implement OnClickListener
	@Override
	public void onClick (View v){
		if (v == null)
			return;

		// Get the identifier of the widget that was clicked
		int id = v.getId();

		switch (id) {
		case R.id.play:
            if (audioService == null)
                break;

            // The service takes the activity playlist and starts at its current index, or 0
            // without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melreren.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
            startService(intent);

			break;

		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;

		case R.id.stop:

			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		case R.id.prev:
			// When the service is not on this playlist, previous and next only move the activity
			// playlist's current index and redraw the list; nothing plays.
			if (isPlayingPlaylist()) { // Handled in the audio service
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				// Handle the previous button here if the service is not playing the activity's playlist.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingPlaylist()) { // Handled in the service
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				// Handle the next button here if the service is not playing the activity's playlist.
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not the
                // playlist's field.
                Playlist.PlayOrder shuffleMode = loadShuffleMode();

                // Toggle shuffle mode
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

		case R.id.indicator_repeat:
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Toggle repeat mode
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
			break;
		}
	}

	/**
	 * Dispatches a track context-menu choice by group id, with the item id as the track index.
	 * Handled groups return true; unknown ones go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent shareIntent = null;

		// An item id of -1 carries no track, so the superclass handles it.
		if (id == -1)
			return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

        // Sound groups 1 to 3: with write-settings access the storage step runs directly,
        // otherwise the settings permission is requested first and the chain resumes in
        // onActivityResult.
        case 3: // alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, id);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, id);
	        	}
			}
			break;
        case 2: // notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
                	saveWithPermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, id);
				}
			}
			break;
        case 1: // ringtone
			if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                	saveWithPermission(REQUEST_CODE_WRITE_SETTINGS, id);
                } else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS, id);
				}
			}
            break;
        case 4: // share
			if (shareMenuEnabled) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						// Falls back to the app name when the built text is empty.
						String info = buildNowPlayingText(audioItem);
						if (info.length() == 0)
							info = getString(R.string.listening_to, AppResources.getAppName(this, appId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, info);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
        // Track info: the item is remembered and the progress dialog shown; onPrepareDialog for
        // dialog 3 starts the fetch.
        case 6: // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
                }
            }
            break;

        // Download then play: a play intent naming the track, playlist id, manager prefix, title
        // and a reload intent is wrapped in a PendingIntent and handed to the cache service with
        // the download.
        case 11: // download and play
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

				// A fresh request code per download keeps each PendingIntent distinct, so a later
				// download does not replace the play intent of an earlier one.
				int requestCode = UniqueIds.next();
				Playlist playlist = this.playlist;
				String title = audioItem.title;

				Intent playTrackIntent = new Intent("com.melreren.audio.action.PLAY", null, this, AudioService.class);
				playTrackIntent.putExtra("com.melreren.extra.TRACK_INDEX", id);
				playTrackIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
				if (playlist != null)
					playTrackIntent.putExtra("com.melreren.extra.PLAYLIST_ID", playlist.id);
				playTrackIntent.putExtra("com.melreren.extra.PLAYLIST_MANAGER_PREFIX", Audio469643_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playTrackIntent.putExtra("com.melreren.extra.TITLE", title);
				// The reload PendingIntent gets its own unique code and carries a LOAD request for
				// the saved playlist file.
				Intent loadIntent = Audio469643_PlaylistManager.createLoadIntent(this, "Audio469643_playlist.json");
				PendingIntent reloadIntent = PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);
				playTrackIntent.putExtra("com.melreren.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
				if (pendingIntent != null) {
					// With a bound cache service it is called directly; otherwise the same request
					// goes out as a DOWNLOAD intent with AUTOPLAY and the PendingIntent.
					if (audioCacheService != null) {
						// Download the track and play it once it is ready.
						audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					} else {
						String uri = audioItem.uri;
						Intent svcIntent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.melreren.extra.FROM_URI", uri);
						svcIntent.putExtra("com.melreren.extra.AUTOPLAY", true);
						svcIntent.putExtra("com.melreren.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(svcIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					// Returns true after the toast, since the menu choice was still consumed.
					return true;
				}
            }
            break;

        // Download only: queued on the bound service, or sent as a DOWNLOAD intent with AUTOPLAY
        // false.
        case 12: // download only
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                } else {
                    String uri = audioItem.uri;
                    Intent intent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melreren.extra.FROM_URI", uri);
                    intent.putExtra("com.melreren.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: // cancel queued download
            if (this.playlist != null && audioCacheService != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Delete: a direct call when bound, otherwise a DELETE intent.
        case 19: // delete cached file
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						Intent intent = new Intent("com.melreren.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.melreren.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
            }
            break;

        // Groups 14 and 15 both start the chosen track.
        case 14:
        case 15: // play
            playTrackAt(id);

            break;

        // Pause and stop act only when the chosen track is the current one of the playlist the
        // service is playing.
        case 16: // pause
            if (audioService != null && this.playlist != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist && this.playlist.isCurrentIndex(id)) {
					// Make sure the service doesn't stop or skip to the next track.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
            }
            break;

        case 17: // stop
            if (audioService != null && this.playlist != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist && this.playlist.isCurrentIndex(id)) {
					// Make sure the service doesn't stop or skip to the next track.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            }
            break;

        // Reset position: for the current track of the playing playlist the player seeks to 0 and
        // the cached progress is zeroed; for another track only the cached progress is zeroed,
        // which needs the cache service. When neither applies the list is not redrawn.
        case 18: // back to the beginning
            {
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectable = isPlayingPlaylist && this.playlist.isCurrentIndex(id);
                    if (selectable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String uri = this.playlist.getItemUri(id);
							audioCacheService.setProgress(uri, 0);
						}
					} else if (audioCacheService != null) {
						String uri = this.playlist.getItemUri(id);
						audioCacheService.setProgress(uri, 0);
					} else {
						break;
					}

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
	}

	/**
	 * Sets up views and listeners, restores saved track-info and menu state, decides on auto-play,
	 * then either builds the playlist directly or asks the playlist manager for it, and finally
	 * colours the controls.
	 */
	@Override
    public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469643_activity_title);

		// The controls stub is inflated once into this layout; if inflation yields no view the
		// stub is hidden.
		ViewStub mediaStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaStub != null) {
            mediaStub.setLayoutResource(R.layout.music_controls);
            mediaStub.setInflatedId(View.NO_ID);
            View mediaView = mediaStub.inflate();
            if (mediaView == null) {
                mediaStub.setVisibility(View.GONE);
            }
        }

        // Associate listeners with UI buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The result is used without a null check, so the layout has to provide the recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = layoutManager;
		playlistView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppResources.getAppId(this);

		// True when track info was showing or being fetched before the activity was recreated.
		boolean trackInfoPending = false;
        // The restored keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets it; a recreation with saved state or a
        // notification tap does not, so neither restarts playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no second request is sent; the running one
        // broadcasts its result.
        boolean isLoading = Audio469643_PlaylistManager.isLoading(this);
        if (!isLoading) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469643_track_types, R.array.Audio469643_track_files);

			if (playlistExpandable) {
				needsRefresh = true;

				// Old cached data may be used unless track info is pending.
				long maxAgeMillisecs = 86400000L;		// One day
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillisecs = 0L;
				}

				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				// Build the playlist now.
				// ID
				String id = "Audio469643/playlist_891018_700909_469643";

				// Repeat mode and play order come from preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same folder and id as expandPlaylist, so both paths produce the same
				// playlist identity.
				builder.folder = id;
				// The builder returned by withResources is the one configured and built.
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio469643_track_files,
								R.array.Audio469643_track_titles,
								R.array.Audio469643_track_descriptions,
								R.array.Audio469643_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playOrder = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// The service may not be bound yet; refreshPlaylistAdapter then skips auto-play
				// and onServiceConnected handles it.
				refreshPlaylistAdapter();
			}
		} else if (savedInstanceState == null) {
            // Playlist is loading in the background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469643_track_types, R.array.Audio469643_track_files);
            // On recreation these values come from the saved state instead.
            needsRefresh = playlistExpandable;
        }

        // Resumes the spinner when an expansion started earlier is still running.
        if (isLoading && Audio469643_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info is
     * fetched. Each is created once; onPrepareDialog runs before every show and fills it or starts
     * the fetch.
     */
    @Override
	protected Dialog onCreateDialog (int id){
		switch (id) {
		case 2:

            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
                .create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling aborts the fetch and removes the dialog, so a later request gets
					// a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // item existed starts now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

		// Try to attach the banner again
	 	AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels an unfinished fetch so its completion callback does not run on a destroyed activity,
	 * and drops the service reference.
	 */
	@Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
	}

	/**
	 * Options menu actions; items that leave handled false also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		Playlist.RepeatMode repeatMode;
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reload the playlist.
			{
				// The list position is saved first so refreshPlaylistAdapter scrolls back to it
				// after the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items need a playlist; without one the superclass gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;

		// Share text: the service's now-playing text when it is prepared and not the no_track
		// text, plus the uri of a web URL item; otherwise the playlist's current item; as a last
		// resort the app name.
		case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Prefer the title reported by the audio service.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, appId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Start the activity associated with this intent
                Audio469643.this.startActivity(shareIntent);
            }
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		default:
            handled = false;
		}

        return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause () {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the fetch whose result
     * reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

        case 2:

			// Each section below follows one rule: a non-empty value shows heading, divider line
			// and text; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

						// Scroll to the last saved position once the views are laid out.

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the description has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Starts the fetch for pendingItem, choosing the source by item type.
        case 3:
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A live stream whose URL is recorded as bad gets the shared empty info at
                    // once.
                    if (!shouldFetchMetadata(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
                    } else {
						pendingItem = item;
						// Stream metadata is fetched in the background from the item uri.
						TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
					}

                } else {
					pendingItem = item;
					TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
					// Asset items are opened from the app's assets, relative to the playlist
					// folder when it is non-empty. Example: folder "music" and uri "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});

						} catch (IOException ex) {
							ex.printStackTrace();
							// An unreadable asset clears the pending fetch and posts a runnable
							// that reports it on the UI thread.
							trackInfoTask = null;
							pendingItem = null;

							// Report the missing asset on the UI thread.
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Any other item is read from its uri.
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
            } else if (uiHandler != null) {
                // No pending item: an error runnable is posted instead of a fetch.
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
            break;

        }
    }

	/**
	 * Checks the radio items for the persisted shuffle and repeat modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){

		// Set the check for the menu shuffle mode on open
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlayOrder playOrder = loadShuffleMode();
				int menuItem = (playOrder == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = submenu.findItem(menuItem);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		// Set the check for the menu repeat mode on open
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}

				MenuItem submenuItem = submenu.findItem(menuItemId);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission result. The request code names the sound type, so a granted result sets
	 * that type for the pending track, while a refusal does nothing visible. The pending values
	 * are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

		case REQUEST_CODE_WRITE_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_CODE_WRITE_SETTINGS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to a stopped activity: for expandable playlists the manager's saved status decides
	 * between expanding again and reloading the saved file with a one-day limit.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist if needed.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio469643_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume () {

        super.onResume();
	}

    /**
     * Marks that the activity is going through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, menu and title state that onCreate restores; the description's scroll
     * position is read only while the dialog is showing.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the metadata task.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Save the scroll position.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info values.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the menu states
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start, registers the three local receivers, then refreshes the
	 * controls; they refresh again when the player connection arrives.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			// Both binds use START intents and share one guard, so the cache bind happens exactly
			// when the player bind does.
			Intent startIntent = new Intent("com.melreren.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);

			// Bind the service
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.melreren.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for local broadcasts from the service.
		if (audioServiceReceiver == null) {
			// Service events: state, now-playing text, position, track change and error.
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

		// Listen for local broadcasts from the ringtone service.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melreren.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melreren.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for local broadcasts from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melreren.Audio469643.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes what onStart set up: saves an expandable playlist unless a save is already running,
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
	 * views.
	 */
	@Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio469643_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind and disconnect the music service. A bind still waiting for its connection, or
        // whose service disconnected, is unbound too; the cache was bound with the player in
        // onStart.
        if (cacheBound || serviceBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
        }
        if (serviceBound || serviceBinding){
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after a restart.
		titleView = null;

		seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the title colour becomes the accent,
     * and -1 there means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that brings the cache service's records for each playlist track in line with
	 * files on disk and with the player; owner must be set before execute. With a bound player it
	 * also restarts queued downloads, marks stale playing states STOPPED and records the current
	 * track's state; without one only the on-disk check runs. The result says whether anything
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio469643 owner;

	    @Override
	    protected Boolean doInBackground(Void ... params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {

				// Read once per run; with caching disabled every record marked cached is treated
				// as missing.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

				// Bring each tracked item's cache state in line with the files on disk and the player.
				if (owner.audioService != null) {

					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// When the service is on another playlist an empty item is compared, and
					// isCurrentTrack is only used together with isPlayingPlaylist.
					AudioItem audioItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int n = owner.playlist.size();
					// isCancelled is checked on each step so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
                        boolean isCurrentTrack = item.matches(audioItem);

						if (owner.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							// Example: a record marked cached whose file was deleted is set
							// uncached. A DOWNLOADED record whose file is present becomes cached;
							// without the file it goes back to NONE.
							if (cacheItem.cached) {

								// Correct the status if the track isn't still cached.
								if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.path))) {
									owner.audioCacheService.setCached(uri, false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path)) {
									owner.audioCacheService.setCached(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

                                changed = true;
							}

                            CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a QUEUED record is queued again if the item
							// is still downloadable. A PLAYING or STREAMING record that is not the
							// current track of the playing playlist becomes STOPPED.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
								    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
							}
						}

						// Update the current item.
						if (!isPlayingPlaylist || !isCurrentTrack)
							continue;

						// Only the current track of the playing playlist reaches here; its record
						// follows the player: STREAMING or PLAYING while playing, PAUSED when
						// paused, unchanged otherwise.
						if (owner.audioService.isPlaying()) {

							// Update the state to match the service state
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;

						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}

				} else {

					// Without the player only the cached and DOWNLOADED checks run.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (owner.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.cached) {

								// Correct the status if the track isn't still cached.
								if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path))
									continue;
								owner.audioCacheService.setCached(uri, false);
								changed = true;

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path)) {
									owner.audioCacheService.setCached(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
                                changed = true;
							}
						}
					}
				}

			}

	        return new Boolean(changed);
	    }

	    @Override
	    protected void onCancelled() {
	    }

	    /**
	     * Redraws only when the task ran to completion and changed something.
	     */
	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (!isCancelled()) {
	            if (result && owner.playlistView != null) {
	                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts, ignoring them while the service
	 * plays a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this activity's playlist
			if (!isPlayingPlaylist())
				return;

			if ("com.melreren.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melreren.extra.STATE");
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {

                // Preparing: shows the new title and the pause button and blinks the time at 0:00
                // until playback starts.
                case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					startBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Playing ends the blink of Preparing and leaves the elapsed time showing.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					if (blinkController != null)
						blinkController.stop();
					if (currentTimeView != null)
						currentTimeView.setVisibility(View.VISIBLE);
					break;

				case Paused:
					updatePlayButtons(false);
					if (blinkController != null)
						blinkController.stop();
					break;

				// Stopped: resets to 0:00, shows play and blinks; a real title is cleared while
				// the no_track text is left in place.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					startBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;
				}

				// The list is redrawn after every state change so its rows reflect the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); // Update the items and the markers
			}
			else if ("com.melreren.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates move the bar and the label only when the seek bar is known.
				if (seekBar != null) {
					// Update the seek bar
					int pos = intent.getIntExtra("com.melreren.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the now playing title
				String text = intent.getStringExtra("com.melreren.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, a real title already shown is replaced
				// by empty text, matching the Stopped branch.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						   statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTitleText(text);
			}
			else if ("com.melreren.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.melreren.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line.
				String message = intent.getStringExtra("com.melreren.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melreren.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melreren.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the activity
	 * playlist with the persisted modes applied and go to the service; a missing saved playlist
	 * triggers an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service takes the new playlist only if it has none or already plays this one.
				boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null ||
										   audioService.getPlaylist().isSamePlaylist(playlist));

				// serviceUsesPlaylist was taken before the playlist field changes below, so it
				// compares the service with the previous activity playlist.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.PlayOrder shuffleMode = loadShuffleMode();

				// Get the cached playlist with expanded content
				Playlist builtPlaylist = Audio469643_PlaylistManager.getCurrentPlaylist();
				// The manager leaves the loaded playlist in its static slot; an empty slot leaves
				// everything unchanged.
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					// syncServicePlaylist may already hand the playlist over; the step below hands
					// it again to a service that had none or the same one.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// The loaded playlist is written back through the manager, now with the
					// current modes.
					savePlaylist();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are refreshed, and a service paused on this playlist stops the
					// time from blinking.
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.stop();
						}
					}
				}
			} else if ("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: it is built by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handover as for a loaded playlist, without saving, since the expand request
				// already asked the manager to save.
				boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null ||
										   audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.PlayOrder shuffleMode = loadShuffleMode();

				// Get the playlist with expanded content
				Playlist builtPlaylist = Audio469643_PlaylistManager.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the slot held no playlist.
				stopRefreshAnimation();

			} else if ("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.melreren.Audio469643.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Stop the progress animation if expanding failed.
				String stringStatus = intent.getStringExtra("com.melreren.PlaylistManager.extra.STATUS");

				if (stringStatus != null) {
					// valueOf throws for an unknown status name; saving and loading errors leave
					// the spinner as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
