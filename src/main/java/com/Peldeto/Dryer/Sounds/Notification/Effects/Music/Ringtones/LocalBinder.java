/*
 * Generic over the service type, so each service's clients get it typed without a cast; the
 * reference is fixed at construction and never replaced.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by this app's local services. Clients read the service through serviceRef;
 * the reference is weak so a binder kept by a client does not keep a destroyed service alive,
 * and get() may therefore return null.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
