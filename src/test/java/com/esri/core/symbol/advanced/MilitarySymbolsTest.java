/*
 * Exercises military symbol support against the dictionary folder under target/classes. A
 * MessageProcessor turns update and remove messages into graphics in a group layer, a
 * SymbolDictionary answers filter and keyword queries, and symbol images are drawn into bitmaps.
 * The processor test runs under Robolectric with a real Activity hosting a MapView. The main
 * looper is idled after the layers are added, so pending main-thread work runs before the
 * processor is built on the group layer. Positions are compared after projecting the lon/lat
 * points into web mercator, the map's reference here.
 */
package com.esri.core.symbol.advanced;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.GroupLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The symbol dictionary the project ships, and messages processed into graphics by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MilitarySymbolsTest {
	/**
	 * The path is resolved against the working directory, so these tests depend on being run from
	 * the project root.
	 */
	static final String FOLDER = new File("target/classes/SymbolDictionary").getAbsolutePath();

	/**
	 * Builds a name/value pair for SymbolDictionaryQuery.addFilter.
	 */
	static SymbolDictionaryFilter filter(String name, String value) {
		SymbolDictionaryFilter f = new SymbolDictionaryFilter();
		f.setName(name);
		f.setValue(value);
		return f;
	}

	static final SpatialReference WGS84 = SpatialReference.create(4326), WEB = SpatialReference.create(3857);
	/**
	 * This WKT holds only the name and EPSG authority of web mercator. The third update passes it
	 * as text, and its points must land unprojected.
	 */
	static final String WEB_WKT = "PROJCS[\"WGS 84 / Pseudo-Mercator\",AUTHORITY[\"EPSG\",\"3857\"]]";

	/**
	 * Compares only x and y, within 1e-3, because the expected point is itself computed by
	 * GeometryEngine.project.
	 */
	static void assertAt(Point expected, Graphic g) {
		Point p = (Point) g.getGeometry();
		assertEquals(expected.getX(), p.getX(), 1e-3);
		assertEquals(expected.getY(), p.getY(), 1e-3);
	}

	@Test
	public void messagesPutMoveAndRemoveTheirGraphicsInAGroupLayerOnAMap() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map);
		// The base layer is in web mercator, which is why every expectation below is in 3857
		// metres; the processor adds its own layers to the group added next.
		map.addLayer(new GraphicsLayer(WEB, new Envelope(0, 6e6, 4e6, 1e7)));
		GroupLayer group = new GroupLayer();
		map.addLayer(group);
		shadowOf(Looper.getMainLooper()).idle();
		MessageProcessor processor = new MessageProcessor(SymbolDictionary.DictionaryType.Mil2525C, group, FOLDER);
		assertTrue(Arrays.asList(processor.getMessageTypesSupported()).contains("SHGPUCI--------"));
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("uniquedesignation", "2nd");
		Message taken = new Message();
		// This hand-built message only checks property access on its own; it is never given to the
		// processor.
		taken.setProperties(Collections.unmodifiableMap(attributes));
		taken.setID("m0");
		assertEquals("2nd", taken.getProperty("uniquedesignation"));

		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("m1", "SHGPUCI--------",
				Arrays.asList(new Point(25, 60)), attributes, 4326)));
		// The processor created a graphics layer as the group's first child, and later steps read
		// graphics from it by uid.
		GraphicsLayer layer = (GraphicsLayer) group.getLayer(0);
		assertEquals(1, layer.getNumberOfGraphics());
		int uid = layer.getGraphicIDs()[0];
		assertAt((Point) GeometryEngine.project(new Point(25, 60), WGS84, WEB), layer.getGraphic(uid));
		// createMessageFrom turns the graphic back into a message that carries the update's ID and
		// attributes.
		Message back = processor.createMessageFrom(layer.getGraphic(uid));
		assertEquals("m1", back.getID());
		assertEquals("2nd", back.getProperty("uniquedesignation"));

		// moved, the second time by points in the map's own reference given as text
		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("m1", "SHGPUCI--------",
				Arrays.asList(new Point(26, 61)), Collections.<String, Object> emptyMap())));
		// Without a reference argument, and before the default is changed, the points count as
		// lon/lat, so (26, 61) is projected like the first update. getGraphic looks up by message
		// ID rather than uid.
		assertAt((Point) GeometryEngine.project(new Point(26, 61), WGS84, WEB), processor.getGraphic("m1"));
		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("m1", "SHGPUCI--------",
				Arrays.asList(new Point(3e6, 8e6)), Collections.<String, Object> emptyMap(), WEB_WKT)));
		// The uid is the same as before: an update with an existing ID moves its graphic instead
		// of adding one, as the count below confirms.
		assertAt(new Point(3e6, 8e6), layer.getGraphic(uid));
		// The move messages carried empty attribute maps, yet the designation from the first
		// update is still returned, so updates keep earlier properties.
		assertEquals("2nd", processor.createMessageFrom("m1").getProperty("uniquedesignation"));
		assertEquals(1, layer.getNumberOfGraphics());

		// an area in the default reference, once that is the map's
		processor.setDefaultMessageSpatialReference(WEB);
		assertEquals(3857, processor.getDefaultMessageSpatialReference().getID());
		// No reference is passed, so the points are read in the new default (3857) and stored as
		// given: the third vertex keeps x = 1e6. This symbol ID gives an area, so the result is a
		// Polygon with a SimpleFillSymbol.
		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("a1", "GFGPGAA--------",
				Arrays.asList(new Point(0, 7e6), new Point(1e6, 7e6), new Point(1e6, 8e6)), attributes)));
		Graphic area = processor.getGraphic("a1");
		assertEquals(3, ((Polygon) area.getGeometry()).getPointCount());
		assertEquals(1e6, ((Polygon) area.getGeometry()).getPoint(2).getX(), 1e-6);
		assertTrue(area.getSymbol() instanceof SimpleFillSymbol);
		// An unknown symbol ID is rejected with false rather than an exception.
		assertFalse(processor.processMessage(MessageHelper.create2525CUpdateMessage("x", "no such type",
				Arrays.asList(new Point(0, 0)), attributes)));

		assertTrue(processor.processMessage(MessageHelper.create2525CRemoveMessage("m1", null)));
		assertEquals(1, layer.getNumberOfGraphics());
		assertNull(processor.getGraphic("m1"));
		// After removal, createMessageFrom still returns a message but without an _ID property. A
		// second remove of the same ID returns false.
		assertNull(processor.createMessageFrom("m1").getProperty("_ID"));
		assertFalse(processor.processMessage(MessageHelper.create2525CRemoveMessage("m1", null)));
	}

	@Test
	public void dictionaryAnswersKeywordAndFilterQueries() throws Exception {
		SymbolDictionary dictionary = new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, FOLDER);
		// Filter names and each filter's values come back in a fixed order, which these list
		// comparisons rely on.
		assertEquals(Arrays.asList("Category", "Affiliation", "GeometryType"),
				Arrays.asList(dictionary.getFilterNames().toArray()));
		assertEquals(Arrays.asList("Air Track", "Land Unit", "Sea Surface Track", "Tactical Graphics"),
				dictionary.getFilterValues("Category"));
		assertTrue(dictionary.getKeywords().containsAll(Arrays.asList("infantry", "phase line")));
		assertEquals(Arrays.asList("infantry", "land", "unit", "combat"), dictionary.getSymbolKeywords("Infantry H"));
		assertEquals("SHGPUCI--------", dictionary.getSymbolValues("Infantry H").get("SymbolID"));

		SymbolDictionaryQuery query = new SymbolDictionaryQuery();
		query.addKeyword("Infantry");
		// A keyword query returns names in this order; adding the Affiliation filter to the same
		// query narrows it, so filters and keywords must both hold.
		assertEquals(Arrays.asList("Infantry F", "Infantry H"), dictionary.getSymbolNames(query));
		query.addFilter(filter("Affiliation", "hostile"));
		assertEquals(Arrays.asList("Infantry H"), dictionary.getSymbolNames(query));
		query.clear();
		query.addFilter(filter("GeometryType", "Line"));
		query.addKeyword("boundary");
		assertEquals(Arrays.asList("Boundary"), dictionary.getSymbolNames(query));
		// Every keyword must match: no Line symbol has both boundary and air, so the result is
		// empty rather than a union.
		query.addKeyword("air");
		assertTrue(dictionary.getSymbolNames(query).isEmpty());
	}

	@Test
	public void symbolImageDrawnForAKnownNameOnly() throws Exception {
		SymbolDictionary dictionary = new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, FOLDER);
		// ARGB_8888 bitmaps start with every pixel 0 (transparent), which the blank check below
		// relies on.
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		assertTrue(dictionary.getSymbolImage("Armour F", bitmap));
		// An opaque black corner and a different centre colour are enough to show that an image
		// was drawn.
		assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
		assertNotEquals(bitmap.getPixel(0, 0), bitmap.getPixel(16, 16));
		Bitmap blank = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// An unknown name returns false and leaves the bitmap untouched.
		assertFalse(dictionary.getSymbolImage("No Such Symbol", blank));
		assertEquals(0, blank.getPixel(16, 16));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingDictionaryRefused() throws Exception {
		// The target folder itself holds no dictionary, so the constructor throws
		// FileNotFoundException.
		new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, new File("target").getAbsolutePath());
	}
}
