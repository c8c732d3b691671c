/*
 * IntentService that loads one saved audio cache on its worker thread. The file name arrives as
 * EXTRA_FILENAME and is echoed in the reply broadcast together with the merge-and-delete flag. The
 * broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR; only on LOADED is a map registered.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new map, registers it with AudioCacheService
 * under the file name and reports by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.quavanor.rita.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // No delete callback is given, so files deleted when loading exceeds the capacity are
            // not reported back.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(in);
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // A read or format failure also registers nothing.
            result = "ERROR";
        }
        Intent reply = new Intent("com.quavanor.rita.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is passed through unchanged, defaulting to false, for the receiver of the
        // broadcast to act on.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
