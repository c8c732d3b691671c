/*
 * Copies the artist, album and year out of a retriever once, at construction, so the values stay
 * valid after StreamInfoTask releases it.
 */
package com.quavanor.rita;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows. A missing tag is null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
