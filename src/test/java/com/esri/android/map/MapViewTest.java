/*
 * Tests MapView's own behaviour inside a Robolectric activity: loading from its first layer,
 * navigation and coordinate conversion, touch gestures, retained state, callout placement,
 * following the device location, and GroupLayer bookkeeping. showMap gives each test a fresh
 * MapActivity whose status listener records every event in heard as a short string, so tests can
 * assert the exact sequence. The layers are TestLayers, already initialized with a Web Mercator
 * extent. Work the map posts happens only when the main looper is idled, so tests idle between
 * adding layers and checking results.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.shadows.MapEngine;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/** A plain activity showing a map. */
	public static class MapActivity extends Activity {
		/**
		 * Public so the test can reach the view created in onCreate.
		 */
		public MapView map;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			map = new MapView(this);
			setContentView(map);
		}
	}

	/** A layer in Web Mercator with a full extent, initialized at once. */
	static class TestLayer extends Layer {
		/**
		 * Sets the name, spatial reference and full extent, then reports INITIALIZED, so a map can
		 * load from it with nothing fetched.
		 */
		TestLayer(String name, double xmin, double ymin, double xmax, double ymax) {
			setName(name);
			setDefaultSpatialReference(SpatialReference.create(3857));
			setFullExtent(new Envelope(xmin, ymin, xmax, ymax));
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		}

		@Override
		protected long create() {
			// Each layer gets a fresh handle from MapEngine.
			return MapEngine.newHandle();
		}

		@Override
		protected void initLayer() {
		}
	}

	MapView map;
	/**
	 * Status events as "map X", "layer X" or the source's own string followed by the status. JUnit
	 * makes a new test instance per test, so each test starts with an empty list.
	 */
	final List<String> heard = new ArrayList<>();

	@Before
	public void showMap() {
		map = Robolectric.buildActivity(MapActivity.class).setup().get().map;
		map.setOnStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusChanged(Object source, STATUS status) {
				heard.add((source == map ? "map " : source instanceof Layer ? "layer " : source + " ") + status);
			}
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds a 4000 x 2000 base layer and idles, which leaves the map loaded and centred at
	 * (2000,1000).
	 */
	private MapView loaded() {
		map.addLayer(new TestLayer("base", 0, 0, 4000, 2000));
		idle();
		return map;
	}

	private static void assertPoint(double x, double y, Point p) {
		assertEquals(x, p.getX(), 1e-3);
		assertEquals(y, p.getY(), 1e-3);
	}

	@Test
	public void aLayerLoadsTheMapAndFailuresReachTheListener() {
		map.addLayer(new TestLayer("base", 0, 0, 4000, 2000));
		// addLayer does not load the map at once; loading happens when the looper is idled.
		assertFalse(map.isLoaded());
		idle();
		assertTrue(map.isLoaded());
		// The exact order is required: the map reports INITIALIZED twice, then the layer reports
		// LAYER_LOADED.
		assertEquals(Arrays.asList("map INITIALIZED", "map INITIALIZED", "layer LAYER_LOADED"), heard);
		assertEquals(3857, map.getSpatialReference().getID());
		// the map shows the layer's extent
		assertPoint(2000, 1000, map.getCenter());
		Envelope shown = new Envelope();
		map.getExtent().queryEnvelope(shown);
		// The shown extent covers the whole layer extent and may be larger where the screen's
		// aspect differs from 2:1.
		assertTrue(shown.getXMin() <= 0 && shown.getYMin() <= 0 && shown.getXMax() >= 4000 && shown.getYMax() >= 2000);

		heard.clear();
		// A web map error reaches the listener as INITIALIZATION_FAILED once the looper is idled.
		map.onWebMapError(new Exception("no web map"));
		idle();
		assertEquals(Arrays.asList("map INITIALIZATION_FAILED"), heard);

		// an index past the end appends
		TestLayer top = new TestLayer("top", 0, 0, 10, 10);
		// Index 5 is past the single layer, so top is appended at index 1.
		map.addLayer(top, 5);
		assertSame(top, map.getLayer(1));
	}

	@Test
	public void navigationMovesTheViewAndConversionsInvert() {
		loaded();
		map.centerAt(new Point(100, 200), false);
		assertPoint(100, 200, map.getCenter());
		double r = map.getResolution();
		// Zooming by a factor of 2 centres on the point and halves the resolution.
		map.zoomTo(new Point(300, 100), 2f);
		assertPoint(300, 100, map.getCenter());
		assertEquals(r / 2, map.getResolution(), 1e-9);
		map.setResolution(5);
		assertEquals(5, map.getResolution(), 1e-9);
		map.setScale(10000);
		assertEquals(10000, map.getScale(), 1e-6);
		map.setExtent(new Envelope(200, 100, 400, 300));
		assertPoint(300, 200, map.getCenter());
		// The 200-unit square is fitted to the shorter screen side, so the resolution is 200 /
		// min(width, height); a 320 px side would give 0.625.
		assertEquals(200.0 / Math.min(map.getWidth(), map.getHeight()), map.getResolution(), 1e-6);

		map.setRotationAngle(30);
		// Rotating keeps the centre. Screen and map conversions must still invert each other, and
		// the centre must still sit mid-screen.
		assertEquals(30, map.getRotationAngle(), 1e-9);
		assertPoint(300, 200, map.getCenter());
		Point screen = map.toScreenPoint(new Point(350, 260));
		assertPoint(350, 260, map.toMapPoint((float) screen.getX(), (float) screen.getY()));
		assertPoint(map.getWidth() / 2.0, map.getHeight() / 2.0, map.toScreenPoint(new Point(300, 200)));

		r = map.getResolution();
		// zoomin is animated, so one second of looper time lets it finish at half the resolution.
		map.zoomin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(r / 2, map.getResolution(), r * 1e-6);
	}

	/**
	 * Builds an event with one pointer per x,y pair, with pointer ids 0 to n-1 and a down time of
	 * 0. The trailing arguments to obtain are meta state, button state, x and y precision, device
	 * id, edge flags, source and flags.
	 */
	private static MotionEvent touch(long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragPansFlickFlingsAndPinchZooms() {
		loaded();
		Point grabbed = map.toMapPoint(100, 100);
		map.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 100));
		map.dispatchTouchEvent(touch(100, MotionEvent.ACTION_MOVE, 150, 120));
		// While dragging, the grabbed map point stays under the finger, which moved from (100,100)
		// to (150,120).
		assertPoint(150, 120, map.toScreenPoint(grabbed));
		map.dispatchTouchEvent(touch(3000, MotionEvent.ACTION_UP, 150, 120));

		// a flick of 2 px/ms flings on at 2 x 5 (the fling factor at density 1) px in its first frame
		map.dispatchTouchEvent(touch(3100, MotionEvent.ACTION_DOWN, 150, 120));
		// The move gives 20 px in 10 ms, and the up gives 20 px more in 10 ms: 2 px/ms.
		map.dispatchTouchEvent(touch(3110, MotionEvent.ACTION_MOVE, 170, 120));
		map.dispatchTouchEvent(touch(3120, MotionEvent.ACTION_UP, 190, 120));
		// The fling is taken and cleared so it can't run by itself, and its first frame is applied
		// by hand. The up's own position does not pan: the grabbed point sits at 170 after the
		// move, and the first frame adds 2 x 5 = 10 px, giving 180.
		Animation fling = map.getAnimation();
		map.clearAnimation();
		((MapView.FlingAnimation) fling).applyTransformation(0, new Transformation());
		assertPoint(180, 120, map.toScreenPoint(grabbed));

		double r = map.getResolution();
		Point pivot = map.toMapPoint(150, 200);
		// Marks pointer index 1 going down, making this the second finger of a pinch.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		map.dispatchTouchEvent(touch(4000, MotionEvent.ACTION_DOWN, 100, 200));
		map.dispatchTouchEvent(touch(4010, secondDown, 100, 200, 200, 200));
		// The fingers spread from 100 px apart to 200 px apart. Doubling the span halves the
		// resolution, and the midpoint (150,200) keeps its map point.
		map.dispatchTouchEvent(touch(4100, MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertEquals(r / 2, map.getResolution(), 1e-9);
		assertPoint(150, 200, map.toScreenPoint(pivot));
	}

	@Test
	public void retainedStateIsRestored() {
		loaded();
		map.centerAt(new Point(1234.5, 678.25), false);
		map.setResolution(3.5);
		String state = map.retainState();
		// The state holds centre x, centre y, resolution and a last field. That field is 0 here
		// and becomes 1 once the location service has centred the map.
		assertEquals("1234.5 678.25 3.5 0", state);
		map.centerAt(new Point(0, 0), false);
		map.setResolution(10);
		map.restoreState(state);
		assertPoint(1234.5, 678.25, map.getCenter());
		assertEquals(3.5, map.getResolution(), 1e-9);
		// the placeholder image fails the logo probe: no logo, and no throw
		map.setEsriLogoVisible(true);

		// a drawing cache is rendered once; the frames after it are drawn on screen
		Bitmap cache = map.getDrawingMapCache(0, 0, 20, 10);
		// The cache is painted red, and a frame drawn afterwards leaves it red, so frames after
		// the first are not rendered into this cache.
		cache.eraseColor(Color.RED);
		map.mapSurface.onDrawFrame(null);
		assertEquals(Color.RED, cache.getPixel(5, 5));
	}

	@Test
	public void calloutShowsAtItsPointAndFollowsTheMap() {
		loaded();
		Point station = new Point(2100, 1100);
		TextView content = new TextView(map.getContext());
		content.setText("Pasila");
		map.getCallout().show(station, content);
		idle();
		assertTrue(map.getCallout().isShowing());
		// The content's parent is the callout frame that the map positions.
		View frame = (View) content.getParent();
		assertTrue(frame.getWidth() > 0);
		assertCalloutAt(frame, map.toScreenPoint(station));
		// After a pan, a recentring and a pinch, the frame is checked each time at the station's
		// new screen point.
		map.panTo(100, 100, 130, 90);
		assertCalloutAt(frame, map.toScreenPoint(station));
		map.centerAt(new Point(1900, 1000), false);
		assertCalloutAt(frame, map.toScreenPoint(station));
		map.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 200));
		map.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		map.dispatchTouchEvent(touch(100, MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertCalloutAt(frame, map.toScreenPoint(station));
		// hidden during a zoom and shown at its end, but once hidden it stays hidden
		map.zoomin();
		// One second finishes the zoom, and the callout hidden during it shows again. After
		// hide(), the next zoom leaves it hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(map.getCallout().isShowing());
		map.getCallout().hide();
		assertFalse(map.getCallout().isShowing());
		map.zoomout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(map.getCallout().isShowing());
	}

	private static void assertCalloutAt(View frame, Point p) {
		// The frame's bottom centre must sit on the point, so the callout points at it from above.
		assertEquals(p.getX(), frame.getX() + frame.getWidth() / 2.0, 1e-3);
		assertEquals(p.getY(), frame.getY() + frame.getHeight(), 1e-3);
	}

	@Test
	public void locationServiceCentresOnTheDevicePosition() {
		loaded();
		LocationService service = map.getLocationService();
		service.start();
		assertTrue(service.isStarted());
		Location helsinki = new Location(LocationManager.GPS_PROVIDER);
		helsinki.setLatitude(60.17);
		helsinki.setLongitude(24.94);
		helsinki.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) map.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(helsinki);
		idle();
		// The expected centre is the spherical Mercator projection with the WGS 84 equatorial
		// radius: x = longitude in radians × r, and y = ln(tan(π/4 + latitude/2)) × r. For 24.94°
		// east, x is about 2.78 million.
		double r = 6378137;
		assertEquals(Math.toRadians(24.94) * r, map.getCenter().getX(), 1e-3);
		assertEquals(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(60.17) / 2)) * r, map.getCenter().getY(), 1e-3);
		// While the service is following, the last field of the retained state is 1.
		assertTrue(map.retainState().endsWith(" 1"));
		service.stop();
		assertFalse(service.isStarted());
	}

	@Test
	public void groupLayerNestsFindsInsertsAndRemoves() {
		GroupLayer outer = new GroupLayer();
		GroupLayer inner = new GroupLayer();
		TestLayer a = new TestLayer("a", 0, 0, 10, 10);
		TestLayer b = new TestLayer("b", 20, 20, 30, 40);
		TestLayer c = new TestLayer("c", -5, 5, 0, 8);
		inner.addLayer(a);
		outer.addLayer(inner);
		outer.addLayer(b);
		// a layer already in the group, nested or after a nested group, is refused
		assertThrows(IllegalArgumentException.class, () -> outer.addLayer(a));
		// Both a, already inside the nested inner group, and b, already directly in outer, are
		// refused.
		assertThrows(IllegalArgumentException.class, () -> outer.addLayer(b));
		// Inserting at 0 puts c first.
		assertTrue(outer.addLayer(c, 0));
		assertArrayEquals(new Layer[] { c, inner, b }, outer.getLayers());
		// Lookup by ID or by name reaches into the nested group.
		assertSame(a, outer.getLayerByID(a.getID()));
		assertArrayEquals(new Layer[] { a }, outer.getLayers("a"));
		// The name "b" matches "B", so the name lookup ignores case.
		assertTrue(outer.hasLayer("B"));
		assertTrue(outer.hasLayer(2));
		// The full extent is the union of the children's extents: xmin -5 from c, ymin 0 from a,
		// and xmax 30 and ymax 40 from b.
		Envelope full = outer.getFullExtent();
		assertArrayEquals(new double[] { -5, 0, 30, 40 },
				new double[] { full.getXMin(), full.getYMin(), full.getXMax(), full.getYMax() }, 0);
		assertEquals(3857, outer.getDefaultSpatialReference().getID());

		// Removing by name also reaches nested layers, which empties inner.
		outer.removeLayers("a");
		assertEquals(0, inner.getLayers().length);
		// Index 0 is c, which leaves inner then b.
		outer.removeLayer(0);
		assertArrayEquals(new Layer[] { inner, b }, outer.getLayers());
		outer.removeAll();
		assertEquals(0, outer.getLayers().length);
		assertEquals(0, outer.count());
		assertFalse(outer.hasLayer("b"));
	}

	@Test
	public void layersAddedByIndexOrListToAGroupOnTheMapLoad() {
		loaded();
		GroupLayer group = new GroupLayer();
		group.addLayer(new TestLayer("first", 0, 0, 10, 10));
		// The group is added to a map that is already loaded, and idling loads it.
		map.addLayer(group);
		idle();
		TestLayer byIndex = new TestLayer("i", 0, 0, 10, 10), inList = new TestLayer("l", 0, 0, 10, 10);
		heard.clear();
		// Layers added to a group that is already on the map, whether by index or in a list, each
		// report LAYER_LOADED and take the map's resolution and spatial reference.
		group.addLayer(byIndex, 0);
		group.addLayers(new Layer[] { inList });
		idle();
		assertEquals(Arrays.asList("layer LAYER_LOADED", "layer LAYER_LOADED"), heard);
		assertEquals(map.getResolution(), byIndex.getResolution(), 0);
		assertEquals(3857, inList.getSpatialReference().getID());
	}
}
