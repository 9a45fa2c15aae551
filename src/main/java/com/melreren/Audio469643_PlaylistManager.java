package com.melreren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate 
 * handler thread.
 */
public class Audio469643_PlaylistManager extends IntentService {
    
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND and kept after the expand ends, so a cancelled expander also makes later
     * LOADs report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared, so once a CANCEL arrives, every later LOAD and EXPAND handled by this
     * instance reports cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives this service instance. Each successful load or expand
     * replaces it before its broadcast goes out.
     */
    private static Playlist currentPlaylist;

    
    /**
     * Returns the Playlist object for the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        Audio469643_PlaylistManager.currentPlaylist = p;
    }
    
    /**
     * Creates an Intent configured to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.melreren.Audio469643.PlaylistManager.action.LOAD", null, context, Audio469643_PlaylistManager.class);
        i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        i.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // ms
        return i;
    }

    public Audio469643_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio469643_PlaylistManager");
    }

    /**
     * Called when PlaylistManager is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get a reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // A save in progress is left to finish rather than being cancelled midway.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && (this.loader.isPending() || this.loader.isRunning())) { 
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Called each time client calls startService(). Based on the action contained in the Intent param, 
     * performs different actions:
     * <br>
     * - If action is ACTION_LOAD, loads the playlist file specified in the Intent and returns (broadcasts)
     * a callback message upon completion.
     * - If action is ACTION_SAVE, writes the current playlist to the file specified in the Intent.
     * - If action is ACTION_EXPAND, uses the current playlist as a template to create and store a new 
     * expanded playlist using the folders and filenames from the resources specified in the Intent.
     * 
     * @param intent the Intent containing the action, filename, etc.<br>
     * The following extras are read from the Intent:
     * PLAYLIST_FILENAME,
     * MAX_AGE_MILLISECS (optional),
     * For ACTION_EXPAND: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melreren.Audio469643.PlaylistManager.action.LOAD".equals(action)) {
                this.saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; 0 or less skips the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if ((filename == null) || "".equals(filename)) {
                    // Invalid filename.
                    this.saveStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                
                // Any cancel flag counts. The loaded playlist is then not broadcast, although
                // loadPlaylist has already passed it to AudioService.
                if (!this.cancelled
                        && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    // Null covers stale, missing and unreadable files; the NOT_LOADED broadcast
                    // carries the status that tells them apart.
                    if (newPlaylist != null) {
                        // Broadcast a message indicating that a playlist is loaded and ready for use.
                        this.broadcastPlaylistLoaded(newPlaylist, filename);
                    } else {
                        // Broadcast a message indicating that playlist was not loaded.
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                
            } else if ("com.melreren.Audio469643.PlaylistManager.action.SAVE".equals(action)) {
                this.saveStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is reached in the queue,
                // not when it was sent. A null or empty filename ends in ERROR_SAVING.
                this.savePlaylist(Audio469643_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME"));
                
            } else if ("com.melreren.Audio469643.PlaylistManager.action.EXPAND".equals(action)) {
                this.saveStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist origPlaylist = Audio469643_PlaylistManager.getCurrentPlaylist();
                
                if (origPlaylist == null) {
                    // Nothing to expand.
                    this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
                String origPlaylistId = origPlaylist.id;
                
                // All four resource ids are required: a missing extra falls back to 0, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename with the flag set still
                // attempts a save, which then reports ERROR_SAVING.
                final boolean saveExpanded = ("".equals(filename)) ? false : 
                    intent.getBooleanExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // Checked once before building; a CANCEL that arrives during the build reaches the
                // expander through onStartCommand instead.
                if (this.cancelled) {
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {                
                    // Expand current playlist as stored in memory.
                    Resources res = this.getResources();
                    
                    if (res != null) {                
                        this.expander = new Playlist.PlaylistBuilder(this, origPlaylist.id, origPlaylist.folder);
                        
                        if (this.expander != null) {
                            String[] fi = res.getStringArray(filesResId);
                            String[] ti = res.getStringArray(titlesResId);
                            String[] de = res.getStringArray(descriptionsResId);
                            final String[] tt = res.getStringArray(trackTypesResId);
                            
                            this.expander.title = origPlaylist.title;
                            this.expander.url = origPlaylist.url;
                            this.expander.description = origPlaylist.description;
                            this.expander.category = origPlaylist.category;
                            
                            newPlaylist = this.expander.addTracks(fi, ti, de, tt).build();
                        }
                    }
                }
                
                // Takes precedence over a non-null result, so a build that finished after a cancel
                // is still reported as cancelled.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    // Broadcast a message indicating that playlist expanding was cancelled.
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, origPlaylistId);
                } else if (newPlaylist != null) {
                    this.saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before broadcastPlaylistExpanded
                    // makes it current.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // Broadcast a message indicating that a playlist has been expanded.
                    this.broadcastPlaylistExpanded(newPlaylist);
                        
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveExpanded) this.savePlaylist(newPlaylist, filename);
                } else {
                    this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, origPlaylistId);
                }
            } else if ("com.melreren.Audio469643.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Overridden to cancel a running playlist load or expand before stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs queued intents one at a
            // time and would only reach CANCEL after the running task ends.
            if ("com.melreren.Audio469643.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                
                // Stop any running load or expand.
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // Stop the service.
                this.stopSelf();
            }
        }
        
        // CANCEL is still queued through the superclass; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Attempts to load a copy of the playlist from disk (internal storage). All file I/O should occur 
     * in this method, so that the UI thread can
     * proceed without waiting for disk operations.
     * 
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs the maximum age of the playlist file. If it is older than this, 
     * then it will not be loaded. Used to provide pseudo-auto-refresh of the playlist.
     * @return the Playlist object loaded from disk, or null if it could not be loaded for any reason
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) {
            try {
                // Taken before opening, so the time spent opening does not count toward the file's
                // age.
                long nowMillisecs = System.currentTimeMillis();
                
                this.loader.load(this, filename);
                
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // Loading was cancelled or failed.
                    if (!this.loader.isCancelled())
                        this.saveStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                
                long diffSinceSavedMillisecs = nowMillisecs - this.loader.timestamp;
                
                // A save time in the future (negative difference) also counts as stale. Example:
                // with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago gives STALE.
                if ((maxAgeMillisecs > 0) && ((diffSinceSavedMillisecs < 0) || (diffSinceSavedMillisecs > maxAgeMillisecs))) {
                    this.saveStatus(PlaylistStatus.STALE);
                    return result;
                }
                
                // FRESH is set only after a read completes without IOException, and before the
                // caller checks for cancellation.
                result = this.loader.getPlaylist(this);
                
                this.saveStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                this.saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again here because EXPAND calls this directly, after its own EXPANDED status.
            this.saveStatus(PlaylistStatus.SAVING);
            
            // Write a copy of this playlist to disk @ <filename>.
            this.loader = new Playlist.PlaylistLoader(playlist);
            
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    
                    this.saveStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        this.saveStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Updates the shared preference for the playlist's current status so that listeners can use it.
     * 
     * @param status the playlist's new status
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        
        // Mode 0 is MODE_PRIVATE. readStatus must use the same file name and key.
        SharedPreferences prefs = this.getSharedPreferences("com.melreren.Audio469643.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());               
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts a "playlist loaded" message.
     * 
     * @param playlist the loaded playlist
     * @param filename the name of the loaded file
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
       if (playlist != null) {
            // Report the loaded playlist back to the sender.
            Intent callbackIntent = new Intent();
            
            callbackIntent.setAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist; the
            // intent carries only its id.
            Audio469643_PlaylistManager.setCurrentPlaylist(playlist);
            
            callbackIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
            callbackIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            
            // Broadcast the message asynchronously
            this.broadcastManager.sendBroadcast(callbackIntent);
        }
    }
    
    /**
     * Broadcasts a "playlist not loaded" message.
     * 
     * @param filename the name of the file that was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Report the unloaded playlist back to the sender.
        Intent callbackIntent = new Intent();
        
        callbackIntent.setAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        callbackIntent.putExtra("com.melreren.PlaylistManager.extra.STATUS", this.status.name());
        callbackIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        
        // Broadcast the message asynchronously.
        this.broadcastManager.sendBroadcast(callbackIntent);
    }
    
    /**
     * Broadcasts a "playlist expanded" message.
     * 
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Report the expanded playlist back to the sender.
            Intent callbackIntent = new Intent();
            
            callbackIntent.setAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Set before sending, so receivers find the expanded playlist through
            // getCurrentPlaylist.
            Audio469643_PlaylistManager.setCurrentPlaylist(playlist);
            
            callbackIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            
            // Broadcast the message asynchronously
            this.broadcastManager.sendBroadcast(callbackIntent);
        }
    }
    
    /**
     * Broadcasts a "playlist saved" message.
     * 
     * @param filename the name of the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        // Report the saved playlist back to the sender.
        Intent callbackIntent = new Intent();
        
        callbackIntent.setAction("com.melreren.Audio469643.PlaylistManager.broadcast.PLAYLIST_SAVED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        callbackIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        
        // Broadcast the message asynchronously
        this.broadcastManager.sendBroadcast(callbackIntent);
    }
    
    /**
     * Broadcasts a failure message.
     * 
     * @param filename needed if the failure was for file loading or saving
     * @param playlistId needed if the failure was for expanding
     */
    private void broadcastError(String filename, String playlistId) {
        // Report the error back to the sender.
        Intent callbackIntent = new Intent();
        
        callbackIntent.setAction("com.melreren.Audio469643.PlaylistManager.broadcast.ERROR");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Callers set the error status before calling, so this reports why the operation ended.
        callbackIntent.putExtra("com.melreren.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) callbackIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) callbackIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        // Broadcast the message asynchronously
        this.broadcastManager.sendBroadcast(callbackIntent);
    }
    
    /**
     * Reads the persisted status, so it works from any component even when this service is not
     * running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) 
            || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand may save its result when it finishes.
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.melreren.Audio469643.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Action names begin with this prefix. Extra keys use "com.melreren.PlaylistManager.extra."
     * instead and do not share it.
     */
    public static String getActionPrefix() {
        return "com.melreren.Audio469643.PlaylistManager.";
    }
}
