/*
 * Searches a portal's items on top of PortalSearchTask. The base class reads total, nextStart and
 * the results array, and calls fromJson here once per array element to build a PortalItem bound to
 * the request's portal.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryResultSet;

import org.codehaus.jackson.JsonParser;

/**
 * Searches a portal's items: sharing/rest/search.
 */
public class FindItemsTask extends PortalSearchTask<PortalItem> {

	private static final long serialVersionUID = 1L;

	public FindItemsTask(PortalRequest request, String url,
			UserCredentials credentials,
			TaskListener<PortalQueryResultSet<PortalItem>> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	PortalItem fromJson(JsonParser parser) throws Exception {
		return PortalItem.fromJson(parser, getPortal());
	}
}
