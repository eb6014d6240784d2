package com.welvatia;

import android.os.Binder;

/**
 * Local binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the service object itself, not a proxy.
     */
    public T getService() {
        return service;
    }
}
