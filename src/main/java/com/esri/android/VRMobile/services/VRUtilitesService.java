/*
 * Ties one VRUtilitiesServiceBinder to the service's lifetime. The binder gets the service in
 * onCreate, every bind returns that same instance, and onDestroy reaches it before the service
 * itself is torn down.
 */
package com.esri.android.VRMobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service of the app: hands its clients the VRUtilitiesServiceBinder that runs the feed,
 * identify and directions requests.
 */
public class VRUtilitesService extends Service {
	private final VRUtilitiesServiceBinder binder = new VRUtilitiesServiceBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		binder.onCreate(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		binder.onDestroy();
		super.onDestroy();
	}
}
