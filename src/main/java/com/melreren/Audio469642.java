/*
 * Shows one fixed audio playlist in a RecyclerView under a control bar with play/pause,
 * previous/next, shuffle, repeat and a seek bar, and offers per-track context actions: set as
 * sound, share, track info and cache downloads. In onStart it binds AudioService for playback and
 * AudioCacheService for cached files, and it unbinds both in onStop. Local broadcasts from the
 * player and from the playlist manager service drive the UI between those points. An expandable
 * playlist is loaded or expanded by the manager service, which hands the result back through its
 * static current playlist plus a broadcast; otherwise the list is built here from resource arrays.
 * Shuffle and repeat modes live in shared preferences and are put back onto every newly loaded or
 * expanded list.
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
 * The activity is its own listener for the control buttons, for row taps (onItemClick) and for row
 * long presses (onCreateContextMenu with a track index), so all three paths end in methods of this
 * class.
 */
public class Audio469642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio"; 
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio469642_activity_title); 
    }

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
    @Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
		
	@Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);        
    }

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isParentReachable()
    {
    	// Reachability of the parent screen is delegated to the shared static helper with the key
    	// "material".
    	return helper.isReachable(this, "material");
    }
    
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Created each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	////////////////////////////////////////////////
    ////// Show track info code
	////////////////////////////////////////////////

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState only while the
     * dialog shows, restored in onCreate (default 0), and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
   
    /**
     * The trackInfo strings are filled by fillStreamTrackInfo or by the tag callback in
     * onPrepareDialog and read back when the info dialog is prepared; a null or empty value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the spinner
     * dialog, which reads it to start the fetch. It is saved as a parcelable, so after recreation
     * onCreate treats a pending fetch like an open dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. It is cancelled in onDestroy and when the spinner dialog is cancelled,
     * and cleared once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Set by the stream task's error callback for the unreachable and bad-page codes and read by
     * shouldFetchMetadata, so that url is skipped on the next request; it is kept across
     * recreation in the saved state.
     */
    volatile String lastBadStreamUrl;
    /**
     * True from the moment info is shown until the dialog's OK button or cancel clears it;
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    
    /**
     * Result of Playlist.isExpandable on the track arrays. When true, the list comes from the
     * manager service, the refresh menu item is kept, onRestart reloads, and onStop saves.
     */
    private boolean playlistExpandable;
    
	/**
	 * True only on a fresh creation not launched from the notification; cleared after the first
	 * attempt to start playback, so rotations and later loads never auto-start.
	 */
	private boolean startPlaybackOnLoad;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * refreshItem is null whenever the menu has no refresh entry. refreshSpinning remembers a spin
     * requested before the menu existed so onCreateOptionsMenu can replay it, and needRefresh
     * decides whether the refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    
    /**
     * Replaced on load, on expand, and by the service's own object when the service already plays
     * the same logical list.
     */
    private Playlist playlist;
    
    /**
     * -1 until onCreate reads it from AppResources; used only to name the app in fallback share
     * texts.
     */
    int appId = -1;
    
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private CacheTask cacheTask;
    
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * A pending sound request: the request code is 1, 2 or 3 for ringtone, notification or alarm,
     * and the track index is the playlist position. Both are -1 when nothing waits on a
     * permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
	/**
	 * Both colours start as white with alpha 0xdf and are replaced by applyThemeColors, which runs
	 * at the end of onCreate and again when the toolbar swatch arrives.
	 */
	private int highlightColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;
	/**
	 * serviceBound turns true in the audio connection callback. serviceBindRequested is true from
	 * bindService until onStop unbinds, which keeps onStart from binding twice while a connection
	 * is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private String statusText;
	/**
	 * Each flag gates one context menu entry both when the menu is built and when an item is
	 * chosen; all are true here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemEnabled = true;
	private AudioService audioService;
	/**
	 * Flipped on every blink tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; task callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when a configuration change retains instance state and cleared again in onPause.
	 */
	private boolean retainingConfig;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority
     * over startPlaybackOnLoad and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * spinner dialog is what starts an info fetch.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Null until cacheConnection connects. Several context actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private boolean cacheBound;
    
    // Brings the cache states of the playlist items in line with the cached files and the playback state
    final class CacheSyncTask extends AsyncTask 
	{
		/**
		 * Set before execute. The background work reads the activity's playlist, cache service and
		 * audio service through this reference.
		 */
		Audio469642 activity;

		@Override
		protected final Object doInBackground(Object... params) 
		{
			// With no playlist or no cache service the task does nothing and reports no change.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Both flags are read once per run; airplaneMode holds
				// CachePolicy.isCacheEnabled() and offlineMode holds
				// CachePolicy.isAutoDownloadEnabled(), and each gates the steps below as named.
				boolean airplaneMode = CachePolicy.isCacheEnabled();
				boolean offlineMode = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// When the service plays another list, playItem is AudioItem.empty(), so no
					// row of this list counts as the playing or paused song.
					boolean isAudioSourcePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playItem = isAudioSourcePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int position=0; position<count && !isCancelled(); position++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String audioId = item.uri;
							boolean isPlayingOrPausedSong = item.matches(playItem);
							// Only entries the cache service already tracks are reconciled;
							// untracked items can still receive a playback state below.
							if (activity.cacheService.isTracked(audioId))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioId);
								if (cacheItem.cached)
								{
									// A cached flag survives only when airplaneMode is on and the
									// file exists. For example, with airplaneMode on but the file
									// deleted, the entry is marked not cached.
									if (!(airplaneMode && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.cacheService.setCached(audioId, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download that is not flagged as cached either
									// becomes cached (flag on and file present) or falls back to
									// NONE; either way the list must redraw.
									if (airplaneMode && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.cacheService.setCached(audioId, true);
									}
									else
									{
										activity.cacheService.setStatus(audioId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With offlineMode on, a QUEUED entry is queued again for
								// download, but only for a downloadable item that is not a live
								// stream.
								if (offlineMode && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isAudioSourcePlaylist || !isPlayingOrPausedSong))
								{
									// A PLAYING or STREAMING state left on a row the service is no
									// longer playing from this list is turned into STOPPED.
									activity.cacheService.setStatus(audioId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The row the service is on gets its state from the service: STREAMING
							// or PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused.
							if (isAudioSourcePlaylist && isPlayingOrPausedSong)
							{
								CacheItem.CacheState playCacheState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playCacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playCacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									playCacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Neither playing nor paused: the row keeps whatever state the
									// steps above left it in, and this step reports no change.
									continue;
								}
								activity.cacheService.setStatus(audioId, playCacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the cached flags are reconciled; no playback
					// states are touched.
					int count = activity.playlist.size();
					for (int position=0; position<count && !isCancelled(); position++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String audioId = item.uri;
							if (activity.cacheService.isTracked(audioId))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioId);
								if (cacheItem.cached)
								{
									if (airplaneMode && activity.isCachedFileAvailable(cacheItem.path))
									{
										// The entry already agrees with the file on disk, so it is
										// skipped without reporting a change.
										continue;
									}
									activity.cacheService.setCached(audioId, false);
								}
								else
								{
									// Uncached entries need work only when their download
									// finished.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (airplaneMode && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.cacheService.setCached(audioId, true);
									}
									else
									{
										activity.cacheService.setStatus(audioId, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a setCached or setStatus call, so changed is
								// true exactly when an entry was rewritten.
								changed = true;
							}
						}
					}
				}
			}
			
			// The result is boxed for the raw AsyncTask and unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result) 
		{
			Boolean changed = (Boolean)result;
			// The adapter redraws only when the task ran to the end, something changed and the
			// list view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    		
	/**
	 * Receives the player's local broadcasts, registered in onStart and unregistered in onStop.
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if (!isPlaybackOfThisPlaylist())
			{
				return;
			}

			if ("com.melreren.broadcast.STATE_CHANGED".equals(action)) 
			{
				String stateName = intent.getStringExtra("com.melreren.extra.STATE");
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf accepts nothing else.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							// Preparing shows the new title at once and resets the seek bar and
							// time to zero before the first position update arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");						
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop, a shown title or error is blanked, but the "no track" text is
						// left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// After every state change the rows redraw so that each row's play state follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else if ("com.melreren.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (seekBar != null)
				{
					// Position defaults to 0 when the extra is absent and is shown both as seek
					// progress and as formatted time.
					int position = intent.getIntExtra("com.melreren.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			} 
			else if ("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String text = intent.getStringExtra("com.melreren.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to "no track". While the service is stopped and the title
				// shows anything other than "no track", incoming text is blanked so the stopped
				// display stays empty.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} 
			else if ("com.melreren.broadcast.TRACK_CHANGED".equals(action)) 
			{
			} 
			else if ("com.melreren.broadcast.ERROR".equals(action)) 
			{
				// Error text replaces the title; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.melreren.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.melreren.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			} 
			else if ("com.melreren.SetRingtoneService.ERROR".equals(action)) 
			{
			} 
		}
	}

	/**
	 * Receives results from the playlist manager service: LOADED and EXPANDED swap in the new
	 * list, NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner when
	 * expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// startPlayback does not start playback; it decides whether the service should
				// adopt the new list, which happens when the service has no list or plays the same
				// logical one.
				boolean startPlayback = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						startPlayback = true;
					}
				}

				// get values that should not be lost by load or expand operation
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				// The loaded list comes from the manager's static holder, not from the intent.
				Playlist loadedPlaylist = Audio469642_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The preference values read just above overwrite whatever modes the loaded
					// object carried.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// Binding before the view refresh aligns the new list's current index with the
					// service's track before the adapter draws the rows.
					bindPlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back through savePlaylist, which also makes it
					// the manager's current list.
					savePlaylist();
					
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Seek bar, times and buttons are refreshed for the new list; blinking resumes
					// if the service is paused on it.
					updatePlaybackUi();

					if (audioService != null && isPlaybackOfThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} 
			else if ("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// No stored list could be used, so the list is expanded from the resource arrays,
				// which also starts the spinner.
				expandPlaylist();
			} 
			else if ("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				boolean startPlayback = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						startPlayback = true;
					}
				}
				
				// get values that should not be lost by load or expand operation
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				// Same hand-over as for a load, but without saving here, because the expand
				// request already asked the manager to save after expanding.
				Playlist expandedPlaylist = Audio469642_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					bindPlaylist(playlist);
					
					refreshPlaylistView();
					updateModeIcons();
					
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not an expanded list came back.
				stopRefreshAnimation();
			} 
			else if ("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			} 
			else if ("com.melreren.Audio469642.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String statusName = intent.getStringExtra("com.melreren.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// needs handling, because only expansion runs the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			} 
		}
	}

	// Hands the given playlist to the audio service, taking over its current track if it plays the same list
	private void bindPlaylist(Playlist newPlaylist)
	{
		// Does nothing while the service is unbound or when no list is given.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a list simply receives the new one; there is no track to carry
			// over.
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service holds a list object other than the current field and that list
				// is a different playlist, the method returns and the service keeps playing its
				// own list untouched.
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service list's current index is reused only while it still points at the
					// item the service is playing. Otherwise the playing item is searched in the
					// new list, first as an item and then by uri. Example: the index points at A
					// while B plays, and B sits at 5 in the new list, so 5 is used.
					int trackToBindToPlaylist = servicePlaylist.getCurrentIndex();
					if (trackToBindToPlaylist == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackToBindToPlaylist), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							trackToBindToPlaylist = newPlaylist.indexOf(playingItem);
							if (trackToBindToPlaylist == -1)
							{
								trackToBindToPlaylist = newPlaylist.indexOf(playingItem.uri);
							}
						}
						else
						{
							trackToBindToPlaylist = -1;
						}
					}
					// An index that could not be found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackToBindToPlaylist))
					{
						newPlaylist.setCurrentIndex(trackToBindToPlaylist);
					}
				}
				// The service's playback state is copied onto the list so savePlaybackState can
				// store it by name.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			// The service always ends up holding the given list, and its start index is reset to
			// 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		// Needed by the receiver registration in onStart, which runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        this.setToolbarTitle(R.string.Audio469642_activity_title);
    	
    	// The control bar is inflated into the stub. NO_ID keeps the inflated root's own id
    	// instead of replacing it with the stub's.
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null)
    	{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

    	// Buttons are found once and cached; the activity handles all six control clicks in
    	// onClick.
    	if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setOnClickListener(this);

    	if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setOnClickListener(this);

    	ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
        // A fixed-size RecyclerView does not relayout itself when item contents change; the rows
        // scroll through a vertical LinearLayoutManager.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        
        if (appId == -1)
			appId = AppResources.getAppId(this);		

        boolean trackInfoActive;
        // Track info counts as active when the dialog was showing or a fetch was pending. In that
        // case an expandable list is reloaded at once below.
        if (savedInstanceState != null) 
        {
        	trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoActive;
        	lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackItem != null)
        	{
        		trackInfoActive = true;
        	}

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		// The saved title text is shown again right away, before the service reconnects.
        		setTrackTitle(statusText);
        	}
        	
        	// The spin state saved under "StartProgressWhenActionReady" is replayed once the menu
        	// is built.
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	trackInfoActive = false;
        }
        
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
        	// A track from the launching intent is played once the list and the service are both
        	// ready. A launch from the notification suppresses the default auto-start.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Auto-start applies only to a fresh creation. Example: after a rotation
        // savedInstanceState is non-null, so nothing restarts.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;
        
        // While the manager is still loading or expanding, its broadcast will deliver the list, so
        // nothing is built here.
        if (!Audio469642_PlaylistManager.isLoadingOrExpanding(this))        	
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469642_track_types, R.array.Audio469642_track_files);
			if (playlistExpandable)
			{ 
				needRefresh = true;
	
				// 24 × 60 × 60000 = 86,400,000 ms, one day, the same value onRestart passes as a
				// literal.
				long maxPlaylistAgeMilliseconds = 24 * 60 * 60000; 
				if (showingTrackInfo || trackInfoActive)
				{
					// reload now while track info is being shown or fetched
					maxPlaylistAgeMilliseconds = 0;
				}
				// Asynchronous: the list arrives later through a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(maxPlaylistAgeMilliseconds);
			}
			else
			{ 
				// A list that needs no expansion is built synchronously from the four resource
				// arrays. Its id is the activity class name, as in expandPlaylist, so both paths
				// produce the same id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio469642/playlist_891018_700909_469642";
				Playlist.PlaylistBuilder created = builder.withResources(this, R.array.Audio469642_track_files, R.array.Audio469642_track_titles, 
						R.array.Audio469642_track_descriptions, R.array.Audio469642_track_types);
				created.expandMode = Playlist.ExpandMode.AUTOMATIC;
				created.playOrder = getShuffleMode();
				created.repeatMode = getRepeatMode();
				created.id = this.getClass().getName();
				playlist = created.build();
				
				// If the service is already bound, this may start playback right away.
				refreshPlaylistView();
			}
    	}
        else
        {
        	// On a fresh creation the flags are worked out even though the manager is busy. After
        	// recreation they were already restored from the bundle.
        	if (savedInstanceState == null)
        	{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio469642_track_types, R.array.Audio469642_track_files);
				needRefresh = playlistExpandable;
        	}

			if (Audio469642_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
        }
        
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	this.displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
	}

	private void loadPlaylist(long maxPlaylistAgeMilliseconds)
	{
		// MAX_AGE_MILLISECS passes the age limit to the manager: 0 when track info was in
		// progress, and one day otherwise.
		Intent intent = new Intent("com.melreren.Audio469642.PlaylistManager.action.LOAD", null, this, Audio469642_PlaylistManager.class);
		intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469642_playlist.json");
		intent.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
		startService(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		// An info fetch still running is cancelled so its callback finds no pending task.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		this.pendingTrackItem = null;
		
		// Dropping the reference stops later code from driving a service this activity no longer
		// uses.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
    	// Share is forced onto the action bar with its own icon when enabled, and removed from the
    	// menu otherwise.
    	if (shareItemEnabled)
    	{
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null)
    		{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null)
	    		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
			}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	// The refresh entry exists only for expandable lists. A spin requested before the menu
    	// existed starts now that the item can be found.
    	if (needRefresh)
    	{
	    	this.refreshItem = menu.findItem(R.id.refresh);
	    	if (refreshSpinning)
	    	{
	    		startRefreshAnimation();
	    	}
    	}
    	else
    	{
    		// With no item, start and stop of the spinner only record the flag.
    		this.refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item not handled below falls through to the base class, whose answer becomes the
		// result.
		boolean handled = false;
		int id = item.getItemId();
		switch (id)			
		{
			case R.id.goto_current_track:
			{
				// This entry always answers with the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// The scroll position and player state are stored before the list is rebuilt by
				// the expand.
				savePlaybackState();
				expandPlaylist();
				handled = true;
			}
			break;

			case R.id.repeat_mode_all:
			{
				// The repeat entries do nothing and fall to the base class while no playlist
				// exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			 
			case R.id.share:
			{
				// The share text is built from the service when it has a prepared track:
				// "listening to" with its now-playing text, then a space and the item uri for web
				// items. Otherwise it comes from the list's current item, and as a last resort it
				// names the app.
				String text = "";
				if (this.audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isWebUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				}
				else if (this.playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppResources.getAppName(this, appId));
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			}
			break;

			case R.id.stop:
				// Stop is sent to the service as its own stop action; without a service the item
				// is still reported as handled.
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}
		
		if (!handled)
		{
			// Handled items return true; for the rest, the base class decides.
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) 
	{
		// The mode is applied to the service, the local list, the icon and the REPEAT_MODE
		// preference, in that order. The toast appears only for a non-empty message, which the
		// repeat button passes and the menu does not.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the value before returning, so the next getRepeatMode call reads
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) 
	{
		// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted, and
		// ALL_TRACKS the plain icon highlighted. Any other value gets the dimmed plain icon and
		// returns early.
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) 
	{
		// Choosing SHUFFLE reshuffles the local list every time it is chosen.
		if (playlist != null)
		{
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.playOrder = shuffleMode;
			// The service list takes the same order setting. It is reshuffled only when there is
			// no local list or its order differs from the local one, so a service list that
			// already matches is not shuffled a second time.
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE 
					&& (this.playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) 
			{
				audioPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) 
	{
		// SHUFFLE keeps the current drawable and only highlights it; SEQUENTIAL and unknown values
		// get the plain shuffle icon dimmed.
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the persisted modes; used after the service connects and after
	 * a load or expand.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio items in both submenus are checked to match the persisted modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				int id;
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				
				MenuItem checkedItem = menu2.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = menu2.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions, such as the -1 a RecyclerView reports for no position, are ignored.
		if (trackIndex < 0)
		{
			return;
		}
		playTrackAt(trackIndex);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// No menu is built for a missing list or an index outside it.
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		AudioItem listViewItem = playlist.getItem(trackIndex);
		if (listViewItem != null)
		{
			menu.setHeaderTitle(listViewItem.title);
	
			final int TRACK_INFO = 6;
			// Each entry's group id selects the action and its item id carries the track index;
			// onContextItemSelected reads both back.
			menu.add(TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone radio.
		if (ringtoneMenuEnabled && hasPhoneService())
		{
			final int SET_RINGTONE = 1;
			menu.add(SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled)
		{
			final int SET_NOTIFICATION = 2;
			menu.add(SET_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmMenuEnabled)
		{
			final int SET_ALARM = 3;
			menu.add(SET_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			final int SHARE_TRACK = 4;
			menu.add(SHARE_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}

		// The cache entries use the groups 11, 12, 13, 18 and 19 of onContextItemSelected.
		if (listViewItem != null && listViewItem.isDownloadable() && !listViewItem.type.isLiveStream())
		{
			menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_cache_and_play);
			menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_reset_position);
			menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_cached);
		}
	}

	/**
	 * Null views are ignored; each branch matches a control bar id.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}
			// Play hands this list to the service before sending the play action with the list's
			// current index. The index is 0 when there is no list and may be -1 when no track is
			// current.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null)
			{
				trackIndex = playlist.getCurrentIndex();
			}
			intent.putExtra("com.melreren.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
			startService(intent);
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;
			Intent intent = new Intent(
					audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;
			Intent intent = new Intent(
					audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			// When the service is not playing this list, previous only moves the local current
			// index and redraws the rows; otherwise the service gets its previous action.
			if (!isPlaybackOfThisPlaylist())
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				playlist.previous();

			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    {
			    	adapter.notifyDataSetChanged();
			    }
			}
			else
			{
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.next)
		{
			// Next mirrors previous: a manual advance of the local list when it is not what the
			// service plays, otherwise the service's next action.
			if (!isPlaybackOfThisPlaylist())
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.advance(Playlist.AdvanceReason.MANUAL);

			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    {
			    	adapter.notifyDataSetChanged();
			    }
			}
			else
			{
				Intent intent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.PlayOrder shuffleMode = getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new state in
			// a toast.
			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a toast names each
			// step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() 
	{
		// Preferences come first, with OFF as the default when nothing is stored, so the fallbacks
		// run only when no preferences object is returned. Example: a stored "ONE_TRACK" yields
		// ONE_TRACK.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Stored values are written with name(), so valueOf reads back the same constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.PlayOrder getShuffleMode() 
	{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		Playlist.PlayOrder shuffleMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlayOrder.valueOf(shuffleModeString);
		}
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = playlist.playOrder;
			}
			else if (this.audioService != null)
			{
				shuffleMode = audioService.getPlayOrder();
			}
			else
			{
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void applyThemeColors(int paletteColor)
	{
		// -1 means no palette colour: the highlight is then the text colour of the toolbar theme,
		// and it stays unchanged when no toolbar theme is set. Since -1 is also the int for opaque
		// white, a palette white is treated the same way.
		if (paletteColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		}
		else
		{
			highlightColor = paletteColor;
		}
		// dim starts as the highlight and is replaced by the theme's inactive variant when a
		// toolbar theme exists.
		dimColor = highlightColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), highlightColor);
		}

    	// Play, pause, previous, next and the time and title texts take the highlight colour;
    	// shuffle and repeat start dimmed until updateModeIcons recolours them by mode.
    	ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null)
    	{
    		play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null)
    	{
    		pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}
    	
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		
    	ImageView prev = (ImageView) findViewById(R.id.prev);
    	if (prev != null)
    	{
    		prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView next = (ImageView) findViewById(R.id.next);
    	if (next != null)
    	{
    		next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffle != null)
    	{
    		shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    	}

    	ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeat != null)
    	{
    		repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    	}
    	
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
	}
	
	private void startRefreshAnimation() 
	{
		// With the menu item present the spinner expands now and the flag stays false. Without it,
		// the flag records the request so onCreateOptionsMenu can replay it.
		boolean spinNow = true;
		if (refreshItem != null)
		{
			spinNow = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		this.refreshSpinning = spinNow;
	}

	private void stopRefreshAnimation() 
	{
		// Collapsing is skipped without a menu item, but the pending flag is always cleared.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		this.refreshSpinning = false;
	}

	private void expandPlaylist() 
	{
		// The application context is used for the service intent.
		Intent intent = new Intent("com.melreren.Audio469642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469642_PlaylistManager.class);
		// The manager's current list is first set to a list carrying only folder, modes and id;
		// the manager fills it from the resource ids in the intent and saves it because
		// SAVE_AFTER_EXPANDING is set.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio469642/playlist_891018_700909_469642";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio469642_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469642_track_files);
		intent.putExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469642_track_titles);
		intent.putExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469642_track_descriptions);
		intent.putExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469642_track_types);
		intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469642_playlist.json");			
		intent.putExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() 
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once with this activity as context, click listener and context
		// menu listener, and afterwards only receives the new list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469642));
		}
		else
		{
		    PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioAdapter != null)
			{
				audioAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The scroll position saved by savePlaybackState under "listIndex" is restored, or row
			// 0 when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		
		// Auto-start needs both the list and the service; if either is missing, the audio
		// connection callback tries later.
		if (playlist == null)
			return;
		if (audioService == null)
			return;
		
		// An explicit track wins over the default auto-start. Playback starts only when the
		// service is stopped or paused on another list. Example: paused on this list, nothing is
		// restarted.
		if (autoPlayTrack >= 0)
		{
			boolean isAudioSourcePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped() || (audioService.isPaused() && !isAudioSourcePlaylist)))
			{
				playTrackAt(autoPlayTrack);
			}
			
			autoPlayTrack = -1;
		}
		else
		{
			if (!startPlaybackOnLoad)
				return;
			boolean isAudioSourcePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped() || (audioService.isPaused() && !isAudioSourcePlaylist)))
			{
				playTrackAt(0);
			}
		}
		
		// Reached after either start path, so the default auto-start is attempted at most once.
		startPlaybackOnLoad = false;
	}

    private SharedPreferences getAudioPreferences() 
    {
    	// Modes live in this named preferences file, while the scroll position and player state go
    	// to the activity's own getPreferences file.
    	return getSharedPreferences("com.melreren.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
			// 50 is the request code used when opening the write-settings screen. If writing is
			// now allowed, the pending sound request continues with the storage permission step;
			// otherwise it is dropped.
			case 50:
			{
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean canWriteSettings() 
	{
		// Before API 23 no runtime write-settings check exists, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(
	        int requestCode, String permissions[], int[] grantResults) {
	    // Request codes 1, 2 and 3 match the ringtone, notification and alarm context groups. The
	    // pending track index recorded before the request picks the track.
	    switch (requestCode) {
			case 1:
			{
		        // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
			}
			break;
	
			case 2:
			{
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
			}
			break;
			
			case 3:
			{
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
			}
			break;
			
	        default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
	    }
	    
    	// The pending request is cleared after every result, granted or not, including codes
    	// handled by the base class.
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}
	
	@Override
    public void onBackPressed()
    {
   		super.onBackPressed();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	// Only expandable lists are refreshed on restart: an EXPANDED status expands again, and a
    	// SAVED status reloads the stored list if it is at most one day old; any other status does
    	// nothing.
    	if (playlistExpandable)
    	{
    		AdHelper.resume();
    		PlaylistStatus status = Audio469642_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    			loadPlaylist(86400000L);
    		}
    	}
    }
    
	@Override
	protected void onPause() 
	{
		super.onPause();
        
		// The scroll position and player state are stored every time the activity leaves the
		// foreground.
		savePlaybackState();
		
        retainingConfig = false;
	}
			
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// A pending fetch item is saved so onCreate can treat the info request as still active.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Scroll is captured only while the dialog shows; otherwise the key is absent and onCreate
		// reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					this.trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	private void savePlaybackState() 
	{		
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Player state by enum name and the current index are stored only when a
						// list exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks a configuration change before the base class retains its state.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();

		// The ad is loaded again into the content ad container after the delayed signal.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() 
	{
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
    	// -1 means the swatch gave no primary colour, so the control bar background is left alone.
    	// The text colour is always passed on, and -1 there falls back to the toolbar theme.
    	boolean changeSystemColors = (primaryColor != -1);
    	if (changeSystemColors)
    	{
    		this.toolbarColor = primaryColor;
    		LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (controlsLayout != null)
    		{
    			controlsLayout.setBackgroundColor(this.toolbarColor);
    		}
    	}
    	applyThemeColors(textColor);
    }

    ////////////////////////////////////////////////
    ////// Show track info code
	////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem item)
    {
    	// Details go in parentheses after the title, comma separated. Example: artist "A" with
    	// year "Y" gives "T (A, Y)"; album "B" with year gives "T (B, Y)"; only a year gives "T
    	// (Y)".
    	String text = "";
    	if (item != null)
    	{
    		String title = item.title;
    		if (title != null && title.length() > 0)
    		{
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear)
    			{
    				String details = title + " (";
    				if (hasArtist)
    				{
    					details += artist;
    					if (hasAlbum)
    						details += ", " + album;
    					if (hasYear)
    						details += ", " + year;
    				}
    				else if (!hasAlbum)
    				{
    					if (hasYear)
    						details += year;
    				}
    				else
    				{
    					details += album;
    					if (hasYear)
    						details += ", " + year;
    				}
    				title = details + ")";
    			}
    			// For web items the uri is appended after a space; a title-less item uses its uri
    			// alone. The result is always wrapped in the "listening to" string.
    			text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
    		}
    		else
    		{
    			String url = item.uri;
    			if (url != null && url.length() > 0)
    			{
    				text = item.uri;
    			}
    		}
    	}
    	return getString(R.string.listening_to, text);
    }

    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact object counts as "no
		// stream info".
		if (streamInfo != null && streamInfo != StreamInfo.empty()) 
		{
			String newline = System.getProperty("line.separator");
			// A current song title is appended after a blank line under the item title. The status
			// section lists online state, listener counts, peaks, maximum and bitrate, one per
			// line.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
			shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline 
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) 
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) 
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) 
					+ newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Stream info has no tags, so artist, album and year are blank and their sections are
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }
    
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
    	// The pending task and item are cleared first, so a later spinner cancel finds nothing to
    	// cancel.
    	pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
        	// Posting moves the dialog work onto the UI thread, whichever thread the task callback
        	// runs on; the spinner is removed before the info dialog is shown.
        	handler.post(new Runnable() 
        	{
        		@Override
	    		public void run() 
	    		{
	    			removeDialog(DIALOG_GETTING_TRACK_INFO);
	    			fillStreamTrackInfo(item, streamInfo);
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(DIALOG_SHOW_TRACK_INFO);
	    		}
        	});
		}
    }
    
    private boolean shouldFetchMetadata(String url)
    {
		// A null url is never fetched, and a url that failed before with an unreachable or
		// bad-page code is skipped.
		return (url != null && !url.equals(lastBadStreamUrl));
    }

	@Override
    protected Dialog onCreateDialog(int id) 
    {
    	switch (id) 
    	{
    		case DIALOG_SHOW_TRACK_INFO:
			{
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            { 
		            	@Override
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		        			// Both dismissing paths, OK and cancel, clear the showing flag so
		        			// rotation does not reopen the dialog.
		        			showingTrackInfo = false;
		                } 
		            }) 
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
						@Override
		        		public void onCancel(DialogInterface dialog) 
		        		{
							showingTrackInfo = false;
		        		}
		            })
		            .create();
			}
			
			// for track info spinner
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and forgets the pending item,
				// so no info dialog follows.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			}

			default:
				return super.onCreateDialog(id);
    	}
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);

    	switch (id) 
    	{
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Runs on every showDialog call. Nothing is filled unless info is meant to be
				// showing and the view exists.
				if (!showingTrackInfo)
					break;
				
			   	if (trackInfoView == null)
					break;

				TextView text;
				View heading;
				View line;

				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title = trackInfoTitle;
					// An empty title is shown as "track has no title".
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					text.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream status, description) has a heading, a
				// divider and a text, and all three are shown or hidden together depending on
				// whether the value is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{ 
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{ 
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{ 
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{ 
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{ 
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Scrolling is posted so it runs after the dialog has laid out its
							// text; the offset is restored only when a description exists.
							scroll.post(new Runnable() 
							{
								@Override
								public void run() 
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
    		
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing the spinner starts the fetch for the pending item: stream info for
				// live streams, and tags read from an asset or a url for everything else.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// the same url as before is not fetched again
						if (shouldFetchMetadata(item.uri))
						{
							pendingTrackItem = item;
							// On success the info dialog replaces the spinner.
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
							{
								@Override
								public void onLoaded(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only codes -1 and -3 (no server, or no 7.html page) keep the
									// url, so that it is not fetched again.
									if (code == StreamInfoTask.ERROR_UNREACHABLE
											|| code == StreamInfoTask.ERROR_BAD_PAGE)
									{
										lastBadStreamUrl = url;
									}
								}
							});
							pendingTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						// A url marked bad earlier skips the network and shows the item's own
						// fields at once.
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					pendingTrackItem = item;
					DialogCallback callback = new DialogCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// Without tags, artist, album and year are blank.
							String title = info != null ? info.title : null;
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// Tag values win over item fields; a tag title that is missing or
							// empty falls back to the item title, and the description always comes
							// from the item.
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					};

					// Assets are opened relative to the playlist folder when one is set, for
					// example folder "F" with uri "a.mp3" opens "F/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);	
						pendingTask = assetTask;
						try 
						{
							String filename = item.uri;
							String path = playlist.folder;
							if (path != null && !"".equals(path))
								filename = path + "/" + filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							return;
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still produces an info dialog, filled
							// from the item alone.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillStreamTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					// Any other item has its tags read from its uri.
					UrlInfoTask fileTask = new UrlInfoTask(callback);
					pendingTask = fileTask;
					fileTask.execute(new String[]{item.uri});
					return;
				}

				// With no pending item the spinner is removed and a toast reports that no info
				// could be fetched.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio469642.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

    /**
     * Updates the seek bar and current time from the service position, then runs again after 1000
     * ms for as long as the service is playing, so the loop stops by itself on pause or stop.
     */
    Runnable progressRunnable = new Runnable() 
    {
    	@Override
        public void run() 
        {
            if (audioService == null)
            	return;
            
            if (seekBar != null) 
            {
            	int position = audioService.getPosition();
            	// -1 means the service reports no position; the time then reads 0:00.
            	if (position != -1)
            	{
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
            	}
            	else
            	{
	                seekBar.setProgress(position);
	                setCurrentTime("0:00");
            	}
                if (audioService.isPlaying())
                {
                	seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    
    /**
     * The text view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String time) 
    {
		if (timeCurrentView == null)
		{
	    	timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
    
    private void setTotalTime(String time) 
    {
		if (timeTotalView == null)
		{
	    	timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

    private void resetSeekBar()
    {
    	// The seek bar is looked up again when onStop has cleared it.
    	if (seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null)
    		seekBar.setProgress(0);
    	setCurrentTime("0:00");
    }

    // Toggles the current time display to blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() 
    {
    	@Override
        public void run() 
        {
        	if (timeCurrentView == null)
        		return;
    		if (blinkVisible)
    			timeCurrentView.setVisibility(View.VISIBLE);
    		else
    			timeCurrentView.setVisibility(View.INVISIBLE);
    		blinkVisible = !blinkVisible;
        }
    });

    private void startBlinking()
    {
    	if (blinker != null)
    	{
    		blinker.start();
    	}
    }

	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // On connect the cache service is pointed at the shared cache file and merged with
            // this activity's own file, then a sync brings every row's cache state in line with
            // the files and the player.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            
            cacheService.loadAndMerge("Audio469642_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469642.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) 
        {
            cacheBound = false;
            
            // Only the flag and cacheTask are cleared on disconnect; onStop still unbinds.
            cacheTask = null;
        }
    };
	
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
    	@Override
        public final void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // The UI is refreshed first so the seek bar, times and buttons match the service
            // state; a pause on this list starts blinking.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaybackOfThisPlaylist()
            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
            	startBlinking();
            }

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays the same logical list, the activity adopts
					// the service's object, so rows follow the very list the service advances.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no list, or an empty one, receives this activity's list
					// without auto-play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Both this callback and refreshPlaylistView can start the first track. Each
				// clears autoPlayTrack and startPlaybackOnLoad, so whichever finds both playlist
				// and service present starts playback, and it happens once. Like
				// refreshPlaylistView, it starts only a service that is stopped, or paused on a
				// different playlist.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (idle)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					if (idle)
					{
						playTrackAt(0);
					}
					startPlaybackOnLoad = false;
				}
			}
            
			// Icons always follow the persisted modes, whether or not a list exists.
			updateModeIcons();
        }

    	@Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private boolean isPlaybackOfThisPlaylist() 
	{
		// The single test used across the activity for whether playback controls and broadcasts
		// concern this list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private boolean isCachedFileAvailable(String path)
    {
    	// A cached file counts as available only while the cache service is bound and a non-empty
    	// path exists on disk.
    	return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.melreren.Audio469642.PlaylistManager.action.SAVE", null, this, Audio469642_PlaylistManager.class);
		saveIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", "Audio469642_playlist.json");			
		// The manager reads the list to save from its static holder, so it is set before the SAVE
		// request starts.
		Audio469642_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound once per start. The cache binding is tied to the same guard,
		// which is why onStop unbinds the cache whenever a bind was requested.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.melreren.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.melreren.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so starts and stops stay paired.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.melreren.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.melreren.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.melreren.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.melreren.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
    	
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.melreren.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melreren.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);		
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.melreren.Audio469642.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
        
        // Without a bound service this shows the disabled "no track" state until the connection
        // callback runs.
        updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable)
		{
			if (!Audio469642_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection, or whose service disconnected, is unbound too;
		// the cache was bound with the player in onStart.
		if (cacheBound || serviceBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
        // The cached views are dropped so the next lookup finds the current views.
        this.trackTitleView = null;

        if (this.seekBar != null)
        {
	        this.seekBar = null;
        }
        
		// The spinner is collapsed and its flag cleared on every stop.
		stopRefreshAnimation();
	}

    private void playTrackAt(int index) 
    {
    	if (playlist != null)
    	{
    		// The local current index moves even when no service is bound, so the row selection
    		// still follows the tap.
    		playlist.setCurrentIndex(index);
    	}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// Nothing is played when the adapter has no item at that position or the service is
			// missing.
			item = (AudioItem)adapter.getItem(index);
		}
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// The play action is sent to the service together with the track index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melreren.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			
			// An unbound service is bound with the same play intent; otherwise the UI is refreshed
			// at once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
    private void stopBlinking() 
    {
    	// Blinking can only stop once the time view is known; the view is then forced visible so
    	// it is not left hidden mid-blink.
    	if (blinker != null && timeCurrentView != null)
    	{
	    	blinker.stop();
	    	timeCurrentView.setVisibility(View.VISIBLE);
    	}
	}
    
    private void setTrackTitle(String title) 
    {
   		// statusText is stored before the view lookup, so the text survives even without a view
   		// and is kept in the saved instance state.
   		statusText = title;
		if (trackTitleView == null)
		{
	    	trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
    
    private void updatePlaybackUi() 
    {
		// The seek bar is looked up again on every call, so it works after onStop cleared it.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
        	return;

        if (audioService != null && isPlaybackOfThisPlaylist())
        {
	        this.seekBar.setEnabled(true);
			if (audioService.isPrepared()) 
			{
				this.seekBar.setMax(audioService.getDuration());
				// A title already shown is kept; only a missing one or the "no track" text is
				// replaced with the service's now-playing text.
				if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
	
				int position = audioService.getPosition();
				if (position != -1)
				{
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// Duration -1 shows 0:00 as the total time.
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
	
				if (audioService.isPlaying())
				{
					// Starts the polling loop that keeps the seek bar moving while playing.
					this.seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else 
			{
				this.seekBar.setProgress(0);
			}
			
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStartTrackingTouch(SeekBar bar) 
				{
				}
		
				@Override
				public void onStopTrackingTouch(SeekBar bar) 
				{
				}
		
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) 
				{
					// only react to user input, not to programmatic progress updates
					if (fromTouch && audioService != null)
					{
						if (isPlaybackOfThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			
			// Pause shows only while playing; updatePlayPauseButtons also requires this list to be
			// the one playing.
			updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
	        // When another list or no service plays, the bar is disabled and reset, and the rows
	        // redraw without a playing track.
	        this.seekBar.setEnabled(false);
        	this.seekBar.setProgress(0);
        	updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
        }
	}
    
	private void updatePlayPauseButtons(boolean playing) 
	{
		// Example: playing=true while the service plays another list still shows Play, so a tap
		// here switches the service to this list.
		boolean showPause = playing && isPlaybackOfThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean hasPhoneService() 
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE disables
		// ringtone features.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSoundWithPermission(int requestCode, int trackIndex) 
	{
		// The request is recorded first so the permission callbacks know which sound type and
		// track to finish.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;		
		
		if (ContextCompat.checkSelfPermission(this, 
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) 
		{
			// When a rationale should be shown, a dialog explains the request and asks again only
			// on OK, using the pending code so the result matches groups 1 to 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Explain the request first, then ask again if the user agrees
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
				                ActivityCompat.requestPermissions(Audio469642.this,
				                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                        pendingRequestCode);
				                break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
				            	pendingRequestCode = -1;
				            	pendingTrackIndex = -1;
				            	break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
		            	pendingRequestCode = -1;
		            	pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this,
                     new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     requestCode);
			return;
        }

		// Permission is already granted, so the sound is set at once and the pending request is
		// cleared.
		switch (requestCode)
		{
	        case 1:
	        	setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	        	break;
	
	        case 2:
	        	setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        
	        case 3:
	        	setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	        	break;

	        default:
	        	break;
		}
        
        // Permission has already been granted
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Only the three RingtoneManager types used by the context menu are accepted; anything
		// else throws.
		switch (type)
		{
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

	private void setAsSound(int trackIndex, int type) 
	{
		// Setting fails with a toast when external storage is not mounted, there is no list, the
		// index is invalid, the item is a live stream, or a ringtone is wanted on a device without
		// a phone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null)
		{
	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex))
		{ 
			item = this.playlist.getItem(trackIndex);
		}
		if (item == null)
		{
	    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    	return;
		}

		if (item.type.isLiveStream())
		{
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the sound type; its result
		// broadcasts are received by SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.melreren.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.melreren.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.melreren.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) 
	{
		// The request is recorded first; OK opens the system write-settings screen for this app
		// with request code 50, which onActivityResult picks up.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melreren"));
						startActivityForResult(intent, 50);
	                	break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
		            	pendingRequestCode = -1;
		            	pendingTrackIndex = -1;
		            	break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) 
	{
		// The same click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// The item id is the track index set in onCreateContextMenu; -1 means the item came from
		// elsewhere and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1: // ringtone
            	if (ringtoneMenuEnabled)
            	{
	            	// Setting a sound needs write-settings access first; without it the
	            	// write-settings screen is requested, and the flow continues in
	            	// onActivityResult.
	            	if (canWriteSettings())
	            	{
						setAsSoundWithPermission(1, trackIndex);
	            	}
	            	else
	            	{
						requestWriteSettingsPermission(1, trackIndex);
	            	}
            	}
	        	return true;
	        	
			case 2: // notification 	
            	if (notificationMenuEnabled)
            	{
	            	if (canWriteSettings())
	            	{
			        	setAsSoundWithPermission(2, trackIndex);
	            	}
	            	else
	            	{
						requestWriteSettingsPermission(2, trackIndex);
	            	}
            	}
	        	return true;
	        	
			case 3: // alarm	            	
            	if (alarmMenuEnabled)
            	{
	            	if (canWriteSettings())
	            	{
			        	setAsSoundWithPermission(3, trackIndex);
	            	}
	            	else
	            	{
	        			requestWriteSettingsPermission(3, trackIndex);
	            	}
            	}
	        	return true;
	        	
			case 4: // share track
            	if (shareMenuEnabled)
            	{
        			Intent shareIntent = null;
        			if (this.playlist != null)
        			{
        				AudioItem item1 = this.playlist.getItem(trackIndex);
        				if (item1 != null)
        				{
	        				// The track's "listening to" text is shared as plain text; a missing
	        				// list or item gives an error toast instead.
	        				String text = buildNowPlayingText(item1);
	        				if (text.length() == 0)
	        				{
	        					text = getString(R.string.listening_to, AppResources.getAppName(this, appId));
	        				}
    	        			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    					shareIntent.setType("text/plain");
	    					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        				}
        				else
        				{
        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				}
        			}
        			else
        			{
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
        			
        			if (shareIntent != null)
        			{
        				startActivity(shareIntent);
        			}
            	}
            	return true;
	        	
			case 6: // track info					
        		if (playlist != null)
        		{
    				AudioItem item1 = playlist.getItem(trackIndex);
    				if (item1 != null)
    				{
    					// The spinner dialog below starts the actual fetch in onPrepareDialog,
    					// using the pending item set here.
    					item1.type.isLiveStream();
    					pendingTrackItem = item1;
    					showDialog(DIALOG_GETTING_TRACK_INFO);
    				}
        		}
        		return true;
        		
			case 11: // download and play
            	if (this.playlist != null)
            	{
    				AudioItem item1 = this.playlist.getItem(trackIndex);
    				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
    				{
						// Each PendingIntent gets its own request code from UniqueIds, so play
						// intents for different downloads stay separate objects.
						int pendingId = UniqueIds.next();
						Playlist activePlaylist = this.playlist;
						String customTitle = item1.title;
						
						Intent playIntent = new Intent("com.melreren.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melreren.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.melreren.extra.PLAYER_TYPE", 0);
						if (activePlaylist != null)
						{
							playIntent.putExtra("com.melreren.extra.PLAYLIST_ID", activePlaylist.id);
						}
						// The play intent carries the playlist id, the manager's action prefix, an
						// optional title and a PendingIntent that reloads the stored playlist, so
						// the service can start the track once the download completes.
						playIntent.putExtra("com.melreren.extra.PLAYLIST_MANAGER_PREFIX", Audio469642_PlaylistManager.getActionPrefix());
						if (customTitle != null && !customTitle.isEmpty())
						{
							playIntent.putExtra("com.melreren.extra.TITLE", customTitle);
						}
						Intent playlistLoadIntent = Audio469642_PlaylistManager.createLoadIntent(this, "Audio469642_playlist.json");
						playIntent.putExtra("com.melreren.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0));
						PendingIntent cachePending = PendingIntent.getService(this, pendingId, playIntent, 0);
						if (cachePending == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();	
							return true;
						}

						// The bound cache service takes the download directly. Otherwise a
						// DOWNLOAD intent with AUTOPLAY and the same play PendingIntent is sent to
						// start it.
						if (cacheService != null)
						{
							cacheService.download(item1.uri, false, true, cachePending);
						}
						else
						{
							Intent downloadIntent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melreren.extra.FROM_URI", item1.uri);
							downloadIntent.putExtra("com.melreren.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.melreren.extra.AUTOPLAY_INTENT", cachePending);
							startService(downloadIntent);
						}
    				}
            	}
            	return true;
            	
			case 12: // download
            	if (this.playlist != null)
            	{
    				AudioItem item1 = this.playlist.getItem(trackIndex);
    				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
    				{
            			// A download without auto-play: queued on the bound service, or requested
            			// through an intent when it is not bound.
            			if (cacheService != null)
            			{
	    					cacheService.enqueueDownload(item1.uri);
            			}
            			else
            			{
	    					Intent downloadIntent = new Intent("com.melreren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					downloadIntent.putExtra("com.melreren.extra.FROM_URI", item1.uri);
	    					downloadIntent.putExtra("com.melreren.extra.AUTOPLAY", false);
	    					startService(downloadIntent);
            			}
    				}
            	}
            	return true;
            	
			case 13:
            	// Cancelling needs the bound cache service; otherwise nothing happens.
            	if (this.playlist != null && cacheService != null)
            	{
    				AudioItem item1 = this.playlist.getItem(trackIndex);
    				if (item1 != null)
    				{
		            	cacheService.cancelDownload(item1.uri);
    				}
            	}
            	return true;
            	
			case 14: // stream item
			case 15: // play this track
				playTrackAt(trackIndex);
		        return true;
		        
			case 16: // pause
	        	// Pause and stop act only when the service plays this list and the chosen row is
	        	// its current track.
	        	if (audioService != null && playlist != null
	        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
		        {
	        		audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
	        		
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
		        }
	        	return true;
	        
			case 17: // stop
	        	if (audioService != null && playlist != null
	        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
		        {
	        		audioService.startIndex = 0;
	        		audioService.setAutoPlay(false);
	        		
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		        }
	        	return true;
	        
			case 18: // rewind to start
	        	if (audioService != null && playlist != null)
	        	{
	        		boolean doIt = false;
	        		
	        		// For the track the service is playing, the player seeks to 0 and the saved
	        		// cache progress is reset. For any other track only the saved progress is
	        		// reset, which needs the cache service.
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			        {
		        		audioService.startIndex = 0;
		        		audioService.setAutoPlay(false);
		        		
		        		audioService.seekTo(0);

		            	if (cacheService != null)
		            	{
						    cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
		            	}
		            	doIt = true;
			        }
	        		else if (cacheService != null)
	        		{
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						doIt = true;
	        		}
	        		
		            if (doIt)
		            {
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
		            }
	        	}
	        	return true;
	        
			case 19: // delete cached file
	        	if (this.playlist != null)
	        	{
        			AudioItem item1 = this.playlist.getItem(trackIndex);
        			if (item1 != null)
        			{
        				// Deletion goes to the bound cache service, or through a DELETE intent
        				// when it is not bound.
        				if (cacheService != null)
        				{
        					cacheService.deleteCached(item1.uri);
        				}
        				else
    					{
							Intent deleteIntent = new Intent("com.melreren.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.melreren.extra.FROM_URI", item1.uri);
							startService(deleteIntent);
    					}
        			}	            		
	        	}
	        	return true;
        	
			default:
				return super.onContextItemSelected(item);
		}
	}

	private void showToast(String message) 
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick presses of the mode buttons replace its text instead
			// of stacking toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
