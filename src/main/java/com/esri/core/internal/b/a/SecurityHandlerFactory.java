package com.esri.core.internal.b.a;

import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

/**
 * The security handler of requests to a service.
 */
public final class SecurityHandlerFactory {
	private SecurityHandlerFactory() {
	}

	/** The handler of the credentials for the URL, or null without credentials. */
	public static SecurityHandler create(String url, UserCredentials credentials) throws EsriSecurityException {
		return SecurityHandler.create(url, credentials);
	}
}
