/*
 * Loads a TrackInfo for one URI off the main thread and hands it to the callback. doInBackground
 * points a fresh MediaMetadataRetriever at the URI, copies the tags out, and releases the
 * retriever whatever happens. onPostExecute then passes the result to the callback on the main
 * thread; the result is null when the retriever threw.
 */
package com.quavanor.rita;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URI: an http(s) URL or a file path.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // This form takes network URLs as well as file paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // Only uris[0] is read; any further arguments are ignored.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            // Null is how the callback learns that reading failed, because onPostExecute forwards
            // it unchanged.
            return null;
        }
        finally
        {
            try
            {
                // This runs after the TrackInfo is built, so its strings are already copied when
                // the retriever goes.
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfoLoaded(info);
    }
}
