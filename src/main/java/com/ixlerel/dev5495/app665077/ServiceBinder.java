/*
 * Holds the service only through a weak reference, so a client that keeps the binder does not keep
 * the service alive, and get() can return null.
 */
package com.ixlerel.dev5495.app665077;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
