/*
 * Shows three tabs, each holding a WebView that displays HTML read from a raw resource. onCreate
 * loads each page through readTextFromResource, then registers the three WebViews as tab contents
 * under localized titles and selects the first tab. MyWebChromeClient writes JavaScript alert
 * messages to the log and confirms them.
 */
package com.esri.android.VRMobile;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TabHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VRMobileInfoActivity extends TabActivity{
	private static final String TAG = "VRMobileInfoActivity"; 
	private WebView mWebAbout;
	private WebView mWebLegend;
	private WebView mWebManual;
	
	private TabHost tabs;

	// Strings
	private String mAbout;
	private String mLegend;
	private String mManual;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_pages);
  
        mWebAbout = (WebView) findViewById(R.id.webAbout); 
        mWebLegend = (WebView) findViewById(R.id.webLegend); 
        mWebManual = (WebView) findViewById(R.id.webManual); 
 
        // The HTML is passed in as a string of type text/html; relative links in it resolve
        // against the given base URL.
        mWebAbout.loadDataWithBaseURL("fake://not/needed", readTextFromResource(R.raw.info_about),"text/html", null, "");
        mWebLegend.loadDataWithBaseURL("fake://not/needed", readTextFromResource(R.raw.info_legend),"text/html", null, "");
        mWebManual.loadDataWithBaseURL("fake://not/needed", readTextFromResource(R.raw.info_manual),"text/html", null, "");
        
        mAbout = getString(R.string.web_about);
        mLegend = getString(R.string.web_legend);
        mManual = getString(R.string.web_manual);
        
		tabs = getTabHost();
		 
		// The tag only identifies the tab inside TabHost; the indicator text is what the user
		// sees.
		TabHost.TabSpec tab1 = tabs.newTabSpec("About");
		tab1.setContent(R.id.webAbout);
		tab1.setIndicator(mAbout);
		tabs.addTab(tab1);
		 
		TabHost.TabSpec tab2 = tabs.newTabSpec("Legend");
		tab2.setContent(R.id.webLegend);
		tab2.setIndicator(mLegend);
		tabs.addTab(tab2);
	
		
		TabHost.TabSpec tab3 = tabs.newTabSpec("Manual");
		tab3.setContent(R.id.webManual);
		tab3.setIndicator(mManual);
		tabs.addTab(tab3);
	
		tabs.setCurrentTab(0);

    }
    
    /**
     * Copies the resource one byte at a time until read returns -1, then decodes the bytes with
     * the platform default charset. On IOException it prints the stack trace and returns whatever
     * was read so far, and the stream is closed only when reading succeeds.
     */
    private String readTextFromResource(int resourceID)
    {
        InputStream raw = getResources().openRawResource(resourceID);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
 
        int i;
        try
        {
            i = raw.read();
            while (i != -1)
            {
               stream.write(i);
               i = raw.read();
            }
            raw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
 
        return stream.toString();
    }

    final class MyWebChromeClient extends WebChromeClient {
    	/**
    	 * Confirming the result lets the page script continue, and returning true tells the
    	 * WebView the alert was handled, so no dialog is shown.
    	 */
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    	{
    	    Log.d(TAG, message);
    	    result.confirm();
    	  return true;
    	 }
    	}

}
