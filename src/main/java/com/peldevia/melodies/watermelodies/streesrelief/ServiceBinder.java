package com.peldevia.melodies.watermelodies.streesrelief;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a binder held by a client does not keep the service alive; get() may return null.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
