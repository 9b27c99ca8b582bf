/*
 * Checks that symbol JSON read by SymbolHelper.createSymbol gives the expected Symbol subclass and
 * writes back to equivalent JSON. The fixtures use single quotes for readability: json() swaps
 * them for double quotes, and symbol() passes the result through a JsonUtils parser into the
 * factory. Both sides are compared through norm(), which parses them with Jackson into plain maps
 * and lists. Key order and integer-versus-decimal formatting therefore cannot cause a false
 * failure.
 */
package com.esri.core.symbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.esri.core.internal.util.JsonUtils;

public class SymbolJsonTest {
	private static final ObjectMapper JSON = new ObjectMapper();

	public static final String SLS = "{'type':'esriSLS','color':-65536,'width':1.5}";
	public static final String SMS = "{'type':'esriSMS','style':'esriSMSSquare','color':-16776961,'size':5,"
			+ "'angle':0,'xoffset':0,'yoffset':0}";
	public static final String PMS = "{'type':'esriPMS','angle':30,'xoffset':2,'yoffset':-3,'width':16,'height':20,"
			+ "'url':'http://localhost/train.png','contentType':'image/png'}";
	/**
	 * SFS nests SLS as its outline and MLS nests SMS and TS, so the nested symbols are also
	 * checked through the outer symbol's round trip.
	 */
	public static final String SFS = "{'type':'esriSFS','color':1677721600,'outline':" + SLS + "}";
	public static final String TS = "{'type':'esriTS','angle':0,'xoffset':1,'yoffset':2,'font':12,'text':'ICE 521',"
			+ "'color':-16777216,'verticalAlignment':'middle','horizontalAlignment':'center'}";
	public static final String MLS = "{'type':'esriMLS','symbols':[" + SMS + "," + TS + "]}";

	public static String json(String quoted) {
		// This is a plain character swap, so a single quote inside a value would also turn into a
		// double quote; fixtures must not contain one.
		return quoted.replace('\'', '"');
	}

	static Symbol symbol(String quoted) throws Exception {
		return SymbolHelper.createSymbol(JsonUtils.parserFromString(json(quoted)));
	}

	/** The JSON as maps and lists with every number a double, so 30 and 30.0 compare equal. */
	public static Object norm(String json) throws Exception {
		return norm(JSON.readValue(json, Object.class));
	}

	private static Object norm(Object o) {
		// Every Number becomes a Double because Jackson reads 30 as an Integer and 30.0 as a
		// Double, and those two are not equal.
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Map) {
			// Each value is normalised recursively, so numbers nested in objects or arrays (such
			// as MLS's symbols) are converted too.
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				m.put(e.getKey(), norm(e.getValue()));
			return m;
		}
		if (o instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object v : (List<?>) o)
				l.add(norm(v));
			return l;
		}
		return o;
	}

	@Test
	public void eachSymbolTypeComesBackAsItsJson() throws Exception {
		Object[][] cases = { { SLS, SimpleLineSymbol.class }, { SMS, SimpleMarkerSymbol.class },
				{ PMS, PictureMarkerSymbol.class }, { SFS, SimpleFillSymbol.class }, { TS, TextSymbol.class },
				{ MLS, MultiLayerSymbol.class } };
		for (Object[] c : cases) {
			Symbol s = symbol((String) c[0]);
			assertEquals(c[1], s.getClass());
			// Both the fixture and the symbol's own toJson output are normalised, so only the keys
			// and their values have to match.
			assertEquals(norm(json((String) c[0])), norm(s.toJson()));
		}
		TextSymbol ts = (TextSymbol) symbol(TS);
		// Beyond the JSON comparison, a TextSymbol read back from its own output must be equal to
		// the original by equals().
		assertEquals(ts, SymbolHelper.createSymbol(JsonUtils.parserFromString(ts.toJson())));
	}

	@Test
	public void unknownTypeOrNoObjectGivesNull() throws Exception {
		// There are three failure cases: an unrecognised type, no type at all, and a top-level
		// array. Each must give null rather than throw.
		assertNull(symbol("{'type':'esriXYZ','color':1}"));
		assertNull(symbol("{'color':1}"));
		assertNull(symbol("[1,2]"));
	}
}
