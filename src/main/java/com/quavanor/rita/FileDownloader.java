/*
 * Queues each download request on a single-thread executor, so downloads run one after another in
 * arrival order. A request streams the HTTP response for its from-URI into its to-path. It
 * broadcasts DOWNLOADING, then throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
 * copying the request's extras. CANCEL records a time per URI, and any request stamped no later is
 * skipped, or stopped partway with its partial file deleted. activeRequests counts queued and
 * running downloads, and the service stops itself when that count reaches zero.
 */
package com.quavanor.rita;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL per request into the given path, one at a time, and reports by local
 * broadcast; every broadcast carries the request's extras. A CANCEL request stops the downloads
 * of its key that were asked for before it.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.quavanor.rita.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quavanor.rita.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.quavanor.rita.extra.TIMESTAMP";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Example: a cancel stamped 100 stops requests stamped 90 or 100 for that URI, while one
     * stamped 101 still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>(); // key -> time of its last cancel
    /**
     * Read and changed only inside synchronized blocks on this service.
     */
    private int activeRequests;
    /**
     * stopSelf(lastStartId) stops the service only if no later start request has arrived since.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel without a timestamp records 0, which only stops requests that also lack
                // one.
                cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                // A cancel is not a download; it stops the service itself only when nothing is
                // queued or running.
                if (activeRequests == 0) stopSelf(startId);
                return START_NOT_STICKY;
            }
            activeRequests++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                synchronized (FileDownloader.this) {
                    // Counted down after the download finishes, so the service lives while any
                    // request is queued or running.
                    if (--activeRequests == 0) stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown stops new work but does not interrupt a download that is running.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // Uses >=, so a request stamped the same time as the cancel counts as cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a broadcast to its request by key.
        intent.putExtras(request);
        if (errorMessage != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(from, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.quavanor.rita.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, is an error. Example
                // message: "404 Not Found".
                broadcast(request, "ERROR", code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.quavanor.rita.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcast(request, "ERROR", contentType);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk of at most 8192 bytes.
                    if (isCancelled(from, timestamp)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always reports; later reports
                    // come at most once per 500 ms, and the final byte count may go unreported.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        // Progress goes out on a copy, so its byte counts never end up in the
                        // request's later broadcasts.
                        Intent progress = new Intent(request);
                        progress.putExtra("com.quavanor.rita.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.quavanor.rita.extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            // Checked again after the loop so a cancel during the last chunk still deletes the
            // partial file.
            if (isCancelled(from, timestamp)) {
                target.delete();
                broadcast(request, "CANCELLED", null);
            } else {
                broadcast(request, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Any I/O failure removes the partial file; a null message adds no error extra.
            target.delete();
            broadcast(request, "ERROR", e.getMessage());
        } finally {
            // Runs on every path, including the early error returns.
            if (connection != null) connection.disconnect();
        }
    }
}
