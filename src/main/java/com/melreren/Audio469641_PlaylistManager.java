/*
 * Loads, expands and saves one playlist on the IntentService worker thread. Each outcome goes out
 * as a local broadcast, and progress is kept as a PlaylistStatus name in private shared
 * preferences so the static helpers can query it from other components. onHandleIntent picks the
 * job from the action suffix: LOAD reads a file through PlaylistLoader, EXPAND builds on the
 * static current playlist from four string-array resources, and SAVE writes the current playlist
 * out. CANCEL is caught in onStartCommand on the main thread, so it can flag a job that is still
 * running.
 */
package com.melreren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469641_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it, so EXPAND and SAVE need a prior load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing shown clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;

	public Audio469641_PlaylistManager() {
		super("Audio469641_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is positive; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null,
				context,Audio469641_PlaylistManager.class);
		intent.putExtra(
				"com.melreren.PlaylistManager.extra.FILENAME",
				filename);
		intent
				.putExtra(
						"com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, throws or finds a stale file; every case
	 * except cancellation sets a status, and for cancellation the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled())&&(!this.loader.isFailed())) {
					long age = now - this.loader.timestamp;
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit and the result is STALE. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if ((maxAgeMillis > 0L)
							&&((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper wrapper) {
		SharedPreferences preferences = wrapper
				.getSharedPreferences("com.melreren.Audio469641.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus result;
		if ((preferences != null)
				&& (preferences.contains("STATUS"))) {
			result = PlaylistStatus
					.valueOf(preferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.melreren.Audio469641.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, and an IOException falls through to the same path; only a successful save returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preferences write because broadcastError reads it. commit writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.melreren.Audio469641.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status the field holds, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		String prefix = getActionPrefix();
		Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.melreren.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra(
					"com.melreren.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.melreren.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True only for LOADING or EXPANDING; every other status, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = true;
		PlaylistStatus current = readStatus(wrapper);
		if ((current != PlaylistStatus.LOADING)
				&& (current != PlaylistStatus.EXPANDING)) {
			result = false;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = true;
		PlaylistStatus current = readStatus(wrapper);
		if ((current != PlaylistStatus.SAVING)&&(current != PlaylistStatus.EXPANDING)) {
			result = false;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a write already under way is not marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING)&&
				(this.loader != null) && ((this.loader.isPending())||(this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending())||(this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the intent carries no max-age extra.
				long maxAgeMillis = intent.getLongExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over whatever status loadPlaylist set. The builder check also
				// catches a cancelled builder left from an earlier EXPAND in this instance.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra("com.melreren.PlaylistManager.extra.STATUS",this.status.name());
					notLoadedIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// The caller must supply all four resource IDs; the default of 0 is not a
					// valid resource, so getStringArray would throw.
					int filesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, because "" does not equal null;
					// savePlaylist then reports ERROR_SAVING.
					if ((!"".equals(filename)) && (intent.getBooleanExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
						saveAfterExpanding = true;
					}
					Playlist expanded = null;
					// A CANCEL that arrives before building starts means no builder is created at
					// all.
					if (!this.cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.title = playlist.title;
								this.expander.source = playlist.source;
								this.expander.description = playlist.description;
								this.expander.options = playlist.options;
								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// The builder can be cancelled during addTracks or build; any result it
					// produced is dropped.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expanded;
						expandedIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", 
											  expanded.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs after PLAYLIST_EXPANDED is sent, so the stored status then
						// moves on from EXPANDED to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else {
				if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a job that is
		// running on the worker. The CANCEL intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))){
			this.cancelled = true;
	        if (this.loader != null ) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if (this.expander != null) this.expander.cancel();
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
