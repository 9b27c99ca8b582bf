/*
 * Turns a JSON feature response into station list entries. parseJsonString reads the top-level
 * "features" array and, for each feature, copies six attribute strings and the geometry x/y into a
 * new StationItem, keeping input order. Any missing key or wrong value type throws JSONException,
 * so no partial list is ever returned.
 */
package com.esri.android.VRMobile;

import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.search.StationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationItemHandler {

	public ArrayList<ListItem> parseJsonString (String jsonStations) throws JSONException {
        
        ArrayList<ListItem> stationItems = new ArrayList<ListItem>();
        JSONObject stationsObject = new JSONObject(jsonStations);
        // A response without a "features" array throws here, while an empty array gives an empty
        // list.
        JSONArray stationsArray = stationsObject.getJSONArray("features");
        
        // Process each result in Json Array
        for (int i=0; i < stationsArray.length(); i++) {
                JSONObject feature = stationsArray.getJSONObject(i);
                JSONObject attributes = feature.getJSONObject("attributes");
                
                StationItem station = new StationItem();

                // Each of these six keys must exist in "attributes"; one missing key aborts the
                // whole parse.
                station.setObjectId(attributes.getString("OBJECTID_1"));
                station.setTYYPPI(attributes.getString("TYYPPI"));
                station.setStationCode(attributes.getString("LYHENNE"));
                station.setEnglishName(attributes.getString("EN_name_1"));
                station.setFinnishName(attributes.getString("FI_name"));
                station.setSwedishName(attributes.getString("SE_name_1"));
                
                JSONObject geometry = feature.getJSONObject("geometry");
                
                // Both coordinates must be present and numeric, or the parse fails for every
                // station.
                station.setX(geometry.getDouble("x"));
                station.setY(geometry.getDouble("y"));
                
                stationItems.add(station);
        }
        
        return stationItems;
	}
}
