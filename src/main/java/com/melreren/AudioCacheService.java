package com.melreren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService manages the audio download cache.
 *
 * Responsibilities:
 *   - Load/save/merge cache sets, each stored under its own filename
 *   - Track downloads per stream URL within the current cache set
 *   - Facilitate download via FileDownloader and file deletion via FileDeleteTask
 */
public class AudioCacheService extends Service implements CacheTask {

    // Cache set for the current cache file
    AudioCacheMap cacheMap;

    // Cache sets registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    // Name of the current cache file
    private String currentFileName = "";

    // Active downloads set
    private Set<String> pendingDownloads;

    private int activeDownloads;
    private String pendingFileName = "";

    // Registers the cache set under the given filename, or removes it when the cache set is null
    public static void registerCacheMap(final String cacheFile, final AudioCacheMap cacheMap) {
        // A null or empty name is ignored, and a null set unregisters the name. The registry is
        // static, so it outlives any single service instance.
        if ((null != cacheFile) && (cacheFile.length() > 0)) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != cacheMap) {
                    cacheMaps.put(cacheFile, cacheMap);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    // Gets the cache set for the given filename
    public static AudioCacheMap getCacheMap(final String cacheFile) {
        // Returns null for an empty name or when nothing has been registered yet.
        if ((null != cacheFile) && (cacheFile.length() > 0)) {
            if (null != cacheMaps) {
                return cacheMaps.get(cacheFile);
            }
        }
        return null;
    }

    // Time when the cache set last changed or was saved to storage
    private long lastChangeTime;
    private long lastSaveTime;

    // Called when a single item changes status
    private CacheTask.StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Any item status change marks the set as changed for hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change message
            Intent intent = new Intent();
            intent.setAction("com.melreren.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melreren.extra.STATUS", status.name());
            intent.putExtra("com.melreren.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Forward to the item listener, if any
            if (null != statusListener) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // Callback interface used to report updates to a specific cache item
    private CacheTask.StatusListener statusListener;

    // Saves the cache set if it has unsaved changes
    private void saveIfChanged() {
        // Saves under currentFileName. With no current file, startSaving ignores the empty name.
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    // Saves the cache set to persistent storage
    private void startSaving(final String cacheFile, final AudioCacheMap saveCache) {
        // Empty names, a null set and a file already being saved are ignored. The saver receiver
        // clears savedFileName on SAVED, CANCELLED or ERROR, which allows the next save of that
        // file.
        if ((null != cacheFile) && (cacheFile.length() > 0) && (null != saveCache) && (!cacheFile.equals(savedFileName))) {
            // The saver intent carries only the filename, so the set is registered under that name
            // before the saver is started.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // Store the cache set
            registerCacheMap(cacheFile, saveCache);

            intent.putExtra("com.melreren.extra.FILENAME", cacheFile);
            savedFileName = cacheFile;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Name of the cache file that is currently being saved, and when that save started
    private String savedFileName;
    private long saveStartTime;

    // Handles broadcast messages from AudioCacheSaver
    private AudioCacheSaverReceiver savedReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melreren.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                // Only the reply for the save in flight is handled. Replies for any other file are
                // ignored.
                if ((null != file) && (file.equals(savedFileName))) {
                    // Update timestamp as of the save's start, so changes made while it ran
                    // still count as unsaved
                    lastSaveTime = saveStartTime;

                    // Broadcast save message
                    Intent saved = new Intent();
                    saved.setAction("com.melreren.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.melreren.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(saved);

                    // Saved, no longer in process of saving
                    savedFileName = "";
                    // Once a save ends, whether saved, cancelled or failed, a load waiting for it
                    // is started.
                    if (null != pendingFileName) {
                        if (pendingFileName.length() > 0) {
                            // Load waiting file
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.melreren.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                if ((null != file) && (file.equals(savedFileName))) {
                    // Broadcast cancelation message
                    broadcastCancelled(file);

                    // Saved, no longer in process of saving
                    savedFileName = "";
                    if (null != pendingFileName) {
                        if (pendingFileName.length() > 0) {
                            // Load waiting file
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.melreren.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                if ((null != file) && (file.equals(savedFileName))) {
                    // Broadcast error message
                    broadcastError();

                    // Saved, no longer in process of saving
                    savedFileName = "";
                    if (null != pendingFileName) {
                        if (pendingFileName.length() > 0) {
                            // Load waiting file
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    // Name of the cache file that is currently being loaded
    private String loadingFileName;

    // Handles broadcast messages from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melreren.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // File loaded state confirmed
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                if ((null != file) && (file.length() > 0)) {
                    if (intent.getBooleanExtra("com.melreren.extra.MERGE_AND_DELETE", false)) {
                        // If the merge operation is successful, the file that has been merged is deleted
                        boolean mergedAndDeleted = false;

                        // Merge the loaded cache set into the current one
                        if ((null != file) && (file.length() > 0)) {
                            if (!file.equals(currentFileName)) {
                                // Is there a cache set registered for this file?
                                AudioCacheMap mergeMap = getCacheMap(file);
                                // Only a set already registered under this filename can be merged,
                                // because the broadcast carries just the name.
                                if (null != mergeMap) {
                                    // Merge the current cache set into the loaded one and make it current
                                    mergeMap.deleteListener = deleteListener;
                                    mergeMap.statusListener = itemListener;

                                    // mergeMap becomes the current set but is registered under
                                    // currentFileName, not under the merged file's name. Later
                                    // saves of the current file therefore include the merged
                                    // entries.
                                    if ((mergeMap != cacheMap) && (null != cacheMap)) {
                                        mergeMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = mergeMap;

                                    registerCacheMap(currentFileName, cacheMap);

                                    // Delete the merged file
                                    File mergedFile = getFileStreamPath(file);
                                    // After the stored copy is queued for background deletion, the
                                    // name is marked not found and unregistered. loadAndMerge will
                                    // not request it again, and getCacheMap no longer returns it.
                                    String filePath = mergedFile.getAbsolutePath();
                                    if (mergedFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // Nothing to do
                                            }
                                        });
                                        task.execute(new String[]{filePath});
                                    }

                                    // Mark as not found in shared preferences
                                    markNotFound(AudioCacheService.this, file);

                                    // Delete from cache
                                    if ((null != file) && (file.length() > 0)) {
                                        // Are there any caches registered?
                                        if (null != cacheMaps) {
                                            // Unregister the merged cache set
                                            cacheMaps.remove(file);
                                        }
                                    }

                                    // Merged
                                    mergedAndDeleted = true;
                                }
                            }
                        }

                        // If nothing was registered for the file, or it is the current file,
                        // nothing is merged. The broadcast is then consumed without a LOADED
                        // message.
                        if (mergedAndDeleted) {
                            // Load changed completed
                            lastChangeTime = System.currentTimeMillis();

                            // Report load success
                            broadcastLoaded(file);

                            return;
                        }
                    }
                    // Currently loading file?
                    else if (file.equals(currentFileName)) {
                        // Switch to the loaded cache set, merging current changes
                        switchToFile(file, true);
                        // switchToFile takes the set registered for this file. If that set differs
                        // from the current one, the current in-memory entries are merged into it
                        // first.
                        if (null != pendingFileName) {
                            if (file.equals(pendingFileName)) {
                                // Active results no longer pending, can clear pending
                                pendingFileName = "";
                            }
                        }

                        // Load changed completed
                        lastChangeTime = System.currentTimeMillis();

                        // Report load success
                        broadcastLoaded(file);

                        // Loaded
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.melreren.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // File loaded state canceled
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                // Cancellation is reported only for the load being tracked. Broadcasts for other
                // files are dropped.
                if ((null != file) && (file.equals(loadingFileName))) {
                    // Broadcast cancelation message
                    broadcastCancelled(file);

                    // Loaded, no longer in process of loading
                    loadingFileName = "";
                }
            }
            else if ("com.melreren.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File loaded state not found
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                // In merge mode a missing file is remembered in preferences so loadAndMerge skips
                // it later. No error is broadcast for merges.
                if (intent.getBooleanExtra("com.melreren.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else {
                    if ((null != file) && (file.equals(loadingFileName))) {
                        // Broadcast error message
                        broadcastError();

                        // Loaded, no longer in process of loading
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.melreren.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // File loaded state error
                String file = intent.getStringExtra("com.melreren.extra.FILENAME");
                // A failed merge is dropped without marking the file, so a later loadAndMerge
                // requests it again.
                if (intent.getBooleanExtra("com.melreren.extra.MERGE_AND_DELETE", false)) {
                    // no action
                }
                else {
                    if ((null != file) && (file.equals(loadingFileName))) {
                        // Broadcast error message
                        broadcastError();

                        // Loaded, no longer in process of loading
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Marks a filename as nonexistent in shared preferences
    private static void markNotFound(Context context, String filename) {
        // The entry is keyed "notfound_" plus the filename in the private "AudioCacheService"
        // preferences, the same key loadAndMerge reads. apply() writes to disk asynchronously, but
        // later reads in this process already see the value.
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Handles broadcast messages from FileDownloader.
    private FileDownloaderReceiver downloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache file this file is downloaded for
            // If this matches the current cache set name then it's for the current
            // cache set. If it's something else then it's for a different file/cache set.
            String cacheFile = intent.getStringExtra("com.melreren.extra.AUDIO_CACHE_FILENAME");
            // A missing cache filename never matches. Such broadcasts are then handled only for
            // keys the current set already tracks.
            boolean isCurrentCache = ((null != cacheFile) && (cacheFile.equals(currentFileName)));

            // Downloading
            if ("com.melreren.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get key
                final String key = intent.getStringExtra("com.melreren.extra.FROM_URI");

                // Tracked?
                if ((null != key) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    // Get local path
                    final String localPath = intent.getStringExtra("com.melreren.extra.TO_PATH");

                    // Track the file
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                    // Add to pending downloads set
                    addPendingDownload(key);

                    // Broadcast download message
                    Intent downloading = new Intent();
                    downloading.setAction("com.melreren.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.melreren.extra.FROM_URI", key);
                    downloading.putExtra("com.melreren.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }

            // Download finished
            if ("com.melreren.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get key
                final String key = intent.getStringExtra("com.melreren.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.isTracked(key)) {
                        // Get local path
                        final String localPath = intent.getStringExtra("com.melreren.extra.TO_PATH");

                        // Track the file
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Play after download?
                        if (intent.getBooleanExtra("com.melreren.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.melreren.extra.AUTOPLAY_INTENT");
                            if (null != playIntent) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Not sent
                                }
                            }
                        }

                        // Counts as an active download if it is for the current cache set or was pending
                        boolean wasPending = isCurrentCache || isDownloadPending(key);

                        // Remove from pending downloads set
                        if (null != pendingDownloads) {
                            // wasPending is read above, before the key is removed here. Reading it
                            // after the removal would always give false for other cache sets.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download message
                        broadcastDownloaded(key, localPath);

                        // Adjust count of active downloads for notification message
                        if (wasPending) {
                            // The count is clamped at zero. When the last counted download ends,
                            // unsaved changes are saved and the foreground notification is
                            // removed.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Farm this to AudioCacheUpdater
                    if (!isCurrentCache) {
                        // Downloads started for another cache file are recorded in that file by
                        // AudioCacheUpdater, which reports back through AudioCacheUpdaterReceiver.
                        // A key that is also tracked in the current set updates both.
                        String localPath = intent.getStringExtra("com.melreren.extra.TO_PATH");
                        if ((null != cacheFile) && (!cacheFile.isEmpty()) && (null != key) && (!key.isEmpty()) && (null != localPath) && (!localPath.isEmpty())) {
                            // Start AudioCacheUpdater
                            Intent update = new Intent("com.melreren.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // All downloader extras are passed on. AUTOPLAY is dropped when
                                // the key is tracked here too, as its autoplay intent was sent above.
                                update.putExtras(intent.getExtras());
                                if (cacheMap.isTracked(key)) {
                                    update.removeExtra("com.melreren.extra.AUTOPLAY");
                                }
                            }
                            update.putExtra("com.melreren.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            update.putExtra("com.melreren.extra.KEY", key);
                            update.putExtra("com.melreren.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            // Progress
            if ("com.melreren.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get key
                final String key = intent.getStringExtra("com.melreren.extra.FROM_URI");
                if ((null != key) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    // Get bytes downloaded
                    long progressBytes = intent.getLongExtra("com.melreren.extra.PROGRESS_BYTES", 0L);

                    // Get bytes total
                    long totalBytes = intent.getLongExtra("com.melreren.extra.TOTAL_BYTES", 0L);

                    // Get filename without folder
                    String filename = "";
                    String localPath = intent.getStringExtra("com.melreren.extra.TO_PATH");
                    if (null != localPath) {
                        // Falls back to a backslash when there is no slash. For example,
                        // "/cache/a/track.mp3" gives "track.mp3", and a path with no separator is
                        // used whole.
                        int index = localPath.lastIndexOf('/');
                        if (index < 0) {
                            index = localPath.lastIndexOf('\\');
                        }
                        filename = (index >= 0) ? (localPath.substring(index + 1)) : (localPath);
                    }

                    // Set notification progress
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id as startForeground replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Canceled
            if ("com.melreren.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get key
                final String key = intent.getStringExtra("com.melreren.extra.FROM_URI");
                if ((null != key) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                    // Was this file previously in the active downloads set?
                    boolean wasPending = isCurrentCache || isDownloadPending(key);

                    // Stop the active downloads count
                    if (wasPending) {
                        // For other cache sets only keys still in pendingDownloads are counted.
                        // This keeps one decrement per counted download.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // Failed
            if ("com.melreren.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get key
                final String key = intent.getStringExtra("com.melreren.extra.FROM_URI");
                if ((null != key) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                    // Error message
                    String errorMessage = intent.getStringExtra("com.melreren.extra.ERROR_MESSAGE");
                    if ((null != errorMessage) && (errorMessage.length() > 0)) {
                        // Broadcast error message
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melreren.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.melreren.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.melreren.extra.FILE", key);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }

                    // Was this file previously in the active downloads set?
                    boolean wasPending = isCurrentCache || isDownloadPending(key);

                    // Stop the active downloads count
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles broadcast messages from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Status changed to downloaded
            if ("com.melreren.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.melreren.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    final String localPath = intent.getStringExtra("com.melreren.extra.PATH");

                    // Play after download?
                    if (intent.getBooleanExtra("com.melreren.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.melreren.extra.AUTOPLAY_INTENT");
                        if (null != playIntent) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Not sent
                            }
                        }
                    }

                    // Broadcast status change to downloaded
                    if (isDownloadPending(key)) {
                        // A key is counted down here only if it is still pending. If DOWNLOADED
                        // already removed it and decremented the count, only the broadcast is
                        // sent, so each key is counted once.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, localPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
            }

            // Update canceled
            else if ("com.melreren.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.melreren.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    // Was this file previously in the active downloads set?
                    boolean wasPending = isDownloadPending(key);

                    // Stop the active downloads count
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // Update error
            else if ("com.melreren.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.melreren.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    // Was this file previously in the active downloads set?
                    boolean wasPending = isDownloadPending(key);

                    // Stop the active downloads count
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // The set of files currently being downloaded or waiting to be downloaded
    private void addPendingDownload(String key) {
        // A null set stands for an empty one, and every remover resets it to null when the last
        // key is gone. Adding the same key twice keeps one entry.
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe when either the set or the key is null, and false in both cases.
     */
    final boolean isDownloadPending(String key) {
        return ((null != pendingDownloads) && (null != key) && (pendingDownloads.contains(key)));
    }

    // Reports file deletions from the cache set
    private AudioCacheMap.DeleteListener deleteListener  = new AudioCacheMap.DeleteListener() {
        // Called when a file is deleted
        @Override
        public void onDeleted(String key, String localPath, boolean deleted) {
            // Broadcast
            if (deleted) {
                broadcastDeleted(key, localPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    // Constructs a cache metadata manager
    public AudioCacheService() {
        super();
        // Field initializers run before the constructor body, so deleteListener is already
        // assigned here. itemListener is attached in onCreate.
        cacheMap = new AudioCacheMap(deleteListener);
    }

    // Called to bind a service
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    // Sets up the broadcast manager, notification channel and receivers
    @Override
    public void onCreate() {
        super.onCreate();

        // Acquire the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();

        // Acquire the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create Notification Channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder. Low importance
            // with no lights, vibration or badge keeps progress updates quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Restore the map
        if ((null == cacheMap) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        if (null != cacheMap) {
            cacheMap.statusListener = itemListener;
        }

        // Subscribe to broadcasts from FileDownloader
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.melreren.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melreren.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melreren.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melreren.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melreren.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Subscribe to broadcasts from AudioCacheSaver
        if (null == savedReceiver) {
            IntentFilter filter = new IntentFilter("com.melreren.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melreren.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melreren.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            savedReceiver = new AudioCacheSaverReceiver();
            if (null != savedReceiver) {
                // Register the listener
                broadcastManager.registerReceiver(savedReceiver, filter);

                // Reset saved states
                savedFileName = "";
            }
        }

        // Subscribe to broadcasts from AudioCacheLoader
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.melreren.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melreren.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melreren.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melreren.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                // Register the listener
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Reset loading states
                loadingFileName = "";
            }
        }

        // Subscribe to broadcasts from AudioCacheUpdater
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.melreren.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melreren.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melreren.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /*
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        // Unsubscribe from broadcasts from FileDownloader
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unsubscribe from broadcasts from AudioCacheSaver
        if (null != savedReceiver) {
            broadcastManager.unregisterReceiver(savedReceiver);
            savedReceiver = null;
            // savedFileName is cleared before the final saveIfChanged in onDestroy, so a save
            // still marked in flight does not block that last save.
            savedFileName = "";
        }

        // Unsubscribe from broadcasts from AudioCacheLoader
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unsubscribe from broadcasts from AudioCacheUpdater
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache set
        saveIfChanged();

        // Disconnect from the cache set
        if (null != cacheMap) {
            // The set may still be reachable through the static registry. Its listeners are
            // detached so it stops calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            cacheMap = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Notification manager
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Broadcasts a message explaining that the file was deleted
    final void broadcastDeleted(final String key, final String localPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melreren.extra.FROM_URI", key);
        broadcast.putExtra("com.melreren.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts a message explaining that the file download finished
    final void broadcastDownloaded(final String key, final String localPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melreren.extra.FROM_URI", key);
        broadcast.putExtra("com.melreren.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts a message explaining that the caching process generated an error
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error not tied to a particular file.
        broadcast.putExtra("com.melreren.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts a message explaining that the caching process generated the given error
    final void broadcastErrorMessage(final String filename, final String errorMessage) {
        // Broadcast error message
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melreren.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.melreren.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts a message explaining that the caching process was cancelled
    final void broadcastCancelled(final String filename) {
        // Broadcast cancelation message
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melreren.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts a message explaining that the caching process successfully loaded the file
    final void broadcastLoaded(final String filename) {
        // Broadcast loaded message
        Intent broadcast = new Intent();
        broadcast.setAction("com.melreren.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melreren.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Deletes the cached file for a single item
    public final boolean deleteCached(final String uri) {
        // Returns true whenever the item is marked cached, even with an empty path or while the
        // deletion is still running. Returns false with no set, an empty uri, a policy refusal, or
        // nothing cached.
        if ((null != cacheMap) && (null != uri) && (uri.length() > 0)) {
            if (CachePolicy.isAllowed()) {
                if (cacheMap.isCached(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if ((null != path) && (path.length() > 0)) {
                        File file = new File(path);
                        if (null != file) {
                            if (file.exists()) {
                                // The file is deleted in the background. The item is marked
                                // uncached and reset to READY only after the deletion succeeds.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // Deleted
                                        if (result) {
                                            cacheMap.setCached(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                            } else {
                                // A file already gone counts as deleted and is reset at once,
                                // without a DELETED broadcast.
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            }
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Sets cached status for a single item
    public final void setCached(final String key, boolean cached) {
        if (null != cacheMap) {
            cacheMap.setCached(key, cached);
        }
    }

    // Returns a single item with associated status information
    public final CacheItem getCacheItem(final String key) {
        // With no set, an empty item is returned instead of null.
        return (null != cacheMap) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // Returns true if there is a file in cache set for this key
    public final boolean isTracked(final String key) {
        return (null != cacheMap) ? cacheMap.isTracked(key) : false;
    }

    // Returns true if there is a downloaded file in cache storage for this key
    public final boolean hasCachedFile(final String key) {
        return (null != cacheMap) ? cacheMap.isCached(key) : false;
    }

    // Returns the file path for the local file the key corresponds to
    public final String getCachePath(final String key) {
        // With no set, the path is an empty string.
        return (null != cacheMap) ? cacheMap.getPath(key) : "";
    }

    // Cancels an active or queued download
    public final void cancelDownload(String fromUri) {
        if ((null != cacheMap) && (null != fromUri) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only queued or running downloads are cancelled. The current file name is sent so the
            // downloader's CANCELLED broadcast can be matched to this set.
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent downloaderIntent = new Intent("com.melreren.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.melreren.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.melreren.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.melreren.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloaderIntent);
            }
        }
    }

    // Initiates a standard asynchronous download of a new file
    public final boolean enqueueDownload(String fromUri) {
        // No overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    // Initiates a standard asynchronous download of a new file
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // Make sure the file isn't already in download process
        if (isDownloadPending(fromUri)) {
            // A duplicate request returns before the count is raised, so a pending key is counted
            // only once.
            return true;
        }

        if ((null != cacheMap) && (null != fromUri) && (fromUri.length() > 0)) {
            // overwrite only skips this already-cached check. The downloader itself is always told
            // not to overwrite.
            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    String localPath = cacheMap.getPath(fromUri);
                    // File exists?
                    if (new File(localPath).exists()) {
                        // Track the file
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                        // Broadcast already in cache message
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.melreren.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.melreren.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.melreren.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast(downloaded);

                        // Cache and play plays the cached file
                        if (autoPlay && (null != intent)) {
                            try {
                                intent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Not sent
                            }
                        }
                        return true;
                    }
                }
            }

            // Start the download
            if (CachePolicy.isAllowed()) {
                // Marked QUEUED before the downloader starts, so cancelDownload accepts it
                // straight away.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                new File(cacheMap.getCacheDir()).mkdirs();

                // Start download
                final String localPath = cacheMap.makePath(fromUri);
                // The path is stored before the downloader runs, so getCachePath and deleteCached
                // see it during the download.
                cacheMap.setPath(fromUri, localPath);

                // Initiate the download
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.melreren.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.melreren.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.melreren.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.melreren.extra.AUTOPLAY", autoPlay);
                downloaderIntent.putExtra("com.melreren.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.melreren.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != intent) {
                    downloaderIntent.putExtra("com.melreren.extra.AUTOPLAY_INTENT", intent);
                }

                // Don't overwrite an existing file
                downloaderIntent.putExtra("com.melreren.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.melreren.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Start the notification
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Pending one more download
                ++activeDownloads;
                // Only a download that starts raises activeDownloads and starts foreground. The
                // count falls through completion, cancel or error broadcasts.
                startForeground(R.id.audio_download_notification, notification);

                // Fetch the file
                startService(downloaderIntent);

                // Add to set of pending download operations (so the notification isn't removed prematurely)
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    // Sets the progress value associated with a download or other operation
    public final void setProgress(final String key, final int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    // Sets the status value associated with a download or other operation
    public final void setStatus(final String key, final CacheItem.CacheState status) {
        if (null != cacheMap) {
            cacheMap.setStatus(key, status);
        }
    }

    // Returns true if changes have been made since the cache set was last saved
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a new service reports no unsaved changes until an item
        // changes status. lastSaveTime moves only when the saver confirms a save.
        return (lastChangeTime > lastSaveTime);
    }

    // Handles cache commands
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melreren.AudioCache.action.START")) {
            // Nothing to do when started
        }
        else if (action.equals("com.melreren.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melreren.extra.FILENAME");
            // A missing filename falls back to the current file. If there is no current file
            // either, startSaving ignores the name.
            if (((null == filename) || (filename.length() == 0)) && (null != currentFileName) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melreren.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED a save is always requested, though it is still skipped while
            // the same file is being saved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.melreren.AudioCache.action.LOAD_CACHE")) {
            // Reload the cache set
            String filename = intent.getStringExtra("com.melreren.extra.FILENAME");
            if (((null == filename) || (filename.length() == 0)) && (null != currentFileName) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // loadFile ignores an empty name and a file already being loaded.
            loadFile(filename);
        }
        else if (action.equals("com.melreren.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.melreren.extra.FROM_URI"), intent.getBooleanExtra("com.melreren.extra.OVERWRITE", false), intent.getBooleanExtra("com.melreren.extra.AUTOPLAY", false), intent.getParcelableExtra("com.melreren.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.melreren.AudioCache.action.DELETE")) {
            // Delete cached local path
            deleteCached(intent.getStringExtra("com.melreren.extra.FROM_URI"));
        }
        // The system does not restart the service after killing it unless start requests are still
        // waiting.
        return Service.START_NOT_STICKY;
    }

    // Saves the given cache set
    private void saveFile(final String cacheFile) {
        startSaving(cacheFile, cacheMap);
    }

    // Loads the given cache set
    final void loadFile(final String cacheFile) {
        if ((null != cacheFile) && (cacheFile.length() > 0)) {
            // A second request for the file being loaded is dropped until the loader receiver
            // clears loadingFileName.
            if (!cacheFile.equals(loadingFileName)) {
                // Start load service
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.melreren.extra.FILENAME", cacheFile);

                loadingFileName = cacheFile;

                // Start loading
                startService(intent);

                // No longer pending
                if (cacheFile.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    // Merges a cache file with the current one
    public final void loadAndMerge(final String cacheFile) {
        // cacheFile must not be null.
        if (cacheFile.length() > 0) {
            // Has the file been marked not found?
            boolean notFound = false;
            if (cacheFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != prefs) {
                    notFound = prefs.getBoolean("notfound_" + cacheFile, false);
                }
            }

            // If the file is known not to exist, don't bother to try to merge it
            if (!notFound) {
                if ((null != cacheFile) && (cacheFile.length() > 0)) {
                    // The current file is never merged into itself. MERGE_AND_DELETE makes the
                    // loader receiver merge the result and delete the file.
                    if (!cacheFile.equals(currentFileName)) {
                        // Start load service
                        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                        intent.putExtra("com.melreren.extra.FILENAME", cacheFile);
                        intent.putExtra("com.melreren.extra.MERGE_AND_DELETE", true);

                        // Start merging
                        startService(intent);
                    }
                }
            }
        }
    }

    // Loads or creates the cache set for the given file (after the current one is saved)
    public final void setCurrentFile(final String cacheFile) {
        // cacheFile must not be null. A request for the current file does nothing.
        if (cacheFile.length() > 0) {
            // Is there a current cache set?
            if (null != cacheMap) {
                // Is the requested file the current file?
                if (cacheFile.equals(currentFileName)) {
                    return;
                }

                // No current file yet: switch and merge the current cache set into the new one
                if ((null == currentFileName) || (currentFileName.length() <= 0)) {
                    // With no named file yet, entries gathered so far are merged into the new
                    // file's set and are not dropped.
                    switchToFile(cacheFile, true);
                    return;
                }

                // Just register the cache set, allow it to be saved in the background
                registerCacheMap(currentFileName, cacheMap);
                // The outgoing set stays registered under its old name, so it can still be saved
                // by name after cacheMap is replaced.
                saveFile(currentFileName);
            }

            // Switch to the new file without merging
            switchToFile(cacheFile, false);
        }
    }

    // Switches to the cache set for the given file, creating and loading it if needed
    private void switchToFile(final String cacheFile, boolean merge) {
        // Get the cache set for this file
        AudioCacheMap existing = getCacheMap(cacheFile);
        // A file with no registered set gets a new set, empty unless merging was asked for. It is
        // registered and made current at once, and its stored contents are requested from the
        // loader. The LOADED reply comes back through AudioCacheLoaderReceiver.
        if (null == existing) {
            // Nothing existing, make a new cache set
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            if ((merge) && (null != outgoing)) {
                cacheMap.mergeFrom(outgoing);
            }

            // Register the new cache set
            registerCacheMap(cacheFile, cacheMap);

            // Load new cache set
            loadFile(cacheFile);
        } else {
            // There is something existing
            existing.deleteListener = deleteListener;
            existing.statusListener = itemListener;

            // Entries from the outgoing set are merged into the set being switched to only when
            // merging was asked for and the two are different objects.
            if ((merge) && (null != cacheMap) && (existing != cacheMap)) {
                // Merge differences into the cache set for this file
                existing.mergeFrom(cacheMap);
            }
            // Store the reference to the cache set
            cacheMap = existing;
        }

        // Set only after any load has started. The loader receiver accepts a plain LOADED only
        // when its filename equals currentFileName, so the name must already point at the file
        // being loaded when that broadcast arrives.
        currentFileName = cacheFile;
    }

    // Used for ongoing notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so each progress update changes the same builder.
            // setOnlyAlertOnce stops repeated updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")

                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Called when task is removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
