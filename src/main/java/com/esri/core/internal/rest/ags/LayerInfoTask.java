/*
 * Fetches the description of a map service sub-layer and reads it with the feature layer
 * description reader.
 */
package com.esri.core.internal.rest.ags;

import com.esri.core.internal.c.FeatureLayerInfo;
import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.info.LayerInfo;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the description of a sub-layer of a map service.
 */
public class LayerInfoTask extends ServiceTask<LayerInfo> {
	private static final long serialVersionUID = 1L;

	public LayerInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public LayerInfo execute() throws Exception {
		// A fresh LayerInfo is passed as base. The reader clones it, and the clone keeps the
		// LayerInfo class, which makes the cast hold.
		return (LayerInfo) FeatureLayerInfo.fromJson(JsonRequest.execute(serviceUrl, null, createSecurityHandler()), new LayerInfo());
	}
}
