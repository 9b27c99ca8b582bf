/*
 * Runs the whole directions workflow off the UI thread and reports one Route or one error to the
 * listener. For each end that is not yet located, it posts the helper's geocode body to the given
 * URI and keeps the first parsed match; an end that is already located is instead reprojected to
 * WGS84 in place. Only when both ends are located does it post the directions body, and then it
 * fetches the route's geometry with a GET built from the geometry-service format. Every step
 * shares the one DirectionsHelper, which this task mutates.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;

import com.esri.android.VRMobile.DirectionsResultsHandler;
import com.esri.android.VRMobile.GeocodeResultsHandler;
import com.esri.android.VRMobile.GeometryResultsHandler;
import com.esri.android.VRMobile.model.Location;
import com.esri.android.VRMobile.model.Route;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.xml.sax.InputSource;

public class GenerateDirectionsTask extends AsyncTask<URI, Void, Route>{

	/**
	 * Well-known spatial reference IDs: WGS84 for the coordinates sent in the directions request,
	 * and Web Mercator for the route geometry asked of the geometry service.
	 */
	private static final int wgs_wkid = 4326; 
	private static final int web_mercator_wkid = 3857;
	private static final int world_mercator_wkid = 3395;

	/**
	 * Any exception from doInBackground is stored here and delivered in onPostExecute, so the
	 * listener is always called on the UI thread.
	 */
	private Exception e = null;
	private VRUtilitiesListener listener = null;
	private HttpClient mClient;
	private DirectionsHelper mDH;
	private SpatialReference mWGS84;
	private SpatialReference mWebMercator;
	private SpatialReference mWorldMercator;
	/**
	 * Format string taking the route ID and then the wkid 3857, yielding the URL for the geometry
	 * GET.
	 */
	private String logicaGeometryService;
	
	GenerateDirectionsTask(VRUtilitiesListener listener, HttpClient client, DirectionsHelper dh, String geometryService) {
		this.listener = listener;
		this.mClient = client;
		this.mDH = dh;
		this.mWGS84 = SpatialReference.create(wgs_wkid);
		this.mWebMercator = SpatialReference.create(web_mercator_wkid);
		this.mWorldMercator = SpatialReference.create(world_mercator_wkid);
		this.logicaGeometryService = geometryService;
	}

	
	@Override
	protected Route doInBackground(URI... url) {
		
		Route result = null;
		
		try {
			// All three POSTs go to url[0], so that one endpoint must accept both geocode and
			// directions bodies.
			if (!mDH.isStartLocated()) {
	        	HttpPost postMethod = new HttpPost(url[0]);
	        	StringEntity requestContent = new StringEntity(mDH.getStartGeocodeRequest(), "UTF-8");	        	
	        	postMethod.setEntity(requestContent);	        		

	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();

	        	String responseBody = null;
	        	try {
	        		// BasicResponseHandler throws HttpResponseException for a status of 300 or
	        		// above; the rethrow reaches the outer catch, which stores it in e.
	        		responseBody = mClient.execute(postMethod, responseHandler);
	        	} catch (HttpResponseException e) {
	        		// manages exceptions from the HttpClient
	        		throw e;
	        	} catch (IOException e) {
	        		// manages exceptions from HttpResponseHandler 
	        		throw e;
	        	}

	        	ArrayList<Location> locations = null;
	        	// A body of 300 characters or fewer counts as no match: the start stays unlocated,
	        	// so the directions step is skipped and onPostExecute reports No route.
	        	if (responseBody.length() > 300) {
	        		mDH.isGeocodable = true;
		        	locations = parseGeocodeResults(responseBody);	        		
	        	} else {
	        		mDH.isGeocodable = false;
	        		result = null;
	        	}
	        	// Only the first match is used; an empty list leaves the original unlocated start
	        	// in place.
	        	if (locations != null && locations.size() > 0) {
	        		mDH.setStartLocation(locations.get(0));
	        	}
			} else {
				// re-project start location
				if (mDH.getStartLocation().getWkid() != mWGS84.getID()) {
					mDH.getStartLocation().setGeometry((Point) GeometryEngine.project(mDH.getStartLocation().getGeometry(), SpatialReference.create(mDH.getStartLocation().getWkid()), mWGS84));
				}
			}
			
			if (!mDH.isEndLocated()) {
	        	HttpPost postMethod = new HttpPost(url[0]);
	        	StringEntity requestContent = new StringEntity(mDH.getEndGeocodeRequest(), "UTF-8");	        	
	        	postMethod.setEntity(requestContent);	        		

	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();

	        	String responseBody = null;
	        	try {
	        		responseBody = mClient.execute(postMethod, responseHandler);
	        	} catch (HttpResponseException e) {
	        		// manages exceptions from the HttpClient
	        		throw e;
	        	} catch (IOException e) {
	        		// manages exceptions from HttpResponseHandler 
	        		throw e;
	        	}

	        	ArrayList<Location> locations = null;
	        	// Same 300-character threshold as for the start, and this write to isGeocodable
	        	// replaces the start's value.
	        	if (responseBody.length() > 300) {
	        		mDH.isGeocodable = true;
		        	locations = parseGeocodeResults(responseBody);	        		
	        	} else {
	        		mDH.isGeocodable = false;
	        		result = null;
	        	}
	        	if (locations != null && locations.size() > 0) {
	        		mDH.setEndLocation(locations.get(0));
	        	}
			} else {
				// re-project end location
				if (mDH.getEndLocation().getWkid() != mWGS84.getID()) {
					mDH.getEndLocation().setGeometry((Point) GeometryEngine.project(mDH.getEndLocation().getGeometry(), SpatialReference.create(mDH.getEndLocation().getWkid()), mWGS84));
				}
			}
			
			// Checked again after geocoding, because setStartLocation and setEndLocation may have
			// replaced either end.
			if (mDH.isStartLocated() && mDH.isEndLocated()) {
				// both start and end locations are located
	        	HttpPost postMethod = new HttpPost(url[0]);
	        	StringEntity requestContent = new StringEntity(mDH.getDirectionsRequest(), "UTF-8");	        	
	        	postMethod.setEntity(requestContent);

	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();

	        	String responseBody = null;
	        	// No length check here: an error status throws, and any other body goes straight
	        	// to the SAX parser.
	        	responseBody = mClient.execute(postMethod, responseHandler);
	        	result = parseDirectionsResults(responseBody);
			}
			
			// A parsed route with an empty ID skips the geometry request and ends as No route in
			// onPostExecute.
			if (result != null && result.getRouteID().length() > 0) {
				// Get the route geometry as polyline paths
				
				HttpUriRequest getMethod = new HttpGet(String.format(logicaGeometryService,result.getRouteID(), web_mercator_wkid));

	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();

	        	String responseBody = null;
	        	responseBody = mClient.execute(getMethod, responseHandler);
	        	// The geometry handler is seeded with the existing Route, and its return value
	        	// replaces it, so that value is what onPostExecute checks for an ID and a
	        	// geometry.
	        	result = parseGeometryResult(responseBody, result);
			}
		} catch (Exception e) {
			this.e = e;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Route directions) {
		// A stored exception takes priority; without one, a route is passed on only when it has a
		// non-empty ID and a geometry.
		if (listener != null) {
			if (e == null && directions != null && directions.getRouteID().length() > 0
					&& directions.getRouteGeometry() != null) {
				listener.updateRoute(directions);
			} else if (e == null) {
				// no route: the start or the end was not found, or the answers held no route or no geometry
				listener.handleError(new Exception("No route"));
			}
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
	
    /**
     * Parses the geometry service's XML with a fresh SAX parser and a GeometryResultsHandler
     * seeded with the route; a parse error is printed and rethrown so doInBackground records it.
     */
    private Route parseGeometryResult(String raw, Route route) throws Exception {
        Route parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	GeometryResultsHandler parser = new GeometryResultsHandler(route); 
	    	p.parse(new InputSource(new StringReader(raw)), parser); 
	    	parsedItems = parser.getParsedItems(); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        	
		return parsedItems; 
    }

	/**
	 * Parses a geocode response into candidate Locations, the first of which becomes the start or
	 * the end.
	 */
	private ArrayList<Location> parseGeocodeResults(String raw) throws Exception {
        ArrayList<Location> parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	GeocodeResultsHandler parser = new GeocodeResultsHandler(); 
	    	p.parse(new InputSource(new StringReader(raw)), parser); 
	    	parsedItems = parser.getParsedItems(); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        	
		return parsedItems; 
    }
	
    /**
     * Parses the directions response into a Route, whose route ID drives the geometry request.
     */
    private Route parseDirectionsResults(String raw) throws Exception {
        Route parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	DirectionsResultsHandler parser = new DirectionsResultsHandler(); 
	    	p.parse(new InputSource(new StringReader(raw)), parser); 
	    	parsedItems = parser.getParsedItems(); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        	
		return parsedItems; 
    }
}
