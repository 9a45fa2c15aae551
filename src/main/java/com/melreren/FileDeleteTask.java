/*
 * Deletes paths off the UI thread and reports one combined result to a callback on it.
 */
package com.melreren;

import android.os.AsyncTask;
import java.io.File;

/**
 * Deletes files in the background and reports on the UI thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // The &= still tries every path after a failure; the result is true only if every delete
      // succeeded, and true when no paths are given.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}
