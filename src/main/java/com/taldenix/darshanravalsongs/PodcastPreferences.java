package com.taldenix.darshanravalsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default SharedPreferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
