/*
 * Stand-in for the native military-symbol message processor behind MessageProcessorInternal. Per
 * processor handle: the symbol dictionary, the group layer it draws into (reached through the
 * group's add-graphics-layer callback, as native code reaches it), the default spatial reference,
 * and each message by id with the graphic it made. A message's "_Type" is a symbol id code of the
 * dictionary; its graphic has a point, line or area through the "_Control_Points" (by the symbol's
 * GeometryType), read in the message's "_WKID" or "_WKT" (else the default) and projected to the
 * map's spatial reference, a plain symbol in the colour of the symbol's affiliation, and the
 * message's properties as attributes. The graphics go into one graphics layer that the processor
 * asks the group for on its first graphic, through the GraphicsLayer's own calls.
 */
package standin.shadows;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.GroupLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.internal.symbol.advanced.SymbolDictionaryInternal;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.SymbolDictionaryQuery;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Every processor lives in a static map keyed by the handle that MapEngine hands out, and each
 * message call locks that processor while it reads or changes it. A message is merged over the
 * properties already stored for its id, turned into a graphic, and added to or updated in the
 * layer. The layer is requested from the group only when the first graphic needs it. Properties
 * and uid are stored only after that succeeds, so a message that fails leaves the earlier state in
 * place, and a remove action drops the id from both maps and, if it had one, its graphic.
 */
@Implements(value = MessageProcessorInternal.class, isInAndroidSdk = false)
public class ShadowMessageProcessorInternal {
	private static final Map<Long, Processor> PROCESSORS = new ConcurrentHashMap<Long, Processor>();

	/** One native processor. */
	static final class Processor {
		SymbolDictionaryInternal dictionary;
		String dictionaryName;
		long groupHandle;
		GroupLayer group;
		GraphicsLayer layer;
		int wkid = 4326;
		String wkt;
		/** the properties of each message, by id */
		final Map<String, Map<String, Object>> messages = new LinkedHashMap<String, Map<String, Object>>();
		/** the graphic uid of each message, by id */
		final Map<String, Integer> uids = new HashMap<String, Integer>();
	}

	@Implementation
	protected static long nativeCreateMessageProcessor(String dictName, long groupHandle, long callbackHandle,
			String dictPath) {
		Processor p = new Processor();
		try {
			p.dictionary = new SymbolDictionaryInternal(dictName, dictPath);
		} catch (FileNotFoundException e) {
			return -1;
		}
		p.dictionaryName = dictName;
		p.groupHandle = groupHandle;
		p.group = (GroupLayer) ShadowGroupLayer.addGraphicsLayerRequesters.get(callbackHandle);
		long handle = MapEngine.newHandle();
		PROCESSORS.put(handle, p);
		return handle;
	}

	/** Creates, updates or removes the message's graphic, as its "_Action" says. */
	@Implementation
	protected static boolean nativeProcessMessage(long handle, String id, String json) {
		Processor p = PROCESSORS.get(handle);
		if (p == null || id == null)
			return false;
		Map<String, Object> message = JsonUtils.jsonToMap(json);
		synchronized (p) {
			Integer uid = p.uids.get(id);
			if ("remove".equals(message.get("_Action"))) {
				p.messages.remove(id);
				p.uids.remove(id);
				if (uid != null)
					p.layer.removeGraphic(uid);
				return uid != null;
			}
			Map<String, Object> merged = new HashMap<String, Object>();
			if (p.messages.containsKey(id))
				merged.putAll(p.messages.get(id));
			if (message.containsKey("_WKID") || message.containsKey("_WKT")) {
				merged.remove("_WKID");
				merged.remove("_WKT");
			}
			merged.putAll(message);
			Graphic graphic = graphic(p, merged);
			if (graphic == null || (p.layer == null && !requestLayer(p)))
				return false;
			if (uid == null)
				uid = p.layer.addGraphic(graphic);
			else
				p.layer.updateGraphic(uid, graphic);
			if (uid < 0)
				return false;
			p.messages.put(id, merged);
			p.uids.put(id, uid);
			return true;
		}
	}

	/** Asks the group for a graphics layer at its end, as the native engine does through its callback. */
	private static boolean requestLayer(Processor p) {
		if (p.group == null)
			return false;
		int index = p.group.getLayers().length;
		ReflectionHelpers.callInstanceMethod(p.group, "graphicsLayerAddRequest",
				ClassParameter.from(String.class, p.dictionaryName), ClassParameter.from(int.class, index));
		p.layer = (GraphicsLayer) p.group.getLayer(index);
		return p.layer != null;
	}

	/** The graphic of the message, or null if its type or control points are missing or unknown. */
	private static Graphic graphic(Processor p, Map<String, Object> message) {
		Map<String, String> symbol = symbolOf(p.dictionary, String.valueOf(message.get("_Type")));
		Object points = message.get("_Control_Points");
		if (symbol == null || points == null || points.toString().trim().length() == 0)
			return null;
		List<Point> xy = new ArrayList<Point>();
		for (String pair : points.toString().split(";")) {
			String[] c = pair.split(",");
			xy.add(new Point(Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim())));
		}
		String kind = symbol.get("GeometryType");
		int color = ShadowSymbolDictionary.color(symbol.get("Affiliation"));
		Geometry geometry;
		Symbol s;
		if ("Point".equalsIgnoreCase(kind)) {
			geometry = xy.get(0);
			s = new SimpleMarkerSymbol(color, 16, SimpleMarkerSymbol.STYLE.SQUARE);
		} else {
			MultiPath path = "Area".equalsIgnoreCase(kind) ? new Polygon() : new Polyline();
			path.startPath(xy.get(0));
			for (int i = 1; i < xy.size(); i++)
				path.lineTo(xy.get(i));
			geometry = path;
			s = path instanceof Polygon ? new SimpleFillSymbol(color) : new SimpleLineSymbol(color, 3);
		}
		SpatialReference from = messageSpatialReference(p, message), to = mapSpatialReference(p);
		if (to != null && !to.equals(from))
			geometry = GeometryEngine.project(geometry, from, to);
		return new Graphic(geometry, s, message, null);
	}

	/** The "_WKID" of the message, else its "_WKT", else the processor's default. */
	private static SpatialReference messageSpatialReference(Processor p, Map<String, Object> message) {
		Object wkid = message.get("_WKID"), wkt = message.get("_WKT");
		if (wkid instanceof Number)
			return SpatialReference.create(((Number) wkid).intValue());
		if (wkid != null && wkid.toString().matches("\\d+"))
			return SpatialReference.create(Integer.parseInt(wkid.toString()));
		if (wkt != null)
			return SpatialReference.create(wkt.toString());
		return p.wkid > 0 ? SpatialReference.create(p.wkid) : SpatialReference.create(p.wkt);
	}

	/** The spatial reference of the map holding the group, or null. */
	private static SpatialReference mapSpatialReference(Processor p) {
		MapEngine.MapState map = MapEngine.mapOf(p.groupHandle);
		if (map == null || (map.wkid <= 0 && map.wkt == null))
			return null;
		return map.wkid > 0 ? SpatialReference.create(map.wkid) : SpatialReference.create(map.wkt);
	}

	/** The dictionary values of the symbol with the id code, or null. */
	private static Map<String, String> symbolOf(SymbolDictionaryInternal dictionary, String code) {
		for (String name : dictionary.getSymbolNames(new SymbolDictionaryQuery())) {
			Map<String, String> values = dictionary.getSymbolValues(name);
			if (code.equals(values.get("SymbolID")))
				return values;
		}
		return null;
	}

	@Implementation
	protected static String nativeCreateMessageFromGraphicID(long handle, int uid) {
		Processor p = PROCESSORS.get(handle);
		if (p != null)
			synchronized (p) {
				for (Map.Entry<String, Integer> e : p.uids.entrySet())
					if (e.getValue() == uid)
						return JsonUtils.mapToJson(p.messages.get(e.getKey()));
			}
		return null;
	}

	@Implementation
	protected static String nativeCreateMessageFrom(long handle, String id) {
		Processor p = PROCESSORS.get(handle);
		if (p == null)
			return null;
		synchronized (p) {
			Map<String, Object> message = p.messages.get(id);
			return message == null ? null : JsonUtils.mapToJson(message);
		}
	}

	@Implementation
	protected static String[] nativeGetDefaultSpatialReference(long handle) {
		Processor p = PROCESSORS.get(handle);
		return p == null ? null : new String[] { String.valueOf(p.wkid), p.wkt };
	}

	/** A reference known by its text alone is kept with wkid -1. */
	@Implementation
	protected static void nativeSetDefaultSpatialReference(long handle, int wkid, String wkt) {
		Processor p = PROCESSORS.get(handle);
		if (p != null) {
			p.wkid = wkid > 0 || wkt == null ? wkid : -1;
			p.wkt = wkt;
		}
	}

	/** The symbol id codes of the dictionary. */
	@Implementation
	protected static String[] nativeGetMessageTypes(long handle) {
		Processor p = PROCESSORS.get(handle);
		if (p == null)
			return null;
		List<String> types = new ArrayList<String>();
		for (String name : p.dictionary.getSymbolNames(new SymbolDictionaryQuery()))
			types.add(p.dictionary.getSymbolValues(name).get("SymbolID"));
		return types.toArray(new String[0]);
	}

	/** {geometry JSON, symbol JSON, attributes JSON} of the message's graphic, all null if none. */
	@Implementation
	protected String[] nativeGetGraphic(long handle, String id) {
		String[] data = new String[3];
		Processor p = PROCESSORS.get(handle);
		Integer uid = p == null ? null : p.uids.get(id);
		Graphic g = uid == null ? null : p.layer.getGraphic(uid);
		if (g != null && g.getGeometry() != null) {
			SpatialReference sr = mapSpatialReference(p);
			data[0] = GeometryEngine.geometryToJson(sr != null ? sr : messageSpatialReference(p, p.messages.get(id)),
					g.getGeometry());
			try {
				data[1] = g.getSymbol() == null ? null : g.getSymbol().toJson();
			} catch (Exception e) {
				data[1] = null;
			}
			data[2] = JsonUtils.mapToJson(g.getAttributes());
		}
		return data;
	}
}
