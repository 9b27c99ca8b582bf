/*
 * Receives a call's result through onCallback and its failure through onError.
 */
package com.esri.core.map;

/**
 * Hears the result of an asynchronous call, or its error.
 */
public interface CallbackListener<V> {
	void onCallback(V result);

	void onError(Throwable e);
}
