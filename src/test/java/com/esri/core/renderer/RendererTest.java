/*
 * Parses the three renderer kinds from JSON and checks that each writes back the same JSON. Then
 * checks how UniqueValueRenderer and ClassBreaksRenderer choose a symbol from a graphic's
 * attributes. The embedded symbols come from SymbolJsonTest, so the class returned shows which
 * entry was picked: SLS is the default in both, SMS and PMS the listed entries.
 */
package com.esri.core.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolJsonTest;

public class RendererTest {
	/**
	 * The two fields are joined with ',' to form the key, so 'IC,long' matches category IC with
	 * kind long. Anything unmatched gets the default symbol.
	 */
	static final String UNIQUE = "{'type':'uniqueValue','field1':'category','field2':'kind','fieldDelimiter':',',"
			+ "'defaultSymbol':" + SymbolJsonTest.SLS + ",'defaultLabel':'other','uniqueValueInfos':["
			+ "{'value':'IC,long','label':'Intercity','symbol':" + SymbolJsonTest.PMS + "},"
			+ "{'value':'S,3','label':'Sprinter','symbol':" + SymbolJsonTest.SMS + "}]}";
	/**
	 * minValue 0 and maxima 5 and 15 give the classes [0,5] and (5,15]. The default covers every
	 * other value.
	 */
	static final String BREAKS = "{'type':'classBreaks','field':'delay','minValue':0,'defaultSymbol':"
			+ SymbolJsonTest.SLS + ",'classBreakInfos':[{'classMaxValue':5,'label':'on time','symbol':"
			+ SymbolJsonTest.SMS + "},{'classMaxValue':15,'label':'late','symbol':" + SymbolJsonTest.PMS + "}]}";
	static final String SIMPLE = "{'type':'simple','symbol':" + SymbolJsonTest.SMS + ",'label':'all'}";

	@SuppressWarnings("unchecked")
	static Renderer<Graphic> renderer(String quoted) throws Exception {
		// The unchecked cast ties the renderer to Graphic. parseRenderer returns null for a type
		// it does not know.
		return (Renderer<Graphic>) JsonUtils.parseRenderer(JsonUtils.parserFromString(SymbolJsonTest.json(quoted)));
	}

	/**
	 * Takes name and value pairs; an odd count throws ArrayIndexOutOfBoundsException. Only
	 * attributes are set, with geometry and symbol left null.
	 */
	static Graphic graphic(Object... keyValues) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			attributes.put((String) keyValues[i], keyValues[i + 1]);
		return new Graphic(null, null, attributes, null);
	}

	@Test
	public void renderersComeBackAsTheirJson() throws Exception {
		String[] all = { SIMPLE, UNIQUE, BREAKS };
		Class<?>[] types = { SimpleRenderer.class, UniqueValueRenderer.class, ClassBreaksRenderer.class };
		for (int i = 0; i < all.length; i++) {
			Renderer<Graphic> r = renderer(all[i]);
			assertEquals(types[i], r.getClass());
			// Both sides go through SymbolJsonTest.norm, so the check is on content as norm leaves
			// it.
			assertEquals(SymbolJsonTest.norm(SymbolJsonTest.json(all[i])), SymbolJsonTest.norm(r.toJson()));
		}
		// An unknown type gives null rather than an exception.
		assertNull(renderer("{'type':'heatmap'}"));
	}

	@Test
	public void uniqueValuePicksByTheJoinedFieldValues() throws Exception {
		Renderer<Graphic> r = renderer(UNIQUE);
		assertTrue(r.getSymbol(graphic("category", "IC", "kind", "long")) instanceof PictureMarkerSymbol);
		// Integer 3 and double 3.0 both join as "3", matching 'S,3'.
		assertTrue(r.getSymbol(graphic("category", "S", "kind", 3)) instanceof SimpleMarkerSymbol);
		assertTrue(r.getSymbol(graphic("category", "S", "kind", 3.0)) instanceof SimpleMarkerSymbol);
		// No entry exists for short, and a missing kind attribute fails the join the same way;
		// both take the default.
		assertTrue(r.getSymbol(graphic("category", "IC", "kind", "short")) instanceof SimpleLineSymbol);
		assertTrue(r.getSymbol(graphic("category", "IC")) instanceof SimpleLineSymbol);
	}

	@Test
	public void classBreaksPicksTheClassOfTheValue() throws Exception {
		Renderer<Graphic> r = renderer(BREAKS);
		// 5 lies on the first maximum and takes SMS, and 5.5 takes PMS. 16 is above 15 and -1
		// below minValue, so both take the default. Non-numeric "late" also falls back to the
		// default.
		Object[][] cases = { { 5, SimpleMarkerSymbol.class }, { 5.5, PictureMarkerSymbol.class },
				{ 16, SimpleLineSymbol.class }, { -1, SimpleLineSymbol.class }, { "late", SimpleLineSymbol.class } };
		for (Object[] c : cases) {
			Symbol s = r.getSymbol(graphic("delay", c[0]));
			assertEquals("delay " + c[0], c[1], s.getClass());
		}
	}
}
