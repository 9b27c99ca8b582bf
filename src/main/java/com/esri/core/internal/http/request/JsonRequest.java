/*
 * Sends one request to a REST service and returns a parser over its JSON answer after checking the
 * answer for errors. The parameters are merged with f=json and the token, encoded once, and sent
 * as a GET query when short or as a POSTed form otherwise. The body is read fully into a string,
 * so the returned parser does not need the connection, which is shut down before the method
 * returns.
 */
package com.esri.core.internal.http.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

/**
 * A request to a REST service for its JSON answer.
 */
public final class JsonRequest {
	/** Longer requests go as a POSTed form. */
	private static final int MAX_GET_LENGTH = 2000;

	private JsonRequest() {
	}

	/**
	 * Sends the parameters with f=json, and the handler's token if it has one, and gives a parser
	 * over the answer (before its first token).
	 * 
	 * @throws EsriServiceException
	 *             if the service answers with an error object or an HTTP error
	 */
	public static JsonParser execute(String url, Map<String, String> params, SecurityHandler handler)
			throws Exception {
		// Insertion order puts f first. A caller's "f" replaces json, and the handler's token, put
		// last, replaces any token parameter.
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("f", "json");
		if (params != null)
			all.putAll(params);
		if (handler != null && handler.getToken() != null)
			all.put("token", handler.getToken());
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Entries with null values are dropped, so a null password or optional parameter is simply
		// not sent.
		for (Map.Entry<String, String> e : all.entrySet())
			if (e.getValue() != null)
				form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		String query = URLEncodedUtils.format(form, "UTF-8");
		HttpUriRequest request;
		// The length test counts the URL and the encoded query but not the joining character. For
		// example, a 100-character URL and a 1950-character query sum to 2050, so the form is
		// POSTed.
		if (url.length() + query.length() < MAX_GET_LENGTH) {
			request = new HttpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			request = post;
		}
		if (handler != null && handler.getReferer() != null)
			request.setHeader("Referer", handler.getReferer());

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// A response with no entity is treated as an empty body.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			JsonNode error = null;
			// Only a body that starts with "{" after trimming is searched for a top-level error
			// member.
			if (body.trim().startsWith("{")) {
				JsonNode root = JsonUtils.parseNode(JsonUtils.parserFromString(body));
				error = root != null ? root.get("error") : null;
			}
			// An error object is reported even with a 200 status, and its code falls back to the
			// HTTP status when it has none. Only after that is the status itself checked.
			if (error != null)
				throw new EsriServiceException(JsonUtils.getInt(error, "code", status),
						JsonUtils.getString(error, "message"));
			if (status < 200 || status >= 300)
				throw new EsriServiceException(status, response.getStatusLine().getReasonPhrase());
			// The parser is made fresh over the body, so it stands before the first token whatever
			// was parsed above.
			return JsonUtils.parserFromString(body);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
