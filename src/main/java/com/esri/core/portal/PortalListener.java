package com.esri.core.portal;

/**
 * Receives the result of an asynchronous portal call.
 * 
 * @param <T>
 *            The type of the result.
 */
public interface PortalListener<T> {

	/**
	 * Called with the result when the call completes.
	 */
	void onCallback(T result);

	/**
	 * Called when the call fails.
	 */
	void onError(Throwable throwable);
}
