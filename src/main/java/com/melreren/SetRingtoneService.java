/*
 * Runs on the IntentService worker thread, one request at a time. For each request it reads the
 * track, asset folder and tone type from the extras, picks the shared folder for that type, copies
 * the track's bytes there and registers them with the media store, setting only the flag for that
 * one type. On Android Q and later, the media store creates the file and the bytes go through its
 * output stream; on earlier versions the file is written first and then a row pointing at its path
 * is inserted. Either way, a local broadcast named PREFIX plus RINGTONE_SET or ERROR reports the
 * outcome.
 */
package com.melreren;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of a tone type, registers the copy with the media store
 * and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Prefixes both the extra keys read in onHandleIntent and the two result broadcast actions.
   */
  private static final String PREFIX = "com.melreren.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type defaults to ringtone; any type other than alarm or notification also lands in
    // the ringtones folder.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Stays ERROR unless every step up to setting the default sound completes.
    String result = "ERROR";
    try {
      String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      // Takes the text after the last slash, so a uri ending "/tones/bell.mp3" gives "bell.mp3";
      // with no slash, lastIndexOf gives -1 and the whole uri is kept.
      String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // For "bell.mp3" the extension is "mp3", and MimeTypeMap maps it to its registered type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          MimeTypeMap.getFileExtensionFromUrl(name)));
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      ContentResolver resolver = getContentResolver();
      Uri uri;
      // Here the row must be inserted first, because its returned uri is the only way to open the
      // output stream.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The media store makes the file in the shared folder
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        copy(open(item, folder), resolver.openOutputStream(uri));
      } else {
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // Makes the shared folder if it is missing; the row is inserted only after the copy, so
        // that DATA points at a complete file.
        target.getParentFile().mkdirs();
        copy(open(item, folder), new FileOutputStream(target));
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
      }
      // The default is set from whichever uri the branch above inserted.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = "RINGTONE_SET";
    } catch (IOException | RuntimeException e) {
      // Reported as ERROR
    }
    // Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
    Intent broadcast = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** The track's bytes: its cached copy, its asset, or the web file. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    // Tries the sources in a fixed order: the cache map's local file, then the bundled asset, then
    // the network stream.
    String cached = AudioCacheMap.getCachedFile(item.uri);
    if (cached != null) {
      return new FileInputStream(cached);
    }
    if (item.isAsset()) {
      // A null or empty folder opens the uri itself as the asset path; otherwise it opens
      // "folder/uri".
      return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
    return new URL(item.uri).openStream();
  }

  /**
   * Copies in 16 KB chunks until end of stream, and closes both streams in the finally block even
   * when a read or write throws, so the caller hands over ownership of both.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[16384];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    } finally {
      out.close();
      in.close();
    }
  }
}
