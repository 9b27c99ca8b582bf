/*
 * Holds a row made only of a title and a priority; the title also serves as its category, and the
 * row has no guid or description.
 */
package com.esri.android.VRMobile.search;

/**
 * A plain search list row that shows only its title.
 */
public class SearchListItem extends AbstractListItem {
	private int mPriority;
	private String mTitle;

	public SearchListItem(String title, int priority) {
		mTitle = title;
		mPriority = priority;
	}

	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int val) {
		mPriority = val;
	}
	public String getGuid() {
		return null;
	}
	public String getCategory() {
		return mTitle;
	}
	/**
	 * SearchCategoryItem overrides this to true, which is how header rows are told apart from
	 * entries.
	 */
	public boolean isCategory() {
		return false;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getDescription() {
		return null;
	}
}
