/*
 * Builds a picture marker either by rendering a Drawable to a PNG kept base64-encoded, or from
 * JSON. It writes the picture back as JSON with the marker fields, its size, and whichever of URL,
 * image data and content type are set.
 */
package com.esri.core.symbol;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.esri.core.internal.util.JsonUtils;

/**
 * A marker drawn with a picture, given by its URL or by its image data (base64).
 */
public class PictureMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriPMS";

	private String url;
	private String imageData;
	private String contentType;

	/** A marker of the drawable's picture, at its own size. */
	public PictureMarkerSymbol(Drawable drawable) {
		// getIntrinsicWidth and getIntrinsicHeight return -1 when the drawable has no intrinsic
		// size, and createBitmap rejects a zero or negative size, so both are raised to at least
		// 1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The drawable's bounds are saved and restored, so drawing into the bitmap leaves the
		// caller's drawable as it was.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP keeps the base64 on one line, with no line breaks inside the JSON string.
		imageData = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		contentType = "image/png";
		setWidth(w);
		setHeight(h);
	}

	public PictureMarkerSymbol(JsonNode node) {
		super(node);
		url = JsonUtils.getString(node, "url");
		imageData = JsonUtils.getString(node, "imageData");
		contentType = JsonUtils.getString(node, "contentType");
		setWidth(JsonUtils.getFloat(node, "width", 0));
		setHeight(JsonUtils.getFloat(node, "height", 0));
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		writeMarkerProperties(jgen);
		writeOffsets(jgen);
		JsonUtils.writeFloat(jgen, "width", width);
		JsonUtils.writeFloat(jgen, "height", height);
		if (url != null)
			JsonUtils.writeString(jgen, "url", url);
		if (imageData != null)
			JsonUtils.writeString(jgen, "imageData", imageData);
		if (contentType != null)
			JsonUtils.writeString(jgen, "contentType", contentType);
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
