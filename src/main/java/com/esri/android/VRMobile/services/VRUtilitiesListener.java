/*
 * Callback interface through which every task in this package reports its results. Each task calls
 * it from onPostExecute, and therefore on the UI thread, and sends any stored exception to
 * handleError.
 */
package com.esri.android.VRMobile.services;

import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.model.StationDetail;
import com.esri.android.VRMobile.model.TrainDetail;
import com.esri.android.VRMobile.search.ListItem;
import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.ArrayList;

public interface VRUtilitiesListener {
	public void updateTrainList(ArrayList<ListItem> trains);
	public void updateTrainDetails(TrainDetail train);
	public void updateRoute(Route route);
	public void handleError(Exception e);
	public void updateStationList(ArrayList<ListItem> stations);
	public void updateStationDetails(StationDetail station);
	public void updateStationIdentifyResults(ArrayList<IdentifyResult> identifyResults);
}
