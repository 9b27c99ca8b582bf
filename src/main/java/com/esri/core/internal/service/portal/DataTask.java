/*
 * Fetches an item's data with the shared JSON request, which already throws on service and HTTP
 * errors, and advances the parser one token before handing it back.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Fetches an item's data: sharing/rest/content/items/&lt;id&gt;/data. The parser stands on the
 * first token of JSON data, and on no token for other data.
 */
public class DataTask extends PortalTask<JsonParser> {

	private static final long serialVersionUID = 1L;

	public DataTask(PortalRequest request, String url,
			UserCredentials credentials, TaskListener<JsonParser> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public JsonParser execute() throws Exception {
		JsonParser parser = JsonRequest.execute(serviceUrl,
				parameters.getParameters(), createSecurityHandler());
		try {
			// A JsonParseException from the first token is swallowed, so data that is not JSON
			// still returns a parser instead of failing.
			parser.nextToken();
		} catch (JsonParseException e) {
			// not JSON
		}
		return parser;
	}
}
