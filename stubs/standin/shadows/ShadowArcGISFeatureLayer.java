/*
 * Stand-in for the map engine's feature layer (the natives of ArcGISFeatureLayer), on the same
 * per-handle graphics store as the graphics layer's stand-in: the selection set of each layer
 * (graphic uids; a graphic removed from the store leaves it), the selection symbol JSON, selected
 * graphics added as new graphics, and the local query of the stored graphics by object ids and
 * by the bounds of a geometry.
 */
package standin.shadows;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.esri.android.map.ags.ArcGISFeatureLayer", isInAndroidSdk = false)
public class ShadowArcGISFeatureLayer extends ShadowGraphicsLayer {
	private static final Map<Long, Set<Integer>> SELECTED = new ConcurrentHashMap<Long, Set<Integer>>();
	private static final Map<Long, String> SELECTION_SYMBOL = new ConcurrentHashMap<Long, String>();

	/** The selected uids of the handle that are still in its store. */
	private static Set<Integer> selected(long h) {
		Set<Integer> set = SELECTED.computeIfAbsent(h, k -> ConcurrentHashMap.newKeySet());
		Store s = store(h);
		if (s != null)
			synchronized (s) {
				set.retainAll(s.graphics.keySet());
			}
		return set;
	}

	@Implementation
	protected String nativeGetSelectionSymbol(long h) {
		return SELECTION_SYMBOL.get(h);
	}

	@Implementation
	protected void nativeSetSelectionSymbol(long h, String json) {
		if (json == null)
			SELECTION_SYMBOL.remove(h);
		else
			SELECTION_SYMBOL.put(h, json);
	}

	@Implementation
	protected int[] nativeGetSelectionIDs(long h) {
		Set<Integer> set = selected(h);
		return set.isEmpty() ? null : set.stream().mapToInt(Integer::intValue).toArray();
	}

	@Implementation
	protected boolean nativeSetSelectionIDs(long h, int[] ids, boolean append) {
		Set<Integer> set = selected(h);
		if (!append)
			set.clear();
		Store s = store(h);
		for (int id : ids)
			if (s != null && s.get(id) != null)
				set.add(id);
		return true;
	}

	@Implementation
	protected boolean nativeUnselectGraphic(long h, int uid) {
		return selected(h).remove(uid);
	}

	@Implementation
	protected boolean nativeRemoveAllSelection(long h) {
		selected(h).clear();
		return true;
	}

	@Implementation
	protected int nativeAddSelectedGraphic(long h, byte[] shape, String attributes) {
		Store s = store(h);
		if (s == null)
			return -1;
		int uid = s.add(null, shape, null, attributes);
		selected(h).add(uid);
		return uid;
	}

	@Implementation
	protected int[] nativeQueryOIDs(long h, int[] ids, byte[] shape, String objectIdField) {
		return objectIdField == null ? null : query(h, ids, shape, objectIdField, true);
	}

	@Implementation
	protected int[] nativeQueryFeaturesGID(long h, int[] ids, byte[] shape, String objectIdField) {
		return query(h, ids, shape, objectIdField, false);
	}

	/**
	 * The object ids (or uids) of the stored graphics whose object id is among ids (when given)
	 * and whose bounds meet the bounds of the shape (when given); null when none.
	 */
	private static int[] query(long h, int[] ids, byte[] shape, String objectIdField, boolean oids) {
		Store s = store(h);
		if (s == null)
			return null;
		Envelope box = bounds(shape);
		List<Integer> hits = new ArrayList<Integer>();
		synchronized (s) {
			for (Map.Entry<Integer, Entry> e : s.graphics.entrySet()) {
				Object oid = objectIdField == null ? null : JsonUtils.jsonToMap(e.getValue().attributes).get(objectIdField);
				if (ids != null && !(oid instanceof Integer && contains(ids, (Integer) oid)))
					continue;
				Envelope g = bounds(e.getValue().shape);
				if (box != null && (g == null || g.getXMin() > box.getXMax() || g.getXMax() < box.getXMin()
						|| g.getYMin() > box.getYMax() || g.getYMax() < box.getYMin()))
					continue;
				if (!oids)
					hits.add(e.getKey());
				else if (oid instanceof Integer)
					hits.add((Integer) oid);
			}
		}
		return hits.isEmpty() ? null : hits.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	@Implementation
	protected void nativeRelease(long h) {
		SELECTED.remove(h);
		SELECTION_SYMBOL.remove(h);
		super.nativeRelease(h);
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids)
			if (i == id)
				return true;
		return false;
	}

	private static Envelope bounds(byte[] shape) {
		if (shape == null)
			return null;
		Geometry g = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.Unknown);
		if (g == null || g.isEmpty())
			return null;
		Envelope env = new Envelope();
		g.queryEnvelope(env);
		return env;
	}
}
