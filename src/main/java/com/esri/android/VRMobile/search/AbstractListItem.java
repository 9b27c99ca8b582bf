package com.esri.android.VRMobile.search;

/**
 * Abstract class for a list item
 * eg: a TextView in the AutoCompleteTextView's dropdown list that the user can
 * filter through
 * 
 * This class implements compareTo
 * 
 * 
 */
public abstract class AbstractListItem implements ListItem, Comparable<ListItem> {
	/**
	 * Overridden comparable
	 */
	public int compareTo(ListItem i) {
		int val = 0;
		int p1 = this.getPriority();
		int p2 = i.getPriority();
		// When both priorities are 100 or more, items sort by title plus GUID (by title alone when
		// both GUIDs are null), ignoring case. For example, "Bay12" sorts before "Bay7". Otherwise
		// only the priority decides, so equal priorities compare as 0.
		if (p1 >= 100 && p2 >= 100) {
			// Both priorities are 100 or more: order by title and GUID
			if ((this.getGuid() == null) && (i.getGuid() == null)) {
				val = String.valueOf(this.getTitle()).compareToIgnoreCase(String.valueOf(i.getTitle()));
			} else {
				return (this.getTitle() + this.getGuid()).compareToIgnoreCase(i
						.getTitle() + i.getGuid());
			}
		} else {
			if (p1 < p2) {
				val = -1;
			} else if (p1 > p2) {
				val = 1;
			}
		}
		return val;
	}

	/**
	 * At priority 100 or more, equality is by title ignoring case. Below 100, any two items with
	 * the same priority are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ListItem)) {
			return false;
		}
		int p1 = this.getPriority();
		int p2 = ((ListItem) o).getPriority();
		if (p1 >= 100 && p2 >= 100) {
			return ((o != null) && (getTitle() != null) && (o instanceof ListItem)) ? getTitle()
					.equalsIgnoreCase(((ListItem) o).getTitle()) : false;
		} else {
			return p1 == p2;
		}
	}
}
