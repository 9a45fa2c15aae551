/*
 * Checks the Playlist model on its own: building from resource arrays, moving through tracks under
 * each repeat mode and play order, expanding a folder entry, saving and loading through
 * PlaylistLoader, and parcelling an AudioItem. build and playlist41 give each test a fresh
 * four-track list from the Audio469641 arrays, so no test sees another's changes to the index,
 * modes or order. Robolectric supplies the Context that the builders need for resources and that
 * the loader needs for the app's files directory.
 */
package com.melreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The folder and id come from the screen name. substring(5) drops "Audio", so "Audio469641"
   * gives the folder "Audio469641/playlist_891018_700909_469641" and the id
   * "com.melreren.Audio469641".
   */
  static Playlist build(Context context, String screen, int files, int titles, int descriptions, int types) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.folder = screen + "/playlist_891018_700909_" + screen.substring(5);
    builder.id = "com.melreren." + screen;
    return builder.withResources(context, files, titles, descriptions, types).build();
  }

  private Playlist playlist41() {
    return build(context, "Audio469641", R.array.Audio469641_track_files, R.array.Audio469641_track_titles,
        R.array.Audio469641_track_descriptions, R.array.Audio469641_track_types);
  }

  @Test
  public void advancingFollowsRepeatModeAtBothEnds() {
    Playlist playlist = playlist41();
    assertEquals(4, playlist.size());
    // At index 3, the last of four tracks, and in the repeat mode the builder leaves, a completed
    // track does not move on: advance returns false and the index stays 3.
    playlist.setCurrentIndex(3);
    assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(3, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Under ALL_TRACKS both ends wrap. Advancing from 3 goes to 0, and previous from 0 goes back
    // to 3.
    assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(3, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Under ONE_TRACK a completed track repeats in place, while a MANUAL advance still moves on,
    // here wrapping from 3 to 0.
    assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(3, playlist.getCurrentIndex());
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    // With repeat OFF, previous at the first track fails and the index stays 0.
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shuffledOrderVisitsEveryTrackOnce() {
    Playlist playlist = playlist41();
    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
    playlist.shuffle();
    Set<Integer> visited = new HashSet<Integer>();
    // Starting at -1 makes the first advance land on the first entry of the shuffled order. The
    // loop ends when advance returns false past the end, and the set's add fails on any track
    // visited twice.
    playlist.setCurrentIndex(-1);
    while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
      assertTrue(visited.add(playlist.getCurrentIndex()));
    }
    assertEquals(4, visited.size());
    Playlist other = playlist41();
    // A freshly built list keeps its natural order, which the shuffled list is expected not to
    // share. hasSameOrder is also expected to hold for a list compared with itself.
    assertFalse(playlist.hasSameOrder(other));
    assertTrue(playlist.hasSameOrder(playlist));
  }

  @Test
  public void onlyAFolderEntryMakesAListExpandable() {
    // Only the Audio469640 arrays contain a folder-type entry, so only they count as expandable.
    assertTrue(Playlist.isExpandable(context, R.array.Audio469640_track_types, R.array.Audio469640_track_files));
    assertFalse(Playlist.isExpandable(context, R.array.Audio469641_track_types, R.array.Audio469641_track_files));
  }

  @Test
  public void expandingTurnsAFolderEntryIntoItsSortedFiles() {
    // This constructor sets the id and folder directly, instead of through the public fields as in
    // build.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "com.melreren.Audio469640",
        "Audio469640/playlist_891018_700909_469640");
    Playlist expanded = builder.addTracks(context.getResources().getStringArray(R.array.Audio469640_track_files),
        context.getResources().getStringArray(R.array.Audio469640_track_titles),
        context.getResources().getStringArray(R.array.Audio469640_track_descriptions),
        context.getResources().getStringArray(R.array.Audio469640_track_types)).build();
    assertEquals(6, expanded.size());
    // The stream stays at index 3. The folder entry is replaced by its files in sorted order,
    // a_rain before b_wind, each typed ASSET and titled by its file name without the directory or
    // extension.
    assertEquals("http://localhost:8000/stream", expanded.getItemUri(3));
    assertEquals("more/a_rain.ogg", expanded.getItemUri(4));
    assertEquals("more/b_wind.ogg", expanded.getItemUri(5));
    assertEquals(AudioItem.Type.ASSET, expanded.getItem(5).type);
    assertEquals("b_wind", expanded.getItem(5).title);

    // After cancel, build returns null even for a one-track list, so a caller can tell an
    // abandoned build from a finished one.
    Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(context, "x", "");
    cancelled.cancel();
    assertNull(cancelled.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {""}, new String[] {"asset"}).build());
  }

  @Test
  public void loaderRoundTripsTheListWithItsSaveTime() throws Exception {
    Playlist playlist = playlist41();
    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.shuffle();
    playlist.setCurrentIndex(2);
    // before is taken just before saving, so the loaded timestamp must fall between it and the
    // moment of the check.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(playlist).save(context, "test.json");

    // A fresh loader with no playlist reads the file. getPlaylist then rebuilds the list, which
    // must match the saved one in identity, folder, index, repeat mode, shuffled order, item types
    // and titles.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "test.json");
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist loaded = loader.getPlaylist(context);
    assertTrue(loaded.isSamePlaylist(playlist));
    assertEquals(playlist.folder, loaded.folder);
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertTrue(loaded.hasSameOrder(playlist));
    assertTrue(loaded.getItem(3).type.isLiveStream());
    assertEquals(playlist.getItem(1).title, loaded.getItem(1).title);
    assertTrue(AudioItem.isSame(playlist.getItem(0), loaded.getItem(0)));

    // The AssertionError is thrown inside the try, but only FileNotFoundException is caught, so
    // the test fails if load returns normally.
    try {
      new Playlist.PlaylistLoader().load(context, "absent.json");
      throw new AssertionError("a missing file must throw");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void audioItemSurvivesAParcel() {
    AudioItem item = playlist41().getItem(2);
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Writing leaves the parcel's position at the end, so it is rewound to 0 before the copy is
    // read back.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(copy.matches(item));
    assertEquals(item.description, copy.description);
    // Item 2 is the web file: it must come back downloadable and a web URL, and not an asset.
    assertTrue(copy.isDownloadable() && copy.isWebUrl() && !copy.isAsset());
    assertFalse(AudioItem.empty().matches(item));
  }
}
