/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). The
 * last loaded or expanded playlist sits in a static field, so EXPAND and SAVE intents work on
 * whatever an earlier LOAD or EXPAND left there. Each status change is also written to private
 * shared preferences, which lets the static readStatus helpers report progress to other
 * components. A CANCEL intent is caught in onStartCommand on the main thread; it marks the running
 * loader or builder cancelled, and onHandleIntent turns that into a CANCELLED_ status and an error
 * broadcast.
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

public class Audio469640_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives one service instance. A successful LOAD or EXPAND sets it, as does
   * setPlaylist. EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Nothing in this class resets it, so after one CANCEL every later LOAD or EXPAND handled by the
   * same instance reports as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audio469640_PlaylistManager()
  {
    super("Audio469640_PlaylistManager");
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader leaves the status as it was; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // A new loader for each load, so a CANCEL reaches the one now running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A maxAge of 0 or less turns the age check off. A negative age, from a timestamp later
          // than now, counts as stale. Example: with the one-day default, a file written 25 hours
          // ago gives age 90000000 > 86400000, so STALE.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent stores it and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (!this.loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks.
      setStatus(failure);
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty name skips the save and falls through to ERROR_SAVING.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        // Only a successful save sends PLAYLIST_SAVED. Every failure path below sends an ERROR
        // broadcast with no playlist id.
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.melreren.Audio469640.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status is read when the error is sent, so callers set it first.
    intent.putExtra("com.melreren.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio469640_PlaylistManager.class);
    intent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", fileName);
    // 0 turns the staleness check off. Load intents that lack this extra use the one-day default
    // in onHandleIntent.
    intent.putExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "com.melreren.Audio469640.PlaylistManager.";
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.melreren.Audio469640.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
      // IllegalArgumentException.
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish. Pending or running loads and expansions are
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      // LOADING is recorded before the name is checked, so an empty name briefly reads as loading.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.melreren.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist loaded = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after the load returns, so a CANCEL that arrives mid-load gives
      // CANCELLED_LOADING in place of a loaded or not-loaded broadcast.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (loaded != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast, so receivers that call getPlaylist get the new playlist.
        currentPlaylist = loaded;
        loadedIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
      }
      else
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.melreren.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.melreren.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      }
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // A missing resource id defaults to 0, which getStringArray below rejects with
      // Resources.NotFoundException, so all four arrays must be supplied.
      int filesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.melreren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME");
      // A null file name passes this test. savePlaylist then reports ERROR_SAVING after the
      // expansion has succeeded.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.melreren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(this, source.id, source.folder);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.title = source.title;
            this.expander.creator = source.creator;
            this.expander.description = source.description;
            this.expander.image = source.image;
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a CANCEL during addTracks or build discards the result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // Replaced only on success. On ERROR_EXPANDING the source playlist stays current.
        currentPlaylist = expanded;
        expandedIntent.putExtra("com.melreren.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, after
          // PLAYLIST_EXPANDED has already gone out.
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
      }
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.melreren.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      // Runs on the main thread, so these flags take effect while the worker may still be inside
      // load or build.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels again. The IntentService worker queue is then
      // shut down, so intents still queued are not handled.
      stopSelf();
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it because it
    // matches no action there.
    return super.onStartCommand(intent, flags, startId);
  }
}
