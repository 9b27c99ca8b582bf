/*
 * Callback contract for zooms: a pre and post call around each zoom, given its pivot in screen
 * coordinates and its scale factor.
 */
package com.esri.android.map.event;

/**
 * Listener for zooming the map, called before and after the zoom.
 */
public interface OnZoomListener {

	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
