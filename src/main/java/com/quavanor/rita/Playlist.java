/*
 * Holds an ordered list of AudioItems plus a current index, and derives play order from the
 * shuffle and repeat modes. Navigation goes through playPosition and trackAt, which map between
 * row indexes in items and positions in play order. They use shuffleOrder while shuffling and the
 * identity otherwise. PlaylistBuilder builds a list straight from resource arrays.
 * PlaylistExpander does the same over the network, replacing each podcast-feed entry with that
 * feed's items, and PlaylistStore writes and reads a list as JSON. Both helpers keep a volatile
 * state that another thread may set to cancelled.
 */
package com.quavanor.rita;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, play order and modes. The id is the owning
 * screen's class name; asset items are found under folder.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistLoadMode
    {
        AUTOMATIC
    }

    /** MANUAL is the user's next button; AUTOMATIC is the end of a track. */
    public enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String folder;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * No method of this class reads or changes playerState; it is only carried along with the
     * playlist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list is final, and each constructor call hands in a newly made list that no method here
     * adds to or removes from. Only the current index and the shuffle order change after a
     * playlist is built.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex accepts any value, so an out-of-range index makes
     * getCurrentItem return null rather than fail.
     */
    private int currentIndex = -1;
    /** Shuffled play order (positions in items); null until shuffle() is first called. */
    private int[] shuffleOrder;

    private Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /** True when the track types list an entry the manager must expand (a podcast feed). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // The loop stops at the shorter array, so a type with no matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromValue(types[i]).isExpandable())
                return true;
        }
        return false;
    }

    /** Called by the screens before they compare their list with the service's; nothing to check. */
    public static void checkState()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, so this returns false when both the argument and
        // currentIndex are -1.
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Items are matched with isSameItem rather than equals, and the first match wins.
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // A null uri matches nothing, not even an item whose uri is null.
        if (uri == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Same playlist: both carry the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameTrackOrder(Playlist other)
    {
        // Arrays.equals is true when both orders are null, so two never-shuffled lists with equal
        // items match. A list that has been shuffled never matches one that has not, even after
        // switching back to sequential mode.
        return other != null && items.equals(other.items)
                && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Draws a new random play order; the rows keep their places. */
    public void shuffle()
    {
        // Builds a new permutation of 0..size-1. For example, three items may give [2,0,1],
        // meaning row 2 plays first. currentIndex is a row, so it still points at the same track.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, new Random());
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
            shuffleOrder[i] = order.get(i);
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it and OFF
     * stops after the last; the user's next and ALL_TRACKS wrap to the first. Returns false when
     * there is no next track (the index is left as it was).
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only at the end of a track, and only when there is a current track;
        // the user's next button still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        // With no current track, playPosition gives -1, so the first track in play order is
        // chosen. Example, sequential with three items and current row 2: the position becomes 3.
        // AUTOMATIC with OFF returns false, while MANUAL wraps to row 0.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size())
        {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        // trackAt turns the play position back into a row index.
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void moveToPrevious()
    {
        if (items.isEmpty())
            return;
        // Example, sequential with current row 0: the position becomes -1 and wraps to the last
        // row. With no current track the last row is chosen as well.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : -1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = trackAt(position);
    }

    private boolean isShuffled()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // The order is drawn lazily when shuffle mode is on and no order exists yet or its length
        // no longer matches items. Since items never change, this happens once, on first use.
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        return true;
    }

    /** Position of a track in play order; -1 for none. */
    private int playPosition(int index)
    {
        // An invalid index gives -1 in every mode, and in sequential mode the position equals the
        // row. Short-circuiting means isShuffled, and with it any lazy shuffle, runs only for a
        // valid index.
        if (!isValidIndex(index) || !isShuffled())
            return isValidIndex(index) ? index : -1;
        // A linear search of the permutation: with shuffleOrder [2,0,1], row 0 sits at position 1.
        for (int i = 0; i < shuffleOrder.length; i++)
        {
            if (shuffleOrder[i] == index)
                return i;
        }
        return -1;
    }

    private int trackAt(int position)
    {
        // position must lie in 0..size-1; moveToNext and moveToPrevious wrap it into that range
        // before calling.
        return isShuffled() ? shuffleOrder[position] : position;
    }

    private static List<AudioItem> itemsFromArrays(String[] files, String[] titles,
            String[] descriptions, String[] types)
    {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++)
        {
            // The files array sets the item count. Titles, descriptions or types that are shorter,
            // or null, give null for the missing entries.
            list.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                    AudioItem.TrackType.fromValue(valueAt(types, i))));
        }
        return list;
    }

    private static String valueAt(String[] values, int i)
    {
        return values != null && i < values.length ? values[i] : null;
    }

    /** Builds a screen's playlist from its resource arrays (or with no tracks). */
    public static class PlaylistBuilder
    {
        public String id;
        public String folder;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId)
        {
            Resources res = context.getResources();
            // Each call appends, so calling fromResources twice concatenates both sets of arrays.
            items.addAll(itemsFromArrays(res.getStringArray(filesResId),
                    res.getStringArray(titlesResId), res.getStringArray(descriptionsResId),
                    res.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build()
        {
            // Items are copied, so a later fromResources on the same builder leaves playlists
            // already built unchanged. id, folder and the modes are read when build runs.
            Playlist playlist = new Playlist(id, folder, new ArrayList<AudioItem>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each podcast entry with the items of
     * its RSS feed. build() reads the network: run it on a worker thread; cancel() may come from
     * any thread.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String folder;
        /**
         * files defaults to an empty array, so build without addTracks gives an empty playlist
         * instead of failing. The other arrays may stay null, because valueAt tolerates that.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile State state = State.PENDING;
        /**
         * Holds the feed connection in flight, so cancel on another thread can disconnect it and
         * unblock a read that is waiting.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String folder)
        {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when a feed can't be read or the run was cancelled. */
        public Playlist build()
        {
            // An expander cancelled before build starts returns null at once, without touching the
            // network.
            if (state == State.CANCELLED)
                return null;
            state = State.RUNNING;
            List<AudioItem> list = new ArrayList<AudioItem>();
            try
            {
                for (AudioItem item : itemsFromArrays(files, titles, descriptions, types))
                {
                    // An expandable entry adds all of its feed's items in feed order, possibly
                    // none; every other entry is kept as it is.
                    if (item.type.isExpandable())
                        list.addAll(readFeed(item.uri));
                    else
                        list.add(item);
                    // Checked after each entry, so a cancel between feeds stops before the next
                    // request is made.
                    if (state == State.CANCELLED)
                        return null;
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // One bad feed discards the whole list. The run ends as FINISHED with null, so
                // callers tell failure from success by the null result and from a cancel by
                // isCancelled.
                if (state != State.CANCELLED)
                    state = State.FINISHED;
                return null;
            }
            // Catches a cancel that arrived while the last entry was handled.
            if (state == State.CANCELLED)
                return null;
            state = State.FINISHED;
            Playlist playlist = new Playlist(id, folder, list);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel()
        {
            // state is set before the connection is read. Together with readFeed, which publishes
            // the connection before checking state, this order lets either side see the other, so
            // a cancel is never missed. A cancel with no request in flight only sets the state.
            state = State.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        /** One remote item per feed item with an enclosure. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check. A concurrent cancel is then either seen by the
            // check or disconnects this connection, and the resulting IOException is treated as a
            // cancel in build.
            connection = conn;
            try
            {
                if (state == State.CANCELLED)
                    throw new IOException("cancelled");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                InputStream in = conn.getInputStream();
                try
                {
                    return parseFeed(in);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel does not act on a connection
                // that has already finished.
                connection = null;
                conn.disconnect();
            }
        }

        private static List<AudioItem> parseFeed(InputStream in)
                throws IOException, XmlPullParserException
        {
            List<AudioItem> list = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the charset from the XML itself.
            parser.setInput(in, null);
            String title = null;
            String description = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    if ("item".equals(name))
                    {
                        // Fields are reset at each item, so a title or enclosure cannot carry over
                        // from the previous item; title and description tags outside any item,
                        // such as the channel's, are ignored.
                        inItem = true;
                        title = null;
                        description = null;
                        enclosure = null;
                    }
                    else if (inItem && "title".equals(name))
                        title = parser.nextText();
                    else if (inItem && "description".equals(name))
                        description = parser.nextText();
                    else if (inItem && "enclosure".equals(name))
                        enclosure = parser.getAttributeValue(null, "url");
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                {
                    inItem = false;
                    // Only items with an enclosure URL become REMOTE tracks. For example, a feed
                    // of three items where one has no enclosure yields two tracks.
                    if (enclosure != null)
                        list.add(new AudioItem(enclosure, title, description,
                                AudioItem.TrackType.REMOTE));
                }
            }
            return list;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved.
     * state may be set to CANCELLED from another thread.
     */
    public static class PlaylistStore
    {
        public enum LoaderState
        {
            IDLE,
            LOADING,
            SAVING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED directly; leave never overwrites
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, ms since the epoch. */
        public long savedTimeMillis;

        private Playlist playlist;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a bad file leaves it failed. */
        public void load(Context context, String filename) throws IOException
        {
            // A store cancelled before load starts returns quietly, without reading or throwing.
            synchronized (this)
            {
                if (state == LoaderState.CANCELLED)
                    return;
                state = LoaderState.LOADING;
            }
            String text;
            try
            {
                InputStream in = context.openFileInput(filename);
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The read stops early once cancelled, and the chunk just read is dropped. The
                    // cut-off text still goes to parsing, but whatever that yields, leave keeps
                    // the state CANCELLED.
                    for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                // A missing file (FileNotFoundException is an IOException) and a read error both
                // mark the store FAILED and are rethrown.
                leave(LoaderState.FAILED);
                throw e;
            }
            try
            {
                JSONObject json = new JSONObject(text);
                // savedTimeMillis and items are required: a missing one throws JSONException and
                // the load fails without throwing. The id, folder and item fields are optional and
                // become null.
                savedTimeMillis = json.getLong("savedTimeMillis");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null),
                            AudioItem.TrackType.fromValue(o.optString("type", null)));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    list.add(item);
                }
                // The playlist is replaced only when the whole file parsed. Modes are not stored,
                // so a loaded playlist has the default SEQUENTIAL and OFF.
                playlist = new Playlist(json.optString("id", null), json.optString("folder", null),
                        list);
                leave(LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                leave(LoaderState.FAILED);
            }
        }

        /** A save is never cancelled: it always writes the file. */
        public void save(Context context, String filename) throws IOException
        {
            // SAVING is set unconditionally, even over CANCELLED, which is why a save always runs.
            // A save needs a playlist, given to the constructor or set by an earlier load.
            state = LoaderState.SAVING;
            try
            {
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", System.currentTimeMillis());
                // putOpt leaves out null values, and load reads an absent key back as null.
                json.putOpt("id", playlist.id);
                json.putOpt("folder", playlist.folder);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.putOpt("uri", item.uri);
                    o.putOpt("title", item.title);
                    o.putOpt("description", item.description);
                    o.putOpt("album", item.album);
                    o.putOpt("artist", item.artist);
                    o.putOpt("year", item.year);
                    // The type is stored as its value string, which load turns back into a type
                    // with fromValue.
                    o.put("type", item.type.value);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                leave(LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                leave(LoaderState.FAILED);
                // JSON errors are wrapped, so callers handle a single IOException type for every
                // save failure.
                throw new IOException(e);
            }
            catch (IOException e)
            {
                leave(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist, or null when none was loaded. */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        /**
         * Synchronized with the start of load. A cancellation already recorded wins over a
         * finished or failed result.
         */
        private synchronized void leave(LoaderState done)
        {
            if (state != LoaderState.CANCELLED)
                state = done;
        }
    }
}
