/*
 * Called once per poll with the job and its newly arrived messages.
 */
package com.esri.core.tasks.ags.geoprocessing;

/**
 * Told of a job's status and of its messages new since the last call, while the job is polled.
 */
interface GPJobStatusCallback {

	void statusUpdated(GPJobResource job, GPMessage[] newMessages);
}
