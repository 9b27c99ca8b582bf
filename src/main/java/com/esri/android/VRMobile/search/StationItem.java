/*
 * Holds one station for the search list, filled field by field through setters. The station code
 * serves as the guid, the value given to setTYYPPI as the category and the English name as the
 * title. The x and y values are returned as set.
 */
package com.esri.android.VRMobile.search;

/**
 * A station from the stations feed: its code (the guid), its names, type and location. The title
 * is the English name.
 */
public class StationItem extends AbstractListItem {
	/**
	 * Every station starts at priority 100 until setPriority changes it.
	 */
	private int mPriority = 100;
	private String mObjectId;
	private String mTYYPPI;
	private String mStationCode;
	private String mEnglishName;
	private String mFinnishName;
	private String mSwedishName;
	private double mX;
	private double mY;

	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int val) {
		mPriority = val;
	}
	public String getGuid() {
		return mStationCode;
	}
	/**
	 * Null until setTYYPPI is called, so a station can have no category.
	 */
	public String getCategory() {
		return mTYYPPI;
	}
	public boolean isCategory() {
		return false;
	}
	public String getTitle() {
		return mEnglishName;
	}
	public String getDescription() {
		return null;
	}
	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}
	public void setTYYPPI(String tyyppi) {
		mTYYPPI = tyyppi;
	}
	public String getStationCode() {
		return mStationCode;
	}
	public void setStationCode(String stationCode) {
		mStationCode = stationCode;
	}
	public void setEnglishName(String englishName) {
		mEnglishName = englishName;
	}
	public void setFinnishName(String finnishName) {
		mFinnishName = finnishName;
	}
	public void setSwedishName(String swedishName) {
		mSwedishName = swedishName;
	}
	public double getX() {
		return mX;
	}
	public void setX(double x) {
		mX = x;
	}
	public double getY() {
		return mY;
	}
	public void setY(double y) {
		mY = y;
	}
}
