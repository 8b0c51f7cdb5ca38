/*
 * Bound clients reach the service only through the weak reference, so get() returns null once the
 * service has been collected, and every reader must handle that null.
 */
package com.dordalio.heniolala;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. A connection reads the service back with
 * serviceRef.get(). The reference is weak, so a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
