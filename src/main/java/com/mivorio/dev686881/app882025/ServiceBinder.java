/*
 * Wraps a local service in a weak reference, so reference.get() returns null once the service has
 * been collected and clients must check it.
 */
package com.mivorio.dev686881.app882025;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: clients read the service through reference. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
