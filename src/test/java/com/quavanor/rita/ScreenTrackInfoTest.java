package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * Track info from a row's context menu on every screen: the spinner (dialog 3), then the
 * track-info dialog (2) with the asset's or remote file's tags, or a live stream's Shoutcast
 * status, and the two ways the status can fail.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    /**
     * The tests treat row 0 as an asset track, row 1 as a remote file and row 2 as a live stream
     * on every screen.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    /**
     * The ids the screens pass to showDialog, looked up here through the shadow's getDialogById.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /** Each screen with its asset folder. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each parameter pairs a screen name with its asset folder, where the playlist index
        // follows the position in this array; the first entry gives "Audio486275" with
        // "Audio486275/playlist_0".
        String[] numbers = { "75", "77", "78", "79", "80", "82", "83", "86", "87" };
        for (int i = 0; i < numbers.length; i++) {
            screens.add(new Object[] { "Audio4862" + numbers[i], "Audio4862" + numbers[i] + "/playlist_" + i });
        }
        return screens;
    }

    private final String screen;
    private final String assetFolder;
    // Started per test: the parameterized runner would run a @BeforeClass twice (outside and
    // inside the sandbox), and the second would find the port taken.
    private StandInServer standIn;
    private HttpServer otherServer;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView recycler;

    public ScreenTrackInfoTest(String screen, String assetFolder) {
        this.screen = screen;
        this.assetFolder = assetFolder;
    }

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start(StandInServer.DEFAULT_PORT);
        host = new Host();
        // setup runs the screen through creation and resume, so its rows start loading at once.
        controller = Robolectric.buildActivity(Class.forName("com.quavanor.rita." + screen).asSubclass(Activity.class))
                .setup();
        activity = controller.get();
        recycler = activity.findViewById(R.id.recycler);
        // More than STREAM children means rows 0, 1 and 2 are all present as views, which
        // getChildAt relies on.
        assertTrue(host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getChildCount() > STREAM, 10000));
        host.pump();
    }

    @After
    public void tearDown() {
        // standIn is null when a test stopped it itself, and otherServer is set only by
        // statusPage.
        if (standIn != null) standIn.stop();
        if (otherServer != null) otherServer.stop(0);
    }

    /** The file of a row as the screen's playlist names it. */
    private String trackFile(int row) {
        // Looks up the array "<screen>_track_files" and takes its entry for the row, which is the
        // file name the screen's playlist uses.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName()))[row];
    }

    private String rowText(int row, int id) {
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks "Track info" in the menu that opens, and sees the spinner. */
    private void askTrackInfo(int row) {
        // performLongClick returns true only when a listener handled the press. The menu that
        // opens is the latest dialog, an AlertDialog whose list items are MenuItems.
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        int index = -1;
        // The item is found by its title rather than its position, so the menu's order does not
        // matter; -1 remains when no title matches.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) index = i;
        }
        assertTrue("no track info item", index >= 0);
        shadowOf(menu).clickOnItem(index);
        // The progress dialog with id 3 must be showing right after the click.
        Dialog progress = shadowOf(activity).getDialogById(DIALOG_PROGRESS);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /**
     * Picks "Track info" for the row and waits until the spinner is removed for the track-info
     * dialog. (Robolectric's removeDialog only forgets a dialog; a device also dismisses it.)
     */
    private Dialog trackInfo(int row) {
        askTrackInfo(row);
        ShadowActivity shadow = shadowOf(activity);
        // Waits up to 15000 ms for two things: the progress dialog no longer known and the info
        // dialog showing.
        assertTrue("no track info dialog", host.pumpUntil(() -> shadow.getDialogById(DIALOG_PROGRESS) == null
                && shadow.getDialogById(DIALOG_TRACK_INFO) != null && shadow.getDialogById(DIALOG_TRACK_INFO).isShowing(), 15000));
        return shadow.getDialogById(DIALOG_TRACK_INFO);
    }

    private static String title(Dialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    /** A section's text as shown, or null when the section (heading, line and text) is hidden. */
    private String section(Dialog info, String name) {
        // Ids are built from the name; "artist", for example, uses artist_text, artist_heading and
        // artist_line. The heading and line must share the text's visibility, or the assertions
        // fail.
        TextView text = info.findViewById(id(name + "_text"));
        boolean shown = text.getVisibility() == View.VISIBLE;
        assertEquals(name + " heading", shown, info.findViewById(id(name + "_heading")).getVisibility() == View.VISIBLE);
        assertEquals(name + " line", shown, info.findViewById(id(name + "_line")).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(info.isShowing());
    }

    @Test
    public void assetRowShowsTheFilesTags() throws Exception {
        // The tag reader tells files by where they start in the package, so the screen's own
        // descriptor of the asset finds the tags given here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package at " + offset);
        // The descriptor is closed at the end of the block, but the tags stay stored under the
        // data source key.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(assetFolder + "/" + trackFile(ASSET))) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quavanor");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }

        Dialog info = trackInfo(ASSET);

        assertEquals(rowText(ASSET, R.id.row_title), title(info));
        assertEquals("Quavanor", section(info, "artist"));
        assertEquals("Chimes", section(info, "album"));
        assertEquals("2024", section(info, "year"));
        // An asset has no stream status, so that section is hidden.
        assertNull(section(info, "shoutcast"));
        assertEquals(rowText(ASSET, R.id.row_description), section(info, "description"));
    }

    /**
     * Turned while the spinner is up, before an expandable list is back from its manager: the new
     * screen fetches the asset's info again. The device shows the spinner again on recreation, as
     * it does any managed dialog; Robolectric does not, so the test does.
     */
    @Test
    public void assetRowInfoSurvivesTurningTheScreen() throws Exception {
        String title = rowText(ASSET, R.id.row_title);
        // The executor swallows the task, so the spinner stays up with no fetch ever run. The
        // finally block restores the default executor so that the recreated screen's fetch does
        // run.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { }); // the first fetch is still running
        try {
            askTrackInfo(ASSET);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        controller.recreate();
        activity = controller.get();
        activity.showDialog(DIALOG_PROGRESS);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue("no track info dialog", host.pumpUntil(() -> shadow.getDialogById(DIALOG_TRACK_INFO) != null
                && shadow.getDialogById(DIALOG_TRACK_INFO).isShowing(), 15000));
        // The title read before the recreate must match the one in the new screen's info dialog.
        assertEquals(title, title(shadow.getDialogById(DIALOG_TRACK_INFO)));
    }

    @Test
    public void remoteRowShowsTheFilesTagsAndHidesMissingOnes() {
        String file = trackFile(REMOTE);
        // Tags are keyed by the file's URL string. No album is given, so the album section must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(REMOTE);

        assertEquals(rowText(REMOTE, R.id.row_title), title(info));
        assertEquals("Stand-in", section(info, "artist"));
        assertNull(section(info, "album"));
        assertEquals("1999", section(info, "year"));
        assertNull(section(info, "shoutcast"));
        assertEquals(rowText(REMOTE, R.id.row_description), section(info, "description"));
    }

    private String status(int listeners) {
        String nl = System.lineSeparator();
        // Five lines joined by the platform line separator. The current-listeners text takes the
        // count twice, and the maximum and bitrate are fixed at 32; status(1) expects one current
        // and one peak listener.
        return activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, listeners, listeners) + nl
                + activity.getString(R.string.metadata_peak_listeners, listeners) + nl
                + activity.getString(R.string.metadata_max_listeners, 32) + nl
                + activity.getString(R.string.metadata_bitrate, 32);
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // An open connection to /stream, with one byte read, is what the test expects the server
        // to report as its single listener.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8642/stream").openConnection();
        try (InputStream in = listener.getInputStream()) {
            assertTrue(in.read() >= 0);

            Dialog info = trackInfo(STREAM);

            String row = rowText(STREAM, R.id.row_title);
            // The title is the row title, a blank line, then "tone-" followed by digits.
            assertTrue(title(info), title(info).matches(Pattern.quote(row) + "\n\ntone-\\d+"));
            assertEquals(status(1), section(info, "shoutcast"));
            assertNull(section(info, "artist"));
            assertEquals(rowText(STREAM, R.id.row_description), section(info, "description"));
        } finally {
            // The connection is closed in finally, so the listener goes away even when an
            // assertion fails.
            listener.disconnect();
        }
    }

    /** In place of the stand-in, a server whose /7.html sends the page; counts the requests. */
    private AtomicInteger statusPage(String page) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.DEFAULT_PORT), 0);
        otherServer.createContext("/7.html", exchange -> {
            // Every request is counted before the reply is sent.
            asked.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The fixed body length is sent in the headers, then the body is written and the
            // exchange closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherServer.start();
        return asked;
    }

    /** The stream's status can't be had: the dialog shows the row alone, then is closed. */
    private void assertStatusFails() {
        Dialog info = trackInfo(STREAM);
        assertEquals(rowText(STREAM, R.id.row_title), title(info));
        assertNull(section(info, "shoutcast"));
        assertEquals(rowText(STREAM, R.id.row_description), section(info, "description"));
        close(info);
    }

    // A second request is checked by what reaches the server: Robolectric shows a managed dialog
    // again without onPrepareDialog, so the reused dialog 2 keeps its first text.

    @Test
    public void unreachableStatusServerIsAskedAgain() throws Exception {
        standIn.stop();
        standIn = null;
        assertStatusFails();

        AtomicInteger asked = statusPage("<html><body>1,1,1,32,1,32,Song</body></html>");
        trackInfo(STREAM);
        assertEquals(1, asked.get());
    }

    @Test
    public void pageThatIsNotShoutcastStatusIsNotAskedAgain() throws Exception {
        standIn.stop();
        standIn = null;
        // The page is served but is not in the status format. The screen asks once, and a second
        // trackInfo sends no further request, so the count stays at 1.
        AtomicInteger asked = statusPage("<html><body>It works!</body></html>");
        assertStatusFails();
        assertEquals(1, asked.get());

        trackInfo(STREAM);
        assertEquals(1, asked.get());
    }
}
