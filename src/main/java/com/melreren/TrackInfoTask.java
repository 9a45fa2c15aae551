package com.melreren;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and reports on the UI thread; cancelling it
 * stops the report.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
