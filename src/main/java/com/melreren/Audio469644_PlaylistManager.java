package com.melreren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Audio469644_PlaylistManager extends IntentService {
	/**
	 * Commands use this prefix, but extras use the separate prefix below; senders and receivers
	 * must use these constants, not literal strings.
	 */
	private static final String actionPrefix = "com.melreren.Audio469644.PlaylistManager.";
	private static final String extraPrefix = "com.melreren.PlaylistManager.";
	/**
	 * Status snapshot file, so other components can call readStatus() without a reference to this
	 * service.
	 */
	private static final String PREFERENCES_NAME = "com.melreren.Audio469644.PlaylistManager";

	// commands:
	private static final String ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = actionPrefix + "action.CANCEL";

	// broadcasts:
	static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	// extras:
	private static final String EXTRA_FILES_RESOURCE_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESOURCE_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

	// result:
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written only through setStatus(), which also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded playlist outlives this service instance, which stops when its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist = null;

	// IO:
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio469644_PlaylistManager() {
		super("Audio469644_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * accepting it whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio469644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Must be set explicitly: without this extra the load handler uses a 24h default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, /*max age in milliseconds, 0 = any age*/ 0L);
		return intent;
	}

	/**
	 * Try loading a playlist with the provided file name
	 * @param fileName the file name of the playlist
	 * @param maxAge the maximum age in milliseconds, or 0 for any age
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		if ((this.playlistStore = new Playlist.PlaylistLoader()) == null) {
			return playlist;
		}
		try {
			// Taken before the read, so time spent reading doesn't count toward the age.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, fileName);
			// A cancelled or failed read returns null. A cancelled one leaves the status as it was,
			// for the caller checks for cancellation; a failed one sets ERROR_LOADING.
			if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
				// Pass only playlists that are fresh enough:
				final long age = now - playlistStore.timestamp;
				// Negative age means loadedAt is ahead of the clock. It counts as stale whenever
				// maxAge is set, e.g. loadedAt = now + 5000 gives age -5000.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!playlistStore.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Utility method to read PlaylistStatus from snapshot persisted in Shared Preferences
	 * @param contextWrapper the context wrapper whose Shared Preferences to read from
	 * @return the PlaylistStatus found in the Shared Preferences, or UNKNOWN otherwise
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;
		// With no stored key the result is UNKNOWN. A stored name must match a PlaylistStatus
		// constant, or valueOf() throws IllegalArgumentException.
		if ((sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)) != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Utility method for obtaining the command prefix
	 * @return the command prefix
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Set the current playlist
	 * @param playlist the playlist to store in RAM
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save the playlist under the given file name
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			if ((this.playlistStore = new Playlist.PlaylistLoader(playlist)) == null) {
				return;
			}
			try {
				this.playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(broadcastIntent);
				// Skips the error path below, which is reached only for invalid arguments or a
				// failed write.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set the processing status
	 *
	 * @param status the status to set
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences;
		if ((sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)) == null) {
			return;
		}
		SharedPreferences.Editor editor;
		if ((editor = sharedPreferences.edit()) != null) {
			// commit() writes synchronously, so the snapshot is on disk when setStatus() returns.
			editor.putString("STATUS", status.name()).commit();
		}
	}

	/**
	 * Broadcast the current status as an error
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the currently loaded playlist
	 * @return the currently loaded playlist, or null if no playlist is loaded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Check whether expansion is running
	 * @param contextWrapper the context wrapper whose Shared Preferences to read from
	 * @return status
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) { //---------- Expanding? -----------
		final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Check whether expanding or loading is running
	 * @param contextWrapper the context wrapper whose Shared Preferences to read from
	 * @return status
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) { //---------- Loading? -----------
		final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Check whether expanding or saving is running
	 * @param contextWrapper the context wrapper whose Shared Preferences to read from
	 * @return status
	 */
    static boolean isSaving(final ContextWrapper contextWrapper) { //---------- Saving? -----------
		final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving, since an expansion may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { //---- initialization -------
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() { //---------- cleanup ------------
		if (status != PlaylistStatus.SAVING) { // don't cancel a running save
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand, save and cancel commands.
	 *
	 * @param intent
	 *            the Intent describing the work to be done. If "null" returns
	 *            immediately.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		} else {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;
				// Defaults to 24h = 86,400,000 ms when the extra is absent; 0 accepts any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /*24h*/1000L*60L*60L*24L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
					// The cancel flags are set from the main thread while loading runs. cancelled
					// is never cleared, so every later load on this instance ends here.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// NOT_LOADED carries NOT_FOUND, STALE or ERROR_LOADING.
					if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) { // loaded successfully!!!
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on a successful load.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) { //---- expansion ------------
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result;
				boolean saveAfter = false;
				// Local snapshot, so a concurrent setLoadedPlaylist() can't swap the playlist
				// mid-expansion.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids must be supplied. 0 is no valid id, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving. A null name still reads the flag, and
					// savePlaylist() then rejects it with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						result = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and name, so the result
							// keeps the same id.
							if ((this.expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder)) != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] fileTitles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistBuilder expander = this.expander;
								expander.description = playlist.description;
								expander.creator = playlist.creator;
								expander.category = playlist.category;
								expander.tags = playlist.tags;
								// The four arrays are passed side by side to addTracks().
								result = expander.addTracks(fileNames, fileTitles, descriptions, types).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// Checked after build(), because a cancel from the main thread may arrive
					// during addTracks().
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (result != null) { // expanded successfully!!!
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; loadedPlaylist becomes result just below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(result, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) { //---- persistence ------------
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) { //----------- cancellation ------------
				// will be handled by onStartCommand() method
			}
		}
	}

	/**
	 * Entry point for attempt to cancel pending operation
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Handled here, on the main thread, so the cancel takes effect while the worker is
				// busy instead of waiting in the queue.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy() then cancels any loader or expander still pending or running.
				stopSelf();
			}
		}
		// The super call still queues the intent, so cancel also reaches onHandleIntent(), which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
