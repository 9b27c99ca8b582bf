package com.esri.android.VRMobile.search;

/**
 * Interface for a list item.
 * eg: a TextView in the AutoCompleteTextView's dropdown list that the user can
 * filter through
 * 
 * Basic stipulations:
 *  - getPriority()
 *  - getGuid()
 *  - getCategory()
 *  - getTitle()
 *  - getDescription()
 * 
 */
public interface ListItem {

	/**
	 * The priority for the list item.
	 * 
	 * @return priority number
	 */
	int getPriority();
	/**
	 * @param val priority number
	 */
	void setPriority(int val);
	
	/**
	 * What will uniquely identify the list item 
	 * @return guid
	 */
	String getGuid();
	/**
	 * @return category
	 */
	String getCategory();
	/**
	 * If this item is a list separator rather than 
	 * a real item
	 * @return boolean
	 */
	boolean isCategory();
	/**
	 * The text shown for the item
	 * @return text
	 */
	String getTitle();
	/**
	 * Additional helpful info for the title
	 * @return text
	 */
	String getDescription();
}
