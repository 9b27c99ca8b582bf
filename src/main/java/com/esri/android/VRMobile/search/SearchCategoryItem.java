/*
 * Makes a plain list row report itself as a category header, keeping the title and priority
 * handling of SearchListItem.
 */
package com.esri.android.VRMobile.search;

/**
 * A separator row that names the category (e.g. trains, stations) of the rows after it.
 */
public class SearchCategoryItem extends SearchListItem {

	public SearchCategoryItem(String title, int priority) {
		super(title, priority);
	}

	public boolean isCategory() {
		return true;
	}
}
