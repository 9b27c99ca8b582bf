/*
 * Sends the portal request and reads the whole JSON answer as one PortalItem bound to the
 * request's portal; the constructor passes the listener up unchanged.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

/**
 * Fetches an item: sharing/rest/content/items/&lt;id&gt;.
 */
public class FetchItemTask extends PortalTask<PortalItem> {

	private static final long serialVersionUID = 1L;

	public FetchItemTask(PortalRequest request, String url,
			UserCredentials credentials, TaskListener<PortalItem> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public PortalItem execute() throws Exception {
		return PortalItem.fromJson(request(), getPortal());
	}
}
