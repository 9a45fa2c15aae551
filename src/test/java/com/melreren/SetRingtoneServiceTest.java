/*
 * Tests that run SetRingtoneService directly and record the local broadcasts it replies with.
 * setUp registers a receiver for the RINGTONE_SET and ERROR actions, and tearDown removes it so
 * receivers do not pile up across tests. The receiver keeps only the part of each action after
 * PREFIX, so tests compare short names in the order the replies arrived. set() runs one request to
 * completion, so each call adds its reply before the next assertion reads it.
 */
package com.melreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.melreren.SetRingtoneService.";
  private final Application context = RuntimeEnvironment.getApplication();
  private final List<String> replies = new ArrayList<String>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      // Every delivered action starts with PREFIX because the filter admits only those two
      // actions, so PREFIX + "ERROR" becomes "ERROR".
      replies.add(intent.getAction().substring(PREFIX.length()));
    }
  };

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  private void set(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "Audio469640/playlist_891018_700909_469640")
        .putExtra(PREFIX + "RINGTONE_TYPE", type);
    // Calling onHandleIntent on the test thread, not through startService, makes the work finish
    // before set() returns.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // Broadcasts are delivered through the main looper, so without idling, replies would still be
    // empty when the test reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eachTypeMakesTheCopiedTrackItsDefault() throws Exception {
    AudioItem item = new AudioItem("Morning 40", "morning.ogg", "", AudioItem.Type.ASSET);
    String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    byte[] asset = readAll(context.getAssets().open("Audio469640/playlist_891018_700909_469640/morning.ogg"));
    // Each set() adds exactly one reply, so replies.get(i) is the answer to the i-th type: index 2
    // is the alarm call.
    for (int i = 0; i < types.length; i++) {
      set(item, types[i]);
      assertEquals("RINGTONE_SET", replies.get(i));
      Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
      // Equal bytes show that the new default points at a full copy of the asset, not just at some
      // entry.
      assertArrayEquals(asset, readAll(context.getContentResolver().openInputStream(tone)));
      Cursor row = context.getContentResolver().query(tone, new String[] {columns[i]}, null, null, null);
      assertTrue(row.moveToFirst());
      // The flag column matching the type, for example IS_ALARM for TYPE_ALARM, must be 1 on the
      // copied track's row.
      assertEquals(1, row.getInt(0));
      row.close();
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read returns -1 only at end of stream, and writing n bytes skips the unused tail of a partly
    // filled buffer.
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  @Test
  public void aTrackThatCantBeReadEndsInError() {
    set(new AudioItem("Gone", "gone.ogg", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
    // "[ERROR]" is the list with one element, so an unreadable asset must give ERROR and no
    // RINGTONE_SET.
    assertEquals("[ERROR]", replies.toString());
  }
}
