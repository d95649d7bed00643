package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound, in-process service to its clients. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; clients null-check service.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Only a weak reference is kept; get() returns null once the service has been collected.
        this.service = new WeakReference<T>(service);
    }
}
