/*
 * Holds one step of a route's directions. VRMobileActivity.updateRoute reads only text, which
 * becomes a row in its route dialog. The other fields, the point x and y included, only have
 * setters here. x and y stay 0.0 until set.
 */
package com.esri.android.VRMobile.model;

/**
 * One turn of a route, with the text to show and the point (x, y) where it is made.
 */
public class Turn {
	private String turnId;
	private String distance;
	private String turnDistance;
	private String turnDuration;
	private String turnAngle;
	private String type;
	private String street;
	private String number;
	private String text;
	private double x;
	private double y;

	public void setTurnId(String turnId) {
		this.turnId = turnId;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public void setTurnDistance(String turnDistance) {
		this.turnDistance = turnDistance;
	}
	public void setTurnDuration(String turnDuration) {
		this.turnDuration = turnDuration;
	}
	public void setTurnAngle(String turnAngle) {
		this.turnAngle = turnAngle;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setX(double x) {
		this.x = x;
	}
	public void setY(double y) {
		this.y = y;
	}
}
