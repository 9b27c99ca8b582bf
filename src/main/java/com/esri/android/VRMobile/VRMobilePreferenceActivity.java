/*
 * Shows the settings screen from vroptions; the map screen reads the saved values on resume and on
 * each poll.
 */
package com.esri.android.VRMobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the preferences of xml/vroptions.
 */
public class VRMobilePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.vroptions);
	}
}
