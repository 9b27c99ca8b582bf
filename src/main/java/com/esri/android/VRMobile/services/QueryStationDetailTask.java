/*
 * Fetches one station's details with a GET on the given URI, parses the XML body with
 * StationDetailHandler, and passes the result or the failure to the listener on the UI thread.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;

import com.esri.android.VRMobile.StationDetailHandler;
import com.esri.android.VRMobile.model.StationDetail;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.xml.sax.InputSource;

public class QueryStationDetailTask extends AsyncTask<URI, Void, StationDetail> {

	private Exception e = null;
	private VRUtilitiesListener listener = null;
	private HttpClient mClient = null;
	
	public QueryStationDetailTask(VRUtilitiesListener listener, HttpClient client) {
		this.listener = listener;
		mClient = client;
	}
	
	@Override
	protected StationDetail doInBackground(URI... url) {
		
		// Stays null on any failure; if parsing succeeds but yields null, neither listener method
		// is called.
		StationDetail result = null;
		try {
    		// do the GET
        	HttpUriRequest getMethod = new HttpGet(url[0]);

        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
        	// BasicResponseHandler returns the body as a string and throws for a status of 300 or
        	// above, which ends up in e.
        	String responseBody = mClient.execute(getMethod, responseHandler);
        	result = parseStationDetails(responseBody);

		} catch (Exception e) {
			this.e = e;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(StationDetail station) {
		if (listener != null) {
			if (station != null) {
				listener.updateStationDetails(station);
			}
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
	
    /**
     * Each call builds a new SAX parser and handler, so no parse state is shared between tasks;
     * errors are printed and rethrown to doInBackground.
     */
    private StationDetail parseStationDetails(String raw) throws Exception {
        StationDetail parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	StationDetailHandler parser = new StationDetailHandler(); 
	    	p.parse(new InputSource(new StringReader(raw)), parser); 
	    	parsedItems = parser.getParsedItems(); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        
		return parsedItems; 
    }
}
