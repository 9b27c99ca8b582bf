/*
 * Reads the image URL and width of an output map image. Sending it as an input always throws.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A result drawn as an image by the service: <code>{"mapImage":{"href":..,"width":..,"height":..}}</code>.
 * It is an output only.
 */
public class GPMapImage extends GPParameter {

	private String url;
	private int width;

	public GPMapImage(String paramName) {
		super(paramName);
	}

	/**
	 * The URL of the image.
	 */
	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public String generateValueParams() {
		throw new UnsupportedOperationException("A map image is an output only");
	}

	@Override
	void readValue(JsonNode node) {
		// A missing "mapImage" leaves the URL null and the width 0. The image height is not read.
		JsonNode image = node.path("mapImage");
		url = image.path("href").getTextValue();
		width = image.path("width").asInt();
	}
}
