/*
 * Fetches a Shoutcast status page in the background and parses it into a ShoutcastInfo.
 * doInBackground builds the status URL from the stream URI and reads the page. When a step fails,
 * it records an error code in a field and returns null. onPostExecute then runs on the main thread
 * and reports that code and the result to the listener. The uri and errorCode fields carry state
 * from the background step to the main-thread step, so one task instance serves one execute call.
 */
package com.quavanor.rita;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast v1 page /7.html on the stream's server
 * (same scheme, host and port). The page body is one line:
 * current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title.
 */
final class LiveStreamInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /**
     * Gets, on the main thread, onShoutcastInfo with the status, or with null after a failure.
     * A failure first comes to onLoadError with the stream URI and a code: -1 the server sent no
     * Shoutcast status page, -3 the URI or the server's answer is unusable (both lasting), -2 the
     * server could not be read (may pass).
     */
    interface PlaylistListener
    {
        void onShoutcastInfo(ShoutcastInfo info);

        void onLoadError(String uri, int errorCode);
    }

    /**
     * The two lasting codes are package-visible, so listeners can compare against them; ERROR_IO
     * stays private and is the only code that may pass on a retry.
     */
    static final int ERROR_NOT_SHOUTCAST = -1;
    private static final int ERROR_IO = -2;
    static final int ERROR_BAD_ADDRESS = -3;

    private final PlaylistListener listener;
    private String uri;
    private int errorCode;

    LiveStreamInfoTask(PlaylistListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris)
    {
        // Only the first URI is used, and the same string is handed back in onLoadError.
        uri = uris[0];
        URL statusUrl;
        try
        {
            URI streamUri = new URI(uri);
            // A URI without a port gives -1 here, which URL treats as the scheme's default port.
            // The stream's own path and query are dropped, and the status page is always requested
            // at the server root.
            statusUrl = new URL(streamUri.getScheme(), streamUri.getHost(), streamUri.getPort(),
                    "/7.html");
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            errorCode = ERROR_BAD_ADDRESS;
            return null;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A v1 server sends the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as an unusable answer (ERROR_BAD_ADDRESS), not as a
            // read failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = ERROR_BAD_ADDRESS;
                return null;
            }
            // parse returns null for a page that loads fine but has no seven-field body. That
            // outcome is what separates ERROR_NOT_SHOUTCAST from the other two codes.
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null)
            {
                errorCode = ERROR_NOT_SHOUTCAST;
            }
            return info;
        }
        catch (IOException e)
        {
            // Connect and read timeouts land here too, because SocketTimeoutException is an
            // IOException. A silent server therefore ends as ERROR_IO after about ten seconds per
            // phase.
            errorCode = ERROR_IO;
            return null;
        }
        finally
        {
            // connection stays null when openConnection itself throws, so there is nothing to
            // disconnect.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // The error callback comes first, and onShoutcastInfo still follows with null, so every
        // listener must accept a null info.
        if (info == null)
        {
            listener.onLoadError(uri, errorCode);
        }
        listener.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally
        {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    /** Null when the page is not a Shoutcast v1 status page. */
    private static ShoutcastInfo parse(String page)
    {
        // Example: "<html><body>3,1,10,50,2,128,Song, Part 2</body></html>" yields 3,1,10,50,2,128
        // and the title "Song, Part 2".
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // end < start also covers a missing </body>, where indexOf gives -1.
        if (start < 0 || end < start)
        {
            return null;
        }
        // The song title comes last and may hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields, for example an empty body or a plain HTML page, means this is
        // not a status page.
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            // Numbers are trimmed before parsing, so spaces around them are accepted; the title is
            // kept as sent. Any field that is not an integer rejects the whole page.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
