package com.esri.core.internal.service.portal;

import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a thumbnail of an item, group, user or the portal as it is.
 */
public class ThumbnailTask extends ServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public ThumbnailTask(String url, UserCredentials credentials,
			TaskListener<byte[]> listener) {
		super(null, url, credentials, listener);
	}

	@Override
	public byte[] execute() throws Exception {
		SecurityHandler handler = createSecurityHandler();
		String url = serviceUrl;
		if (handler != null && handler.getToken() != null)
			url += "?token=" + URLEncoder.encode(handler.getToken(), "UTF-8");
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			String type = response.getEntity().getContentType() == null ? ""
					: response.getEntity().getContentType().getValue();
			if (status < 200 || status >= 300 || !type.startsWith("image/"))
				throw new EsriServiceException(status, "No thumbnail at "
						+ serviceUrl);
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
