package com.esri.core.internal.b.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.io.EsriServiceException;

/**
 * Raw requests to a service.
 */
public final class a {
	private a() {
	}

	/**
	 * GETs the URL with the parameters (and the handler's token) and gives the body as it came.
	 * 
	 * @throws EsriServiceException
	 *             on an HTTP error status
	 */
	public static InputStream b(String url, Map<String, String> params, SecurityHandler handler) throws Exception {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				query.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		if (handler != null && handler.getToken() != null)
			query.add(new BasicNameValuePair("token", handler.getToken()));
		HttpGet get = new HttpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(query, "UTF-8"));
		if (handler != null && handler.getReferer() != null)
			get.setHeader("Referer", handler.getReferer());
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300)
				throw new EsriServiceException(status, response.getStatusLine().getReasonPhrase());
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
