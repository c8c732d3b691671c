/*
 * Reads a bundled track's tags on a worker thread with MediaMetadataRetriever. It hands the
 * TrackInfo, or null when reading fails, to the callback on the main thread. The retriever and the
 * descriptor are released in finally, on success and on failure alike.
 */
package com.quavanor.rita;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the descriptor is closed afterwards.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length limit reading to this asset's slice, since asset descriptors can
            // point into one larger shared file such as the APK.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                afd.close();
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
