/*
 * Sends the identify parameters to the service's identify endpoint and parses the JSON reply. Each
 * element of the reply's results array becomes one result, built from that element's attributes
 * object.
 */
package com.esri.core.tasks.ags.identify;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Identifies the features of a map service at a geometry: GET {url}/identify.
 */
public class IdentifyTask {
	private final String url;

	public IdentifyTask(String url) {
		this.url = url;
	}

	public IdentifyResult[] execute(IdentifyParameters parameters) throws Exception {
		JsonNode root = JsonUtils.parseNode(JsonRequest.execute(url + "/identify", parameters.getParameters(), null));
		ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();
		// path returns a missing node instead of null, so a reply without a results array yields
		// an empty array rather than an exception.
		for (JsonNode r : root.path("results"))
			results.add(new IdentifyResult(JsonUtils.jsonToMap(r.path("attributes").toString())));
		return results.toArray(new IdentifyResult[results.size()]);
	}
}
