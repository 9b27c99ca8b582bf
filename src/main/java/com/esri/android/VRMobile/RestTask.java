/*
 * Runs one HTTP request off the main thread and broadcasts the body of the response.
 * doInBackground executes the first request with the client and reads the response as a string;
 * any exception yields null instead. onPostExecute then runs on the UI thread and sends an Intent
 * with the action given at construction, putting that string, or null on failure, under
 * HTTP_RESPONSE.
 */
package com.esri.android.VRMobile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestTask extends AsyncTask<HttpUriRequest, Void, String> {
	public static final String HTTP_RESPONSE = "httpResponse";

	private HttpClient mClient = null;
	private Context mContext = null;
	private String mAction = null;
	
	public RestTask(Context context, String action) {
		mContext = context;
		mAction= action;
		mClient = new DefaultHttpClient();
	}

	/**
	 * Lets the caller supply the HttpClient instead of a new DefaultHttpClient.
	 */
	public RestTask(Context context, String action, HttpClient client) {
		mContext = context;
		mAction= action;
		mClient = client;
	}
	
	@Override
	protected String doInBackground(HttpUriRequest... uri) {
		String responseBody = null;
		ResponseHandler<String> responseHandler;

		try {
			// Only the first request passed to execute is sent; any further ones are ignored.
			HttpUriRequest getRequest = uri[0];
			HttpResponse responseObj = mClient.execute(getRequest);
			responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for status codes of 300 and above, so such responses end
			// in the catch and broadcast null.
			responseBody = responseHandler.handleResponse(responseObj);
		} catch (Exception ex) {
			ex.printStackTrace();
			responseBody = null;
		}

		return responseBody;
	}

	@Override
	protected void onPostExecute(String result) {
		Intent intent = new Intent(mAction);
		intent.putExtra(HTTP_RESPONSE, result);
		mContext.sendBroadcast(intent);
	}
}
