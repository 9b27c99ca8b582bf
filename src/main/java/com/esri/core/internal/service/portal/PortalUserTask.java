/*
 * Fetches one user and reads the whole answer as a PortalUser bound to the request's portal.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

/**
 * Fetches a user: sharing/rest/community/users/&lt;name&gt;.
 */
public class PortalUserTask extends PortalTask<PortalUser> {

	private static final long serialVersionUID = 1L;

	public PortalUserTask(PortalRequest request, String url,
			UserCredentials credentials) {
		// The three-argument form delegates to the four-argument constructor with a null listener,
		// which then goes on to ServiceTask.
		this(request, url, credentials, null);
	}

	public PortalUserTask(PortalRequest request, String url,
			UserCredentials credentials, TaskListener<PortalUser> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public PortalUser execute() throws Exception {
		return PortalUser.fromJson(request(), getPortal());
	}
}
