/*
 * Reads a map service's JSON description in one pass: name, capabilities, spatial reference, the
 * two extents, one layer entry for each element of the layers array, and a tiling scheme when
 * tileInfo holds lods. Small helpers turn the spatial reference and extent nodes into objects, and
 * give null when the key is absent.
 */
package com.esri.core.internal.info;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

/**
 * The description of a map service: name, capabilities, spatial reference, full and initial
 * extent, its sub-layers and, for a cached service, the tiling scheme.
 */
public class MapServiceInfo {
	private String mapName;
	private String capabilities;
	private SpatialReference spatialReference;
	private Envelope fullExtent;
	private Envelope initialExtent;
	private TiledServiceLayer.TileInfo tileInfo;
	private ArcGISLayerInfo[] layers;

	/**
	 * Reads the service's JSON description.
	 */
	public static MapServiceInfo fromJson(JsonParser parser) throws Exception {
		JsonNode root = JsonUtils.parseNode(parser);
		MapServiceInfo info = new MapServiceInfo();
		info.mapName = JsonUtils.getString(root, "mapName");
		info.capabilities = JsonUtils.getString(root, "capabilities");
		info.spatialReference = spatialReference(root.get("spatialReference"));
		info.fullExtent = extent(root.get("fullExtent"));
		info.initialExtent = extent(root.get("initialExtent"));
		List<ArcGISLayerInfo> list = new ArrayList<ArcGISLayerInfo>();
		if (root.get("layers") != null) {
			for (JsonNode l : root.get("layers")) {
				// Each entry is built from its parentLayerId alone, with -1 passed as the fallback
				// when the key is missing.
				list.add(new ArcGISLayerInfo(JsonUtils.getInt(l, "parentLayerId", -1)));
			}
		}
		// With no layers key the array is empty, not null.
		info.layers = list.toArray(new ArcGISLayerInfo[list.size()]);
		JsonNode ti = root.get("tileInfo");
		// The tiling scheme is built only when tileInfo has a lods member; otherwise it stays
		// null.
		if (ti != null && ti.get("lods") != null) {
			JsonNode lods = ti.get("lods");
			double[] scales = new double[lods.size()];
			double[] resolutions = new double[lods.size()];
			// scales and resolutions are parallel arrays: index i of each comes from the i-th
			// level, in the service's order. An absent value reads as 0.
			for (int i = 0; i < lods.size(); i++) {
				scales[i] = lods.get(i).path("scale").asDouble();
				resolutions[i] = lods.get(i).path("resolution").asDouble();
			}
			JsonNode origin = ti.path("origin");
			// A missing origin reads as 0,0 because path gives a missing node. dpi defaults to 96,
			// and cols and rows to 256.
			info.tileInfo = new TiledServiceLayer.TileInfo(new Point(origin.path("x").asDouble(), origin
					.path("y").asDouble()), scales, resolutions, lods.size(), JsonUtils.getInt(ti, "dpi", 96),
					JsonUtils.getInt(ti, "cols", 256), JsonUtils.getInt(ti, "rows", 256));
		}
		return info;
	}

	private static SpatialReference spatialReference(JsonNode sr) {
		if (sr == null)
			return null;
		// A wkid above 0 takes precedence; otherwise, including when wkid is missing, the spatial
		// reference is built from the wkt string.
		int wkid = JsonUtils.getInt(sr, "wkid", 0);
		return wkid > 0 ? SpatialReference.create(wkid) : SpatialReference.create(JsonUtils.getString(sr, "wkt"));
	}

	private static Envelope extent(JsonNode node) throws Exception {
		// Writes the node back to text so the geometry engine can parse it, and keeps only the
		// geometry, cast to Envelope.
		return node == null ? null : (Envelope) GeometryEngine.jsonToGeometry(
				JsonUtils.parserFromString(node.toString())).getGeometry();
	}

	public String getMapName() {
		return mapName;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	/** The tiling scheme, null for a service without a tile cache. */
	public TiledServiceLayer.TileInfo getTileInfo() {
		return tileInfo;
	}

	/** All sub-layers, in the service's order. */
	public ArcGISLayerInfo[] getLayers() {
		return layers;
	}
}
