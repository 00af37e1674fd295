/*
 * Names the stages a playlist goes through: loading, expanding and saving each have an in-progress
 * constant followed by outcome constants, and UNKNOWN stands apart from them.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The status of {@link Audio522791_PlaylistManager}. The manager persists it by {@link #name()}
 * and reads it back with {@code valueOf}, so renaming a constant breaks a previously saved status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved playlist was loaded and is within the allowed age */
    FRESH,
    /** The saved playlist is older than the allowed age (or dated in the future) */
    STALE,
    /** There is no saved playlist file */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
