/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each step records a
 * status both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can read it from any context. Results go out as local broadcasts that carry
 * filename, playlist id or status extras. A static current playlist is shared by the requests:
 * load and expand replace it on success, and expand and save read it, so those two need an earlier
 * successful load or setCurrentPlaylist call.
 */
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
 * An {@link IntentService} subclass for handling asynchronous PLAYLIST loading/saving/expanding requests in
 * a service on a separate handler thread.
 */
public class Audio469645_PlaylistManager extends IntentService {
	
	// Playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last value given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader; // Needs a reference here so we can halt as soon as this service is halted
	private volatile Playlist.PlaylistBuilder expander; // Needs a reference here so we can halt as soon as this service is halted
	/**
	 * Set to true only by a CANCEL intent on the main thread and never set back to false, so it
	 * stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate; every broadcast path uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio469645_PlaylistManager() {
		super("Audio469645_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, unlike the 24-hour default
	 * that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio469645_PlaylistManager.class);
		result.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return result;
	}
	
	/**
	 * This returns null on cancellation, failure, staleness, a missing file or an I/O error, and
	 * all but cancellation set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist result = null;
		// Stored in the field before loading so that onDestroy or a CANCEL intent can mark it
		// CANCELLED while load is still running.
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
    			// Taken before the load, so age is measured from when the request started, not
    			// from when the load finished.
    			long now = System.currentTimeMillis();
    			loader.load(this,filename);
    			// Check that the load did not fail
    			if (loader.isCancelled() || loader.isFailed()) {
    				// A cancelled load returns null without setting a status; onHandleIntent then
    				// records CANCELLED_LOADING.
    				if (!loader.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return result;
    			}
    			
        		// Check that loaded data is fresh
        		long ageMilliSecs = now - loader.timestamp; 
        		
        		// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
        		// age is greater than maxAge, so the result is STALE and null. A timestamp after
        		// now gives a negative age, which also counts as stale. A max age of 0 or less
        		// skips the check.
        		if (maxAgeMillis > 0) {
        			if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillis)) {
        				// Has blown sell by date (or load time was in the future!)
        				setStatus(PlaylistStatus.STALE);
        				return result;
        			}
        		}
        		result = loader.getPlaylist(this);
        		// Record success
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told about the playlist before onHandleIntent publishes it as
        		// currentPlaylist and broadcasts it.
        		AudioService.onPlaylistLoaded(result);
        		return result;
    		} catch (FileNotFoundException e) {
        		// This catch must come before the IOException one because FileNotFoundException is
        		// a subclass of IOException.
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot; it must match
		// the name used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.melreren.Audio469645.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Because the status is set before broadcastError, the error broadcast carries
		// ERROR_SAVING.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Keeping the saver in the loader field lets onDestroy see it, but onDestroy skips
		// cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
    			loader.save(this,filename);
        		// Record success
        		setStatus(PlaylistStatus.SAVED);
        		// Communicate success with UI thread
        		Intent broadcast = new Intent();
        		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcast.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        		broadcastManager.sendBroadcast(broadcast);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
        }
	}

	/**
	 * The field is written first. commit then blocks the worker thread until the value is stored,
	 * so readStatus sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so each caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current error status
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melreren.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading and as saving in isLoading and isSaving below.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is allowed to finish; only a pending or running load is cancelled
		// here. A running expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Kill loading thread
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Bail out now
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Stop expanding
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction();

            // Actions are matched exactly on prefix plus suffix; unknown actions fall through and
            // nothing happens.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String playlistFileName = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
        		// The 24-hour default is used only when the extra is absent; createLoadIntent
        		// always sends 0.
        		long maxAgeMilliSecs = intent.getLongExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 24 hrs default
        		if ((playlistFileName != null) && !"".equals(playlistFileName)) {

    				// Load playlist from the given filename
        			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
        			// Don't report the playlist if loading has been cancelled
            		if (!cancelled && ((loader == null) || (!loader.isCancelled())) 
            				&& ((expander == null) || !expander.isCancelled())) {
            			if (playlist != null) {
            				
            				// Broadcast link back to playlist
	                    		Intent broadcast = new Intent();
	                    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// currentPlaylist is set before the broadcast, so receivers that
	                    		// call getCurrentPlaylist get the new playlist.
	                    		currentPlaylist = playlist;
	                    		broadcast.putExtra("com.melreren.PlaylistManager.extra.FILENAME", playlistFileName);
	                    		broadcast.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                    		broadcastManager.sendBroadcast(broadcast);
            			} else {
                		
                			// Broadcast link back to playlist
            				Intent broadcast = new Intent();
            				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				// The status tells receivers why there is no playlist, for example
            				// NOT_FOUND, STALE or ERROR_LOADING.
            				broadcast.putExtra("com.melreren.PlaylistManager.extra.STATUS", status.name());
            				broadcast.putExtra("com.melreren.PlaylistManager.extra.FILENAME", playlistFileName);
            				broadcastManager.sendBroadcast(broadcast);
                		}
            		} else {
            			// Cancellation replaces whatever status loadPlaylist left.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(playlistFileName, null);
            		}       			
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName, null);
        		}
        		
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the shared playlist so the rest of the expand works on one
                // instance.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
	                String playlistId = playlist.id;
	                Playlist expandedPlaylist = null;
	                // Retrieve parameters from intent
	                int filesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", 0); 
	                int descriptionsResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String playlistFileName = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
	        		// Saving needs both a non-empty filename and the flag. A null filename still
	        		// passes this check, and savePlaylist then reports ERROR_SAVING.
	        		boolean isAvailableToSave = !("".equals(playlistFileName)) && intent.getBooleanExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            
	                // This is the only cancellation check before the work starts; once expanding
	                // begins, expander.cancel is the only way to stop it.
	                if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	                } else {
	            		// Expand playlist if all is good
	    				Resources res = this.getResources();
	    				if (res != null) {
	    					// Stored in the field so a CANCEL intent or onDestroy can stop it
	    					// during addTracks and build.
	    					expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
	    					if (expander != null) {
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
		    					expander.description = playlist.description;
		    					expander.category = playlist.category;
		    					expander.source = playlist.source;
		    					expander.version = playlist.version;
		    					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	                }
	    			// Cancellation is checked before the result, so a cancelled expand reports
	    			// CANCELLED_EXPANDING even if it returned a playlist.
	    			if ((expander != null) && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	    			} else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// Notify the audio service
	    				AudioService.onPlaylistExpanded(expandedPlaylist);
	    				
	    				// Broadcast link back to playlist
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The expanded playlist replaces the loaded one for later SAVE and EXPAND
	    				// requests.
	    				currentPlaylist = expandedPlaylist;
	    				broadcast.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcast);
	    				// The save runs after the EXPANDED broadcast, so the status then moves on
	    				// to SAVING and then SAVED or ERROR_SAVING.
	    				if (isAvailableToSave) {
	    					// Save the expanded playlist
	    					savePlaylist(expandedPlaylist, playlistFileName);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	    			}
                } else {
                	// No playlist has been loaded or set, so the error broadcast has neither
                	// filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// If no current playlist exists, savePlaylist changes this to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String playlistFileName = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
		final String action = (intent == null ? null : intent.getAction());

		// Handling CANCEL here lets it act at once instead of waiting behind the job the worker
		// thread is running.
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			cancelled = true; // This is used in the background service to track user cancel at appropriate checkpoints
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a running expander and any
			// load that is not a save.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
