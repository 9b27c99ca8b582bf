/*
 * Renders TrainInfo entries as rows of the train_list_item layout. The constructor loads the
 * localized format and status strings once, plus the default text colors of a fresh TextView.
 * getView fills each row from the item at its position: the title with from/to stations, scheduled
 * and estimated times, and a delay text in minutes. Colors and visibility depend on whether the
 * train is completed or has status 5. getCount and getItem read the list passed to the constructor
 * directly, so changes to that list show on the next redraw.
 */
package com.esri.android.VRMobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.esri.android.VRMobile.model.TrainInfo;

import java.util.ArrayList;

public class TrainInfoListAdapter extends ArrayAdapter<TrainInfo> {
	private static final String TAG = "TrainInfoListAdapter";
	private static int convertViewCounter = 0;
	private ArrayList<TrainInfo> mItems;
	private LayoutInflater mInflater;
	private Context mContext;
	
	// Strings
	private String statusOntime;
	private String statusDelayed;
	private String statusVeryDelayed;
	private String statusCanceled;
	
	private String formatTitle;
	private String formatArrival;
	private String formatArrived;
	private String formatDeparture;
	private String formatDeparted;
	private String formatStatus;
	/** The text colors of a row's views as the layout leaves them. */
	private ColorStateList mTextColors;
	
	public TrainInfoListAdapter(Context context, int textViewResourceId,
			ArrayList<TrainInfo> objects) {
		super(context, textViewResourceId, objects);
		
		mItems = objects;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

		// Grab all the strings
		formatTitle = context.getString(R.string.train_from_to);
		formatArrival = context.getString(R.string.arrival);
		formatArrived = context.getString(R.string.arrived);
		formatDeparture = context.getString(R.string.departure);
		formatDeparted = context.getString(R.string.departed);
		formatStatus = context.getString(R.string.status);
		statusOntime = context.getString(R.string.status_ontime);
		statusDelayed = context.getString(R.string.status_delayed);
		statusVeryDelayed = context.getString(R.string.status_very_delayed);
		statusCanceled = context.getString(R.string.status_canceled);
		// Read from a new TextView built with this context, so it holds the theme's default text
		// colors; getView uses it to undo gray text on recycled rows.
		mTextColors = new TextView(context).getTextColors();

	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public TrainInfo getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids do not follow an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is; only when none is given is a new one inflated, with no
		// parent, so the root layout params from the XML are not applied.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.train_list_item, null);
			convertViewCounter++;
		}

		TrainInfo t = mItems.get(position);

		TextView trainName_startStop = (TextView) convertView.findViewById(R.id.train_name_start_stop);
		TextView sArrival = (TextView) convertView.findViewById(R.id.ScheduledArrival);
		TextView sDeparture = (TextView) convertView.findViewById(R.id.ScheduledDeparture);
		TextView aArrival = (TextView) convertView.findViewById(R.id.ActualArrival);
		TextView aDeparture = (TextView) convertView.findViewById(R.id.ActualDeparture);
		TextView labelS = (TextView) convertView.findViewById(R.id.labelScheduled);
		TextView labelA = (TextView) convertView.findViewById(R.id.labelEstimated);

		// Booleans
		boolean completed = false;
				
		trainName_startStop.setText(String.format(formatTitle, 
				t.getTitle(), t.getFromStation(), t.getToStation()));
		
		sArrival.setText(String.format(formatArrival, t.getScheduledTime()));
		sDeparture.setText(String.format(formatDeparture, t.getScheduledDepartureTime()));
		
		// Estimated times use the "arrived"/"departed" formats; the branches below hide these
		// views unless the train is completed or canceled.
		aArrival.setText(String.format(formatArrived, t.getEta()));
		aDeparture.setText(String.format(formatDeparted, t.getEtd()));
		
		TextView status = (TextView) convertView.findViewById(R.id.train_status);
		
		// Lateness arrives as seconds and is cut to whole minutes: "150" gives 2, while "59" gives
		// 0 and an empty delay text. A null or non-numeric value throws NumberFormatException.
		int lateness = Integer.parseInt(t.getLateness()) / 60;
		if (lateness >= 1) {
			status.setText(String.format(formatStatus, lateness, statusDelayed));
		} else {
			status.setText("");
		}
		
		// Find if train is completed
		if ("1".equalsIgnoreCase(mItems.get(position).getCompleted())) {
			completed = true;
		}else{
			completed = false;
		}
		
		// Dim the UI; a recycled row may have been dimmed for a completed train
		trainName_startStop.setTextColor(mContext.getResources().getColor(R.color.black));
		status.setTextColor(mContext.getResources().getColor(R.color.blue));
		for (TextView v : new TextView[] { sArrival, sDeparture, aArrival, aDeparture, labelA, labelS })
			v.setTextColor(mTextColors);
		if (completed) {
			int gray = mContext.getResources().getColor(R.color.gray);
			trainName_startStop.setTextColor(gray);
			sArrival.setTextColor(gray);
			sDeparture.setTextColor(gray);
			aArrival.setTextColor(gray);
			aDeparture.setTextColor(gray);
			labelA.setTextColor(gray);
			labelS.setTextColor(gray);
			status.setTextColor(gray);
			aArrival.setVisibility(View.VISIBLE);
			aDeparture.setVisibility(View.VISIBLE);
			labelA.setVisibility(View.VISIBLE);
		}else if (t.getStatus() == 5) {
			aArrival.setText(statusCanceled);
			aDeparture.setText(statusCanceled);
			aArrival.setVisibility(View.VISIBLE);
			aDeparture.setVisibility(View.VISIBLE);
			labelA.setVisibility(View.GONE);
		}else {
			aArrival.setVisibility(View.GONE);
			aDeparture.setVisibility(View.GONE);
			labelA.setVisibility(View.GONE);
		}
		
		notifyDataSetChanged();
		return convertView;
	}
	
	/**
     * Logs the default state and reports every item as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
    	Log.i(TAG,"areAllItemsEnabled = "+super.areAllItemsEnabled());
        return true;
    }

    /**
     * Logs the queried position and reports the item as enabled.
     */
	@Override
	public boolean isEnabled(int position) {
		Log.i(TAG,"isEnabled = "+position);
		return true;
	}

}
