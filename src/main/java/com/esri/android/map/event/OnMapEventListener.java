package com.esri.android.map.event;

/**
 * Marker for the listeners a MapView is created with.
 */
public interface OnMapEventListener {
}
