package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;

/**
 * Handles status messages of the map and its layers and passes them to the
 * map's status listener.
 * 
 */
final class MapViewStatusHandler implements Handler.Callback {
	final MapView mapView;

	MapViewStatusHandler(final MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Messages are ignored once the map is recycled; returns true only when a status listener was
	 * called.
	 */
	@Override
	public final boolean handleMessage(final Message msg) {
		boolean b = false;
		if (!mapView.isRecycled()) {
			Bundle data = msg.getData();
			int name = data.getInt("status");
			STATUS status = STATUS.fromInt(name);
			Object source;
			switch (status) {
			case INITIALIZATION_FAILED:
				// Failure of the map itself moves the load state from undecided to failed; a layer
				// failure goes through the first layer's load state instead.
				if (msg.obj == (source = mapView)) {
					mapView.mapSurface.loadState.compareAndSet(0, -1);
					b = notifyStatus(name, source);
				} else {
					source = msg.obj;
					notifyStatusChange(source, status);
					b = notifyLoadingFailed(name, source);
				}
				break;

			case INITIALIZED:
				mapView.applyInitExtent();
				if (mapView.callout != null && mapView.callout.isShowing()){
					mapView.callout.show();
				}
				source = mapView;
				b = notifyStatus(name, source);
				break;

			case LAYER_LOADED:
				Layer layer = (Layer) msg.obj;
				source = msg.obj;
				mapView.onLayerAdded(layer);
				// Only the layer at index 0, loaded while the state is not yet loaded, triggers
				// the initial extent and the map-level INITIALIZED notice.
				if (updateLoadState(layer, 1)) {
					mapView.applyInitExtent();
					if (mapView.statusListener != null) {
						mapView.statusListener.onStatusChanged(mapView, STATUS.INITIALIZED);
					}
				}
				b = notifyStatus(name, source);
				break;

			case LAYER_LOADING_FAILED:
				source = msg.obj;
				notifyStatusChange(source, STATUS.fromInt(name,STATUS.INITIALIZATION_FAILED));
				b = notifyLoadingFailed(name, source);
				break;

			default:
				break;
			}
		}
		return b;
	}

	private boolean notifyLoadingFailed(int statusCode, Object source) {
		// If at this moment, statusListener is not null, we will
		// call it even though the current state is not initialized.                             
		if (mapView.statusListener != null) {
			mapView.statusListener.onStatusChanged(
					source,
					STATUS.fromInt(statusCode,
							STATUS.LAYER_LOADING_FAILED));
			return true;
		}
		return false;
	}

	private boolean notifyStatus(int statusCode, Object source) {
		/*
		 * If at this moment, statusListener is not null, we will call it even
		 * though it might have chances of issuing state change call on a
		 * recycled MapView
		 */
		if (mapView.statusListener != null) {				
			mapView.statusListener.onStatusChanged(source,
					STATUS.fromInt(statusCode));
			return true;
		}
		return false;
	}

	/**
	 * Only a failure of the layer at index 0, while the state is still undecided, sends a
	 * map-level status.
	 */
	private void notifyStatusChange(Object source, STATUS status) {
		if (updateLoadState((Layer) source, -1)) {
			if (mapView.statusListener != null) {
				if (mapView.mapSurface.loadState.get()==-1) {
					mapView.statusListener.onStatusChanged(mapView, status);
				}
			}
		}
	}

	/*
	 * Load state: 0 not yet decided, 1 loaded, -1 failed. Only the layer at
	 * index 0 changes it.
	 */
	private boolean updateLoadState(Layer layer, int state) {
		try {
			boolean result = false;
			// Holding the lock makes the layer check and the state update one step for other code
			// locking the same object.
			synchronized (mapView.mapSurface.loadState) {
				if (mapView.mapSurface.layers.get(0).getID() == layer.getID()
						&& mapView.mapSurface.loadState.get() != 1) {
					if (state == 1) {
						mapView.mapSurface.loadState.set(1);
						result = true;
					} else {
						// A failure never overrides a loaded state, and only an undecided state
						// moves to failed.
						result = mapView.mapSurface.loadState.compareAndSet(0, -1);
					}
				}
			}
			return result;
		} catch (IndexOutOfBoundsException e) {
			// With no layers, the load state is left unchanged.
			return false;
		}
	}
}
