/*
 * A non-instantiable holder of static helpers; Playlist uses equal to compare playlist ids and
 * owner class names that may be null.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null, otherwise
     * {@code a.equals(b)} decides.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
