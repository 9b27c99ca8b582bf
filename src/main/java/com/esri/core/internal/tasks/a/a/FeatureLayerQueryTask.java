/*
 * Runs a layer query through QueryServiceTask's protected constructor, which takes a listener, so
 * the caller gets a FeatureSet through a TaskListener. It accepts only
 * FeatureLayerQueryParameters, and the query itself is QueryServiceTask's execute() unchanged.
 */
package com.esri.core.internal.tasks.a.a;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.query.QueryServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

/**
 * A feature layer's query, reporting to a listener when run by an executor.
 */
public class FeatureLayerQueryTask extends QueryServiceTask {
	private static final long serialVersionUID = 1L;

	public FeatureLayerQueryTask(FeatureLayerQueryParameters params, String url, UserCredentials credentials, TaskListener<FeatureSet> listener) {
		super(params, url, credentials, listener);
	}
}
