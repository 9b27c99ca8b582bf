/*
 * Base for portal searches. It sends the request and reads the answer's "total", "nextStart" and
 * "results" fields in any order, turning each result into an object through the subclass's
 * fromJson. It then pairs that page with the query that asked for it and with that query moved to
 * the next start.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A search of a portal: one page of results, the total and the parameters of the next page.
 */
abstract class PortalSearchTask<T> extends PortalTask<PortalQueryResultSet<T>> {

	private static final long serialVersionUID = 1L;

	PortalSearchTask(PortalRequest request, String url,
			UserCredentials credentials,
			TaskListener<PortalQueryResultSet<T>> listener) {
		super(request, url, credentials, listener);
	}

	/** Reads one result object. */
	abstract T fromJson(JsonParser parser) throws Exception;

	@Override
	public PortalQueryResultSet<T> execute() throws Exception {
		JsonParser parser = request();
		int total = 0;
		// If the answer has no nextStart field, nextStart stays -1; if it has no total field,
		// total stays 0.
		int nextStart = -1;
		List<T> results = new ArrayList<T>();
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("total".equals(name)) {
				total = parser.getIntValue();
			} else if ("nextStart".equals(name)) {
				nextStart = parser.getIntValue();
			} else if ("results".equals(name)
					&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					results.add(fromJson(parser));
			} else {
				parser.skipChildren();
			}
		}
		// The constructors only accept a PortalRequest, which is why parameters can be cast back.
		// For an answer with total 25 and nextStart 11, the set holds 25, the page's results and
		// queryParams.withNextStart(11).
		PortalQueryParams queryParams = ((PortalRequest) parameters)
				.getQueryParams();
		return new PortalQueryResultSet<T>(queryParams,
				queryParams.withNextStart(nextStart), total, results);
	}
}
