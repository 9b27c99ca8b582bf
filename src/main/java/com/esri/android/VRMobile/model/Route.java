/*
 * Carries a route to VRMobileActivity.updateRoute. There each polyline is drawn, the map zooms to
 * the envelope, and the turn texts are listed under a title built from distance and time with
 * their units. Every field is null until set, and updateRoute reads both lists without checking
 * them, so both must be set, even if empty.
 */
package com.esri.android.VRMobile.model;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;

/**
 * A route from the routing service: its id, time and distance with their units, the turns, and the
 * route geometry (polyline paths) with its envelope.
 */
public class Route {
	private String routeID;
	private String time;
	private String timeUnit;
	private String distance;
	private String distanceUnit;
	private ArrayList<Turn> turnList;
	/**
	 * One polyline per part of the route; each part becomes its own graphic.
	 */
	private ArrayList<Polyline> routeGeometry;
	private Envelope routeEnvelope;

	public String getRouteID() {
		return routeID;
	}
	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTimeUnit() {
		return timeUnit;
	}
	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public ArrayList<Turn> getTurnList() {
		return turnList;
	}
	public void setTurnList(ArrayList<Turn> turnList) {
		this.turnList = turnList;
	}
	public ArrayList<Polyline> getRouteGeometry() {
		return routeGeometry;
	}
	public void setRouteGeometry(ArrayList<Polyline> routeGeometry) {
		this.routeGeometry = routeGeometry;
	}
	public Envelope getRouteEnvelope() {
		return routeEnvelope;
	}
	public void setRouteEnvelope(Envelope routeEnvelope) {
		this.routeEnvelope = routeEnvelope;
	}
}
