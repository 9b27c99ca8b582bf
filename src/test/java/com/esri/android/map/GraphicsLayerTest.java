/*
 * Exercises GraphicsLayer alone and inside a laid-out MapView. Graphics are added singly or in
 * batches, read back by the returned IDs, then changed, moved and removed. Geometries are compared
 * as JSON, so equality does not depend on object identity. A second test checks that the renderer
 * and scale range are stored and that swatch images are refused without a map. The third adds the
 * layer to a map so that screen-point hit tests and createSymbolImage have a view to work with.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsLayerTest {
	final SimpleMarkerSymbol marker = new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE);
	final SimpleLineSymbol line = new SimpleLineSymbol(Color.BLUE, 2);

	/**
	 * Serializes a geometry for comparison. The same spatial reference is used on both sides, so
	 * only the coordinates decide.
	 */
	private static String json(Geometry g) {
		return GeometryEngine.geometryToJson(SpatialReference.create(3395), g);
	}

	/**
	 * Takes x,y pairs: the first pair starts the path and each later pair adds a segment. It
	 * expects an even count of at least two values.
	 */
	private static Polyline path(double... xy) {
		Polyline p = new Polyline();
		p.startPath(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			p.lineTo(xy[i], xy[i + 1]);
		return p;
	}

	@Test
	public void graphicsAreKeptReadBackAndChanged() throws Exception {
		GraphicsLayer layer = new GraphicsLayer();
		assertTrue(layer.isInitialized());
		Map<String, Object> atts = new HashMap<String, Object>();
		atts.put("name", "Pasila");
		atts.put("tracks", 10);
		InfoTemplate it = new InfoTemplate();
		it.setTitleTemplate("{name}");
		it.setContentTemplate("Tracks: {tracks}");
		int a = layer.addGraphic(new Graphic(new Point(10, 20), marker, atts, it));
		// The null entry in the batch is skipped, so three entries give two IDs, and more[1] is
		// the point at (1,1).
		int[] more = layer.addGraphics(new Graphic[] { new Graphic(path(0, 0, 10, 0), line, null, null), null,
				new Graphic(new Point(1, 1), marker, atts, null) });
		assertEquals(2, more.length);
		assertEquals(3, layer.getNumberOfGraphics());

		Graphic g = layer.getGraphic(a);
		assertEquals(json(new Point(10, 20)), json(g.getGeometry()));
		assertEquals(marker.toJson(), g.getSymbol().toJson());
		assertEquals(atts, g.getAttributes());
		assertEquals("{name}", g.getInfoTemplate().getTitleTemplate());
		assertEquals("Tracks: {tracks}", g.getInfoTemplate().getContentTemplate());
		assertEquals(line.toJson(), layer.getGraphic(more[0]).getSymbol().toJson());
		assertEquals(atts, layer.getGraphic(more[1]).getAttributes());

		layer.updateGraphic(a, new Point(30, 40));
		atts.put("name", "Tikkurila");
		// The attribute map changed above is passed again, and the stored name follows it.
		layer.updateGraphic(a, atts);
		// Replacing the whole graphic also takes its symbol: the line becomes the marker.
		layer.updateGraphic(more[0], new Graphic(path(0, 0, 0, 10), marker, null, null));
		assertEquals(json(new Point(30, 40)), json(layer.getGraphic(a).getGeometry()));
		assertEquals("Tikkurila", layer.getGraphic(a).getAttributes().get("name"));
		assertEquals(marker.toJson(), layer.getGraphic(more[0]).getSymbol().toJson());

		// Every graphic shifts by the vector from the first point to the second, here (5,-5).
		// (30,40) becomes (35,35), and the path (0,0)-(0,10) becomes (5,-5)-(5,5).
		layer.moveAllGraphics(new Point(0, 0), new Point(5, -5));
		assertEquals(json(new Point(35, 35)), json(layer.getGraphic(a).getGeometry()));
		assertEquals(json(path(5, -5, 5, 5)), json(layer.getGraphic(more[0]).getGeometry()));
		// moveGraphic places the graphic at the point rather than offsetting it: (1,1) becomes
		// (100,200), not (101,201).
		layer.moveGraphic(more[1], new Point(100, 200));
		assertEquals(json(new Point(100, 200)), json(layer.getGraphic(more[1]).getGeometry()));

		layer.removeGraphic(a);
		assertNull(layer.getGraphic(a));
		// The remaining IDs come back in the order they were added.
		assertArrayEquals(more, layer.getGraphicIDs());
		layer.removeAll();
		assertEquals(0, layer.getNumberOfGraphics());
	}

	@Test
	public void rendererScaleRangeAndSwatchesAreKept() throws Exception {
		GraphicsLayer layer = new GraphicsLayer();
		layer.setRenderer(new SimpleRenderer(marker));
		layer.setMinScale(1e6);
		layer.setMaxScale(5e3);
		assertEquals(new SimpleRenderer(marker).toJson(), layer.getRenderer().toJson());
		assertEquals(1e6, layer.getMinScale(), 0);
		assertEquals(5e3, layer.getMaxScale(), 0);
		// On a layer that is not on a map, createSymbolImage throws. The third test shows it works
		// once the layer is on a loaded map.
		assertThrows(UnsupportedOperationException.class,
				() -> layer.createSymbolImage(marker, new Point(0, 0), 20, 30, Color.WHITE));
	}

	@Test
	public void hitTestFindsTheVisibleGraphicUnderTheScreenPoint() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map);
		// The layer brings its own spatial reference and a 1000 x 1000 extent, from which the map
		// takes its view when loading.
		GraphicsLayer layer = new GraphicsLayer(SpatialReference.create(3395), new Envelope(0, 0, 1000, 1000));
		map.addLayer(layer);
		// The map loads only once the main looper has run what addLayer posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isLoaded());

		int near = layer.addGraphic(new Graphic(new Point(500, 500), marker, null, null));
		int beside = layer.addGraphic(new Graphic(new Point(600, 500), marker, null, null));
		Polygon square = new Polygon();
		square.startPath(100, 100);
		square.lineTo(300, 100);
		square.lineTo(300, 300);
		square.lineTo(100, 300);
		// The polygon has no symbol yet is still found by a hit test inside it.
		int area = layer.addGraphic(new Graphic(square, null, null, null));

		Point s = map.toScreenPoint(new Point(500, 500));
		assertArrayEquals(new int[] { near }, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 5));
		s = map.toScreenPoint(new Point(600, 500));
		assertArrayEquals(new int[] { beside }, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 5));
		s = map.toScreenPoint(new Point(200, 200));
		assertArrayEquals(new int[] { area }, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 5));
		s = map.toScreenPoint(new Point(550, 500));
		// Halfway between the two markers, a 1 px tolerance finds nothing. With 1000 px, a limit
		// of -1 returns all three graphics and a limit of 1 returns only one.
		assertEquals(0, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 1).length);
		assertEquals(3, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 1000, -1).length);
		assertEquals(1, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 1000, 1).length);

		// A hidden graphic is skipped by the hit test at its own point.
		layer.setGraphicVisible(near, false);
		s = map.toScreenPoint(new Point(500, 500));
		assertEquals(0, layer.getGraphicIDs((float) s.getX(), (float) s.getY(), 5).length);

		// The swatch takes the requested 20 x 30 size.
		Bitmap swatch = layer.createSymbolImage(marker, new Point(0, 0), 20, 30, Color.WHITE);
		assertEquals(20, swatch.getWidth());
		assertEquals(30, swatch.getHeight());
	}
}
