package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played. Stored by name in the preferences, see {@link PodcastPreferences}.
 */
public enum PlayerType {
    /** Tracks are played (remote ones streamed) by {@link AudioService} */
    STREAM
}
