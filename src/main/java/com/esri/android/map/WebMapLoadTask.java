/*
 * Runs a service task and pairs its result with the task's credentials. On failure it asks the
 * load listener what to do: skip the layer and return null, retry with new credentials, or cancel.
 * When there is no listener, or the listener gives no action, the error goes straight to the map
 * view. An interrupted load returns null without reporting anything.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

final class WebMapLoadTask<V> implements Callable<WebMapLoadTask.LoadResult<V>> {
	final ServiceTask<V> task;
	final OnWebMapLoadListener loadListener;
	final MapView mapView;
	final WebMap webMap;
	final WebMapLayer webMapLayer;

	public WebMapLoadTask(final ServiceTask<V> task, final WebMap webMap,
			final MapView mapView, final WebMapLayer webMapLayer, final OnWebMapLoadListener loadListener) {
		this.task = task;
		this.loadListener = loadListener;
		this.webMap = webMap;
		this.mapView = mapView;
		this.webMapLayer = webMapLayer;
	}

	@Override
	public final LoadResult<V> call() {
		LoadResult<V> value = null;
		do {
			try {
				// Credentials are read after execute, so they are the ones the successful run
				// used, including any set by a retry.
				value = new LoadResult<V>(task.execute(), task.getCredentials());
				break;
			} catch (ExecutionException e) {
				// A failed task is a load error, reported as the other failures below are.
				if (loadListener != null) {
					// handleLoadError may run the whole call again through recursion, and that
					// nested result becomes this call's value.
					value = handleLoadError(e);
				} else {
					mapView.onWebMapError(e);
				}
			} catch (InterruptedException e) {
			} catch (InterruptedIOException e) {
			} catch (Exception e) {
				// A failure seen while the thread is interrupted ends the load quietly with a null
				// result.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				if(loadListener != null){
					MapLoadAction<UserCredentials> action = loadListener.onWebMapLoadError(mapView, webMap, webMapLayer, null, e, task.getCredentials());
					if(action != null && action.getAction() != null){
						switch(action.getAction()){
						// Skipping leaves value null, so the caller gets no result for this layer.
						case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
							Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
							break;
						case CONTINUE_OPEN_WITH_THE_PARAMETER:
							Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
							task.setCredentials(action.getParameter());
							// retry with the new credentials
							continue;
						default:
							Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
							mapView.onWebMapError(e);
							break;
						}
					} else {
						// A null action, or an action with no type, is handled like a cancel.
						mapView.onWebMapError(e);
					}
				} else {
					mapView.onWebMapError(e);
					break;
				}					
			}
			// Every path except the credentials retry reaches this break, including the two
			// silent catches above, which return null.
			break;
		} while (true);
		return value;
	}
	
	/**
	 * Uses the same action rules as the generic catch in call, but retries by calling call again,
	 * so each retry adds a stack frame.
	 */
	private LoadResult<V> handleLoadError(Exception e){
		LoadResult<V> value = null;
		MapLoadAction<UserCredentials> action = loadListener.onWebMapLoadError(mapView, webMap, webMapLayer, null, e, task.getCredentials());
		if(action != null && action.getAction() != null){
			switch(action.getAction()){
			case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
				break;
			case CONTINUE_OPEN_WITH_THE_PARAMETER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
				task.setCredentials(action.getParameter());
				value = call();
				break;
			default:
				Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
				mapView.onWebMapError(e);
				break;
			}
		} else {
			mapView.onWebMapError(e);
		}
		return value;
	}

	/**
	 * Holds the task result together with the credentials that were set on the task after it ran.
	 */
	static final class LoadResult<V> {
		V result;
		UserCredentials credentials;

		LoadResult(V result, UserCredentials credentials) {
			this.result = result;
			this.credentials = credentials;
		}
	}
}
