/*
 * Reads the stored player type choice back from the app's default shared preferences.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helper only; the private constructor keeps it from being instantiated.
 */
public final class PodcastPreferences {

    /** Key of the player type name in the app's default shared preferences */
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none is stored or the stored name is not a
     * PlayerType constant.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives null and so the default.
        String name = (prefs != null ? prefs.getString(KEY_PLAYER_TYPE, null) : null);
        if (name != null) {
            try {
                // valueOf is case-sensitive: a stored "stream" does not match STREAM and falls
                // back like any unknown name.
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown name, fall back to the default
            }
        }
        return PlayerType.STREAM;
    }
}
