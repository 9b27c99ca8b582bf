/*
 * Fetches one train's details with a GET, parses the XML with TrainDetailsHandler, and reports the
 * TrainDetail or the error to the listener. The class is package-private, so only classes in this
 * package can create it.
 */
package com.esri.android.VRMobile.services;

import android.os.AsyncTask;

import com.esri.android.VRMobile.TrainDetailsHandler;
import com.esri.android.VRMobile.model.TrainDetail;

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

class QueryTrainDetailTask extends AsyncTask<URI, Void, TrainDetail> {

	private Exception e = null;
	private VRUtilitiesListener listener = null;
	private HttpClient mClient;
	
	QueryTrainDetailTask(VRUtilitiesListener listener, HttpClient client) {
		this.listener = listener;
		mClient = client;
	}
	
	@Override
	protected TrainDetail doInBackground(URI... url) {

		// Null unless both the GET and the parse succeed; a null result with no exception triggers
		// no callback.
		TrainDetail result = null;
		try {
        	// do the GET
        	HttpUriRequest getMethod = new HttpGet(url[0]);

        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
        	// Any status of 300 or above makes BasicResponseHandler throw, which skips the parse.
        	String responseBody = mClient.execute(getMethod, responseHandler);
        	result = parseTrainDetails(responseBody);

		} catch (Exception e) {
			this.e = e;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(TrainDetail train) {
		if (listener != null) {
			if (train != null) {
				listener.updateTrainDetails(train);
			}
			if (e != null) {
				listener.handleError(e);
			}
		}
	}
	
    /**
     * Builds a new SAX parser per call and reads the body through a StringReader; the handler's
     * getParsedItems supplies the result once parsing ends.
     */
    private TrainDetail parseTrainDetails(String raw) throws Exception {
        TrainDetail parsedItems = null;
        try { 
        	// Create a new instance of the SAX parser
         	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser p = factory.newSAXParser(); 
	    	TrainDetailsHandler parser = new TrainDetailsHandler(); 
	    	p.parse(new InputSource(new StringReader(raw)), parser);
	    	parsedItems = parser.getParsedItems(); 

        } catch (Exception e) { 
        	e.printStackTrace();
        	throw e;
        }
        
		return parsedItems; 
    }
}
