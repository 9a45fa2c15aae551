/*
 * Keeps a per-URL map of cache entries (cached flag, state, local path and progress) and stores it
 * as one JSON object per file name. Every setter goes through entry, which creates the entry on
 * first use, and then reports the new state to the status listener. Readers go through getItem,
 * which never creates an entry and falls back to an empty item. AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater call readFrom and writeTo, and getCachedFile reads the set registered
 * under CURRENT_FILE.
 */
package com.melreren;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cache set: the cache entry of each track, keyed by the track's URL. It tells its status
 * listener of every change, so that the set is saved, and is stored as JSON by file name.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String localPath, boolean deleted);
  }

  /** The file of the set that screens and player share. */
  static final String CURRENT_FILE = "audio_cache.dat";

  /**
   * A shared set with no delete listener; whatever is stored into it is seen by every user of
   * EMPTY.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** The folder that downloads go to, set by the cache service. */
  static volatile String cacheDir = "";

  DeleteListener deleteListener;
  CacheTask.StatusListener statusListener;
  /**
   * A concurrent map, so getItem, mergeFrom and writeTo can run while another thread adds entries;
   * only the creation of an entry is serialized, in entry.
   */
  private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** The downloaded file of a track in the shared set, or null. */
  static String getCachedFile(String key) {
    AudioCacheMap map = AudioCacheService.getCacheMap(CURRENT_FILE);
    // A track counts only when its flag is set and a regular file exists at its path, so a flagged
    // entry whose file was removed yields null.
    if (map != null && map.isCached(key) && new File(map.getPath(key)).isFile()) {
      return map.getPath(key);
    }
    return null;
  }

  public boolean isTracked(String key) {
    return items.containsKey(key);
  }

  /**
   * Synchronized so that two threads asking at once for a new key get the same CacheItem;
   * otherwise each could put its own, and one thread's changes would be lost.
   */
  private synchronized CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key, CacheItem item) {
    // Read once into a local, so a change of the field between the null check and the call cannot
    // cause a NullPointerException.
    CacheTask.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, item.state);
    }
  }

  public void setStatus(String key, CacheItem.CacheState status) {
    CacheItem item = entry(key);
    item.state = status;
    changed(key, item);
  }

  public CacheItem.CacheState getStatus(String key) {
    return getItem(key).state;
  }

  /** Marks the track's file cached; uncaching it deletes the file. */
  public void setCached(String key, boolean cached) {
    CacheItem item = entry(key);
    File file = new File(item.path);
    // The file is deleted only on a change from true to false and only if it exists as a regular
    // file. The listener hears whether the delete succeeded, and the flag is cleared even when it
    // did not.
    if (item.cached && !cached && file.isFile()) {
      boolean deleted = file.delete();
      DeleteListener listener = deleteListener;
      if (listener != null) {
        listener.onDeleted(key, item.path, deleted);
      }
    }
    item.cached = cached;
    changed(key, item);
  }

  public boolean isCached(String key) {
    return getItem(key).cached;
  }

  public String getPath(String key) {
    return getItem(key).path;
  }

  public void setPath(String key, String localPath) {
    CacheItem item = entry(key);
    item.path = localPath;
    changed(key, item);
  }

  /** A local file for the URL in the cache folder, named after the URL's last part. */
  public String makePath(String key) {
    // Keeps what follows the last '/' (the whole key when there is none, since -1 + 1 is 0) and
    // turns every character other than letters, digits, '.', '_' and '-' into '_'. For example,
    // ".../my song?.mp3" gives "my_song_.mp3", prefixed with the hex hash of the whole key so that
    // equal names from different URLs get different files.
    String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(cacheDir, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  public String getCacheDir() {
    return cacheDir;
  }

  public CacheItem getItem(String key) {
    // A null or unknown key gets CacheItem.empty() and leaves the map unchanged, unlike the
    // setters.
    CacheItem item = key != null ? items.get(key) : null;
    return item != null ? item : CacheItem.empty();
  }

  public void setProgress(String key, int progress) {
    CacheItem item = entry(key);
    item.progress = progress;
    changed(key, item);
  }

  /** Takes the other set's entries, which win over this set's own. */
  public void mergeFrom(AudioCacheMap other) {
    // putAll stores the other set's CacheItem objects themselves, so both sets then share those
    // entries; no status listener is told.
    items.putAll(other.items);
  }

  /** Writes the set to the app-private file. */
  void writeTo(Context context, String fileName) throws IOException {
    try {
      JSONObject json = new JSONObject();
      // Each entry becomes an object with "cached", "state", "path" and "progress", the keys that
      // readFrom expects; the state is stored by its enum name.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("state", item.state.name())
            .put("path", item.path).put("progress", item.progress));
      }
      // MODE_PRIVATE replaces any earlier contents of the file.
      OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      try {
        out.write(json.toString().getBytes("UTF-8"));
      } finally {
        out.close();
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** Reads a set from the app-private file; a missing file throws FileNotFoundException. */
  static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
    InputStream in = context.openFileInput(fileName);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // The whole file is read into memory 8 KB at a time before parsing, because JSONObject needs
      // the full text.
      for (int n; (n = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      JSONObject json = new JSONObject(bytes.toString("UTF-8"));
      // The loaded set has no delete listener and no status listener until a caller attaches them.
      AudioCacheMap map = new AudioCacheMap(null);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // A missing key or wrong type throws JSONException, which becomes IOException, while an
        // unknown state name makes valueOf throw IllegalArgumentException, which is not wrapped.
        JSONObject entry = json.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.cached = entry.getBoolean("cached");
        item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        item.path = entry.getString("path");
        item.progress = entry.getInt("progress");
        map.items.put(key, item);
      }
      return map;
    } catch (JSONException e) {
      throw new IOException(e);
    } finally {
      in.close();
    }
  }
}
