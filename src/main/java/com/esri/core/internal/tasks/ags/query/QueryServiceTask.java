/*
 * Sends a layer query to the layer URL with "/query" appended and reads the JSON answer as a
 * FeatureSet. The public constructor takes no listener; the protected one, used by
 * FeatureLayerQueryTask, adds one.
 */
package com.esri.core.internal.tasks.ags.query;

import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

/**
 * Queries a layer (GET or POST {url}/query) for its features, or only their object ids.
 */
public class QueryServiceTask extends ServiceTask<FeatureSet> {
	private static final long serialVersionUID = 1L;

	public QueryServiceTask(QueryParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	protected QueryServiceTask(QueryParameters params, String url, UserCredentials credentials,
			TaskListener<FeatureSet> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public FeatureSet execute() throws Exception {
		// parameters is the QueryParameters given to the constructor, so its getParameters decides
		// what is sent.
		JsonParser parser = JsonRequest.execute(serviceUrl + "/query", parameters.getParameters(),
				createSecurityHandler());
		return FeatureSet.fromJson(parser, true);
	}
}
