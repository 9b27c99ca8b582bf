/*
 * Sends the requests that fall outside the plain JSON path: a GET whose body is handed back as
 * bytes, and a hand-built multipart POST of one file whose answer is read as JSON. Both add the
 * security handler's token as a parameter and its referer as a header when present. Each call
 * opens a fresh HTTP client, reads the whole body before returning and shuts the client down in a
 * finally block, so the returned stream or node does not depend on the open connection.
 */
package com.esri.core.internal.b.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

/**
 * Raw requests to a service.
 */
public final class RawRequest {
	private RawRequest() {
	}

	/**
	 * GETs the URL with the parameters (and the handler's token) and gives the body as it came.
	 * 
	 * @throws EsriServiceException
	 *             on an HTTP error status
	 */
	public static InputStream get(String url, Map<String, String> params, SecurityHandler handler) throws Exception {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				query.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		if (handler != null && handler.getToken() != null)
			query.add(new BasicNameValuePair("token", handler.getToken()));
		// A URL that already has a query gets the parameters after "&", and one without gets them
		// after "?". The pairs are encoded as UTF-8, with the token last.
		HttpGet get = new HttpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(query, "UTF-8"));
		if (handler != null && handler.getReferer() != null)
			get.setHeader("Referer", handler.getReferer());
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// Any status outside 200 to 299 throws with the reason phrase before the body is read.
			// A 2xx body is returned whatever it contains.
			if (status < 200 || status >= 300)
				throw new EsriServiceException(status, response.getStatusLine().getReasonPhrase());
			// The body is copied into memory because the finally block shuts down the connection
			// manager, which would leave a stream over the live entity unreadable.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * POSTs the file as the named part of a multipart form (with f=json and the handler's token)
	 * and gives the JSON answer.
	 * 
	 * @throws EsriServiceException
	 *             if the service answers with an error object or an HTTP error
	 */
	public static JsonNode postFile(String url, String partName, File file, String mimeType, SecurityHandler handler)
			throws Exception {
		// The boundary is "----" plus the hex form of the current nanosecond clock.
		String boundary = "----" + Long.toHexString(System.nanoTime());
		StringBuilder head = new StringBuilder();
		// Parts go in a fixed order: f=json, then the token if any, then the file part with its
		// part name, file name and content type. Each part opens with "--" plus the boundary and
		// uses CRLF line ends, as multipart form data requires.
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n");
		if (handler != null && handler.getToken() != null)
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n")
					.append(handler.getToken()).append("\r\n");
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(partName)
				.append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ").append(mimeType)
				.append("\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		// The whole file is read into memory, so its size is bounded by the heap. The closing
		// delimiter adds two hyphens after the boundary.
		body.write(Files.readAllBytes(file.toPath()));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpPost post = new HttpPost(url);
		post.setEntity(new ByteArrayEntity(body.toByteArray()));
		post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (handler != null && handler.getReferer() != null)
			post.setHeader("Referer", handler.getReferer());
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			String text = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only a body whose first non-blank character is "{" is parsed; anything else leaves
			// answer null.
			JsonNode answer = text.trim().startsWith("{") ? JsonUtils.parseNode(JsonUtils.parserFromString(text)) : null;
			// An error object takes precedence over the HTTP status, and its code falls back to 0
			// when absent. After that, a non-object body or a status of 300 or more throws with
			// the HTTP status, so the method returns only a parsed JSON object.
			if (answer != null && answer.has("error"))
				throw new EsriServiceException(JsonUtils.getInt(answer.get("error"), "code", 0),
						JsonUtils.getString(answer.get("error"), "message"));
			if (answer == null || response.getStatusLine().getStatusCode() >= 300)
				throw new EsriServiceException(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			return answer;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
