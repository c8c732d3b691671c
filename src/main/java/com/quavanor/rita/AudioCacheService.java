/*
 * Runs as an Android service that keeps one current AudioCacheMap of audio entries and answers
 * TrackInfoLoader lookups from it. Loading, saving, downloading and updating are handed to
 * separate services through intents, and their results come back as local broadcasts to four
 * receivers registered in onCreate. The fields savingFileName, loadingFileName,
 * pendingLoadFileName, pendingDownloads and activeDownloadCount tie each request to its result. A
 * static registry keyed by cache file name lets maps outlive a cache switch or a service instance.
 * The map's status listener stamps lastModifiedTime, and saveIfChanged compares that stamp with
 * lastSavedTime to decide whether to save.
 */
package com.quavanor.rita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An AudioCacheService provides access to persistent audio cache for multiple files (wrapping AudioCacheMap)
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM run no handler code of their own;
     * SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE dispatch to saveCache, startLoading,
     * startDownload and deleteCache.
     */
    public static final String ACTION_START = "com.quavanor.rita.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.quavanor.rita.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.quavanor.rita.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.quavanor.rita.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.quavanor.rita.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.quavanor.rita.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the loader, saver, downloader and updater services and with listeners
     * of this service's broadcasts. EXTRA_FILENAME names a cache file, while EXTRA_FILE and
     * EXTRA_FROM_URI carry an item key.
     */
    public static final String EXTRA_STATUS    = "com.quavanor.rita.extra.STATUS";
    public static final String EXTRA_FROM_URI  = "com.quavanor.rita.extra.FROM_URI";
    public static final String EXTRA_TO_PATH   = "com.quavanor.rita.extra.TO_PATH";
    public static final String EXTRA_FILENAME  = "com.quavanor.rita.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY  = "com.quavanor.rita.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT  = "com.quavanor.rita.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.quavanor.rita.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.quavanor.rita.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.quavanor.rita.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.quavanor.rita.extra.ONLY_IF_CHANGED";

    /**
     * Actions of the local broadcasts this service sends. Each one also carries CATEGORY_DEFAULT,
     * so a listener's filter must add that category to match.
     */
    private static final String ACTION_DOWNLOADING = "com.quavanor.rita.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.quavanor.rita.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.quavanor.rita.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_DELETED = "com.quavanor.rita.AudioCache.broadcast.DELETED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.quavanor.rita.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_STATUS_CHANGE = "com.quavanor.rita.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_LOADED = "com.quavanor.rita.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.quavanor.rita.AudioCache.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.quavanor.rita.AudioCache.broadcast.ERROR";
    /**
     * An intent matches a filter only if all of its categories are in the filter, so the filters
     * in onCreate and every broadcast below add this same value.
     */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * SharedPreferences file holding one boolean per cache file name, keyed NOT_FOUND_PREFIX plus
     * the name. markNotFound writes it and isMarkedNotFound reads it, so mergeAndDelete skips
     * names it has already handled.
     */
    private static final String PREFERENCES_FILE_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Empty means no cache file is selected yet. selectCache treats the empty value as the cue to
     * merge the entries in memory into the first file selected.
     */
    private String currentFileName = ""; // set by selectCache
    /**
     * Checked after each save outcome: if it is non-empty, the saver receiver starts loading it
     * and clears it. startLoading and the LOADED handler also clear it when they reach the same
     * name.
     */
    private String pendingLoadFileName = ""; // file name of a cache which has not been loaded yet

    /**
     * Stops startSaving from starting a second save of the same file until the saver reports
     * SAVED, CANCELLED or ERROR. Results that carry any other name are ignored.
     */
    private String savingFileName; // set while a cache is in the process of being saved, but not yet done
    /**
     * Matched by the CANCELLED, FILE_NOT_FOUND and ERROR loader results. A newer startLoading
     * overwrites it, so those results for an older load no longer match.
     */
    private String loadingFileName; // set while a cache is in the process of being loaded, but not yet done

    /**
     * Static, so maps survive across service instances and other components can reach them through
     * registerCacheMap and getCacheMap. It is created lazily as a ConcurrentHashMap, which rejects
     * null keys and values.
     */
    private static Map<String, AudioCacheMap> caches; // registry of caches by file name

    /**
     * Set once in onCreate. Every broadcast and receiver registration in this class goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager; // cached local broadcast manager instance

    // listen to internal cache map updates for broadcast
    private TrackInfoLoader.StatusListener mapStatusListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheState newState) {
            // Any item status change counts as an unsaved modification, because hasUnsavedChanges
            // compares this stamp with lastSavedTime.
            lastModifiedTime = System.currentTimeMillis();
            // Each status change also goes out as a STATUS_CHANGE broadcast carrying the key and
            // the state name.
            broadcastStatusChanged(cacheKey, newState);
        }
    };

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so neither step runs twice for one instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys this service has started, or has seen start downloading. The set is created lazily and
     * reset to null when it empties, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads; // keys of items being downloaded
    /**
     * Raised by one for each startForegroundNotification call. It falls when a tracked or current
     * download ends and is clamped at zero; at zero the service saves if changed and leaves the
     * foreground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Wall-clock milliseconds. Example: a save starts at 1000 and an item changes at 1005. SAVED
     * then sets lastSavedTime to 1000, which is below 1005, so the next saveIfChanged saves again.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private long savingStartedTime;

    // callback for generic map delete operation
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteFinished(String key, String path, boolean success) {
            // Invoked by the map after its own delete. Success broadcasts DELETED with the key and
            // path; failure broadcasts ERROR with a localized message naming the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // currently maintained cache map
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    // SERVICE

    @Override
    public void onCreate() {
        // Creates the notification channel, makes sure a map exists, then registers the four
        // receivers. Registering the saver and loader receivers also resets the matching
        // in-progress name to empty.
        super.onCreate();
        // cache local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // notification manager for showing download progress
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and low importance with lights, vibration and badge off
        // keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channel (android >= 8)
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Secret visibility keeps these notifications off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // set notification channel
            notificationManager.createNotificationChannel(channel);
        }
        // ensure we have a map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Covers both a null map and the shared EMPTY instance. Either way the replacement
            // carries this service's delete callback.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        // From here on, every status change on the map stamps lastModifiedTime and is broadcast.
        cacheMap.listener = mapStatusListener;
        // register receiver for file downloader broadcasts
        if (downloaderReceiver == null) {
            // FileDownloaderReceiver handles the downloader's DOWNLOADING, PROGRESS, DOWNLOADED,
            // CANCELLED and ERROR results.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavanor.rita.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavanor.rita.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavanor.rita.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavanor.rita.FileDownloader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // register receiver for saver broadcasts
        if (saverReceiver == null) {
            // Saver results each carry EXTRA_FILENAME, which is checked against savingFileName.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavanor.rita.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavanor.rita.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty lets the first save after creation proceed. After that, the
                // receiver clears the name whenever a save reports back.
                savingFileName = "";
            }
        }
        // register receiver for loader broadcasts
        if (loaderReceiver == null) {
            // Loader results include FILE_NOT_FOUND, which in merge-and-delete mode records the
            // name as checked.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavanor.rita.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavanor.rita.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavanor.rita.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // register receiver for updater broadcasts
        if (updaterReceiver == null) {
            // Updater results report downloads that finished for a cache that was not current;
            // they carry KEY and PATH extras.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavanor.rita.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavanor.rita.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is called straight away, so every start intent must carry an action.
        String action = intent.getAction();

        // START NO-OP
        // onCreate has already registered receivers
        if (action.equals(ACTION_START)) {
            // NOOP
        }

        // ==> SAVE_CACHE
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing EXTRA_FILENAME falls back to currentFileName. If both are empty,
            // startSaving returns without saving.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            // only actually save if changed
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always goes to startSaving and its guards. With it,
            // the save happens only when lastModifiedTime is newer than lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        // ==> LOAD_CACHE
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; startLoading ignores an empty name and a load already
            // running for the same name.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            startLoading(fileName);
        }
        // ==> SET_ITEM
        else if (action.equals(ACTION_SET_ITEM)) {
            // NOOP
        }
        // ==> DOWNLOAD CACHE
        else if (action.equals(ACTION_DOWNLOAD)) { // register and download a file
            // The extras are passed on unchanged. A null or empty URI makes startDownload return
            // false without changing anything.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(from, overwrite, autoplay, autoplayIntent);
        }
        // ==> DELETE CACHE ENTRY
        else if (action.equals(ACTION_DELETE)) { // delete file and cache map entry
            // A null or empty key, or an entry that is not cached, makes deleteCache return false
            // and do nothing.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(from);
        }
        // Not sticky: if the process is killed, the system does not restart the service to repeat
        // these commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each bind gets a new ServiceBinder built with this instance, through which clients call
     * methods such as selectCache, download or deleteCache directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // return a new binder instance
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    // save the cache when we get the chance
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive later are no longer delivered
        // to this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a foreground save of the current file only when there are changes newer than the
        // last completed save. The saver receiver is already gone, so this instance handles no
        // SAVED result for it.
        saveIfChanged();

        // With the callbacks detached, maps left in the static registry can outlive this instance
        // without calling back into it.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        if (caches != null) {
            // Maps used before a cache switch stay registered too.
            for (AudioCacheMap map : caches.values()) {
                // Only callbacks belonging to this instance are cleared; a map rewired by another
                // instance keeps its own callbacks.
                if (map.listener == mapStatusListener) map.listener = null;
                if (map.deleteCallback == deleteCallback) map.deleteCallback = null;
            }
        }
        // From here, every TrackInfoLoader method below returns its fallback value.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // NOOP - we have the onDestroy handler for saving
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // NOOP - we have the onDestroy handler for saving
        super.onLowMemory();
    }

    // CACHING - TrackInfoLoader interface

    // directory of the current map, or empty if there is no map
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Each accessor delegates to the current map. Once onDestroy has nulled it, they return an
     * empty string, CacheItem.empty(), false, or do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String key) {
        if (cacheMap != null) return cacheMap.hasEntry(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        // The setters change only the current map. Registry maps of other files are untouched, and
        // each change reaches mapStatusListener through the map.
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public final void setProgress(String key, int percentDownloaded) {
        if (cacheMap != null) cacheMap.setProgress(key, percentDownloaded);
    }

    @Override
    public final void setState(String key, CacheItem.CacheState newState) {
        if (cacheMap != null) cacheMap.setState(key, newState);
    }

    @Override
    public final void setProgressState(String key, int percentDownloaded, CacheItem.CacheState newState) {
        if (cacheMap != null) cacheMap.setProgressState(key, percentDownloaded, newState);
    }

    /* CACHING - INTERNAL */

    // persist to cache file
    private void saveCache(String fileName) {
        // Saves the current map under the given name, even when that name differs from
        // currentFileName; startSaving registers the map under that name first.
        startSaving(fileName, cacheMap);
    }

    // save if modified
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    // kick off save process
    private void startSaving(String fileName, AudioCacheMap map) {

        // With no name or no map there is nothing to save. A save already running for the same
        // name is not started twice, and this request is dropped rather than queued.
        if (fileName == null || fileName.length() == 0 || map == null) return;

        if (savingFileName != null && fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The saver intent carries only the file name, so the map is registered under that name
        // before the saver starts.
        registerCacheMap(fileName, map);

        intent.putExtra(EXTRA_FILENAME, fileName);

        // this can be killed so start in foreground
        savingFileName = fileName; // for receiver
        // Recorded before the save runs and copied to lastSavedTime on SAVED, so edits made while
        // the save runs still count as unsaved.
        savingStartedTime = System.currentTimeMillis();
        // On API 26 and above, startForegroundService requires the started service to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    // load merged cache
    @SuppressWarnings("WeakerAccess")
    final void startLoading(String fileName) {

        // Skips empty names and a load already running for the same name. A different name
        // replaces loadingFileName, which the receiver's name checks then match.
        if (fileName == null || fileName.length() == 0 ||
            (loadingFileName != null && fileName.equals(loadingFileName))) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        loadingFileName = fileName; // for receiver
        // Loading uses a plain startService, unlike saving, which runs as a foreground service.
        startService(intent);

        // Reaching the pending name here means its deferred load is no longer outstanding.
        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    // add a map to the static registry of mapped files, or remove the entry when the map is null
    public static void registerCacheMap(String fileName, AudioCacheMap map) {

        // Null or empty names are ignored. A null map removes the entry, and registering a name
        // again replaces the old map.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();

            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    // look up a map in the static registry of mapped files
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before the first registration, or for a name that is not
        // registered.
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) return caches.get(fileName);
        }
        return null;
    }

    // loads a cache file to merge it into the current cache and delete the file afterwards;
    // skipped for files already marked as "not found" and for the current file
    @SuppressWarnings("WeakerAccess")
    public final void mergeAndDelete(String fileName) {
        // already marked as "not found" or already current
        if (fileName.length() <= 0 || isMarkedNotFound(this, fileName) || fileName.equals(currentFileName)) return;

        // start loading but in 'delete' mode
        Intent intent = new Intent(this, AudioCacheLoader.class);
        // fileName must not be null, since its length is read first. The loader runs in
        // merge-and-delete mode, and AudioCacheLoaderReceiver handles the result: on LOADED it
        // merges, deletes the file and marks the name as not found.
        intent.putExtra(EXTRA_FILENAME, fileName); // the file to load and merge and delete
        intent.putExtra("com.quavanor.rita.extra.MERGE_AND_DELETE", true); // merge and delete instead of registering
        startService(intent);
    }

    /**
     * Puts the outgoing map in the registry under the current name and saves it. selectCache calls
     * this before switching away.
     */
    private void registerAndSave() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    // internal cache switching
    private void switchCache(String fileName, boolean merge) {

        // A map found in the registry is reused and rewired to this service's callbacks. Otherwise
        // a fresh map is created, registered and loaded from file.
        AudioCacheMap existing = getCacheMap(fileName);

        // register new? or reuse...
        if (existing == null) {
            // No map is registered under this name, so a fresh map with this service's callbacks
            // takes over at once and the file is loaded afterwards. The LOADED handler for the
            // current name calls switchCache again, reusing whichever map is then registered.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.listener = mapStatusListener;
            // merging: the entries of the map in use so far go into the new one
            if (merge && previous != null) {
                // x.merge(y) brings y's entries into x. With merge false, the earlier entries stay
                // only in the previous map, which registerAndSave has left registered under its
                // old name.
                cacheMap.merge(previous);
            }

            // register new
            registerCacheMap(fileName, cacheMap);
            // load new
            startLoading(fileName);
        } else {
            // reuse existing
            existing.deleteCallback = deleteCallback;
            // After rewiring, status changes on the reused map stamp this instance's
            // lastModifiedTime and are broadcast from here.
            existing.listener = mapStatusListener;

            // merging, and the new cache is different from the old, merge cached items from old into existing
            if (merge && cacheMap != null && existing != cacheMap) {
                // The identity check skips merging a map into itself, which happens when LOADED
                // finds the map that switchCache registered itself.
                existing.merge(cacheMap);
            }

            // use existing
            cacheMap = existing;
        }

        // record
        currentFileName = fileName;
    }

    /**
     * Example: the current file is "a" and "b" is selected. The "a" map is registered and saved,
     * then "b" is taken from the registry or created and loaded, without merging. With no current
     * file yet, the first selection merges the entries in memory into it. Selecting the current
     * name does nothing, and fileName must not be null.
     */
    public final void selectCache(String fileName) {

        if (fileName.length() <= 0) return;

        if (cacheMap != null) {

            if (fileName.equals(currentFileName)) return;

            // no current file yet: adopt the map, merging the current entries into it
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }

            // save cache w/ current filename before switching
            registerAndSave();
        }

        switchCache(fileName, false);
    }

    private boolean hasUnsavedChanges() {
        // A strict comparison: equal stamps, including both being zero at start, mean there is
        // nothing to save.
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * ArraySet keeps one copy per key, so a key added by startDownload and again by the
     * DOWNLOADING broadcast is still cleared by one remove.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // False for a null key, or when no downloads are tracked.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Downloads without overwrite, autoplay or an autoplay intent, and returns startDownload's
     * result.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so PROGRESS updates change only the text and progress of the same
        // notification. The channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            // build a progress notification
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        // setOnlyAlertOnce stops the repeated PROGRESS updates from alerting again.
        return notificationBuilder;
    }

    // Start download
    public final boolean startDownload(final String from, final boolean overwrite, final boolean autoplay,
                                       final PendingIntent autoplayIntent) {
        // A key already tracked reports success without a second download.
        if (isPendingDownload(from)) return true;

        if (cacheMap != null && from != null && from.length() > 0) {
            // Without overwrite, an entry that is cached and still has its file is marked READY
            // and ALREADY_IN_CACHE is broadcast, returning true. A cached entry whose file is gone
            // falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(from)) {
                // only "done" if we actually have file & cache entry
                String path = cacheMap.getFilePath(from);
                if (new File(path).exists()) {
                    // set state and return ALREADY_IN_CACHE
                    cacheMap.setState(from, CacheItem.CacheState.READY);
                    // signal there's an existing file, let caller decide how to convey this info to the user
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // With the offline cache turned off, nothing is queued and the method returns false.
            if (CacheSettings.isOfflineCacheEnabled()) {
                cacheMap.setState(from, CacheItem.CacheState.QUEUED); // queued; will be replaced by DOWNLOADING

                // ensure target directory exists
                new File(cacheMap.getDirectory()).mkdirs();

                // start with a temp file path
                String tempPath = cacheMap.getTempFilePath(from);
                // The entry's path is set to the temp path before getFilePath is read for
                // EXTRA_TO_PATH below.
                cacheMap.setPath(from, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from); // key
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(from)); // path
                // The downloader is told to accept audio types and to reject the types listed
                // below.
                intent.putExtra("com.quavanor.rita.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver reads this name back from the result broadcasts to decide
                // whether the current map owns the result.
                intent.putExtra("com.quavanor.rita.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.quavanor.rita.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets overwrite false; the caller's flag only decides
                // whether the cache check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.quavanor.rita.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count only falls again on downloader or updater broadcasts, which clamp it at zero.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The service enters the foreground before the downloader starts, and each start
                // adds one to activeDownloadCount.
                startService(intent);

                // add the key to the pending list to later properly address DOWNLOADED
                addPendingDownload(from);
                return true;
            }
        }
        // Also reached when the map is null or the URI is null or empty.
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL sent to the downloader. The change to
     * CANCELLED and the count decrement happen when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            CacheItem.CacheState currentState = cacheMap.getState(from);
            if (currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.quavanor.rita.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from); // key

                // file timestamp
                intent.putExtra("com.quavanor.rita.extra.TIMESTAMP", System.currentTimeMillis());
                // the current cache mapped file context
                intent.putExtra("com.quavanor.rita.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the entry is cached, even though file deletion finishes later in
     * FileDeleteTask. Returns false when the offline cache is off, the key is null or empty, or
     * the entry is not cached.
     */
    public final boolean deleteCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isOfflineCacheEnabled()) {
            if (cacheMap.isCached(key)) {
                final String filePath = cacheMap.getFilePath(key);
                // The result may come after a cache switch or onDestroy: the map that holds the
                // entry is the one updated.
                final AudioCacheMap map = cacheMap;
                // An empty path leaves the entry unchanged but still reports true.
                if (filePath != null && filePath.length() > 0) {
                    // clean up
                    if (new File(filePath).exists()) {
                        // On success the callback resets the captured map's entry and broadcasts
                        // DELETED; on failure it broadcasts ERROR naming the path.
                        new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // clean up
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // clean up w/o deleting the non-existent file
                        cacheMap.setDownloaded(key, false);
                        // The file is already gone, so the entry is reset directly and no DELETED
                        // broadcast is sent.
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has nulled the map.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Returns an empty string once onDestroy has nulled the map.
     */
    public final String getDisplayName(String key) {
        if (cacheMap != null) return cacheMap.getDisplayName(key);
        return "";
    }

    // SYSTEM NOTIFICATION

    private void startForegroundNotification(Notification notification) {
        // keep track of how many active downloads we have
        activeDownloadCount++;
        // notify system
        startForeground(R.id.audio_download_notification, notification);
    }

    // INTERNAL COMM

    private static final int DEFAULT_CACHE_SIZE = 1024;

    /** Specify the size of the cache (map)
     *
     * @return size of the map's buffer
     */
    static int defaultCacheSize() {
        // The same 1024 is passed to every AudioCacheMap this class creates.
        return DEFAULT_CACHE_SIZE;
    }

    // internal broadcasters

    final void broadcastDownloaded(String from, String path) {
        // Item-level broadcasts carry the key as EXTRA_FROM_URI and the file path as
        // EXTRA_TO_PATH; the file-level ones below carry EXTRA_FILENAME instead.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the map switch or merge has finished, so listeners see the new map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, carrying the cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(CATEGORY_DEFAULT);
        // The state goes out as its enum name, for example "DOWNLOADING", so a receiver can turn
        // it back into a CacheState with valueOf.
        intent.putExtra(EXTRA_STATUS, newState.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with no message and an empty item key. It is used for failed saves and
     * loads, and for download errors that carry no message.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An item-specific ERROR with a message, used for failed deletions and for download errors
     * that carry a message.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // utility method for persisting a "not found" marker for a filename
    private static void markNotFound(Context context, String fileName) {
        // Null or empty names are not recorded. apply writes to disk in the background, but it
        // updates the in-memory values at once, so a lookup right after already sees the marker.
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREFIX+fileName, true);
                editor.apply();
            }
        }
    }

    // utility method for looking up a filename's "not found" marker
    private static boolean isMarkedNotFound(Context context, String fileName) {
        // Defaults to false, so unknown names count as not yet checked.
        boolean notFound = false;
        if (fileName == null || fileName.length() <= 0) return notFound;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean(NOT_FOUND_PREFIX+fileName, false);
        }
        return notFound;
    }

    // BROADCAST RECEIVERS

    // listen for save broadcasts from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each outcome is accepted only for the name in savingFileName. All three clear that
            // name, so the next save of the file can start, then begin a deferred load if one is
            // pending.
            String action = intent.getAction();
            if ("com.quavanor.rita.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file.
                    lastSavedTime = savingStartedTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // start the load of pending filename if both are set (don't just unset)
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.quavanor.rita.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // start the load of pending filename if both are set (don't just unset)
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.quavanor.rita.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSavedTime unchanged, so a later saveIfChanged
                    // tries again.
                    notifyError();
                    savingFileName = "";
                    // start the load of pending filename if both are set (don't just unset)
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // listen for load broadcasts from the AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two modes. With MERGE_AND_DELETE, the loaded map takes in the current
            // map, becomes current under currentFileName, and its file is deleted and marked not
            // found. Otherwise only a LOADED for currentFileName switches maps; a LOADED for the
            // pending load name just clears loadingFileName.
            String action = intent.getAction();
            if ("com.quavanor.rita.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // if it's merge/delete, we know the map is in the service static cache
                    if (intent.getBooleanExtra("com.quavanor.rita.extra.MERGE_AND_DELETE", false)) {
                        // A merge-and-delete of the current file itself is ignored, matching the
                        // check in mergeAndDelete.
                        if (!fileName.equals(currentFileName)) {
                            // load map from the static repository (should be there, since the loader put it there)
                            AudioCacheMap loaded = getCacheMap(fileName);
                            // merge and delete if map and current are defined
                            if (loaded != null) {
                                if (loaded != null) {
                                    // assign callbacks
                                    loaded.deleteCallback = deleteCallback;
                                    loaded.listener = mapStatusListener;

                                    // merge the newly loaded map with the current
                                    if (loaded != cacheMap && cacheMap != null) {
                                        // The loaded map takes in the current entries and then
                                        // replaces the current map, so entries from both end up in
                                        // the map registered under currentFileName.
                                        loaded.merge(cacheMap);
                                    }
                                    // assign loaded as the current map
                                    cacheMap = loaded;
                                    // update the static registry for the current file name
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // actually delete the mapped file
                                File cacheFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // outcome is ignored.
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // the result is not used
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // mark as "checked"
                                markNotFound(AudioCacheService.this, fileName);

                                // remove from static repository
                                if (fileName != null && fileName.length() > 0) {
                                    // The merged map now lives only under currentFileName;
                                    // dropping the old name stops getCacheMap from returning it
                                    // again.
                                    if (caches != null) caches.remove(fileName);
                                }

                                // The merge counts as a change, so the next saveIfChanged saves
                                // the combined map.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // if it's regular, we have to register the map as part of the process
                        // update the current
                        switchCache(fileName, true);

                        // switchCache just above, with merge true, makes the map registered for
                        // this name current and merges the map in use into it when the two differ.
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Loading also counts as a change, so the next saveIfChanged saves the
                        // loaded map.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // The map of another file stays in the registry for a later selectCache.
                        loadingFileName = "";
                    }
                }

            } else if ("com.quavanor.rita.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation of an older load, whose name has since been replaced in
                // loadingFileName, is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.quavanor.rita.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // In merge-and-delete mode a missing file is recorded so mergeAndDelete will not
                // try it again. For a normal load it is reported as an error only if it matches
                // the load in progress.
                if (intent.getBooleanExtra("com.quavanor.rita.extra.MERGE_AND_DELETE", false)) {
                    // mark as "checked"
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // it's the one we want
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.quavanor.rita.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge-and-delete mode are dropped and the name stays unmarked, so a
                // later mergeAndDelete tries it again.
                if (!intent.getBooleanExtra("com.quavanor.rita.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which FileDownloaderReceiver starts for downloads
     * whose target cache was not current. SAVED fires the autoplay intent and broadcasts
     * DOWNLOADED even for untracked keys; SAVED, CANCELLED and ERROR end the foreground slot of a
     * tracked key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.quavanor.rita.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.rita.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.quavanor.rita.extra.PATH");

                    // A cancelled PendingIntent is ignored, and autoplay simply does not happen.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOOP
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // let the system know we're done
                        activeDownloadCount--;
                        // When the last tracked download ends, changes are saved if needed and
                        // stopForeground(true) removes the progress notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast regardless
                        broadcastDownloaded(key, path);
                    }

                }

            } else if ("com.quavanor.rita.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.rita.extra.KEY");
                // Untracked keys are ignored here, so the count is never lowered for downloads it
                // was not raised for in this path.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // let the system know we're done
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.quavanor.rita.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.rita.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // let the system know we're done
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // listen for progress broadcasts from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A result applies to the current map when it was started for currentFileName, or when the
         * current map already has the key. DOWNLOADED for another cache is also passed on to the
         * updater service for the cache named in the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // if this is about the current contents of the cacheMap, we update the cacheMap

            boolean isCurrent = false;
            // The name the download was started with in startDownload. A null name can match only
            // through hasEntry.
            String audioCacheFileName = intent.getStringExtra("com.quavanor.rita.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
                isCurrent = true;
            }

            if ("com.quavanor.rita.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // isCurrent is tested first, so hasEntry is consulted only for results tagged with
                // another cache name or none.
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasEntry(from))) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING); // from queued

                    // Downloads started elsewhere become tracked here, without touching
                    // activeDownloadCount, which only startForegroundNotification raises.
                    addPendingDownload(from);

                    broadcastDownloading(from, to);
                }

            } else if ("com.quavanor.rita.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // After these calls the status listener stamps lastModifiedTime, so the
                        // next saveIfChanged saves the finished entry.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED); // from downloading

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOOP
                                }
                            }
                        }

                        // Taken before the key is removed below. isCurrent alone also counts, so a
                        // result for the current cache lowers the count even if its key was never
                        // tracked.
                        boolean isPending = isCurrent || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Broadcast whether or not the key was tracked.
                        broadcastDownloaded(key, path);

                        // let the system know we're done
                        if (isPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if it's not current, start an updater service to update it
                    if (!isCurrent) {
                        // A result for another cache goes to the updater as a foreground service
                        // with every downloader extra plus KEY and PATH. This also runs when the
                        // current map held the key and was updated above.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The cache name, key and path must all be non-empty, or the result is
                        // dropped.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // target audiocache
                            Intent updaterIntent = new Intent("com.quavanor.rita.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // include intent extras from FileDownloader
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());

                            // specify the target audio cache
                            updaterIntent.putExtra("com.quavanor.rita.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);

                            // key, path (file name written to has already completed)
                            updaterIntent.putExtra("com.quavanor.rita.extra.KEY", key);
                            updaterIntent.putExtra("com.quavanor.rita.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent); // service
                        }
                    }
                }
            } else if ("com.quavanor.rita.FileDownloader.broadcast.PROGRESS".equals(action)) { // update the progress notification
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key))) {
                    // Missing byte counts default to 0.
                    long numBytesDownloaded = intent.getLongExtra("com.quavanor.rita.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quavanor.rita.extra.TOTAL_BYTES", 0);

                    // show the file name part of the target path
                    String message = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        // Shows only the file name: the text after the last '/' or, if there is
                        // none, the last '\\'. For example, "/x/y/a.tmp" gives "a.tmp", and a path
                        // with neither separator is shown whole.
                        int fileSeparatorIndex = path.lastIndexOf('/');
                        if (fileSeparatorIndex < 0) fileSeparatorIndex = path.lastIndexOf('\\');
                        if (fileSeparatorIndex >= 0) message = path.substring(fileSeparatorIndex + 1);
                        else message = path;
                    }

                    // Reuses the builder and the notification id given to startForeground, so the
                    // foreground notification is updated in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) numBytesDownloaded, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quavanor.rita.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasEntry(from))) {
                    // The entry is marked CANCELLED even when the key is not tracked; only tracked
                    // or current results end a foreground slot.
                    cacheMap.setState(from, CacheItem.CacheState.CANCELLED); // from queued

                    if (isCurrent || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // let the system know we're done
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavanor.rita.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasEntry(from))) {
                    cacheMap.setState(from, CacheItem.CacheState.ERROR); // from queued

                    // show error
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader goes out with the key; without one, a generic
                    // ERROR with an empty key is sent.
                    if (message != null && message.length() > 0) {
                        broadcastError(from, message);
                    } else {
                        notifyError();
                    }

                    if (isCurrent || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // let the system know we're done
                        activeDownloadCount--;
                        // The same end-of-download step as in the other handlers: at zero the
                        // service saves if changed and leaves the foreground.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
