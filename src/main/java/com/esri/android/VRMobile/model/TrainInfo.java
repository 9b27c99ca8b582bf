/*
 * Holds one train at a station, an entry of StationDetail.getTrainList. Every field but status is
 * a string as given. status is an int, so a check such as status == 5 for a cancelled train needs
 * no parsing. lateness is a string count of seconds: "300" is five minutes late. fromStation and
 * toStation hold station codes, keyed like the extras from VRMobileActivity.launchDetail.
 * description, pubDate and reasonCode only have setters here.
 */
package com.esri.android.VRMobile.model;

/**
 * One train at a station: its times, stations and lateness (in seconds). Status 5 is cancelled.
 */
public class TrainInfo {
	private String guid;
	private String title;
	private String description;
	private String pubDate;
	private String eta;
	private String etd;
	private String scheduledTime;
	private String scheduledDepartureTime;
	private String fromStation;
	private String toStation;
	private String reasonCode;
	private String lateness;
	private String completed;
	/**
	 * Defaults to 0 until set, a value that matches no cancelled check.
	 */
	private int status;

	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getTitle() {
		return title;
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
	public String getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(String scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public String getScheduledDepartureTime() {
		return scheduledDepartureTime;
	}
	public void setScheduledDepartureTime(String scheduledDepartureTime) {
		this.scheduledDepartureTime = scheduledDepartureTime;
	}
	public String getFromStation() {
		return fromStation;
	}
	public void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}
	public String getToStation() {
		return toStation;
	}
	public void setToStation(String toStation) {
		this.toStation = toStation;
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
	public String getCompleted() {
		return completed;
	}
	public void setCompleted(String completed) {
		this.completed = completed;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
