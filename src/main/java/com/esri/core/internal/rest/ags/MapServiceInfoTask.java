/*
 * Fetches a map service's description with f=json and any token, and reads it into a
 * MapServiceInfo. Error answers surface as exceptions from the request before any parsing.
 */
package com.esri.core.internal.rest.ags;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.info.MapServiceInfo;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the description of a map service.
 */
public class MapServiceInfoTask extends ServiceTask<MapServiceInfo> {
	private static final long serialVersionUID = 1L;

	public MapServiceInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public MapServiceInfo execute() throws Exception {
		return MapServiceInfo.fromJson(JsonRequest.execute(serviceUrl, null, createSecurityHandler()));
	}
}
