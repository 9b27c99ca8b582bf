/*
 * Callback contract for one-finger drags: each move and the final lift arrive as a pre and post
 * pair, each given the step from the previous point to the current one.
 */
package com.esri.android.map.event;

/**
 * Listener for panning the map with one finger, called before and after each
 * move and when the finger is lifted.
 */
public interface OnPanListener {

	void prePointerMove(float fromX, float fromY, float toX, float toY);

	void postPointerMove(float fromX, float fromY, float toX, float toY);

	void prePointerUp(float fromX, float fromY, float toX, float toY);

	void postPointerUp(float fromX, float fromY, float toX, float toY);
}
