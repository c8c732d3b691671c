/*
 * Answers the player type for a context; the context is ignored and STREAM is always returned.
 */
package com.quavanor.rita;

import android.content.Context;

/**
 * The player preferences. The app offers no choice of player, so the type is always STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
