/*
 * Registers a Service class with Robolectric's package manager and application, so that an intent
 * for the given action resolves to it and binding returns its binder.
 */
package ru.beltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Android's part for a service of another app: its package manager lists the service under its
// action, and bindService hands over the service's binder.
public class AndroidHost {
	public static <T extends Service> T installService(Class<T> serviceClass, String action) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(serviceClass).create().get();
		ComponentName name = new ComponentName(app, serviceClass);
		// The component is listed before its intent filter is added, because the filter is
		// attached to that listed service.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
		// onBind is called once, here, so every later bind to this component receives this one
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(action)));
		return service;
	}
}
