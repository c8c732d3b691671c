/*
 * Holds one immutable snapshot of a Shoutcast server's counters and current song title, all set
 * once in the constructor; the int fields are read directly within the package, while the title
 * goes through its getter.
 */
package com.quavanor.rita;

/**
 * A live stream's status as a Shoutcast v1 server reports it on its /7.html page.
 */
final class ShoutcastInfo
{
    /**
     * Every counter is zero and the title is empty, so the shared instance also reads as offline,
     * because serverStatus is 0.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the server has a source (online). */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; callers compare it by reference. */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
