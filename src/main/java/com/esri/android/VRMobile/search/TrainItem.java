/*
 * Holds one train for the search list, filled field by field through setters. Guid, category,
 * title and description are the values the list asks for. Position, direction, speed, status and
 * the from and to stations are returned to callers as they were set.
 */
package com.esri.android.VRMobile.search;

/**
 * A train from the trains feed: its position (x, y), direction, speed and stations. Category "1"
 * is a long-distance train, "2" a commuter train.
 */
public class TrainItem extends AbstractListItem {
	/**
	 * Every train starts at priority 100 until setPriority changes it.
	 */
	private int mPriority = 100;
	private String mGuid;
	private String mCategory;
	private String mTitle;
	private String mDescription;
	private String mPubDate;
	private String mFrom;
	private String mTo;
	private String mStatus;
	/**
	 * Speed is kept as the text it was set with, not parsed into a number.
	 */
	private String mSpeed;
	private String mCat;
	private double mX;
	private double mY;
	/**
	 * Direction is a float, unlike the double x and y position.
	 */
	private float mDir;

	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int val) {
		mPriority = val;
	}
	public boolean isCategory() {
		return false;
	}
	public String getGuid() {
		return mGuid;
	}
	public void setGuid(String guid) {
		mGuid = guid;
	}
	public String getCategory() {
		return mCategory;
	}
	public void setCategory(String category) {
		mCategory = category;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public void setPubDate(String pubDate) {
		mPubDate = pubDate;
	}
	public String getFrom() {
		return mFrom;
	}
	public void setFrom(String from) {
		mFrom = from;
	}
	public String getTo() {
		return mTo;
	}
	public void setTo(String to) {
		mTo = to;
	}
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String status) {
		mStatus = status;
	}
	public String getSpeed() {
		return mSpeed;
	}
	public void setSpeed(String speed) {
		mSpeed = speed;
	}
	public void setCat(String cat) {
		mCat = cat;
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
	public float getDir() {
		return mDir;
	}
	public void setDir(float dir) {
		mDir = dir;
	}
}
