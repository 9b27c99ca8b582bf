/*
 * Downloads the station list with a GET on the given URI, parses the body as JSON through
 * StationItemHandler, and delivers the list items or the error to the listener.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.VRMobile.StationItemHandler;
import com.esri.android.VRMobile.search.ListItem;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

public class QueryStationsTask extends AsyncTask<URI, Void, ArrayList<ListItem>> {

	private static final String TAG = "QueryStationsTask";
	private Exception e = null;
	private VRUtilitiesListener listener = null;
	private HttpClient mClient = null;
	
	QueryStationsTask(VRUtilitiesListener listener, HttpClient client) {
		mClient = client;
		this.listener = listener;
	}
	
	@Override
	protected ArrayList<ListItem> doInBackground(URI... url) {

		ArrayList<ListItem> result = null;
        try {
        	HttpUriRequest getMethod = new HttpGet(url[0]);

        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
        	String responseBody = mClient.execute(getMethod, responseHandler);
        	// Logs the body length before parsing and the item count after; both log lines use the
        	// same text prefix.
        	Log.i(TAG, "buildTrainItems"+responseBody.length());

        	result = parseStationList(responseBody);
        	// If the parser returns null, this size call throws NullPointerException, which
        	// reaches the listener through handleError while stations stays null.
        	Log.i(TAG, "buildTrainItems"+result.size());

        } catch (Exception e) {
        	this.e = e;
        }
        
		return result;
	}
	
	@Override
	protected void onPostExecute(ArrayList<ListItem> stations) {
		if (listener != null) {
			if (stations != null) {
				listener.updateStationList(stations);
			}
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
	
    /**
     * Unlike the detail tasks, this parses JSON rather than XML; exceptions are printed and
     * rethrown so they land in e.
     */
    private ArrayList<ListItem> parseStationList(String raw) throws Exception {
        ArrayList<ListItem> list = null;
        try { 

        	StationItemHandler handler = new StationItemHandler(); 
        	list = handler.parseJsonString(raw);
        	       	
        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        
		return list; 
    }
}
