/*
 * Parses a point FeatureSet embedded in a larger document. Checks its graphics, fields, spatial
 * reference and object ids, and that parsing stops on the set's own closing brace. SET is written
 * with single quotes and goes through SymbolJsonTest.json before parsing. Its features carry
 * symbol JSON from SymbolJsonTest.
 */
package com.esri.core.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.SymbolJsonTest;
import com.esri.core.symbol.TextSymbol;

@RunWith(RobolectricTestRunner.class)
public class FeatureSetTest {
	/**
	 * The first feature holds 5000000000, beyond the int range, and a null TEXT. The second has a
	 * text symbol that is filled in later.
	 */
	static final String SET = "{'geometryType':'esriGeometryPoint','fields':[{'name':'OBJECTID','type':"
			+ "'esriFieldTypeOID'},{'name':'TEXT','type':'esriFieldTypeString'}],'features':["
			+ "{'geometry':{'x':5.1,'y':52.1},'attributes':{'OBJECTID':7,'big':5000000000,'TEXT':null},"
			+ "'symbol':" + SymbolJsonTest.SMS + "},"
			+ "{'geometry':{'x':4.9,'y':52.4},'attributes':{'OBJECTID':8,'TEXT':'Amsterdam'},'symbol':"
			+ SymbolJsonTest.TS + "}],'spatialReference':{'wkid':4326},'objectIds':[7,8]}";

	@Test
	public void readsFeaturesFieldsReferenceAndIdsThroughItsEnd() throws Exception {
		JsonParser parser = JsonUtils.parserFromString(SymbolJsonTest.json("{'featureSet':" + SET + ",'next':1}"));
		// The three tokens put the parser on the featureSet's START_OBJECT, where fromJson starts
		// reading.
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		FeatureSet fs = FeatureSet.fromJson(parser, true);
		// The very next token is the following field name, so fromJson consumed exactly the set.
		assertEquals(JsonToken.FIELD_NAME, parser.nextToken());
		assertEquals("next", parser.getCurrentName());

		Graphic[] g = fs.getGraphics();
		assertEquals(2, g.length);
		// Whole numbers that fit an int come back as Integer; 5000000000 comes back as Long.
		assertEquals(Integer.valueOf(7), g[0].getAttributeValue("OBJECTID"));
		assertEquals(Long.valueOf(5000000000L), g[0].getAttributeValue("big"));
		assertEquals(5.1, ((Point) g[0].getGeometry()).getX(), 0);
		assertEquals(SimpleMarkerSymbol.class, g[0].getSymbol().getClass());
		assertEquals("TEXT", fs.getFields().get(1).getName());
		assertEquals(4326, fs.getSpatialReference().getID());
		// GraphicsUtil reaches the set's reference from a single graphic.
		assertEquals(4326, GraphicsUtil.getSpatialReference(g[1]).getID());
		assertArrayEquals(new Integer[] { 7, 8 }, fs.getObjectIds());

		// Puts "Amsterdam", the second feature's TEXT value, into that feature's text symbol.
		GraphicsUtil.updateTextSymbolsText(fs);
		assertEquals("Amsterdam", ((TextSymbol) g[1].getSymbol()).getText());
		// With the flag false no symbols are read, so the first graphic has none.
		assertNull(FeatureSet.fromJson(JsonUtils.parserFromString(SymbolJsonTest.json(SET)), false)
				.getGraphics()[0].getSymbol());
		// jsonToMap likewise yields Integer for a small whole number.
		assertEquals(Integer.valueOf(1), JsonUtils.jsonToMap("{\"a\":1}").get("a"));
	}
}
