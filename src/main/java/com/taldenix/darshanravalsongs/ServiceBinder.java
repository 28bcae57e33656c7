package com.taldenix.darshanravalsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
