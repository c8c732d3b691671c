/*
 * Records a finished download in a cache file and reports the outcome by local broadcast. The
 * cache map is the one AudioCacheService returns for the file name. If it returns none, the map is
 * a fresh one filled from the app-private file, or left empty when that file does not exist yet.
 * The key is marked downloaded with its path, and the whole map is written back to the file.
 * onStartCommand puts the service in the foreground before IntentService queues the intent.
 * onHandleIntent then runs each request in turn on the worker thread.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks a finished download in a cache file that is not AudioCacheService's
 * current one (its registered map, else the file), saves that file, in the foreground, and
 * reports by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_KEY = "com.quavanor.rita.extra.KEY";
    private static final String EXTRA_PATH = "com.quavanor.rita.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super so the service is in the foreground before the intent is queued and
        // handled.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quavanor.rita.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // The map is sized by the default cache size and then filled from the stored file.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.load(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Path, downloaded flag and state are all set for the key, so all three say the same
            // thing when the file is read back.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // MODE_PRIVATE replaces the file, so the saved map is the complete new content.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.save(out);
            }
        } catch (IOException e) {
            // A failed load or save gives an ERROR broadcast that carries only the key.
            result = "ERROR";
        }
        // The action ends in the result, e.g. "...broadcast.SAVED" or "...broadcast.ERROR", so
        // receivers can register for either one.
        Intent reply = new Intent("com.quavanor.rita.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        // Only a success passes on the path and the autoplay flag and intent, copied unchanged
        // from the request.
        if (result.equals("SAVED")) {
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
