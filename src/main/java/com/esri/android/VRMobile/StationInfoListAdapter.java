/*
 * Shows a list of StationInfo stops as rows of the station_list_item layout, with the station name
 * and the scheduled and actual arrival and departure times filled into string-resource formats.
 * Rows whose completed value is "1" are grayed and show the actual times. Other rows use the
 * default colors and hide the actual times. Among them, a row whose status is "5" shows the
 * canceled text in place of both scheduled times. The adapter keeps the caller's list rather than
 * a copy, so changes to it appear after the usual data-set-changed notification.
 */
package com.esri.android.VRMobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esri.android.VRMobile.model.StationInfo;

import java.util.ArrayList;

/**
 * List adapter for train detail info columns
 *
 */
public class StationInfoListAdapter extends BaseAdapter {

	/**
	 * Static, so it counts rows inflated by every instance of this adapter, not just this one.
	 */
	private static int convertViewCounter = 0;
	private ArrayList<StationInfo> mItems;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Each of these patterns is applied with String.format to a single time value.
	 */
	private String formatArrival;
	private String formatDeparture;
	private String statusCanceled;
	/** The text colors of a row's views as the layout leaves them. */
	private ColorStateList mTextColors;

	/**
	 * The list is stored as passed and must not be null, since getCount calls size on it.
	 */
	public StationInfoListAdapter(Context context, ArrayList<StationInfo> items) {
		mItems = items;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		formatArrival = context.getString(R.string.arrival);
		formatDeparture = context.getString(R.string.departure);
		statusCanceled = context.getString(R.string.status_canceled);
		// Taken from a plain TextView built with this context, so it holds the theme's default
		// colors, which non-completed rows are reset to.
		mTextColors = new TextView(context).getTextColors();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not follow an item that moves in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every branch below sets the colors and the visibility of the
		// actual-time views; a reused row would otherwise keep the previous position's state.
		if (convertView == null) {
			// Inflated without a parent, so the root's layout_ attributes are not applied.
			convertView = mInflater.inflate(R.layout.station_list_item, null);
			convertViewCounter++;

		}
		TextView stationName = (TextView) convertView
				.findViewById(R.id.StationName);
		TextView arrivalScheduled = (TextView) convertView
				.findViewById(R.id.ScheduledArrival);
		TextView departScheduled = (TextView) convertView
				.findViewById(R.id.ScheduledDeparture);
		TextView arrivalActual = (TextView) convertView
				.findViewById(R.id.ActualArrival);
		TextView departActual = (TextView) convertView
				.findViewById(R.id.ActualDeparture);
		TextView labelScheduled = (TextView) convertView
				.findViewById(R.id.labelScheduled);
		TextView labelActual = (TextView) convertView
				.findViewById(R.id.labelActual);

		stationName.setText(mItems.get(position).getStationName());

		arrivalScheduled.setText(String.format(formatArrival, mItems.get(position)
				.getScheduledTime()));
		departScheduled.setText(String.format(formatDeparture, mItems.get(position)
				.getScheduledDepartTime()));

		arrivalActual.setText(String.format(formatArrival, mItems.get(position).getEta()));
		departActual.setText(String.format(formatDeparture, mItems.get(position).getEtd()));

		// A null completed value is treated as not completed, because "1".equalsIgnoreCase(null)
		// returns false.
		boolean completed = ("1".equalsIgnoreCase(mItems.get(position).getCompleted())) ? true
				: false;
		if (completed) {
			// Looked up from resources on each call; the one gray is used for every text view in
			// the row, labels included.
			int gray = mContext.getResources().getColor(R.color.gray);
			stationName.setTextColor(gray);
			arrivalScheduled.setTextColor(gray);
			departScheduled.setTextColor(gray);
			arrivalActual.setTextColor(gray);
			departActual.setTextColor(gray);
			labelActual.setTextColor(gray);
			labelScheduled.setTextColor(gray);

			arrivalActual.setVisibility(View.VISIBLE);
			departActual.setVisibility(View.VISIBLE);
			labelActual.setVisibility(View.VISIBLE);
		} else {
			// a recycled row may have been grayed for a passed station
			stationName.setTextColor(mContext.getResources().getColor(R.color.black));
			// The station name is reset to the black resource, while the other views go back to
			// the sampled default colors.
			for (TextView t : new TextView[] { arrivalScheduled, departScheduled, arrivalActual,
					departActual, labelActual, labelScheduled })
				t.setTextColor(mTextColors);
			// status 5 marks a canceled train
			if ("5".equalsIgnoreCase(mItems.get(position).getStatus())) {
				// This overwrites the scheduled times set above; for example, a row with status
				// "5" and completed "0" shows only the canceled text, twice.
				arrivalScheduled.setText(statusCanceled);
				departScheduled.setText(statusCanceled);

				arrivalActual.setVisibility(View.GONE);
				departActual.setVisibility(View.GONE);
				labelActual.setVisibility(View.GONE);
			} else {
				// The actual-time views are hidden for every non-completed row, canceled or not.
				arrivalActual.setVisibility(View.GONE);
				departActual.setVisibility(View.GONE);
				labelActual.setVisibility(View.GONE);
			}
		}
		// The same view is returned that was passed in, or a newly inflated one.
		return convertView;
	}
}
