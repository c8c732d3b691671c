/*
 * StreamInfoTask calls onTrackInfoLoaded from onPostExecute with its TrackInfo or null.
 */
package com.quavanor.rita;

/**
 * Receives a file's tags on the main thread, or null when they could not be read.
 */
interface TrackInfoCallback
{
    void onTrackInfoLoaded(TrackInfo info);
}
