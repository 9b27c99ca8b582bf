/*
 * Fetches a layer's JSON description from the service URL, with any token, and reads it into a
 * FeatureLayerInfo with no base to merge into.
 */
package com.esri.core.internal.a.a;

import com.esri.core.internal.c.FeatureLayerInfo;
import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Loads the description of a feature layer or table ({url}?f=json).
 */
public class FeatureLayerInfoTask extends ServiceTask<FeatureLayerInfo> {
	private static final long serialVersionUID = 1L;

	/**
	 * No parameters and no listener are passed on, so the request carries only f=json and the
	 * token.
	 */
	public FeatureLayerInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public FeatureLayerInfo execute() throws Exception {
		return FeatureLayerInfo.fromJson(JsonRequest.execute(serviceUrl, null, createSecurityHandler()));
	}
}
