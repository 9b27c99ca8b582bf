/*
 * Unit tests for the app's two renderers, run without the Android runtime. Each test builds a
 * Graphic with just two attributes and asks the renderer for its symbol. SimpleTextRenderer must
 * copy the label field's value into its TextSymbol. UniqueValueRenderer is built from JSON via
 * SymbolJsonTest and must turn the picture marker by the rotation field.
 */
package com.esri.android.VRMobile.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SymbolJsonTest;
import com.esri.core.symbol.TextSymbol;

public class AppRenderersTest {
	/**
	 * The graphic has no geometry, symbol or info template, because the renderers here read only
	 * attributes. A key given twice keeps the second value.
	 */
	private static Graphic graphic(String key1, Object value1, String key2, Object value2) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(key1, value1);
		attributes.put(key2, value2);
		return new Graphic(null, null, attributes, null);
	}

	@Test
	public void textRendererLabelsGraphicFromItsLabelField() {
		SimpleTextRenderer r = new SimpleTextRenderer(new TextSymbol(10, null, 0xFF000000));
		r.setLabelField("name");
		TextSymbol s = (TextSymbol) r.getSymbol(graphic("name", "ICE 521", "dir", 90f));
		assertEquals("ICE 521", s.getText());
		assertEquals("IC 3047", ((TextSymbol) r.getSymbol(graphic("name", "IC 3047", "dir", 0f))).getText());
		// A graphic without the label field gets a TextSymbol whose text is null.
		assertNull(((TextSymbol) r.getSymbol(graphic("title", "IC 3047", "dir", 0f))).getText());
	}

	@Test
	public void rotatingRendererTurnsPictureMarkerByAngleAttribute() throws Exception {
		String json = SymbolJsonTest.json("{'type':'uniqueValue','field1':'category','defaultSymbol':"
				+ SymbolJsonTest.SMS + ",'uniqueValueInfos':[{'value':'IC','symbol':" + SymbolJsonTest.PMS + "}]}");
		// Category "IC" matches the unique value, so these graphics get the picture marker rather
		// than the default simple marker.
		UniqueValueRenderer r = new UniqueValueRenderer(new ObjectMapper().readTree(json));
		r.setRotationField("dir");
		PictureMarkerSymbol s = (PictureMarkerSymbol) r.getSymbol(graphic("category", "IC", "dir", 135f));
		assertEquals(135.0, new ObjectMapper().readTree(s.toJson()).get("angle").getDoubleValue(), 0);
		// a graphic without the angle is not turned; with no rotation field none is
		s = (PictureMarkerSymbol) r.getSymbol(graphic("category", "IC", "speed", 80));
		// Here "dir" is missing, so the angle stays 0.
		assertEquals(0.0, new ObjectMapper().readTree(s.toJson()).get("angle").getDoubleValue(), 0);
		r.setRotationField(null);
		// With no rotation field, the symbol equals the unrotated one returned just before.
		assertEquals(s, r.getSymbol(graphic("category", "IC", "speed", 80)));
	}
}
