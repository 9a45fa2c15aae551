/*
 * Owns at most one MediaPlayer and the current Playlist. onStartCommand turns the play, pause,
 * stop, next and previous intents into play, pause, stop and skip, and open builds a fresh player
 * for a track and prepares it asynchronously. The player's prepared, completion and error
 * callbacks move the state on, and setState copies each state into the playlist, broadcasts it,
 * and shows, keeps or removes the foreground notification. A play request for a playlist the
 * service does not hold stores the wanted id and index and fires that playlist's load intent;
 * onPlaylistLoaded later hands the list in and starts playback.
 */
package com.melreren;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds, bound by the screens and started with their play,
 * pause, stop, next and previous actions. It tells of each change through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  public static final String ACTION_PLAY = "com.melreren.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.melreren.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.melreren.audio.action.STOP";
  public static final String ACTION_NEXT = "com.melreren.audio.action.NEXT";
  public static final String ACTION_PREVIOUS = "com.melreren.audio.action.PREVIOUS";
  public static final String EXTRA_TRACK_INDEX = "com.melreren.extra.TRACK_INDEX";
  public static final String EXTRA_PLAYLIST_ID = "com.melreren.extra.PLAYLIST_ID";
  public static final String EXTRA_TITLE = "com.melreren.extra.TITLE";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melreren.extra.PLAYLIST_LOAD_INTENT";
  public static final String BROADCAST_STATE_CHANGED = "com.melreren.broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = "com.melreren.broadcast.POSITION_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melreren.broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = "com.melreren.broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = "com.melreren.broadcast.ERROR";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, for the playlist managers' hooks. */
  private static volatile AudioService instance;

  /**
   * A main-looper handler, so that onPlaylistLoaded, which is called on a worker thread, changes
   * the service's fields on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * True when the current track comes neither from the cache nor from the assets; isStreaming also
   * requires a state other than Stopped.
   */
  private boolean streaming;
  private String nowPlayingText = "";
  /**
   * Kept here as well as in the playlist, so it is held even while there is no playlist;
   * setPlaylist does not push it into a new list.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /**
   * Only while this is true does onPlaylistLoaded start the pending playlist.
   */
  private boolean autoPlay;
  /**
   * The id of the playlist a play request is waiting for; any other list is ignored, and the id is
   * cleared once its list arrives.
   */
  private String pendingPlaylistId;
  /** The track to start once the pending playlist arrives. */
  int startIndex;

  @Override
  public void onCreate() {
    super.onCreate();
    // Published here and cleared in onDestroy so the static hooks reach the live service;
    // onPlaylistLoaded does nothing while this is null.
    instance = this;
    // Android 8.0 and later need the channel to exist before a notification is posted on it; low
    // importance keeps it silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    instance = null;
    releasePlayer();
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A restarted service can receive a null intent, and then does nothing; START_NOT_STICKY asks
    // the system not to recreate it after it is killed.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // The load path is taken only when both an id and a load intent are given and the held
      // playlist is missing or has another id; otherwise the index is played on the held list, and
      // an error is broadcast when there is none.
      if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
        // Started without that playlist: load it through its manager, then play
        pendingPlaylistId = playlistId;
        startIndex = index;
        setAutoPlay(true);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
          // The title is shown right away, before the list arrives.
          setNowPlayingText(title);
        }
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          sendError(e.toString());
        }
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      // The boolean result of advance or previous decides whether skip reopens the current item;
      // when it is false, playback is left as it was.
      skip(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
    } else if (ACTION_PREVIOUS.equals(action)) {
      skip(playlist != null && playlist.previous());
    }
    return START_NOT_STICKY;
  }

  /** Called by a playlist manager, on its worker thread, with a list it has read. */
  public static void onPlaylistLoaded(final Playlist loaded) {
    final AudioService service = instance;
    if (service != null && loaded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          // A list that arrives for another id, or after autoPlay was turned off, is dropped, and
          // the pending id stays set.
          if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.playlist = loaded;
            // An index that is invalid for the loaded list ends in play's error broadcast.
            service.play(service.startIndex);
          }
        }
      });
    }
  }

  /** Called by a playlist manager after it expanded a list; the screens hand the new list over. */
  public static void onPlaylistExpanded(Playlist playlist) {
  }

  private void play(int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      sendError(getString(R.string.error_no_playlist));
      return;
    }
    // Resuming needs a paused player at the same index holding the same track (same type and uri).
    // Anything else reopens the track from the start, including play pressed on the track that is
    // already playing.
    if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
        && AudioItem.isSame(currentItem, playlist.getItem(index))) {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    // The index is moved before open, so that the notification's play action and later skips start
    // from this track.
    playlist.setCurrentIndex(index);
    open(playlist.getItem(index));
  }

  private void skip(boolean moved) {
    if (moved) {
      open(playlist.getCurrentItem());
    }
  }

  private void open(AudioItem item) {
    // The old player is released first, so that only one MediaPlayer exists and its callbacks stop
    // with it.
    releasePlayer();
    currentItem = item;
    // The title and the track-changed broadcast go out before the source is set, so the screens
    // update even when opening fails.
    setNowPlayingText(item.title);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      // The source is chosen in this order: the shared cache set's downloaded file, then the app's
      // assets, then the uri itself. A URL track with a cached file, for example, plays locally
      // and does not count as streaming.
      String cached = AudioCacheMap.getCachedFile(item.uri);
      streaming = cached == null && !item.isAsset();
      if (cached != null) {
        player.setDataSource(cached);
      } else if (item.isAsset()) {
        // Asset paths are relative to the playlist folder when the folder is non-empty: folder
        // "music" and uri "a.mp3" give "music/a.mp3".
        AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
        afd.close();
      } else {
        player.setDataSource(item.uri);
      }
      // Preparing is set before prepareAsync, so isPrepared stays false and getPosition,
      // getDuration and seekTo leave the player alone until onPrepared.
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      sendError(item.title + ": " + e.getMessage());
    }
  }

  private void pause() {
    // Pause works only from Playing; while Preparing, Paused or Stopped it does nothing.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
    // Position 0 is broadcast so that the screens reset their seek display.
    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.melreren.extra.SEEK_POSITION", 0));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // When the playlist cannot advance, or there is none, playback stops and the position is reset
    // through stop.
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
      open(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    releasePlayer();
    setState(PlaybackState.Stopped);
    sendError(currentItem.title + ": " + what + "/" + extra);
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.melreren.extra.STATE", newState.name())
        .putExtra("com.melreren.extra.PLAYER_TYPE", 0));
    // Stopped removes the notification. Playing and Paused both post it again through
    // startForeground so its buttons match the state, and Paused then calls stopForeground(false),
    // which leaves the service out of the foreground but keeps the notification showing. Preparing
    // leaves the notification as it was.
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    } else if (newState != PlaybackState.Preparing) {
      startForeground(NOTIFICATION_ID, buildNotification());
      if (newState == PlaybackState.Paused) {
        stopForeground(false);
      }
    }
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.melreren.extra.NOW_PLAYING_TEXT", text));
  }

  private void sendError(String message) {
    broadcast(new Intent(BROADCAST_ERROR).putExtra("com.melreren.extra.ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private android.app.Notification buildNotification() {
    // The playlist id is used as the class name of the activity that tapping the notification
    // opens.
    Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The middle button switches between pause and play depending on whether the player is
    // playing.
    boolean playing = state == PlaybackState.Playing;
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_play)
        .setContentTitle(nowPlayingText)
        .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
        .addAction(R.drawable.ic_prev, getString(R.string.button_prev), actionIntent(ACTION_PREVIOUS))
        .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
            getString(playing ? R.string.button_pause : R.string.button_play),
            actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
        .addAction(R.drawable.ic_next, getString(R.string.button_next), actionIntent(ACTION_NEXT))
        .addAction(R.drawable.ic_stop, getString(R.string.menu_stop), actionIntent(ACTION_STOP))
        .build();
  }

  private PendingIntent actionIntent(String action) {
    Intent intent = new Intent(action, null, this, AudioService.class);
    // The play action carries the current index, so that pressing it while paused resumes in play
    // instead of reopening the track.
    if (ACTION_PLAY.equals(action)) {
      intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
    }
    // Every action shares request code 0, but each action makes a different Intent, so
    // FLAG_UPDATE_CURRENT refreshes only the extras of the matching one.
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes another list, or another copy of the list, without touching playback. */
  public void setPlaylist(Playlist playlist) {
    // The current player and currentItem stay as they are; the new list's index takes effect at
    // the next play, skip or completion.
    this.playlist = playlist;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  /** The position in ms, or -1 when no track is loaded. */
  public int getPosition() {
    // Gives -1 while Preparing or Stopped, even though a player may already exist.
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** The duration in ms, or -1 when unknown. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void seekTo(int millis) {
    if (isPrepared()) {
      // The requested millis is broadcast, not the position the player actually reaches.
      player.seekTo(millis);
      broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.melreren.extra.SEEK_POSITION", millis));
    }
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** A track is loaded: playing or paused. */
  public boolean isPrepared() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  public boolean isStreaming() {
    return streaming && state != PlaybackState.Stopped;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    // Stored even when there is no playlist; a list set later through setPlaylist does not receive
    // it.
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return repeatMode;
  }

  public Playlist.PlayOrder getPlayOrder() {
    // Without a playlist the order reported is SEQUENTIAL.
    return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }
}
