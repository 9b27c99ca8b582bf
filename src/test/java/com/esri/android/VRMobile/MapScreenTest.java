/*
 * Drives the map screen end to end with the stub server and simulated locations. Each test starts
 * from the launcher intent and waits until the map and its layers are loaded. It then taps
 * graphics, fills in the directions fields, or uses the my-location menu item, and checks
 * callouts, dialogs, toasts, started intents and the map extent. One test calls the service binder
 * directly to check the error reported when a place cannot be found.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.esri.android.VRMobile.services.DirectionsHelper;
import com.esri.android.VRMobile.services.VRUtilitesService;
import com.esri.android.VRMobile.services.VRUtilitiesServiceBinder;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen: a tap on a station or a train, directions, my location. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	private VRMobileActivity a;
	private MapView map;

	@Before
	public void open() throws Exception {
		a = AppRun.start(AppRun.launcherIntent()).get();
		map = AppRun.map(a);
		// If the 20 s wait runs out, setup fails and no test runs on a half-loaded map.
		assertTrue(AppRun.loaded(a));
	}

	@Test
	public void tapShowsStationOrTrain() throws Exception {
		Point pasila = GeometryEngine.project(24.9335, 60.1986, map.getSpatialReference());
		map.centerAt(pasila, false);
		// Centres on Pasila at 20 map units per pixel so that the tap lands on the station symbol.
		map.setResolution(20);
		Callout callout = map.getCallout();
		tap(pasila);
		// The station callout appears only after asynchronous work, hence the wait, unlike the
		// train callout below.
		waitFor(callout::isShowing);
		assertEquals("Pasila", ((TextView) map.findViewById(R.id.stationTitle)).getText().toString());
		map.findViewById(R.id.buttonMore).performClick();
		assertDetail(VRStationDetailActivity.class, "PSL");

		// a train under the tap: its callout at once, no identify
		callout.hide();
		// The first graphic of the trains layer, whichever ID it has.
		Graphic train = layer(2).getGraphic(layer(2).getGraphicIDs()[0]);
		map.centerAt((Point) train.getGeometry(), false);
		tap((Point) train.getGeometry());
		assertTrue(callout.isShowing());
		assertEquals(train.getAttributeValue("title"),
				((TextView) map.findViewById(R.id.trainTitle)).getText().toString());
		map.findViewById(R.id.buttonMore).performClick();
		assertDetail(VRTrainDetailActivity.class, (String) train.getAttributeValue("guid"));
	}

	@Test
	public void directionsDrawRouteOrTellWhatWasNotFound() throws Exception {
		directions("Helsinki", "Tampere");
		// The progress dialog is replaced by the list of turns once the route is done.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog turns = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(turns).getItems();
		assertTrue(items[0].toString().startsWith("Head north"));
		assertTrue(items[1].toString().startsWith("At Pasila"));
		assertEquals("Arrive at your destination", items[items.length - 1].toString());
		// The route layer, index 3, holds one graphic fewer than there are turn items.
		assertTrue(layer(3).getNumberOfGraphics() == items.length - 1);
		// zoomed to the route
		Envelope extent = new Envelope();
		map.getExtent().queryEnvelope(extent);
		assertTrue(inside(extent, GeometryEngine.project(24.9414, 60.1719, map.getSpatialReference())));
		// Both city points must lie in the extent. The width limit shows the map zoomed to the
		// route instead of staying at a wider extent.
		assertTrue(inside(extent, GeometryEngine.project(23.7735, 61.4985, map.getSpatialReference())));
		assertTrue(extent.getWidth() < 400000);

		directions("Nowhere 5", "Tampere");
		waitFor(() -> a.getString(R.string.directions_start_error).equals(ShadowToast.getTextOfLatestToast()));
		directions("Mannerheimintie 10, Helsinki", "Hämeenkatu 99, Tampere");
		waitFor(() -> a.getString(R.string.directions_end_error).equals(ShadowToast.getTextOfLatestToast()));
		// Asserted without waiting: the two places differ only in letter case and are rejected at
		// once.
		directions("Tampere", "tampere");
		assertEquals(a.getString(R.string.directions_start_end_same_error), ShadowToast.getTextOfLatestToast());

		// my location typed, the menu item not used: no position, then the device's position
		directions(a.getString(R.string.my_location), "Tampere");
		assertEquals(a.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
		reportFixInTurku();
		directions(a.getString(R.string.my_location), "Tampere");
		// Waits for a dialog other than the first turn list, so the route from the reported
		// position is the one checked.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != turns
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		map.getExtent().queryEnvelope(extent);
		assertTrue(inside(extent, GeometryEngine.project(22.253, 60.4537, map.getSpatialReference())));
	}

	@Test
	public void directionsToAPlaceNotFoundTellNoRoute() throws Exception {
		// A one-element array, so the anonymous listener can store the error it receives.
		final Exception[] error = new Exception[1];
		State listener = new State() {
			@Override
			public void handleError(Exception e) {
				error[0] = e;
			}
		};
		VRUtilitiesServiceBinder service = (VRUtilitiesServiceBinder) Robolectric.setupService(VRUtilitesService.class).onBind(null);
		String geocode = "<r><GeocodeRequest><freeFormAddress>%s</freeFormAddress></GeocodeRequest></r>";
		for (String[] places : new String[][] { { "Nowhere 5", "Tampere" }, { "Tampere", "Nowhere 5" } }) {
			// Reset each round so that the wait sees only this round's error. The pair is tried
			// with the missing place first as start, then as end.
			error[0] = null;
			service.GenerateDirections(listener, new DirectionsHelper(geocode, null, address(places[0]), address(places[1])));
			waitFor(() -> error[0] != null);
			assertEquals("No route", error[0].getMessage());
		}
	}

	private static com.esri.android.VRMobile.model.Location address(String text) {
		com.esri.android.VRMobile.model.Location l = new com.esri.android.VRMobile.model.Location();
		l.setAddress(text);
		l.setAddress(true);
		return l;
	}

	@Test
	public void myLocationCentresTheMap() throws Exception {
		shadowOf(a).clickMenuItem(R.id.mylocation);
		shadowOf(Looper.getMainLooper()).idle();
		// No fix has been reported yet, so the menu item only shows the toast.
		assertEquals(a.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());

		reportFixInTurku();
		// Centred away from Turku first, so that a correct centre afterwards can only come from
		// the reported fix.
		map.centerAt(GeometryEngine.project(25, 61, map.getSpatialReference()), false);
		shadowOf(a).clickMenuItem(R.id.mylocation);
		// Advances the looper clock by 2 s so that delayed main-thread tasks run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Point turku = GeometryEngine.project(22.253, 60.4537, map.getSpatialReference());
		// Allows 1 map unit of difference for rounding in the projection.
		assertEquals(turku.getX(), map.getCenter().getX(), 1);
		assertEquals(turku.getY(), map.getCenter().getY(), 1);
	}

	private void reportFixInTurku() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.4537);
		fix.setLongitude(22.253);
		fix.setTime(System.currentTimeMillis());
		// Delivers the fix through the shadow location manager.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private void directions(String start, String end) {
		((TextView) a.findViewById(R.id.txtStartLocation)).setText(start);
		((TextView) a.findViewById(R.id.txtEndLocation)).setText(end);
		a.findViewById(R.id.btnGetDirections).performClick();
	}

	private void tap(Point p) {
		// Idles first so pending map work is done before the point is turned into screen
		// coordinates.
		shadowOf(Looper.getMainLooper()).idle();
		Point s = map.toScreenPoint(p);
		// Calls the tap listener directly with the screen position instead of sending touch
		// events.
		map.getOnSingleTapListener().onSingleTap((float) s.getX(), (float) s.getY());
	}

	private void assertDetail(Class<?> screen, String guid) {
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), detail.getComponent().getClassName());
		assertEquals(guid, detail.getStringExtra("guid"));
		// Detail intents from the map carry the name extras, checked through TPE.
		assertEquals("Tampere", detail.getStringExtra("TPE"));
	}

	private static boolean inside(Envelope e, Point p) {
		// Each bound is widened by 1 map unit so that points on an edge count as inside.
		return p.getX() > e.getXMin() - 1 && p.getX() < e.getXMax() + 1 && p.getY() > e.getYMin() - 1 && p.getY() < e.getYMax() + 1;
	}

	private GraphicsLayer layer(int i) {
		return AppRun.layer(a, i);
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// A wait that runs out fails the test here instead of leaving a later assertion to fail.
		assertTrue(AppRun.waitFor(done));
	}
}
