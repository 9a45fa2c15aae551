/*
 * Holds the service only weakly, so a client must treat a null from get() as the service being
 * gone.
 */
package com.melreren;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
