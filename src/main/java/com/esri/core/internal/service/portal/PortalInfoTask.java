/*
 * Fetches the portal's own description and reads the whole answer as a PortalInfo bound to the
 * request's portal; the constructor passes a null listener to ServiceTask.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;

/**
 * Fetches the portal's settings: sharing/rest/portals/self.
 */
public class PortalInfoTask extends PortalTask<PortalInfo> {

	private static final long serialVersionUID = 1L;

	public PortalInfoTask(PortalRequest request, String url,
			UserCredentials credentials) {
		super(request, url, credentials, null);
	}

	@Override
	public PortalInfo execute() throws Exception {
		return PortalInfo.fromJson(request(), getPortal());
	}
}
