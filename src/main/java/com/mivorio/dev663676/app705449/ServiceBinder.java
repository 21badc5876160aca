/*
 * Wraps a service in a binder for clients in the same process, which read it through
 * serviceReference; the reference's get() yields null once the service has been collected.
 */
package com.mivorio.dev663676.app705449;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; it holds the service weakly, so a bound client does not keep it alive. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
