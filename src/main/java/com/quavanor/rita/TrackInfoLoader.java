/*
 * Gives lookups and updates of cache entries by key, and a listener that receives each key along
 * with its new CacheState.
 */
package com.quavanor.rita;

/**
 * The audio cache as AudioCacheService offers it: one entry per key (the item's URI).
 */
public interface TrackInfoLoader {

    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheState newState);
    }

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int percentDownloaded);

    void setState(String key, CacheItem.CacheState newState);

    /**
     * Sets progress and state in one call rather than two.
     */
    void setProgressState(String key, int percentDownloaded, CacheItem.CacheState newState);
}
