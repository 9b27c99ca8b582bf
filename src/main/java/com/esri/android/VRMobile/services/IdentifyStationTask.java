/*
 * Identifies features of layer 1 of a map service near a tapped map point, off the UI thread, and
 * hands the results to the listener. The point is projected from the input to the output spatial
 * reference before the query, and the map extent and screen size are sent along with it.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.ags.identify.IdentifyParameters;
import com.esri.core.tasks.ags.identify.IdentifyResult;
import com.esri.core.tasks.ags.identify.IdentifyTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

public class IdentifyStationTask extends AsyncTask<URI, Void, ArrayList<IdentifyResult>> {

	private Exception e = null;
	private VRUtilitiesListener listener = null;
	private Point mMapPoint;
	private SpatialReference mInSR;
	private SpatialReference mOutSR;
	private Envelope mEnvelope;
	private int mMapHeight;
	private int mMapWidth;
	
	public IdentifyStationTask(VRUtilitiesListener listener, Point mapPoint, Envelope envelope, int mapHeight, int mapWidth, int inSRID, int outSRID) {
		this.listener = listener;
		mMapPoint = mapPoint;
		mEnvelope = envelope;
		mMapHeight = mapHeight;
		mMapWidth = mapWidth;
		mInSR = SpatialReference.create(inSRID);
		mOutSR = SpatialReference.create(outSRID);
	}
	
	@Override
	protected ArrayList<IdentifyResult> doInBackground(URI... url) {
		
		// Starts as an empty list and is never null, so onPostExecute always calls
		// updateStationIdentifyResults, with an empty list when nothing was found or the query
		// failed.
		ArrayList<IdentifyResult> result = new ArrayList<IdentifyResult>();
		try {
			Point pProjPoint = (Point) GeometryEngine.project(mMapPoint, mInSR, mOutSR);  
			IdentifyParameters inputParameters = new IdentifyParameters();
			inputParameters.setLayers(new int[]{1});
			inputParameters.setLayerMode(0);
			inputParameters.setMapExtent(mEnvelope);
			// The query uses the output spatial reference, the same one the point was projected
			// into.
			inputParameters.setSpatialReference(mOutSR);
			inputParameters.setDPI(96);
			inputParameters.setMapHeight(mMapHeight);
			inputParameters.setMapWidth(mMapWidth);
			inputParameters.setTolerance(20);
			inputParameters.setGeometry(pProjPoint);
			inputParameters.setReturnGeometry(true);

			// The URI is turned into a string for IdentifyTask, and execute blocks this background
			// thread until the service answers.
			IdentifyTask identifyAction = new IdentifyTask(url[0].toURL().toString());
			IdentifyResult[] results = identifyAction.execute(inputParameters);
			
			if (results != null) {
				if (results.length > 0) {
					// return all identified results, even if empty geometry
					result = new ArrayList<IdentifyResult>();										
					result.addAll(Arrays.asList(results));
				}
			}
		} catch (Exception e) {
			this.e = e;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ArrayList<IdentifyResult>identifyResults) {
		if (listener != null) {
			if (identifyResults != null) {
				listener.updateStationIdentifyResults(identifyResults);
			}
			// After a failure the listener first gets the empty list, then the error.
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
}
