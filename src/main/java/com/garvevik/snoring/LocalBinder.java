package com.garvevik.snoring;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process reach the service
 * through ref; the weak reference keeps a finished service collectable.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> ref;

    public LocalBinder(T service) {
        ref = new WeakReference<>(service);
    }
}
