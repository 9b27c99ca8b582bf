/*
 * Test helper that brings up the app's map screen under Robolectric and waits for it to settle.
 * start does three things in order: it starts the stub server, creates the service and registers
 * its binder so later bindService calls receive it, then builds and fully sets up the activity the
 * intent names. waitFor alternates real sleeps with draining the main looper, so callbacks posted
 * by background work get to run. loaded uses waitFor until the map and its station and train
 * layers have content. layer and loaded rely on the map screen's fixed layer order.
 */
package com.esri.android.VRMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.esri.android.VRMobile.services.VRUtilitesService;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StubServer;

/**
 * Runs the app in Robolectric as a device would: the stub server up, the app's service bound for
 * whoever binds it (Robolectric binds no service of its own), and the map screen started.
 */
final class AppRun {
	private AppRun() {
	}

	/** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	static ActivityController<VRMobileActivity> start(Intent intent) throws Exception {
		// Started before the activity so the screen's first requests find the server listening.
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Creates and starts a fresh service on each start call. Its onBind binder is what every
		// later bind to that component name receives.
		VRUtilitesService service = Robolectric.setupService(VRUtilitesService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VRUtilitesService.class),
				service.onBind(null));
		@SuppressWarnings("unchecked")
		Class<VRMobileActivity> cls = (Class<VRMobileActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Runs the main looper until done or about 20 s have passed (counted in sleeps: the sandbox's
	 * clock stands still); the answer is done's last value.
	 */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 20 ms, which is about 20 s of wall time. done is checked before
		// each round, so a condition that is already true returns without any idling.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Runs the tasks that background work has posted to the main thread, since the sleep
			// alone never runs them.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Evaluated once more so that a condition which became true during the final idle still
		// counts.
		return done.getAsBoolean();
	}

	static MapView map(VRMobileActivity a) {
		return (MapView) a.findViewById(R.id.map);
	}

	/** The map's layers: 0 basemap, 1 stations, 2 trains. */
	static GraphicsLayer layer(VRMobileActivity a, int index) {
		// The cast assumes the layer at that index is a GraphicsLayer, which holds for indexes 1
		// and 2.
		return (GraphicsLayer) map(a).getLayer(index);
	}

	/** Started once the basemap, the stations and the trains are on the map. */
	static boolean loaded(VRMobileActivity a) throws InterruptedException {
		// Both graphics layers must have at least one graphic, so an empty stations or trains feed
		// makes this false after the full wait.
		return waitFor(() -> map(a).isLoaded() && layer(a, 1).getNumberOfGraphics() > 0
				&& layer(a, 2).getNumberOfGraphics() > 0);
	}
}
