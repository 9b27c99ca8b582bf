package com.esri.core.portal;

import java.util.List;

/**
 * Contains lists of folders and items in a specified user's content area.
 * 
 */
public class PortalUserContent {

	// members
	List<PortalItem> items;
	List<PortalFolder> folders;

	/**
	 * Constructs and initializes a new user content object with the provided
	 * list of items and folders.
	 * 
	 * @param items
	 *            the list of portal items in the user's content area - may be
	 *            null.
	 * @param folders
	 *            the list of portal folders in the user's content area - may be
	 *            null.
	 */
	public PortalUserContent(List<PortalItem> items, List<PortalFolder> folders) {
		// Both lists are stored as given and may be null. They are not copied, so later changes by
		// the caller show through.
		this.items = items;
		this.folders = folders;
	}

	/**
	 * Returns the list of portal items in the user's content area.
	 * 
	 * @return the list of portal items in the user's content area.
	 */
	public List<PortalItem> getItems() {
		return items;
	}

	/**
	 * Returns the list of portal folders in the user's content area.
	 * 
	 * @return the list of portal folders in the user's content area.
	 */
	public List<PortalFolder> getFolders() {
		return folders;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Matches equals over both lists. A null list and an empty list hash and compare as
		// different.
		result = prime * result + ((folders == null) ? 0 : folders.hashCode());
		result = prime * result + ((items != null) ? items.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PortalUserContent)) {
			return false;
		}
		PortalUserContent other = (PortalUserContent) obj;
		if (folders == null) {
			if (other.folders != null) {
				return false;
			}
		} else if (!folders.equals(other.folders)) {
			return false;
		}
		if (items == null) {
			if (other.items != null) {
				return false;
			}
		} else if (!items.equals(other.items)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PortalUserContent [items=" + items + ", folders=" + folders
				+ "]";
	}
}
