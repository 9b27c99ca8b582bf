/*
 * Downloads an image from its URL with the task's credentials and returns its bytes only when the
 * start of the stream looks like an image. It has no request parameters, so null goes to
 * ServiceTask.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.net.URLConnection;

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
		InputStream body = com.esri.core.internal.b.a.RawRequest.get(serviceUrl, null, createSecurityHandler());
		// The type is guessed from the stream's first bytes, not from a response header; an
		// unknown or non-image type ends in EsriServiceException.
		String type = URLConnection.guessContentTypeFromStream(body);
		if (type == null || !type.startsWith("image/"))
			throw new EsriServiceException("No thumbnail at " + serviceUrl);
		return body.readAllBytes();
	}
}
