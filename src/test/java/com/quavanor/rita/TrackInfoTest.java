/*
 * Drives AssetInfoTask and LiveStreamInfoTask against a failing metadata shadow and a loopback
 * HTTP server, and checks what reaches the callbacks and in what order. Recorder turns each
 * callback into a string in events, so a test compares the whole sequence at once. finish waits
 * for the task and then idles the main looper, so delivery runs before the asserts. The server a
 * test creates is kept in otherServer, so tearDown can stop it.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: how each one fails, and how a status page is read. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds only the latest server, so a test that creates two must stop the first itself.
     */
    private HttpServer otherServer;

    @After
    public void tearDown() {
        if (otherServer != null) otherServer.stop(0);
    }

    /** Records what a task delivers, in order. */
    private static final class Recorder implements TrackInfoCallback, LiveStreamInfoTask.PlaylistListener {
        final List<String> events = new ArrayList<>();
        /**
         * Kept so a test can read the fields of the status that arrived.
         */
        ShoutcastInfo shoutcastInfo;

        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            events.add(info == null ? "tags:null" : "tags");
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            shoutcastInfo = info;
            events.add(info == null ? "status:null" : "status");
        }

        @Override
        public void onLoadError(String uri, int errorCode) {
            events.add("error " + errorCode + " " + uri);
        }
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AssetFileDescriptor openAsset() throws Exception {
        // The file Audio486275 lists first, opened as the screen opens it.
        return RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio486275/playlist_0/chime.mp3");
    }

    private static DataSource dataSourceOf(AssetFileDescriptor afd) {
        // The shadow matches exceptions by data source, so this must be built from the same
        // descriptor, offset and length the task hands to the retriever.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void unreadableAssetGivesNullAndIsClosed() throws Exception {
        AssetFileDescriptor afd = openAsset();
        // Registering the exception makes the retriever throw for this asset, as it would for a
        // file that is not audio.
        ShadowMediaMetadataRetriever.addException(dataSourceOf(afd), new IllegalArgumentException("not audio"));
        Recorder recorder = new Recorder();

        AssetInfoTask task = new AssetInfoTask(recorder);
        task.execute(afd);
        finish(task);

        assertEquals(Arrays.asList("tags:null"), recorder.events);
        // An invalid descriptor shows that the task closed the asset even though reading it
        // failed.
        assertFalse(afd.getFileDescriptor().valid());
    }

    /** A server of our own whose /7.html answers with the given code and body. */
    private String otherServer(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherServer.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        otherServer.start();
        // The returned stream path is /live, yet the status is served at /7.html on the same host
        // and port, so the task must build that address itself.
        return "http://localhost:" + otherServer.getAddress().getPort() + "/live";
    }

    private static Recorder fetchStatus(String streamUri) throws Exception {
        Recorder recorder = new Recorder();
        LiveStreamInfoTask task = new LiveStreamInfoTask(recorder);
        task.execute(streamUri);
        finish(task);
        return recorder;
    }

    @Test
    public void songTitleKeepsItsCommas() throws Exception {
        // The fields are current, status, peak, max, unique, bitrate and title; the title is
        // everything after the sixth comma, commas included.
        String stream = otherServer(200, "<html><body>3,1,5,100,2,128,Artist, Song, Live</body></html>");

        Recorder recorder = fetchStatus(stream);

        assertEquals("Artist, Song, Live", recorder.shoutcastInfo.getSongTitle());
        assertEquals(2, recorder.shoutcastInfo.uniqueListeners);
    }

    @Test
    public void failuresReportTheStreamUriAndACodeThenNoStatus() throws Exception {
        // Not a Shoutcast status page: lasting (-1).
        String stream = otherServer(200, "<html><body>It works!</body></html>");
        // The error carries the stream URI, not the /7.html address, and is followed by a null
        // status.
        assertEquals(Arrays.asList("error -1 " + stream, "status:null"), fetchStatus(stream).events);
        // Stopped here because the next call replaces otherServer, and only the last server
        // reaches tearDown.
        otherServer.stop(0);

        // No status page at all: lasting (-3).
        stream = otherServer(404, "Not found");
        assertEquals(Arrays.asList("error -3 " + stream, "status:null"), fetchStatus(stream).events);

        // Server unreachable: may pass (-2).
        int closedPort;
        // Binding a socket and closing it at once leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        stream = "http://localhost:" + closedPort + "/stream";
        assertEquals(Arrays.asList("error -2 " + stream, "status:null"), fetchStatus(stream).events);
    }
}
