package com.esri.android.VRMobile.search;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.esri.android.VRMobile.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Array for the SearchList
 * 
 */
public class SearchAdapter extends ArrayAdapter<ListItem> implements Filterable {
	private static final String TAG = "SearchAdapter";
	private Context context;
	/**
	 * items is the list passed in. shownItems starts as a copy of it and is replaced only in
	 * publishResults, so add, insert and remove do not reach it until the next filtering.
	 */
	private ArrayList<ListItem> items;
	private ArrayList<ListItem> shownItems;	
	
	public SearchAdapter(Context context, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.items = objects;
		this.shownItems = new ArrayList<ListItem>(this.items);
		mInflater = LayoutInflater.from(this.context);
	}
    private LayoutInflater mInflater;
    
    /**
	 * Returns a list row for the shown item at the given position:
	 * a category separator, a station or train row with title and summary,
	 * or a row with only a title.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A position past the filtered list gets null rather than an exception.
		if (position >= shownItems.size())
			return null;
		
		ListItem i = shownItems.get(position);  
		
		if (i != null) { 
			//If the list item is a category or separator, show only the category name  
			if (i.isCategory()) {  
	            // Category items must be SearchCategoryItem instances, or this cast throws.
	            final SearchCategoryItem sci = (SearchCategoryItem)i;

	            if ((v == null) || (v.getId() != R.id.search_category)) {  
	                 mInflater.inflate(R.layout.search_list_separator, null);  
	            }  

	            // Separator rows are inflated fresh each time, and convertView is never reused for
	            // them.
	            v = mInflater.inflate(R.layout.search_list_separator, null);  

	            // Separator rows get no click handlers and cannot be long-clicked.
	            v.setOnClickListener(null);  
	            v.setOnLongClickListener(null);  
	            v.setLongClickable(false);  

	            final TextView catView = (TextView)v.findViewById(R.id.list_item_section_text);  
	            catView.setText(sci.getTitle()); 
				
	        // Add a Station list item     
			} else if ( i instanceof StationItem) {
				// Cast to StationItem so we can get more info
				final StationItem si = (StationItem)i;		
				// A recycled view is reused only when its root id matches this layout. Otherwise a
				// new row is inflated.
				if ((v == null) || (v.getId() != R.id.search_list_item))
					v = mInflater.inflate(R.layout.search_list_item, null); 
				
				final TextView title = (TextView) v.findViewById(R.id.search_list_item_title);
				final TextView subtitle = (TextView) v.findViewById(R.id.search_list_item_summary);
				if (title != null)
					title.setText(si.getTitle());
				// The station summary is shown only for priorities 2, 3 and 4. It is hidden
				// otherwise so that a recycled row drops a summary left from an earlier item.
				if ((si.getPriority() == 2) || (si.getPriority() == 3) || (si.getPriority() == 4)) {
					if (subtitle != null) {
						subtitle.setText(si.getDescription());
						subtitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (subtitle != null)
						subtitle.setVisibility(View.GONE);
				}		
					
			// Add a Train list item       
			} else if ( i instanceof TrainItem ) {
				// Cast to TrainItem so we can get more info
				final TrainItem ti = (TrainItem)i;
				if ((v == null) || (v.getId() != R.id.search_list_item))
					v = mInflater.inflate(R.layout.search_list_item, null); 				
				
				final TextView title = (TextView) v.findViewById(R.id.search_list_item_title);
				final TextView subtitle = (TextView) v.findViewById(R.id.search_list_item_summary);
				
				if (null != title)
					title.setText(ti.getTitle());
				// Train rows always show their summary.
				if (subtitle != null) {
					subtitle.setText(ti.getDescription());
					subtitle.setVisibility(View.VISIBLE);
				}
								
			// Add a plain search list item       
			} else if (i instanceof SearchListItem) { 
				final SearchListItem si = (SearchListItem)i;
				// Plain items use the single-line layout, search_list_item_1.
				if ((v == null) || (v.getId() != R.id.search_list_item_1))
					v = mInflater.inflate(R.layout.search_list_item_1, null); 
				
				final TextView title = (TextView) v.findViewById(R.id.search_list_item_title);
				if (title != null)
					title.setText(si.getTitle());
			}  
        }
		
		// Null items and unrecognised types return convertView as given, which may be null.
		return v;
	}

	
	public void add(ListItem object) {
		super.add(object);
	}
	public void clear() {
		super.clear();
	}
	public Context getContext() {
		return super.getContext();
	}
	/**
	 * This is the filtered count, which can differ from the base adapter's list.
	 */
	public int getCount() {
		return this.shownItems.size();
	}
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}
	
	public Filter getFilter() {
		return new Filter() {

		    protected FilterResults performFiltering(CharSequence constraint) {

		    	final ArrayList<ListItem> tmpAllData = items;
		        FilterResults filterResults = new FilterResults();

		        // This runs off the UI thread, so a new list is filled with items whose title
		        // contains the constraint, ignoring case. An item with a null title throws here.
		        if (constraint != null) {

		        	final ArrayList<ListItem> tmpDataShown = new ArrayList<ListItem>();
		            
		            for (int i =0; i<tmpAllData.size(); i++) {
		                if (tmpAllData.get(i).getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
		                	tmpDataShown.add(tmpAllData.get(i));
		                }
		            }

		            filterResults = new FilterResults();
		            filterResults.values = tmpDataShown;
		            filterResults.count = tmpDataShown.size();

		        } else {
		            // A null constraint reports all items but leaves shownItems as last filtered.
		            // getCount and getView read only shownItems.
		            filterResults = new FilterResults();
		            filterResults.values = tmpAllData;
		            filterResults.count = tmpAllData.size();
		        }


		        return filterResults;
		    }

		    @SuppressWarnings("unchecked")
		    protected void publishResults(CharSequence constraint, FilterResults results) {
		        // On the UI thread the filtered list becomes the shown one. An empty result
		        // invalidates the list instead of just refreshing it.
		        if (constraint != null)
		            shownItems = (ArrayList<ListItem>) results.values;
		        if(results != null && results.count > 0)
		            notifyDataSetChanged();
		        else
		            notifyDataSetInvalidated();

		    }

		    public String convertResultToString(Object resultValue) {
		        // Gives the item's title as the text for a chosen result, or an empty string for
		        // null.
		        return resultValue == null ? "" : ((ListItem)resultValue).getTitle();
		    }
		};
	}
	public ListItem getItem(int position) {
		// Out-of-range positions return null.
		return position >= shownItems.size() ? null : shownItems.get(position);
	}
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	public int getPosition(ListItem item) {
		return super.getPosition(item);
	}
	public void insert(ListItem object, int index) {
		super.insert(object, index);
	}
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	public void remove(ListItem object) {
		super.remove(object);
	}
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
	}
	public void setNotifyOnChange(boolean notifyOnChange) {
		super.setNotifyOnChange(notifyOnChange);
	}
	public void sort(Comparator<? super ListItem> comparator) {
		super.sort(comparator);
		
	}
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}
	public boolean hasStableIds() {
		return super.hasStableIds();
	}
	public boolean isEmpty() {
		return super.isEmpty();
	}
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}
	
}
