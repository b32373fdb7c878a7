/*
 * Holds a service weakly inside a Binder for in-process clients. serviceRef.get() returns null
 * once the service has been collected, so a client must check it before use.
 */
package com.bramemex.gugurbungamp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder the app's services return from onBind. Clients in the same process cast the
 * IBinder back to this class and take the service from serviceRef. The reference is weak, so a
 * binder still held by the system or a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
