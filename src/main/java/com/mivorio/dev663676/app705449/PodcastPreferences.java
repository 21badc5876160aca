/*
 * Reads app-wide settings from the default shared preferences.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app-wide settings the screens read. */
public class PodcastPreferences {

    /** The player type chosen in the default preferences under "PLAYER_TYPE"; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException if the stored text names no PlayerType constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
