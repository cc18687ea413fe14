package com.dranelix.LaguSeventeenOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients. It holds the service weakly, so a client that
 * outlives the service sees null rather than keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must check serviceRef.get() for null, since the service may already be gone.
        serviceRef = new WeakReference<>(service);
    }
}
