/*
 * Callback contract for two-finger gestures: down, move and up each arrive as a pre and post pair
 * carrying both finger positions and a scale factor.
 */
package com.esri.android.map.event;

/**
 * Listener for the pinch of two fingers on the map, called before and after
 * the fingers go down, move and go up.
 */
public interface OnPinchListener {

	/**
	 * x1/y1 and x2/y2 are the two fingers in screen coordinates.
	 */
	void prePointersDown(float x1, float y1, float x2, float y2, double factor);

	void postPointersDown(float x1, float y1, float x2, float y2, double factor);

	void prePointersMove(float x1, float y1, float x2, float y2, double factor);

	void postPointersMove(float x1, float y1, float x2, float y2, double factor);

	void prePointersUp(float x1, float y1, float x2, float y2, double factor);

	void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
