/*
 * IntentService that persists one registered audio cache map. Each start command first puts the
 * service in the foreground. The worker thread then fetches the map AudioCacheService holds under
 * EXTRA_FILENAME and writes it with AudioCacheMap.save to a private app file of that name. Finally
 * it sends a local broadcast ending in SAVED or ERROR, carrying the file name.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files,
 * in the foreground, and reports by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command before the intent is queued, always with NOTIFICATION_ID 1,
        // so repeated saves share one notification.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // on the channel AudioCacheService creates before it starts the saver or the updater
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so an unregistered file name and a failed write send the same
        // broadcast.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier file of that name. try-with-resources closes the
            // stream after save has flushed it.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.save(out);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent("com.quavanor.rita.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
