/*
 * Posts a layer's pending edits to the applyEdits endpoint and turns the service's answer into
 * three arrays of edit results, one for each result list in the answer. The static helper that
 * reads one list is package-visible, and the attachment deletion task also uses it to read its
 * answer.
 */
package com.esri.core.internal.a.a;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

/**
 * Applies edits to a layer ({url}/applyEdits). The results come in the order the feature layer
 * reads them: adds, deletes, updates.
 */
public class ApplyEditsTask extends ServiceTask<FeatureEditResult[][]> {
	private static final long serialVersionUID = 1L;

	public ApplyEditsTask(ApplyEditsParameters params, String url, UserCredentials credentials, TaskListener<FeatureEditResult[][]> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public FeatureEditResult[][] execute() throws Exception {
		JsonNode answer = JsonUtils.parseNode(JsonRequest.execute(serviceUrl + "/applyEdits",
				parameters.getParameters(), createSecurityHandler()));
		return new FeatureEditResult[][] { results(answer, "addResults"), results(answer, "deleteResults"),
				results(answer, "updateResults") };
	}

	/**
	 * Reads the array under key into results, in the answer's order. A missing key gives a Jackson
	 * missing node whose size is 0, so the caller gets an empty array rather than null.
	 */
	static FeatureEditResult[] results(JsonNode answer, String key) {
		JsonNode list = answer.path(key);
		FeatureEditResult[] results = new FeatureEditResult[list.size()];
		for (int i = 0; i < results.length; i++)
			results[i] = FeatureEditResult.fromJson(list.get(i));
		return results;
	}
}
