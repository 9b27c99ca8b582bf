/*
 * Loads the train list through the URL's own connection rather than an HttpClient, parses the XML
 * stream with TrainItemHandler, and keeps only the train kinds chosen at construction. The
 * filtered list or the error goes to the listener.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.VRMobile.TrainItemHandler;
import com.esri.android.VRMobile.search.ListItem;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class QueryTrainsTask extends AsyncTask<URI, Void, ArrayList<ListItem>> {

	private static final String TAG = "QueryTrainsTask";
	Exception e = null;
	VRUtilitiesListener listener = null;
	/**
	 * Filter flags fixed at construction and applied after parsing by getParsedItems.
	 */
	private boolean mShowCommuter;
	private boolean mShowLongDistance;	
	
	QueryTrainsTask(VRUtilitiesListener listener, boolean showCommuter, boolean showLongDistance) {
		this.listener = listener;
		this.mShowCommuter = showCommuter;
		this.mShowLongDistance = showLongDistance;
	}
	
	@Override
	protected ArrayList<ListItem> doInBackground(URI... url) {

		ArrayList<ListItem> result = null;
        try {

        	result = buildTrainItems(url[0].toURL(), mShowCommuter, mShowLongDistance);
        	
        	// A null list from the parser makes this size call throw, so the listener then gets
        	// handleError and no list.
        	Log.i(TAG, "buildTrainItems"+result.size());
        	
        } catch (Exception e) { 
        	this.e = e;
        }
        
		return result;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected void onPostExecute(ArrayList<ListItem> trains) {
		if (listener != null) {
			if (trains != null) {
				listener.updateTrainList(trains);
			}
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
	
    private ArrayList<ListItem> buildTrainItems(URL url, boolean showCommuter, boolean showLongDistance) throws Exception {
        ArrayList<ListItem> parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	TrainItemHandler parser = new TrainItemHandler(); 
	    	// The stream is opened before parsing and closed in finally, so it is released even
	    	// when the parse throws.
	    	InputStream in = url.openConnection().getInputStream();
	    	try {
	    		p.parse(new InputSource(in), parser); 
	    	} finally {
	    		in.close();
	    	}
	    	// Filtering happens after the full document is parsed, so the whole feed is read
	    	// whatever the flags are.
	    	parsedItems = parser.getParsedItems(showCommuter, showLongDistance); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        
		return parsedItems; 
    }
}
