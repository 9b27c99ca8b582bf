/*
 * Follows the device's position. start registers one listener with every enabled provider, and
 * each fix is stored and passed to LocationDisplay. LocationDisplay projects the fix, centres the
 * map and keeps a single graphic in the GPS layer. stop unregisters the listener and removes the
 * graphic, and release also forgets the last fix.
 */
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

/**
 * Shows the position of the device on the map and keeps the map centred on
 * it. The positions come from the enabled providers of Android's
 * LocationManager.
 */
public class LocationService {
	final MapView mapView;

	final LocationDisplay display = new LocationDisplay();

	private volatile boolean started = false;

	private volatile Location location;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			location = loc;
			display.show(loc);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	LocationService(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Starts following the device's position; the last known position is shown
	 * at once. Updates arrive on the main thread.
	 */
	public void start() {
		LocationManager manager = locationManager();
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			// Asks for updates at most every 1000 ms with no minimum distance, delivered on the
			// main looper whatever thread calls start.
			manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
			Location known = manager.getLastKnownLocation(provider);
			// Keeps the newest last-known fix across providers, judged by its time.
			if (known != null && (last == null || known.getTime() > last.getTime()))
				last = known;
		}
		started = true;
		if (last != null) {
			final Location first = last;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The cached fix is shown only if no live fix has arrived and stop has not
					// run, so it never replaces a newer position.
					if (started && location == null)
						listener.onLocationChanged(first);
				}
			});
		}
	}

	public void stop() {
		locationManager().removeUpdates(listener);
		started = false;
		display.hide();
	}

	public void release() {
		if (started)
			stop();
		location = null;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * @return the last position received, or null
	 */
	public Location getLocation() {
		return location;
	}

	public void setSymbol(Symbol symbol) {
		display.symbol = symbol;
	}

	private LocationManager locationManager() {
		return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Draws the position with the symbol in the map's GPS layer and centres the
	 * map on it.
	 */
	final class LocationDisplay {
		Symbol symbol;

		private Point point;

		private GraphicsLayer layer;

		private int graphic = -1;

		void show(Location loc) {
			SpatialReference sr = mapView.getSpatialReference();
			// Without a spatial reference the fix cannot be projected; it stays stored in location
			// but is neither drawn nor centred on.
			if (sr == null)
				return;
			point = GeometryEngine.project(loc.getLongitude(), loc.getLatitude(), sr);
			mapView.centerAt(point, false);
			draw();
		}

		/**
		 * The map zoomed: the position is drawn again at the new scale.
		 */
		void onZoomChanged() {
			draw();
		}

		private void draw() {
			if (point == null)
				return;
			if (layer == null) {
				// A handle of 0 means there is no GPS layer yet; the next show or zoom change
				// tries again.
				long handle = mapView.mapSurface.getGpsLayer();
				if (handle == 0)
					return;
				layer = new GraphicsLayer(handle);
			}
			// graphic is -1 while nothing is drawn. The first draw adds a graphic with the current
			// symbol, and later draws only move it, so a new symbol appears only after hide.
			if (graphic < 0)
				graphic = layer.addGraphic(new Graphic(point, symbol, null, null));
			else
				layer.updateGraphic(graphic, point);
		}

		void hide() {
			if (layer != null && graphic >= 0)
				layer.removeGraphic(graphic);
			graphic = -1;
			point = null;
		}
	}
}
