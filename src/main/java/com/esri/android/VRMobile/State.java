/*
 * Passes callbacks from the VR utilities service on to whichever activity is currently attached.
 * attach() sets the target, and each update method checks the target's concrete type before
 * calling it, so an update the attached screen does not handle is ignored. svcConn keeps the
 * service binder while the service is connected and tells a train-detail or station-detail
 * activity when it becomes available. Because attach replaces the target, callbacks that arrive
 * later go to the activity attached most recently.
 */
package com.esri.android.VRMobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.model.StationDetail;
import com.esri.android.VRMobile.model.TrainDetail;
import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.services.VRUtilitiesListener;
import com.esri.android.VRMobile.services.VRUtilitiesServiceBinder;
import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.ArrayList;

public class State implements VRUtilitiesListener {
	/**
	 * Null until the service connects and again after it disconnects, so users of the binder must
	 * check it first.
	 */
	VRUtilitiesServiceBinder serviceBinder = null;
	Activity activity = null;

	/**
	 * Should be called before binding, because onServiceConnected can only notify an activity that
	 * is already attached; with none, every instanceof check below is false.
	 */
	public void attach(Activity activity) {
		this.activity = activity;
	}

	public ServiceConnection svcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast needs the bound service to return a VRUtilitiesServiceBinder; any other
			// binder type throws ClassCastException here.
			serviceBinder = (VRUtilitiesServiceBinder) binder;
			if (activity instanceof VRTrainDetailActivity) {
				((VRTrainDetailActivity) activity).onServiceConnected();
			} else if (activity instanceof VRStationDetailActivity) {
				((VRStationDetailActivity) activity).onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The attached activity is not told about the disconnect; it only sees the binder
			// become null.
			serviceBinder = null;
		}
	};

	@Override
	public void updateTrainList(ArrayList<ListItem> trains) {
		// The train list is both drawn on the map screen and stored there; other screens drop it.
		if (activity instanceof VRMobileActivity) {
			((VRMobileActivity) activity).displayTrains(trains);
			((VRMobileActivity) activity).setTrainList(trains);
		}
	}

	@Override
	public void updateStationList(ArrayList<ListItem> stationList) {
		if (activity instanceof VRMobileActivity) {
			((VRMobileActivity) activity).setStationList(stationList);
		}
	}

	@Override
	public void updateStationDetails(StationDetail station) {
		if (activity instanceof VRStationDetailActivity) {
			((VRStationDetailActivity) activity).setStationDetails(station);
		}
	}

	@Override
	public void updateTrainDetails(TrainDetail train) {		
		if (activity instanceof VRTrainDetailActivity) {
			((VRTrainDetailActivity) activity).setTrainDetails(train);
		}
	}
	
	@Override
	public void updateStationIdentifyResults(ArrayList<IdentifyResult> identifyResults) {
		if (activity instanceof VRMobileActivity) {
			((VRMobileActivity) activity).setStationIdentifyResults(identifyResults);
		}
	}
	
	@Override
	public void updateRoute(Route route){
		if (activity instanceof VRMobileActivity) {
			((VRMobileActivity) activity).updateRoute(route);
		} 
	}
	
	@Override
	public void handleError(Exception e) {
		// Errors are reported on the map and detail screens; with no activity attached they are
		// dropped.
		if (activity instanceof VRMobileActivity) {
			((VRMobileActivity) activity).reportError();
		} else if (activity instanceof VRTrainDetailActivity) {
			((VRTrainDetailActivity) activity).reportError();
		} else if (activity instanceof VRStationDetailActivity) {
			((VRStationDetailActivity) activity).reportError();
		}
	}
}
