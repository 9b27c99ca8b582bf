package com.esri.android.VRMobile.services;

import android.content.Context;
import android.os.Binder;

import com.esri.android.VRMobile.R;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Binder returned to clients of the service; each request method starts a new task per call and
 * hands it the listener. All URL fields stay null until onCreate runs, so request methods must
 * only be called after it.
 */
public class VRUtilitiesServiceBinder extends Binder {
	private static final String TAG = "VRUtilitiesServiceBinder";
	private HttpClient client = null;
	private String trainFeed = null;
	private String stationFeed = null;
	private String stationInfoFeed = null;
	private String identifyStationURL = null;
	private String trainInfoFeed = null;
	private String logicaRoutingURL = null;
	private String logicaFetchRouteURL;

	/**
	 * Gets the station details associated with the station code specified in
	 * the feed associated with the property stationInfoFeed
	 */
	public void getStationDetail(VRUtilitiesListener listener,String stationCode)
			throws URISyntaxException, RejectedExecutionException {

		// The resource string is a format pattern and the station code is substituted into it
		// before parsing, so a code with characters not allowed in a URI makes new URI throw
		// URISyntaxException.
		new QueryStationDetailTask(listener,client).execute(new URI[] { (new URI(String
				.format(stationInfoFeed, stationCode))) });

	}

	/**
	 * Gets all the stations from the feed associated with the
	 * property stationFeed
	 */
	public void getStationList(VRUtilitiesListener listener)
			throws URISyntaxException, RejectedExecutionException {
		new QueryStationsTask(listener,client).execute(new URI(stationFeed));
	}

	/**
	 * Gets the train details associated with the train code specified in the
	 * feed associated with the property trainInfoFeed
	 */
	public void getTrainDetail(VRUtilitiesListener listener,String trainCode)
			throws URISyntaxException, RejectedExecutionException {
		// Same pattern as getStationDetail, with the train code substituted into trainInfoFeed.
		new QueryTrainDetailTask(listener,client).execute(new URI[] { (new URI(String
				.format(trainInfoFeed, trainCode))) });
	}

	/**
	 * Gets all the trains based on the train class passed in from the feed
	 * associated with the property trainFeed
	 */
	public void getTrainList(VRUtilitiesListener listener,boolean showCommuter, boolean showLongDistance)
			throws URISyntaxException, RejectedExecutionException {

		new QueryTrainsTask(listener,showCommuter, showLongDistance)
				.execute(new URI[] { new URI(trainFeed) });
	}

	/**
	 * Identifies stations based on the location from the feed associated
	 * with the property identifyStationURL
	 */
	public void IdentifyStations(VRUtilitiesListener listener,Point pnt, Envelope extent, int mapHeight,
			int mapWidth, int inSR, int outSR) throws URISyntaxException,
			RejectedExecutionException {

		new IdentifyStationTask(listener,pnt, extent, mapHeight, mapWidth, inSR, outSR).execute(new URI[] { (new URI(
				identifyStationURL)) });
	}

	/**
	 * Generates directions using the routing URL and the fetch-route URL
	 */
	public void GenerateDirections(VRUtilitiesListener listener,DirectionsHelper dirHelper) throws URISyntaxException,
			RejectedExecutionException {
		// Only the routing URL is requested here; the fetch-route URL is passed to the task as-is.
		new GenerateDirectionsTask(listener,client,dirHelper,this.logicaFetchRouteURL).execute(new URI[] { (new URI(
				this.logicaRoutingURL)) });
	}

	/**
	 * Handles the onCreate event of the service to initialize the properties
	 * associated with the service
	 */
	void onCreate(Context ctxt) {

		/**
		 * create a new DefaultHttpClient for the app
		 */
		client = new DefaultHttpClient();

		trainFeed = ctxt.getString(R.string.all_trains_url);
		stationInfoFeed = ctxt.getString(R.string.station_info_url);
		trainInfoFeed = ctxt.getString(R.string.train_info_url);
		stationFeed = ctxt.getString(R.string.all_stations_url);
		identifyStationURL = ctxt.getString(R.string.identify_station_url);
		this.logicaRoutingURL = ctxt.getString(R.string.logica_routing_url);
		this.logicaFetchRouteURL=ctxt.getString(R.string.logica_fetch_route_url);

	}

	/**
	 * Handles the onDestroy event of the service and releases the client resources
	 */
	void onDestroy()
    {
    	// After shutdown the shared client's connections are released, so no request should be
    	// made afterwards; calling this before onCreate throws NullPointerException.
    	client.getConnectionManager().shutdown();
    }
}
