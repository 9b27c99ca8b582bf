/*
 * Callback contract: one call per long press, given its x and y in screen coordinates.
 */
package com.esri.android.map.event;

/**
 * Listener for a long press on the map, at screen coordinates.
 */
public interface OnLongPressListener {

	void onLongPress(float x, float y);
}
