/*
 * Callback pair for a service task's outcome: a status with its data, or an error.
 */
package com.esri.core.internal.tasks;

/**
 * Hears the end of a service task: status 1 = completed, 0 = canceled, -1 = failed.
 */
public interface TaskListener<V> {
	void onCompletion(short status, V data);

	void onError(Throwable t);
}
