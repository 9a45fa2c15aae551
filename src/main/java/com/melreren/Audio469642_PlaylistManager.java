/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * calls loadPlaylist and stores the result in the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist with tracks from string-array resources and may then call savePlaylist. SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus through setStatus, both in
 * a field and in shared preferences, so the static readStatus helpers can query it from any
 * context. A CANCEL intent is caught in onStartCommand on the main thread, before it is queued,
 * and marks the loader and expander cancelled so running work can stop.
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

public class Audio469642_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result and error goes out through it as an in-process broadcast, so
     * receivers must register with the same LocalBroadcastManager instance.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it is shared by every service instance and by the static accessors. LOAD and a
     * successful EXPAND replace it; EXPAND and SAVE read it. It is null until a load succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    // Handler of the most recent load or save
    private volatile Playlist.PlaylistLoader loader;
    // Builder of the most recent expansion
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    // Last status; also kept in the shared preferences for readStatus()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio469642_PlaylistManager() {
        super("Audio469642_PlaylistManager");
    }

    /**
     * Reads the value that setStatus last committed, so callers see the service's progress without
     * a reference to the service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.melreren.Audio469642.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts here and in isLoadingOrExpanding, since an expansion replaces
     * currentPlaylist and can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Builds an explicit LOAD intent aimed at this service class; its 0 age limit overrides the
     * one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(
                "com.melreren.Audio469642.PlaylistManager.action.LOAD",
                null, c, Audio469642_PlaylistManager.class);
        i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check
        i.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Shared prefix of the action strings used here; for example, the LOAD action is this prefix
     * followed by action.LOAD, and the broadcast actions start with it too.
     */
    public static String getActionPrefix() {
        return "com.melreren.Audio469642.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader that is saving is left running so the file write is not cut off, while a pending or
     * running load, or expansion, is marked cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melreren.Audio469642.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.melreren.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long max_age_ms = intent.getLongExtra(
                        "com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, max_age_ms);
                // Cancellation wins over the load result: even a playlist that loaded successfully
                // is discarded, and CANCELLED_LOADING is reported, if any cancel flag is set.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p == null) {
                    Intent i = new Intent();
                    i.setAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra("com.melreren.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
                    
                    broadcaster.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so PLAYLIST_LOADED receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = p;
                    i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", p.id);
                
                    broadcaster.sendBroadcast(i);
                }
            } else if ("com.melreren.Audio469642.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one it fails with
                // ERROR_EXPANDING and an ERROR broadcast that carries neither filename nor id.
                final Playlist p = currentPlaylist;
                Playlist positionedExpandedPlaylist = null;
                if (p != null) {
                    final int filesResId = intent.getIntExtra(
                            "com.melreren.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.melreren.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.melreren.PlaylistManager.extra.FILENAME");
                    final boolean saveLocallyAfterExpanding;
                    // Only an empty filename forces the save off; a null filename keeps the
                    // extra's value, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveLocallyAfterExpanding = false;
                    } else {
                        saveLocallyAfterExpanding =
                            intent.getBooleanExtra(
                                    "com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before the build starts ends the expansion without
                    // creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        final Resources r = getResources();
                        if (r != null) {
                        	// Stored in the field before use so that a CANCEL or onDestroy on the
                        	// main thread can cancel it while addTracks and build run.
                        	expander = new Playlist.PlaylistBuilder(this, p.id, p.folder);
                        	if (expander != null) {
                                final String[] files =
                                    r.getStringArray(filesResId);
                                final String[] titles =
                                    r.getStringArray(titlesResId);
                                final String[] descriptions =
                                    r.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    r.getStringArray(trackTypesResId);
                                // Position, mode, offset and order are copied from the current
                                // playlist, so the rebuilt playlist keeps the same values for
                                // these fields.
                                expander.position = p.position;
                                expander.mode = p.mode;
                                expander.offset = p.offset;
                                expander.order = p.order;
                                positionedExpandedPlaylist = expander.addTracks(
                                		files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancel is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (positionedExpandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the expanded playlist; currentPlaylist is replaced only after
                        // this call.
                        AudioService.onPlaylistExpanded(positionedExpandedPlaylist);
                        
                        Intent i = new Intent();
                        i.setAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = positionedExpandedPlaylist;
                        i.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", positionedExpandedPlaylist.id);
                        
                        broadcaster.sendBroadcast(i);
                        // The save runs synchronously after the EXPANDED broadcast, so the status
                        // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveLocallyAfterExpanding) {
                            savePlaylist(positionedExpandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melreren.Audio469642.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent reaches the worker; a null
                // playlist or a missing filename is reported by savePlaylist as ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.melreren.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            } else if ("com.melreren.Audio469642.PlaylistManager.action.CANCEL".equals(action)) {
                // ignore if action is CANCEL --- we've already handled it in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL takes
     * effect even while onHandleIntent is busy with an earlier intent. The CANCEL intent is still
     * passed on to super, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melreren.Audio469642.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null on cancel, handler error, stale file, missing file or IOException. Cancel
     * leaves the status at LOADING; a handler error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
            long maxfilemillis) {
    	
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // The time is taken before the load, so the file's age is measured from when loading
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                // the load was cancelled, or there was an error
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } else {
                // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                // before now is STALE, and a timestamp later than now gives a negative age and is
                // STALE too; a limit of 0 or less skips both checks.
                final long elapsedtime = now - loader.timestamp;
                if ((maxfilemillis > 0) && ((elapsedtime < 0) ||
                        (elapsedtime > maxfilemillis))) {
                    // The system clock was set back, or
                    // the file is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told before this returns, so it sees the new playlist before
                    // onHandleIntent replaces currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                    
                    return p;
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } 
    }
    
    /**
     * Writes p to filename through a PlaylistLoader, then broadcasts PLAYLIST_SAVED; bad input or
     * an IOException sends an ERROR broadcast with the filename instead.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so onDestroy can see it; while the status is SAVING, onDestroy
        // does not cancel it.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.melreren.Audio469642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
            
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and commits it synchronously to shared preferences, so readStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.melreren.Audio469642.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast carrying the current status as the reason. Filename and playlist
     * id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction("com.melreren.Audio469642.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.melreren.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.melreren.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            i.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcaster.sendBroadcast(i);
    }
    
}
