/*
 * Shared base of the portal tasks. It owns the single HTTP call, made with the request's
 * parameters and a security handler built for the credentials, and gives subclasses the Portal to
 * bind parsed objects to.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

import org.codehaus.jackson.JsonParser;

/**
 * A request to a portal whose JSON answer is read into portal objects.
 */
abstract class PortalTask<V> extends ServiceTask<V> {

	private static final long serialVersionUID = 1L;

	PortalTask(PortalRequest request, String url, UserCredentials credentials,
			TaskListener<V> listener) {
		super(request, url, credentials, listener);
	}

	/**
	 * Sends the request and gives a parser on the first token of the answer.
	 */
	final JsonParser request() throws Exception {
		JsonParser parser = JsonRequest.execute(serviceUrl,
				parameters.getParameters(), createSecurityHandler());
		// Moves onto the first token, normally the answer's opening brace, so callers can loop on
		// nextToken() and expect field names.
		parser.nextToken();
		return parser;
	}

	final Portal getPortal() {
		return ((PortalRequest) parameters).getPortal();
	}
}
