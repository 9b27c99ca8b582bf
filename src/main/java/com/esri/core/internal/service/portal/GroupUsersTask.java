/*
 * Reads a group's member answer into two lists of user names, one from "admins" and one from
 * "users", and returns them together as GroupMembers.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches a group's members: sharing/rest/community/groups/&lt;id&gt;/users.
 */
public class GroupUsersTask extends PortalTask<GroupMembers> {

	private static final long serialVersionUID = 1L;

	public GroupUsersTask(PortalRequest request, String url,
			UserCredentials credentials, TaskListener<GroupMembers> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public GroupMembers execute() throws Exception {
		JsonParser parser = request();
		List<String> admins = new ArrayList<String>();
		List<String> users = new ArrayList<String>();
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// Picks the list that this field feeds; any other name gives null, so the field falls
			// to skipChildren below.
			List<String> list = "admins".equals(name) ? admins
					: "users".equals(name) ? users : null;
			if (list != null && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// Each array element's text is added as it stands, so each list keeps the answer's
				// order and any repeated names.
				while (parser.nextToken() != JsonToken.END_ARRAY)
					list.add(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		return new GroupMembers(admins, users);
	}
}
