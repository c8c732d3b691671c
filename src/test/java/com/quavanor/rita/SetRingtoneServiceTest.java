package com.quavanor.rita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Passed as the AUDIO_FOLDER extra, and also where the test reads the asset's expected bytes.
     */
    private static final String FOLDER = "Audio486275/playlist_0";

    private static StandInServer server;

    private Application app;
    private Host host;
    private final List<String> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; this plain runner runs @BeforeClass once, so the port is not
        // taken twice.
        server = StandInServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        IntentFilter filter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
        // An intent that carries categories matches only a filter that lists each of them, so the
        // filter adds CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot; for example,
                // "com.quavanor.rita.SetRingtoneService.ERROR" becomes "ERROR".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    // starts the service as the screens do; returns the outcome it broadcasts
    private String setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // Waits up to 10000 ms for a result, and remove(0) takes it, so the next call waits for
        // its own broadcast.
        assertTrue(host.pumpUntil(() -> !results.isEmpty(), 10000));
        return results.remove(0);
    }

    private void assertDefault(int type, String directory, byte[] audio) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads the relative-path column of the provider row that the default URI points to.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(directory, cursor.getString(0));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    @Test
    public void eachTypeMakesTheCopyTheDefaultOfThatType() throws Exception {
        byte[] chime;
        try (InputStream in = app.getAssets().open(FOLDER + "/chime.mp3")) {
            chime = in.readAllBytes();
        }
        // Read from the working directory; the bytes must equal what the server returns for
        // /audio/tone-330.mp3.
        byte[] tone = Files.readAllBytes(new File("stubs/media/tone-330.mp3").toPath());
        AudioItem asset = new AudioItem("chime.mp3", "Chime", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem("http://localhost:8642/audio/tone-330.mp3", "Tone", "", AudioItem.TrackType.REMOTE);

        // The three types are each set in turn, from the asset twice and the remote file once, so
        // each default must point to its own copy.
        assertEquals("RINGTONE_SET", setAs(asset, RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", setAs(remote, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", setAs(asset, RingtoneManager.TYPE_ALARM));

        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, chime);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, tone);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, chime);
    }

    @Test
    public void liveStreamOrUnreadableFileEndsInError() {
        AudioItem stream = new AudioItem("http://localhost:8642/stream", "Radio", "", AudioItem.TrackType.STREAM);
        AudioItem missing = new AudioItem("http://localhost:8642/audio/missing.mp3", "Missing", "", AudioItem.TrackType.REMOTE);

        assertEquals("ERROR", setAs(stream, RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", setAs(missing, RingtoneManager.TYPE_NOTIFICATION));
        // A stream and a missing file both end in ERROR, and neither may leave a default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
