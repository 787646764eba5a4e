/*
 * Wraps the service in a weak reference that a bound client reads with serviceReference.get(),
 * which returns null once the service has been collected.
 */
package com.mivorio.dev459376.app855359;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service instance. The reference is weak so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
