/*
 * A mutable record of one cache entry: downloaded flag, file name, state and progress. New entries
 * are NONE, not downloaded, at progress 0.
 */
package com.quavanor.rita;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public String fileName; // name of the file in the map's directory, or null
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a new instance on every call.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
