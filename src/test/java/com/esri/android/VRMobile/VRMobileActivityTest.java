/*
 * Runs the map activity end to end through AppRun and checks what its layers and search list hold
 * and how the screen reacts. Layer 1 holds the station graphics, and layer 2 the train graphics,
 * two per train. Tests change what is loaded by writing shared preferences or system properties
 * before start. They reach timed train updates by advancing the main looper's clock with idleFor.
 * pick drives the search field and its item click listener the same way a user choosing a row
 * would.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.search.StationItem;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.time.Duration;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The map screen with the stub server's feeds: its start, the kind filter, search and errors. */
@RunWith(RobolectricTestRunner.class)
public class VRMobileActivityTest {
	/**
	 * The application context, used for preferences, intents and string resources.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void launcherShowsStationsAndTurnedTrainsOnTheBasemap() throws Exception {
		VRMobileActivity a = AppRun.start(AppRun.launcherIntent()).get();
		assertTrue(AppRun.loaded(a));

		assertTrue(AppRun.map(a).getLayer(0).isInitialized());
		assertEquals(14, AppRun.layer(a, 1).getNumberOfGraphics());
		GraphicsLayer trains = AppRun.layer(a, 2);
		assertEquals("7 trains, a marker and a label each", 14, trains.getNumberOfGraphics());
		// Only the IC 27 graphic drawn with a PictureMarkerSymbol is its marker. The heading is
		// read from the "angle" field of that symbol's JSON. If several graphics matched, the last
		// one seen would decide.
		boolean turned = false;
		for (int uid : trains.getGraphicIDs()) {
			Graphic g = trains.getGraphic(uid);
			if ("IC 27".equals(g.getAttributeValue("title")) && g.getSymbol() instanceof PictureMarkerSymbol)
				turned = new ObjectMapper().readTree(g.getSymbol().toJson()).get("angle").getDoubleValue() == 322;
		}
		assertTrue("IC 27 heads 322 degrees", turned);
	}

	@Test
	public void commuterTrainsSwitchedOffAreNeitherDrawnNorListedUntilTheNextUpdateAfterSwitchingOn() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Written before start, so the very first load already leaves out commuter trains. The 20
		// s interval matches the idleFor below.
		prefs.edit().putBoolean("vr_commuter", false).putInt("vr_train_update", 20).commit();
		VRMobileActivity a = AppRun.start(AppRun.launcherIntent()).get();
		assertTrue(AppRun.loaded(a));

		assertEquals("4 long-distance trains", 8, AppRun.layer(a, 2).getNumberOfGraphics());
		AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.autoCompleteSearch);
		// The 20 rows are 2 category rows, 4 trains and 14 stations.
		assertEquals("2 category rows, 4 trains, 14 stations", 20, search.getAdapter().getCount());

		// The filter text is typed before commuter trains are switched on, so the list rebuilt
		// after the update must apply "ic 2" again and keep one row.
		search.setText("ic 2");
		prefs.edit().putBoolean("vr_commuter", true).commit();
		// Advancing 20 s of main-looper time reaches the next train update. Until then the
		// switched-on trains are neither drawn nor listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue("all 7 trains after the update interval", AppRun.waitFor(() -> AppRun.layer(a, 2).getNumberOfGraphics() == 14));
		assertTrue("the list keeps the typed filter", AppRun.waitFor(() -> search.getAdapter().getCount() == 1));
	}

	@Test
	public void searchCentresTheMapOnAStationAndATrainWithTheirCallouts() throws Exception {
		VRMobileActivity a = AppRun.start(AppRun.launcherIntent()).get();
		assertTrue(AppRun.loaded(a));
		MapView map = AppRun.map(a);
		Callout callout = map.getCallout();

		// "tamp" narrows the list below the 10 rows that pick waits for. The returned StationItem
		// supplies the expected centre.
		StationItem tampere = (StationItem) pick(a, "tamp", "Tampere");
		assertCentre(map, new Point(tampere.getX(), tampere.getY()));
		assertTrue(callout.isShowing());
		assertEquals("Tampere", text(map, R.id.stationTitle));

		pick(a, "27", "IC 27");
		// IC 27's position is given in longitude and latitude and projected into the map's spatial
		// reference. assertCentre allows 1 map unit on each axis.
		assertCentre(map, GeometryEngine.project(24.624, 60.869, map.getSpatialReference()));
		assertEquals("Helsinki - Tampere", text(map, R.id.trainFromTo));
		map.findViewById(R.id.buttonMore).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(VRTrainDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the train guid and also station names keyed by station code,
		// for example TPE to Tampere.
		assertEquals("IC27", detail.getStringExtra("guid"));
		assertEquals("station names by code", "Tampere", detail.getStringExtra("TPE"));
	}

	@Test
	public void showOnMapFromAStationScreenCentresTheMapOnThatStation() throws Exception {
		// The activity starts with a station code and an action extra instead of the launcher
		// intent. The extra 2 s of idling lets the centring and callout posted after the load run.
		Intent intent = new Intent(ctx, VRMobileActivity.class).putExtra("guid", "TKU").putExtra("action", 6);
		VRMobileActivity a = AppRun.start(intent).get();
		assertTrue(AppRun.loaded(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertTrue(AppRun.map(a).getCallout().isShowing());
		assertEquals("Turku", text(AppRun.map(a), R.id.stationTitle));
	}

	@Test
	public void trainsFeedDownIsReported() throws Exception {
		// Setting this property to the trains path makes that feed unavailable to the app, as the
		// toast check shows. System properties outlive the test, so finally always clears it.
		System.setProperty("stub.vr.down", "/vr/trains");
		try {
			VRMobileActivity a = AppRun.start(AppRun.launcherIntent()).get();
			assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals(ctx.getString(R.string.train_rss_not_available_or_empty), ShadowToast.getTextOfLatestToast());
			// Stations still load when the trains feed fails.
			assertEquals(14, AppRun.layer(a, 1).getNumberOfGraphics());
			// up again, then down: the trains last known stay
			System.clearProperty("stub.vr.down");
			// The feed is up again, and 30 s of main-looper time covers the next train refresh,
			// which restores all 7 trains.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertTrue(AppRun.waitFor(() -> AppRun.layer(a, 2).getNumberOfGraphics() == 14));
			// Reset so that the next non-null toast can only come from the second failure.
			ShadowToast.reset();
			System.setProperty("stub.vr.down", "/vr/trains");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
			// After the second failure, the 14 graphics from the last good update stay on the map.
			assertEquals(14, AppRun.layer(a, 2).getNumberOfGraphics());
		} finally {
			System.clearProperty("stub.vr.down");
		}
	}

	/** Types text into the search field and picks the row with the title from the filtered list. */
	private static ListItem pick(VRMobileActivity a, String typed, String title) throws Exception {
		AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.autoCompleteSearch);
		// The adapter is taken before typing. The full list has at least 20 rows, so dropping
		// below 10 shows that the filter result has been published.
		ListAdapter list = search.getAdapter();
		search.setText(typed);
		assertTrue(AppRun.waitFor(() -> list.getCount() < 10));
		for (int i = 0; i < list.getCount(); i++) {
			ListItem item = (ListItem) list.getItem(i);
			if (title.equals(item.getTitle())) {
				// The listener is called directly with null parent and view, so it must work from
				// the position alone.
				search.getOnItemClickListener().onItemClick(null, null, i, i);
				// Two seconds of looper time let the centring and callout posted by the pick run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return item;
			}
		}
		// Reached when the filtered list has no row with exactly this title.
		throw new AssertionError(title + " not listed");
	}

	private static void assertCentre(MapView map, Point p) {
		// The tolerance is 1 map unit on each axis.
		assertEquals(p.getX(), map.getCenter().getX(), 1);
		assertEquals(p.getY(), map.getCenter().getY(), 1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
