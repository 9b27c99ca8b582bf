package com.esri.core.internal.a.a;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Loads the description of a feature layer or table ({url}?f=json).
 */
public class l extends ServiceTask<com.esri.core.internal.c.f> {
	private static final long serialVersionUID = 1L;

	public l(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public com.esri.core.internal.c.f execute() throws Exception {
		return com.esri.core.internal.c.f.a(JsonRequest.execute(serviceUrl, null, createSecurityHandler()));
	}
}
