/*
 * Reads an image service's JSON description into its name, extent and spatial reference, taking
 * the spatial reference from the extent object rather than from a separate key.
 */
package com.esri.core.internal.info;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

/**
 * The description of an image service: its name, extent with spatial reference.
 */
public class ImageServiceInfo {
	private String name;
	private Envelope extent;
	private SpatialReference spatialReference;

	/** Reads the service's JSON description. */
	public static ImageServiceInfo fromJson(JsonParser parser) throws Exception {
		JsonNode root = JsonUtils.parseNode(parser);
		ImageServiceInfo info = new ImageServiceInfo();
		info.name = JsonUtils.getString(root, "name");
		// Without an extent object, extent and spatial reference both stay null. The node is
		// written back to text for the geometry engine, and the geometry is cast to Envelope, so
		// an extent of another shape ends in a ClassCastException.
		if (root.path("extent").isObject()) {
			MapGeometry extent = GeometryEngine.jsonToGeometry(JsonUtils.parserFromString(root.get("extent").toString()));
			info.extent = (Envelope) extent.getGeometry();
			info.spatialReference = extent.getSpatialReference();
		}
		return info;
	}

	public String getName() {
		return name;
	}

	public Envelope getExtent() {
		return extent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
