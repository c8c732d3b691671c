/*
 * Stand-in for the outside servers the app talks to: a web server holding remote audio files, a
 * podcast host with its RSS feed, and a Shoutcast v1 radio server (the live stream and its /7.html
 * status page). It serves the files in stubs/media on localhost only.
 *
 *   /audio/<file>  a file from stubs/media (404 when there is none)
 *   /podcast.xml   RSS 2.0 feed, one item per file in stubs/media
 *   /stream        endless MP3 stream of the stubs/media MP3s in a loop, paced at BITRATE_KBPS;
 *                  sends ICY metadata (StreamTitle) when the client asks with "Icy-MetaData: 1"
 *   /7.html        current listeners,status,peak,max,unique,bitrate,song title
 *
 * In tests: StandInServer server = StandInServer.start(8642); ... server.stop();
 * By hand, from the project root: java stubs/java/stubs/StandInServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer
{
    public static final int DEFAULT_PORT = 8642;
    /** Listener capacity reported as "max"; further stream clients get 503. */
    private static final int MAX_LISTENERS = 32;
    /** Bitrate of the media files; the stream is sent at this pace. */
    private static final int BITRATE_KBPS = 32;
    private static final int BYTES_PER_SECOND = BITRATE_KBPS * 1000 / 8;
    private static final int META_INTERVAL = 8192;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File mediaDir = new File("stubs/media");
    private final long startNanos = System.nanoTime();

    // The station: the MP3s of mediaDir, played in a loop on one clock shared by all listeners.
    private final List<byte[]> stationAudio = new ArrayList<>();
    private final List<String> stationTitles = new ArrayList<>();
    private long stationLength;

    // Address of each client connected to /stream now.
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    public static StandInServer start(int port) throws IOException
    {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException
    {
        for (File f : mediaFiles())
        {
            if (f.getName().endsWith(".mp3"))
            {
                byte[] audio = withoutId3(Files.readAllBytes(f.toPath()));
                stationAudio.add(audio);
                stationTitles.add(title(f));
                stationLength += audio.length;
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/audio/", this::audio);
        http.createContext("/podcast.xml", this::podcast);
        http.createContext("/stream", this::stream);
        http.createContext("/7.html", this::status);
        http.setExecutor(executor);
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        executor.shutdownNow();
    }

    private void audio(HttpExchange ex) throws IOException
    {
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        for (File f : mediaFiles())
        {
            if (f.getName().equals(name))
            {
                send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
    }

    private void podcast(HttpExchange ex) throws IOException
    {
        String base = "http://localhost:" + getPort();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stand-in podcast</title>\n<link>").append(base).append("/</link>\n")
                .append("<description>Episodes from the stand-in server</description>\n");
        for (File f : mediaFiles())
        {
            String name = xml(f.getName());
            sb.append("<item>\n<title>").append(xml(title(f))).append("</title>\n")
                    .append("<description>").append(name).append(", ").append(f.length())
                    .append(" bytes</description>\n")
                    .append("<enclosure url=\"").append(base).append("/audio/").append(name)
                    .append("\" length=\"").append(f.length()).append("\" type=\"")
                    .append(contentType(f.getName())).append("\"/>\n</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        send(ex, 200, "application/rss+xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange ex) throws IOException
    {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            if (stationLength == 0 || listeners.size() >= MAX_LISTENERS)
            {
                send(ex, 503, "text/plain", "No source or server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "Stand-in radio");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            if (meta)
                ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
            // HttpServer starts this reply with an HTTP/1.1 status line and, because the length
            // given is 0, sends the body in chunks; a Shoutcast v1 server replies with "ICY 200
            // OK" and sends the audio without chunking.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // Start two seconds behind the clock so the player has something to buffer.
            long sent = Math.max(0, clock() - 2 * BYTES_PER_SECOND);
            int untilMeta = META_INTERVAL;
            while (true)
            {
                long now = clock();
                while (sent < now)
                {
                    int n = writeStation(out, sent, (int) Math.min(now - sent, meta ? untilMeta : META_INTERVAL));
                    sent += n;
                    if (meta && (untilMeta -= n) == 0)
                    {
                        writeMetadata(out, stationTitleAt(sent));
                        untilMeta = META_INTERVAL;
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The client went away, or the server stopped.
        }
        finally
        {
            synchronized (this)
            {
                listeners.remove(address);
            }
            ex.close();
        }
    }

    private void status(HttpExchange ex) throws IOException
    {
        int current, peak, unique;
        synchronized (this)
        {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<>(listeners).size();
        }
        int online = stationLength > 0 ? 1 : 0;
        String title = online == 1 ? stationTitleAt(clock()) : "";
        String body = "<html><body>" + current + "," + online + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE_KBPS + "," + title + "</body></html>";
        send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Bytes of the station sent since the server started. */
    private long clock()
    {
        return (System.nanoTime() - startNanos) / 1000 * BYTES_PER_SECOND / 1000000;
    }

    /** Writes up to max bytes from station position pos, stopping at the end of a track. */
    private int writeStation(OutputStream out, long pos, int max) throws IOException
    {
        long p = pos % stationLength;
        int i = 0;
        while (p >= stationAudio.get(i).length)
            p -= stationAudio.get(i++).length;
        byte[] audio = stationAudio.get(i);
        int n = (int) Math.min(max, audio.length - p);
        out.write(audio, (int) p, n);
        return n;
    }

    private String stationTitleAt(long pos)
    {
        long p = pos % stationLength;
        int i = 0;
        while (p >= stationAudio.get(i).length)
            p -= stationAudio.get(i++).length;
        return stationTitles.get(i);
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then the padded text. */
    private static void writeMetadata(OutputStream out, String title) throws IOException
    {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        out.write(blocks);
        out.write(Arrays.copyOf(text, blocks * 16));
    }

    private File[] mediaFiles()
    {
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String title(File f)
    {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentType(String name)
    {
        return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    /** Drops a leading ID3v2 tag, which has no place in the middle of a stream. */
    private static byte[] withoutId3(byte[] b)
    {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3')
            return b;
        int size = (b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f);
        return Arrays.copyOfRange(b, Math.min(b.length, 10 + size), b.length);
    }

    private static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/ serving "
                + server.mediaDir.getAbsolutePath());
    }
}
