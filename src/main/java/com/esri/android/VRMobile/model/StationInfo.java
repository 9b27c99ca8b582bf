/*
 * Holds one stop in a train's stop list, the list TrainDetail.getStations returns. Every value is
 * kept as a string as it came, times and the completed flag included, so readers compare text:
 * completed equal to "1", not a boolean or number. stationCode is the same kind of code that keys
 * the code-to-name extras VRMobileActivity.launchDetail passes. stationGuid, title, description
 * and pubDate only have setters here.
 */
package com.esri.android.VRMobile.model;

/**
 * One stop of a train: the station code and name, scheduled and estimated times, and whether the
 * train has passed it (completed "1").
 */
public class StationInfo {
	private String stationGuid;
	private String title;
	private String description;
	private String pubDate;
	private String scheduledTime;
	private String scheduledDepartTime;
	private String eta;
	private String etd;
	private String stationCode;
	/**
	 * Kept as a string, so callers test equality with "1".
	 */
	private String completed;
	private String status;
	private String stationName;

	public void setStationGuid(String stationGuid) {
		this.stationGuid = stationGuid;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
	public String getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(String scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public String getScheduledDepartTime() {
		return scheduledDepartTime;
	}
	public void setScheduledDepartTime(String scheduledDepartTime) {
		this.scheduledDepartTime = scheduledDepartTime;
	}
	public String getEta() {
		return eta;
	}
	public void setEta(String eta) {
		this.eta = eta;
	}
	public String getEtd() {
		return etd;
	}
	public void setEtd(String etd) {
		this.etd = etd;
	}
	public String getStationCode() {
		return stationCode;
	}
	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}
	public String getCompleted() {
		return completed;
	}
	public void setCompleted(String completed) {
		this.completed = completed;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStationName() {
		return stationName;
	}
	public void setStationName(String stationName) {
		this.stationName = stationName;
	}
}
