package com.garvevik.snoring;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the default preferences; STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
