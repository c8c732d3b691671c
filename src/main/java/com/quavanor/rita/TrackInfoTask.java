package com.quavanor.rita;

import android.os.AsyncTask;

/**
 * A track-info fetch that a screen keeps while the progress dialog is up. It reports on the main
 * thread, and not at all once cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
