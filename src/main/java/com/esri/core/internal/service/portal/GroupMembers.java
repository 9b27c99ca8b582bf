/*
 * Holds the two name lists that GroupUsersTask fills; the constructor keeps the lists as given,
 * without copying, and the getters return them directly.
 */
package com.esri.core.internal.service.portal;

import java.util.List;

/**
 * The administrators and the other members of a group.
 */
public class GroupMembers {

	private final List<String> admins;
	private final List<String> users;

	GroupMembers(List<String> admins, List<String> users) {
		this.admins = admins;
		this.users = users;
	}

	public List<String> getAdmins() {
		return admins;
	}

	public List<String> getUsers() {
		return users;
	}
}
