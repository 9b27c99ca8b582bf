/*
 * Callback contract: one call per single tap, given its x and y in screen coordinates.
 */
package com.esri.android.map.event;

/**
 * Listener for a single tap on the map, at screen coordinates.
 */
public interface OnSingleTapListener {

	void onSingleTap(float x, float y);
}
