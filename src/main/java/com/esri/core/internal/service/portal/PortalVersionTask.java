/*
 * Reads the portal's root answer as a JSON tree and returns a one-entry map whose "version" key
 * holds the answer's "currentVersion" string.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Fetches the portal's version from sharing/rest, under the key "version".
 */
public class PortalVersionTask extends PortalTask<Map<String, String>> {

	private static final long serialVersionUID = 1L;

	public PortalVersionTask(PortalRequest request, String url,
			UserCredentials credentials) {
		super(request, url, credentials, null);
	}

	@Override
	public Map<String, String> execute() throws Exception {
		// parseNode receives the parser already sitting on the first token from request(), so the
		// whole answer object is read as one node.
		JsonNode answer = JsonUtils.parseNode(request());
		Map<String, String> version = new HashMap<String, String>();
		version.put("version", JsonUtils.getString(answer, "currentVersion"));
		return version;
	}
}
