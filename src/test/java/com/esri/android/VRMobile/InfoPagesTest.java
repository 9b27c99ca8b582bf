/*
 * Opens the info screen and checks its tab host. About must be the current tab, and each tab must
 * have its label, its content view, and a page loaded into that view containing the expected
 * heading.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** The info screen: About, Legend and Manual tabs, each showing its HTML page. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
	@Test
	public void showsThreeTabsOfPages() {
		VRMobileInfoActivity a = Robolectric.buildActivity(VRMobileInfoActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(a.getTabHost());

		assertEquals("About", a.getTabHost().getCurrentTabTag());
		// Pairs of tab tag and expected h2 heading. The About page's heading is "VR Mobile", not
		// its tag.
		String[][] pages = { { "About", "VR Mobile" }, { "Legend", "Legend" }, { "Manual", "Manual" } };
		int[] views = { R.id.webAbout, R.id.webLegend, R.id.webManual };
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec tab = tabs.getSpecByTag(pages[i][0]);
			assertEquals(pages[i][0], shadowOf(tab).getIndicatorLabel());
			assertEquals(views[i], shadowOf(tab).getContentViewId());
			// The pages are loaded through loadDataWithBaseURL, so the HTML is read back from the
			// shadow's last call.
			String html = shadowOf((WebView) a.findViewById(views[i])).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("<h2>" + pages[i][1] + "</h2>"));
		}
	}
}
