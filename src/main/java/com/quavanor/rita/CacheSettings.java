/*
 * Both switches are constants that return true, so code branching on them always takes the enabled
 * path.
 */
package com.quavanor.rita;

/**
 * The cache switches. The app has no setting for them: caching and the automatic download of
 * queued items are on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isOfflineCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
