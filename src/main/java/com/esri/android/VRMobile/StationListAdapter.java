/*
 * ArrayAdapter subclass that adds no behaviour of its own. Each constructor passes its arguments
 * unchanged to the matching ArrayAdapter constructor, so rows are drawn by the superclass from
 * each item's toString.
 */
package com.esri.android.VRMobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/*
	Adapter to manage station search list
*/
public class StationListAdapter extends ArrayAdapter {

	/**
	 * With no objects given, the adapter starts empty and is filled later through ArrayAdapter
	 * methods such as add.
	 */
	public StationListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public StationListAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public StationListAdapter(Context context, int textViewResourceId,
			Object[] objects) {
		super(context, textViewResourceId, objects);
	}

	public StationListAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}

	public StationListAdapter(Context context, int resource,
			int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public StationListAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

}
