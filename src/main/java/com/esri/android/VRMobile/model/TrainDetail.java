/*
 * Holds one train's feed. Every value is a string as it came, so readers must parse status and
 * lateness themselves. Lateness is in seconds: "120" means two minutes. startStation and
 * endStation hold station codes, to be looked up in the code-to-name extras from
 * VRMobileActivity.launchDetail. description, lastBuildDate, category, speed, heading and
 * reasonCode only have setters here. stations keeps the stops in the order they were set and is
 * null until then.
 */
package com.esri.android.VRMobile.model;

import java.util.ArrayList;

/**
 * A train's feed: its title, speed, heading, start and end station codes, status, lateness (in
 * seconds), and its stops.
 */
public class TrainDetail {
	private String title;
	private String description;
	private String lastBuildDate;
	private String category;
	private String speed;
	private String heading;
	private String startStation;
	private String endStation;
	private String status;
	private String reasonCode;
	private String lateness;
	/**
	 * Null until setStations is called.
	 */
	private ArrayList<StationInfo> stations;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLastBuildDate(String lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public void setHeading(String heading) {
		this.heading = heading;
	}
	public String getStartStation() {
		return startStation;
	}
	public void setStartStation(String startStation) {
		this.startStation = startStation;
	}
	public String getEndStation() {
		return endStation;
	}
	public void setEndStation(String endStation) {
		this.endStation = endStation;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}
	public String getLateness() {
		return lateness;
	}
	public void setLateness(String lateness) {
		this.lateness = lateness;
	}
	public ArrayList<StationInfo> getStations() {
		return stations;
	}
	public void setStations(ArrayList<StationInfo> stations) {
		this.stations = stations;
	}
}
