/*
 * Holds the size, rotation and offset shared by the marker symbols, with value equality over them.
 * Subclass JSON constructors call this one first for angle and offsets, then set width and height
 * themselves. Their toJson methods call writeMarkerProperties and writeOffsets.
 */
package com.esri.core.symbol;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A symbol drawn at a point: its size, its angle (degrees) and its offset from the point.
 * Subclasses write "xoffset" and "yoffset" themselves, after {@link #writeMarkerProperties}.
 */
public abstract class MarkerSymbol implements Symbol {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-visible, so subclasses in this package read them directly. The JSON constructor here
	 * never sets them.
	 */
	float width;
	float height;
	float angle;
	protected float xOffset;
	protected float yOffset;

	protected MarkerSymbol() {
	}

	protected MarkerSymbol(MarkerSymbol other) {
		width = other.width;
		height = other.height;
		angle = other.angle;
		xOffset = other.xOffset;
		yOffset = other.yOffset;
	}

	/** Reads "angle", "xoffset" and "yoffset". */
	protected MarkerSymbol(JsonNode node) {
		angle = JsonUtils.getFloat(node, "angle", 0);
		xOffset = JsonUtils.getFloat(node, "xoffset", 0);
		yOffset = JsonUtils.getFloat(node, "yoffset", 0);
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/** Writes "angle". */
	protected void writeMarkerProperties(JsonGenerator jgen) throws IOException {
		JsonUtils.writeFloat(jgen, "angle", angle);
	}

	/** Writes "xoffset" and "yoffset". */
	void writeOffsets(JsonGenerator jgen) throws IOException {
		JsonUtils.writeFloat(jgen, "xoffset", xOffset);
		JsonUtils.writeFloat(jgen, "yoffset", yOffset);
	}

	@Override
	public int hashCode() {
		// Hashes the raw bits of the same five fields that equals compares, so equal markers hash
		// alike.
		int result = Float.floatToIntBits(width);
		result = 31 * result + Float.floatToIntBits(height);
		result = 31 * result + Float.floatToIntBits(angle);
		result = 31 * result + Float.floatToIntBits(xOffset);
		return 31 * result + Float.floatToIntBits(yOffset);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same class, so markers of different subclasses never compare equal.
		// Bits are compared rather than values, so NaN matches NaN while 0.0 and -0.0 differ, as
		// in the hash.
		if (obj == null || getClass() != obj.getClass())
			return false;
		MarkerSymbol other = (MarkerSymbol) obj;
		return Float.floatToIntBits(width) == Float.floatToIntBits(other.width)
				&& Float.floatToIntBits(height) == Float.floatToIntBits(other.height)
				&& Float.floatToIntBits(angle) == Float.floatToIntBits(other.angle)
				&& Float.floatToIntBits(xOffset) == Float.floatToIntBits(other.xOffset)
				&& Float.floatToIntBits(yOffset) == Float.floatToIntBits(other.yOffset);
	}
}
