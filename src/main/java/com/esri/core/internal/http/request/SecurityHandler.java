/*
 * Decides what each request to a service carries: a token given directly, or one fetched from a
 * token service with a user name and password, plus a referer. Instances are immutable and are
 * built only by create. The JSON and raw request classes send the token as a parameter and the
 * referer as a header.
 */
package com.esri.core.internal.http.request;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

/**
 * The token and referer that requests to one service carry. A token given with the credentials is
 * used as it is; a user account is turned into a token at the credentials' token service.
 */
public class SecurityHandler {
	private final String token;
	private final String referer;

	private SecurityHandler(String token, String referer) {
		this.token = token;
		this.referer = referer;
	}

	/**
	 * The handler for requests to the URL, or null when the credentials carry neither a token
	 * nor an account that a token service can vouch for.
	 */
	public static SecurityHandler create(String url, UserCredentials credentials)
			throws EsriSecurityException {
		if (credentials == null)
			return null;
		// A given token takes precedence over any user name and keeps its referer.
		if (credentials.getToken() != null)
			return new SecurityHandler(credentials.getToken(), credentials.getReferer());
		// Without a user name or a token service URL the handler is null, so requests go without a
		// token.
		if (credentials.getUserName() == null || credentials.getTokenServiceUrl() == null)
			return null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", credentials.getUserName());
		params.put("password", credentials.getPassword());
		// The token request is made with no handler, and a null password is dropped by the request
		// rather than sent.
		params.put("client", "requestip");
		try {
			JsonParser parser = JsonRequest.execute(credentials.getTokenServiceUrl(), params, null);
			JsonNode answer = JsonUtils.parseNode(parser);
			String token = answer == null ? null : JsonUtils.getString(answer, "token");
			if (token == null)
				throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
						"No token for " + credentials.getUserName());
			// A fetched token carries no referer.
			return new SecurityHandler(token, null);
		} catch (EsriSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, e.getMessage());
		}
	}

	public String getToken() {
		return token;
	}

	public String getReferer() {
		return referer;
	}
}
