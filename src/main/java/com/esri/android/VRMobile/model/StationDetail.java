/*
 * Holds one station's feed: title and train list have getters, while description, lastBuildDate
 * and category only have setters here. Every field is null until set.
 */
package com.esri.android.VRMobile.model;

import java.util.ArrayList;

/**
 * A station's feed: its title, description, build date and category, and the trains at the station.
 */
public class StationDetail {
	private String title;
	private String description;
	private String lastBuildDate;
	private String category;
	/**
	 * Each entry is a TrainInfo, whose int status can be compared directly.
	 */
	private ArrayList<TrainInfo> trainList;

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
	public ArrayList<TrainInfo> getTrainList() {
		return trainList;
	}
	public void setTrainList(ArrayList<TrainInfo> trainList) {
		this.trainList = trainList;
	}
}
