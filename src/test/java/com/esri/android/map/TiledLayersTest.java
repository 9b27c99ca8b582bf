/*
 * Checks tiled layers against StubServer: a basemap that loads its service description and fetches
 * the tiles under the view, an ArcGIS tiled layer that fails for a service that is not there, and
 * Bing layers that initialize for one key only. Before each test the server is started and a
 * MapView is shown in a Robolectric activity. Each test then polls with await, which idles the
 * main looper so that posted callbacks can run. Tiles are read from ShadowTiledServiceLayer's map,
 * keyed by the "level/column/row" strings that centreTile builds, and the layers' status callbacks
 * collect in heard in the order they arrive.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.esri.android.VRMobile.LogicaTiledMapServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BingHandler;
import standin.StubServer;
import standin.TileHandler;
import standin.shadows.ShadowTiledServiceLayer;

@RunWith(RobolectricTestRunner.class)
public class TiledLayersTest {
	static final String BASEMAP = StubServer.URL + TileHandler.PATH;
	MapView map;
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list, which
	 * listened fills in arrival order.
	 */
	final List<STATUS> heard = new ArrayList<STATUS>();

	@Before
	public void showMap() throws Exception {
		StubServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity);
		activity.setContentView(map);
	}

	/**
	 * Polls every 10 ms for at most 10 s and fails with "timed out" after that. The sleep sits in
	 * the loop's update clause, so it runs only after a failed check and an idle, and the last
	 * idle runs whatever was posted in the pass that met the condition.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands back the same layer so that it can be built, listened to and assigned in one
	 * expression.
	 */
	private <T extends Layer> T listened(T layer) {
		layer.setOnStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusChanged(Object source, STATUS status) {
				heard.add(status);
			}
		});
		return layer;
	}

	/** The tile at the map's centre, at the level nearest the map's resolution. */
	private String centreTile(TiledServiceLayer layer) {
		TiledServiceLayer.TileInfo info = layer.getTileInfo();
		int level = layer.getCurrentLevel();
		// This is the ground width of one tile at the current level. The column is floor((centreX
		// − originX) / size) and the row is floor((originY − centreY) / size), because rows count
		// downward from the origin. For example, a tile width of 256 at resolution 10 gives a size
		// of 2560, and a centre 5120 right of the origin falls in column 2.
		double size = info.getTileWidth() * info.getResolutions()[level];
		return level + "/" + (int) Math.floor((map.getCenter().getX() - info.getOrigin().getX()) / size) + "/"
				+ (int) Math.floor((info.getOrigin().getY() - map.getCenter().getY()) / size);
	}

	private static boolean isImage(byte[] bytes) {
		// The null and length checks short-circuit, so BitmapFactory is only asked to decode a
		// non-empty array, and only bytes that decode to a bitmap count.
		return bytes != null && bytes.length > 0 && BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null;
	}

	@Test
	public void basemapLoadsTheServiceAndStoresTheTilesOfTheView() throws Exception {
		LogicaTiledMapServiceLayer layer = listened(new LogicaTiledMapServiceLayer(BASEMAP));
		map.addLayer(layer);
		// Both conditions are needed: the map's own load and the layer's INITIALIZED status.
		await(() -> map.isLoaded() && heard.contains(STATUS.INITIALIZED));
		assertEquals(3395, map.getSpatialReference().getID());
		assertEquals(18, layer.getTileInfo().getLevels());
		assertEquals("Basemap", layer.getName());
		assertEquals(3, layer.getAllLayers().length);
		assertTrue(layer.getFullExtent().getXMin() > 2e6 && layer.getFullExtent().getYMax() < 1.2e7);

		ShadowTiledServiceLayer engine = ShadowTiledServiceLayer.of(layer.getID());
		String centre = centreTile(layer);
		// The key was computed before any change of resolution, so this waits for the tile under
		// the first view.
		await(() -> isImage(engine.tiles.get(centre)));

		// level 12 is asked of the service as level 11, with the same column and row, and the answer
		// (none: that tile is off level 11's grid) settles the tile of level 12
		map.setResolution(layer.getTileInfo().getResolutions()[12]);
		// This must be computed after setResolution so that the key carries the new level, 12.
		String asked = centreTile(layer);
		assertTrue(asked.startsWith("12/"));
		await(() -> engine.tiles.containsKey(asked));
		String[] k = asked.split("/");
		// k holds level, column and row, but the requested paths list the row before the column.
		// So this checks that level 11 was asked for, at the same column and row, and level 12
		// never was.
		assertTrue(TileHandler.REQUESTED.contains("11/" + k[2] + "/" + k[1]));
		assertFalse(TileHandler.REQUESTED.contains("12/" + k[2] + "/" + k[1]));

		map.setResolution(layer.getTileInfo().getResolutions()[5]);
		// The resolution goes back first so that, once the tiles are cleared, the view again
		// covers the tile named by centre, and the await sees that tile fetched anew.
		layer.clearTiles();
		assertFalse(engine.tiles.containsKey(centre));
		await(() -> isImage(engine.tiles.get(centre)));
	}

	@Test
	public void aServiceThatIsNotThereFailsToInitialize() throws Exception {
		ArcGISTiledMapServiceLayer layer = listened(new ArcGISTiledMapServiceLayer(StubServer.URL
				+ "/nowhere/MapServer"));
		await(() -> !heard.isEmpty());
		assertEquals(STATUS.INITIALIZATION_FAILED, heard.get(0));
		assertFalse(layer.isInitialized());
	}

	@Test
	public void bingImageryIsServedForAKnownKeyOnly() throws Exception {
		// Points the Bing metadata lookup at StubServer for both layers below.
		System.setProperty("bing.imagery.url", StubServer.URL + BingHandler.PATH + "Metadata/");
		BingMapsLayer refused = listened(new BingMapsLayer("unknown-key", BingMapsLayer.MapStyle.Aerial, true));
		await(() -> !heard.isEmpty());
		// Exactly one status arrived, and it was the failure.
		assertArrayEquals(new STATUS[] { STATUS.INITIALIZATION_FAILED }, heard.toArray());
		assertFalse(refused.isInitialized());

		// This layer gets no listener, so heard keeps its single entry and readiness is polled
		// through isInitialized instead.
		BingMapsLayer bing = new BingMapsLayer("vrmobile-test-key", BingMapsLayer.MapStyle.Road, true);
		map.addLayer(bing);
		await(() -> map.isLoaded() && bing.isInitialized());
		assertEquals(19, bing.getTileInfo().getLevels());
		ShadowTiledServiceLayer engine = ShadowTiledServiceLayer.of(bing.getID());
		String centre = centreTile(bing);
		await(() -> isImage(engine.tiles.get(centre)));
	}
}
