/*
 * Drives AudioCacheService directly through onStartCommand against a local server on port 8642,
 * and observes it only through the local broadcasts it sends. setUp registers one receiver for
 * every cache broadcast action and records the intents in arrival order. The helpers search that
 * list by action, or by key and state for status changes. runUntil pumps the Host until a
 * condition holds and fails the test after 10 seconds, so each step waits for the service's
 * background work before asserting. The server is started once for the class, so every test shares
 * it.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every broadcast action is this prefix plus a name such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.quavanor.rita.AudioCache.broadcast.";
    private static final String TONE = "http://localhost:8642/audio/tone-440.mp3";

    private static StandInServer server;

    private Application app;
    private Host host;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "ALREADY_IN_CACHE",
                "STATUS_CHANGE", "LOADED", "SAVED", "ERROR")) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is never cleared within a test, so every earlier broadcast stays
                // searchable.
                broadcasts.add(intent);
            }
        }, filter);
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    private void send(String action, String from) {
        // Every command uses flags 0 and startId 1; EXTRA_FROM_URI carries the URI that is the
        // entry's key.
        service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, from), 0, 1);
    }

    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            // The first match wins, so a repeated action is found at its earliest broadcast.
            if (intent.getAction().equals(BROADCAST + name)) return intent;
        }
        return null;
    }

    private Intent statusChange(String key, CacheItem.CacheState state) {
        for (Intent intent : broadcasts) {
            // The status extra holds the enum's name, so it is compared by string.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) return intent;
        }
        return null;
    }

    private void runUntil(BooleanSupplier done) {
        assertTrue(host.pumpUntil(done, 10000));
    }

    private File download(String uri, PendingIntent autoplay) {
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        runUntil(() -> received("DOWNLOADED") != null);
        // The DOWNLOADED broadcast's EXTRA_TO_PATH is the local file the download was written to.
        return new File(received("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndPlaysIt() throws Exception {
        File file = download(TONE, PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));

        assertEquals(service.getCacheDirectory(), file.getParent());
        // The cached copy must match, byte for byte, the file the server sends.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone-440.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(TONE));
        assertEquals(file.getPath(), service.getFilePath(service.getItem(TONE).fileName));
        // Autoplay fires the given PendingIntent, which shows up as the first broadcast sent to
        // the application.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second request finds the file: no download, and no notification left behind
        send(AudioCacheService.ACTION_DOWNLOAD, TONE);
        runUntil(() -> received("ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() throws Exception {
        File file = download(TONE, null);

        send(AudioCacheService.ACTION_DELETE, TONE);
        runUntil(() -> received("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(TONE));
        assertEquals(file.getPath(), received("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveCacheThenLoadCacheReadsTheSavedEntries() {
        service.selectCache("test_cache.dat"); // as the screens do once bound
        runUntil(() -> received("ERROR") != null); // no such file yet
        service.setDownloaded(TONE, true);
        service.setState(TONE, CacheItem.CacheState.DOWNLOADED);

        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runUntil(() -> received("SAVED") != null);
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // Moving the state away from DOWNLOADED means only reading the saved file can restore it.
        service.setState(TONE, CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
        runUntil(() -> received("LOADED") != null);

        assertTrue(service.isCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TONE).state);
    }

    @Test
    public void setItemChangesNothing() {
        send(AudioCacheService.ACTION_SET_ITEM, TONE);
        runUntil(() -> true);

        assertTrue(broadcasts.isEmpty());
        assertFalse(service.hasEntry(TONE));
    }

    @Test
    public void missingFileOnTheServerEndsInError() {
        String missing = "http://localhost:8642/audio/missing.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, missing);
        runUntil(() -> received("ERROR") != null);

        Intent error = received("ERROR");
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The entry exists even though the download failed, with its state set to ERROR.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertFalse(service.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String stream = "http://localhost:8642/stream"; // never ends by itself
        send(AudioCacheService.ACTION_DOWNLOAD, stream);
        // Cancelling only after DOWNLOADING ensures the transfer and its partial file already
        // exist.
        runUntil(() -> received("DOWNLOADING") != null);

        service.cancelDownload(stream);
        runUntil(() -> statusChange(stream, CacheItem.CacheState.CANCELLED) != null);

        // The DOWNLOADING broadcast named the target file, which must not remain after the cancel.
        assertFalse(new File(received("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_TO_PATH)).exists());
        assertFalse(service.isCached(stream));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
