/*
 * Holds the start and end of a trip and turns them into request bodies. A geocode body is built
 * from one location's address, and a directions body from both locations' coordinates plus the
 * travel mode and optimisation criterion. GenerateDirectionsTask reads the located flags, replaces
 * locations after geocoding and writes isGeocodable, so one helper instance carries state across
 * that task's steps.
 */
package com.esri.android.VRMobile.services;

import com.esri.android.VRMobile.model.Location;

public class DirectionsHelper {

	private String mGeocodeRequestFormat;
	private String mRouteRequestFormat;
	private Location mStartLocation;
	private Location mEndLocation;

    private String routeBy;
    private String optimizeBy;
	/**
	 * Written by GenerateDirectionsTask after each geocode attempt; when both ends need geocoding,
	 * the end's outcome overwrites the start's.
	 */
	public boolean isGeocodable;
	
	public DirectionsHelper(String geocodeRequestFormat, String routeRequestFormat, Location startLocation, Location endLocation){
		this.mGeocodeRequestFormat = geocodeRequestFormat;
		this.mRouteRequestFormat = routeRequestFormat;
		this.mStartLocation = startLocation;
		this.mEndLocation = endLocation;
		this.routeBy = "car";
		this.optimizeBy = "time";
	}

	public boolean isStartLocated() {
		return mStartLocation.isLocated();
	}

	public boolean isEndLocated() {
		return mEndLocation.isLocated();
	}

	public boolean isStartGeocodable() {
		return mStartLocation.isGeocodable();
	}

	public boolean isEndGeocodable() {
		return mEndLocation.isGeocodable();
	}
	
	public String getStartGeocodeRequest() {
		// The format string must take exactly one argument, the address, and the same format
		// serves both start and end.
		return String.format(mGeocodeRequestFormat, mStartLocation.getAddress());
	}
	
	public String getEndGeocodeRequest() {
		return String.format(mGeocodeRequestFormat, mEndLocation.getAddress());
	}
		
	// Format arguments: route by, optimize by, language, start latitude, start longitude, end latitude, end longitude
	public String getDirectionsRequest() {
		// Latitude is the geometry's Y and longitude its X, so a start at X=-3.7, Y=40.4 fills the
		// fourth and fifth slots with 40.4 then -3.7; both geometries must be non-null and their
		// values are printed as stored, without projection.
		return String.format(mRouteRequestFormat, routeBy, optimizeBy, "en", mStartLocation.getGeometry().getY(), mStartLocation.getGeometry().getX(), mEndLocation.getGeometry().getY(), mEndLocation.getGeometry().getX());
	}

	public Location getStartLocation() {
		return mStartLocation;
	}

	public void setStartLocation(Location startLocation) {
		this.mStartLocation = startLocation;
	}

	public Location getEndLocation() {
		return mEndLocation;
	}

	public void setEndLocation(Location endLocation) {
		this.mEndLocation = endLocation;
	}

	public String getRouteBy() {
		return routeBy;
	}

	public void setRouteBy(String routeBy) {
		this.routeBy = routeBy;
	}

	public String getOptimizeBy() {
		return optimizeBy;
	}

	public void setOptimizeBy(String optimizeBy) {
		this.optimizeBy = optimizeBy;
	}
}
