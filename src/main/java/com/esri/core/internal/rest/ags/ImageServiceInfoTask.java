/*
 * Fetches an image service's description from its URL, sending only f=json and any token the
 * credentials yield, and reads the answer into an ImageServiceInfo.
 */
package com.esri.core.internal.rest.ags;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.info.ImageServiceInfo;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the description of an image service.
 */
public class ImageServiceInfoTask extends ServiceTask<ImageServiceInfo> {
	private static final long serialVersionUID = 1L;

	/**
	 * No parameters or listener are passed on.
	 */
	public ImageServiceInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public ImageServiceInfo execute() throws Exception {
		return ImageServiceInfo.fromJson(JsonRequest.execute(serviceUrl, null, createSecurityHandler()));
	}
}
