/*
 * Holds one place as plain mutable state (a name, address text, a point geometry with its wkid,
 * and three flags), read and written only through getters and setters with no checks or logic.
 */
package com.esri.android.VRMobile.model;

import com.esri.core.geometry.Point;

public class Location {
	/**
	 * Each field stays unset until its setter runs: null for the objects, 0 for wkid, false for
	 * the three flags.
	 */
	private String name;
	private String address;
	private Point geometry;
	private int wkid;
	private boolean isAddress;
	private boolean isLocated;
	private boolean isGeocodable;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public boolean isAddress() {
		return isAddress;
	}
	/**
	 * Overloads setAddress(String) but sets the isAddress flag read by isAddress(), not the
	 * address text, so a boolean argument picks this one.
	 */
	public void setAddress(boolean isAddress) {
		this.isAddress = isAddress;
	}
	public boolean isLocated() {
		return isLocated;
	}
	public void setLocated(boolean isLocated) {
		this.isLocated = isLocated;
	}
	public int getWkid() {
		return wkid;
	}
	public void setWkid(int wkid) {
		this.wkid = wkid;
	}
	public Point getGeometry() {
		return geometry;
	}
	public void setGeometry(Point geometry) {
		this.geometry = geometry;
	}
	public boolean isGeocodable() {
		return isGeocodable;
	}
	public void setGeocodable(boolean isGeocodable) {
		this.isGeocodable = isGeocodable;
	}
}
