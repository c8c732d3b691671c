/*
 * Lets a bound client reach its service through a weak reference, so the binder does not keep the
 * service alive.
 */
package com.quavanor.rita;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
