/*
 * Searches a portal's groups. Paging, totals and the result loop live in PortalSearchTask; this
 * class only supplies how one element of the "results" array becomes a PortalGroup bound to the
 * request's portal.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryResultSet;

import org.codehaus.jackson.JsonParser;

/**
 * Searches a portal's groups: sharing/rest/community/groups.
 */
public class FindGroupsTask extends PortalSearchTask<PortalGroup> {

	private static final long serialVersionUID = 1L;

	public FindGroupsTask(PortalRequest request, String url,
			UserCredentials credentials,
			TaskListener<PortalQueryResultSet<PortalGroup>> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	PortalGroup fromJson(JsonParser parser) throws Exception {
		return PortalGroup.fromJson(parser, getPortal());
	}
}
