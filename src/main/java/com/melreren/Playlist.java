/*
 * Keeps a screen's tracks with a current index and moves through them by play order and repeat
 * mode, using a stored shuffle permutation while it fits the list. PlaylistBuilder fills the list
 * from resource arrays, expanding folder entries into the sorted files of asset folders, and can
 * be cancelled from another thread. PlaylistLoader saves a list as JSON in private storage and
 * reads it back; load must come before getPlaylist.
 */
package com.melreren;

import android.content.Context;
import android.content.res.Resources;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracks of one screen, with the current track, play order, repeat mode and player state.
 */
public class Playlist {
  public enum PlayOrder { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandMode { AUTOMATIC }

  public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

  private static final Random random = new Random();

  /** The class name of the screen that owns the list. */
  public String id;
  /** The asset folder that the asset tracks are under. */
  public String folder = "";
  public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  public String description, title, category, creator, source, image, options, url, tags, version,
      position, mode, offset, order;

  final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem then
   * gives null for one out of range.
   */
  private int currentIndex = -1;
  /** The track indexes in shuffled play order. */
  private int[] shuffleOrder = new int[0];

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** The index of the item, first as the same object, then as a matching track; -1 if absent. */
  public int indexOf(AudioItem item) {
    // List indexOf, by equals, comes first; only if it finds nothing does the loop take the first
    // item that matches.
    int index = items.indexOf(item);
    for (int i = 0; index == -1 && i < items.size(); i++) {
      if (items.get(i).matches(item)) {
        index = i;
      }
    }
    return index;
  }

  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** Makes a new random play order. */
  public void shuffle() {
    // Builds a random permutation of 0..size-1 inside out: each i goes to a random slot j no
    // greater than i, whose old value moves to slot i. E.g. with i=1 and j=0 the order [0] becomes
    // [1, 0].
    shuffleOrder = new int[items.size()];
    for (int i = 0; i < shuffleOrder.length; i++) {
      int j = random.nextInt(i + 1);
      shuffleOrder[i] = shuffleOrder[j];
      shuffleOrder[j] = i;
    }
  }

  private int[] playSequence() {
    // A shuffle order of the wrong length, as after tracks were added or before any shuffle, falls
    // back to list order.
    if (playOrder == PlayOrder.SHUFFLE && shuffleOrder.length == items.size()) {
      return shuffleOrder;
    }
    int[] sequence = new int[items.size()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    return sequence;
  }

  /**
   * Moves to the next track by play order. A finished track is played again when one track
   * repeats; past the last track the list starts over unless repeat is off.
   * @return false when there is no next track, and the current index is left as it was
   */
  public boolean advance(AdvanceReason reason) {
    if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
      // The index stays put so the same track plays again; false only if there is no valid current
      // track.
      return isValidIndex(currentIndex);
    }
    return move(1);
  }

  /**
   * Moves to the previous track by play order; before the first it goes to the last unless
   * repeat is off.
   * @return false when there is no previous track
   */
  public boolean previous() {
    return move(-1);
  }

  private boolean move(int step) {
    int[] sequence = playSequence();
    if (sequence.length == 0) {
      return false;
    }
    int position = -1;
    // Finds where the current track sits in the sequence; a current index not in it leaves -1.
    for (int i = 0; i < sequence.length; i++) {
      if (sequence[i] == currentIndex) {
        position = i;
      }
    }
    // Without a position, forward starts at the first and back at the last entry of the sequence.
    position = position == -1 ? (step > 0 ? 0 : sequence.length - 1) : position + step;
    if (position < 0 || position >= sequence.length) {
      if (repeatMode == RepeatMode.OFF) {
        return false;
      }
      // Wraps by one step only, which suffices since step is 1 or -1: with 3 entries, 3 becomes 0
      // and -1 becomes 2.
      position = (position + sequence.length) % sequence.length;
    }
    currentIndex = sequence[position];
    return true;
  }

  /** Holds the same screen's list, though it may be another copy of it. */
  public boolean isSamePlaylist(Playlist other) {
    // Lists belong to the same screen when their ids are equal; a null id never matches.
    return other != null && id != null && id.equals(other.id);
  }

  public boolean isSameObject(Object other) {
    return this == other;
  }

  /** Plays in the same order as the other list, so that neither needs shuffling again. */
  public boolean hasSameOrder(Playlist other) {
    // Compares the sequences move would use, so two sequential lists of equal size match, while
    // shuffled ones need equal permutations.
    return other != null && playOrder == other.playOrder && Arrays.equals(playSequence(), other.playSequence());
  }

  /** Called before a list is compared with the player's; there is nothing to prepare. */
  public static void checkState() {
  }

  /** Tells whether the track types hold a folder, which only the background expand step reads. */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    // True at the first type entry that parses as FOLDER, false if none does.
    for (String type : context.getResources().getStringArray(typesResId)) {
      if (AudioItem.Type.parse(type) == AudioItem.Type.FOLDER) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects a playlist's settings and tracks, from resources on the UI thread or from arrays on
   * a worker thread, where each folder entry expands into the audio files of that asset folder.
   */
  public static class PlaylistBuilder extends Playlist {
    private final Context context;
    /**
     * Volatile so that a cancel from another thread is seen by the loop in addTracks.
     */
    private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

    public PlaylistBuilder(Context context) {
      this.context = context;
    }

    public PlaylistBuilder(Context context, String id, String folder) {
      this(context);
      this.id = id;
      this.folder = folder;
    }

    public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
          res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Only a pending builder moves to RUNNING here, so a cancel made before the call stays in
      // force.
      if (isPending()) {
        state = PlaylistLoader.LoaderState.RUNNING;
      }
      // Titles, descriptions and types are read at the same index, so each must be at least as
      // long as files; a cancel stops before the next entry.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.Type type = AudioItem.Type.parse(types[i]);
        if (type != AudioItem.Type.FOLDER) {
          items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
          continue;
        }
        String[] names;
        try {
          // The builder's folder goes in front when set, e.g. folder "music" and entry "jazz" list
          // "music/jazz"; a listing error counts as an empty folder.
          names = context.getAssets().list(folder.isEmpty() ? files[i] : folder + "/" + files[i]);
        } catch (IOException e) {
          names = new String[0];
        }
        // Sorted so expanded tracks follow name order.
        Arrays.sort(names);
        for (String name : names) {
          int dot = name.lastIndexOf('.');
          // Names without a dot, or whose last dot is first, are skipped; "b.mp3" under "jazz"
          // becomes title "b" and uri "jazz/b.mp3", without the folder prefix.
          if (dot > 0) {
            items.add(new AudioItem(name.substring(0, dot), files[i] + "/" + name, descriptions[i], AudioItem.Type.ASSET));
          }
        }
      }
      // A cancelled build stays CANCELLED rather than DONE.
      if (!isCancelled()) {
        state = PlaylistLoader.LoaderState.DONE;
      }
      return this;
    }

    /** The playlist, or null once cancelled. */
    public Playlist build() {
      // The permutation is made once the list is complete, so its length fits what playSequence
      // requires.
      if (playOrder == PlayOrder.SHUFFLE) {
        shuffle();
      }
      return isCancelled() ? null : this;
    }

    public void cancel() {
      state = PlaylistLoader.LoaderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoaderState.CANCELLED;
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoaderState.RUNNING;
    }
  }

  /**
   * Reads and writes a playlist as JSON in app-private storage, with the time it was saved.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so that a cancel set from another thread stops load's read loop and blocks later
     * state changes.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded file was saved, in epoch milliseconds. */
    public long timestamp;
    private final Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Opens the saved file and reads its save time. */
    public void load(Context context, String fileName) throws IOException {
      // advanceState never overwrites CANCELLED, so a cancel before or during load stays.
      advanceState(LoaderState.RUNNING);
      InputStream in = context.openFileInput(fileName);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A cancel ends reading early; parsing then runs on the partial text, and any failure
        // leaves the state CANCELLED.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without savedAt throws JSONException and marks the load FAILED.
        timestamp = json.getLong("savedAt");
        advanceState(LoaderState.DONE);
      } catch (JSONException e) {
        advanceState(LoaderState.FAILED);
      } finally {
        // An IOException while reading propagates and leaves the state RUNNING, as does one from
        // openFileInput.
        in.close();
      }
    }

    private void advanceState(LoaderState end) {
      if (!isCancelled()) {
        state = end;
      }
    }

    /** The playlist of the opened file. */
    public Playlist getPlaylist(Context context) throws IOException {
      // Needs the object kept by a successful load; a missing key becomes an IOException, while an
      // unknown enum name throws IllegalArgumentException.
      try {
        // Only the keys written by save are restored; the other fields keep their defaults.
        Playlist result = new Playlist();
        result.id = json.getString("id");
        result.folder = json.getString("folder");
        result.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          result.items.add(new AudioItem(track.getString("title"), track.getString("uri"),
              track.getString("description"), AudioItem.Type.valueOf(track.getString("type"))));
        }
        JSONArray order = json.getJSONArray("shuffleOrder");
        // Restored as saved, so the list plays in the same shuffle as before while its length
        // still matches the items.
        result.shuffleOrder = new int[order.length()];
        for (int i = 0; i < order.length(); i++) {
          result.shuffleOrder[i] = order.getInt(i);
        }
        result.currentIndex = json.getInt("currentIndex");
        return result;
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    /** Writes the playlist with the time now. */
    public void save(Context context, String fileName) throws IOException {
      // Needs the playlist given to the constructor; the no-argument loader has none to save.
      advanceState(LoaderState.RUNNING);
      try {
        JSONObject out = new JSONObject();
        out.put("savedAt", System.currentTimeMillis());
        out.put("id", playlist.id);
        out.put("folder", playlist.folder);
        out.put("playOrder", playlist.playOrder.name());
        out.put("repeatMode", playlist.repeatMode.name());
        out.put("currentIndex", playlist.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
              .put("description", item.description).put("type", item.type.name()));
        }
        out.put("items", tracks);
        JSONArray order = new JSONArray();
        for (int index : playlist.shuffleOrder) {
          order.put(index);
        }
        out.put("shuffleOrder", order);
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          file.write(out.toString().getBytes("UTF-8"));
        } finally {
          file.close();
        }
        // As in load, a cancel made during save keeps the state CANCELLED, though the file is
        // still written.
        advanceState(LoaderState.DONE);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }
  }
}
