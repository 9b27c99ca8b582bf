package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * TextSymbol is a point symbol for displaying ESRI text types using graphic
 * elements.
 */
public class TextSymbol extends MarkerSymbol {

	private static final long serialVersionUID = 1L;
	public enum HorizontalAlignment { left, right, center };
	public static final String TYPE = "esriTS";

	public enum VerticalAlignment { top, middle, bottom };
	  
	/**
	 * Application font size.
	 */
	private float size = 8;

	private String text = null;

	/**
	 * Application text color.
	 */
	private int color;

	private HorizontalAlignment horizontalAlignment;

	private VerticalAlignment verticalAlignment;

	/**
	 * Constructs a new TextSymbol with initial size, text, and color values.
	 * 
	 * 
	 * @param size
	 *            The size of the text.
	 * @param text
	 *            The text character string.
	 * @param color
	 *            The text color.
	 */
	public TextSymbol(float size, String text, int color) {
		initialize(size, text, color);
	}

	/**
	 * Copy constructor
	 * 
	 * @param sym
	 *            A TextSymbol instance.
	 */
	public TextSymbol(TextSymbol sym) {
		// The base copy constructor carries the marker properties. The alignments are copied
		// separately because initialize does not set them.
		super(sym);
		initialize(sym.getSize(), sym.getText(), sym.getColor());
		this.horizontalAlignment = sym.horizontalAlignment;
		this.verticalAlignment = sym.verticalAlignment;
	}

	/**
	 * This construction takes a JsonNode instance and creates a TextSymbol
	 * object with the parsed value.
	 * 
	 * 
	 * @param jsnNode
	 *            A valid JsonNode object to be parsed.
	 */
	public TextSymbol(JsonNode jsnNode) {
		// The base constructor reads the shared marker fields first. Any key absent below keeps
		// the defaults: size 8, color 0, null text and null alignments.
		super(jsnNode);

		size = JsonUtils.getFloat(jsnNode, "font", size);
		color = JsonUtils.getInt(jsnNode, "color", color);
		String strHorizontalAlignment = JsonUtils.getString(jsnNode,
				"horizontalAlignment");
		// valueOf matches enum names exactly and is case-sensitive, so "Left" or "centre" throws.
		// The catch then leaves the alignment null.
		if (strHorizontalAlignment != null) {
			try {
				horizontalAlignment = HorizontalAlignment
						.valueOf(strHorizontalAlignment);
			} catch (Exception e) {
				// Keep going
			}
		}

		String strVerticalAlignment = JsonUtils.getString(jsnNode,
				"verticalAlignment");
		if (strVerticalAlignment != null) {
			try {
				verticalAlignment = VerticalAlignment
						.valueOf(strVerticalAlignment);
			} catch (Exception e) {
				// Keep going
			}
		}

		text = JsonUtils.getString(jsnNode, "text");
		// Width and height both follow the font size, so a size of 12 gives a 12 by 12 marker.
		// setSize assigns only the size field.
		setWidth(size);
		setHeight(size);
	}

	/**
	 * Shared by the value and copy constructors. It does not touch the alignments.
	 */
	private void initialize(float size, String text, int color) {
		this.size = size;
		this.text = text;
		this.color = color;
		setWidth(size);
		setHeight(size);
	}

	/**
	 * Gets the text character string.
	 * 
	 * @return Returns the text character string.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text character string.
	 * 
	 * @param text
	 *            The text character string.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets the text color.
	 * 
	 * @return The text color.
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the text color.
	 * 
	 * @param color
	 *            The text color.
	 */
	public void setColor(int color) {
		this.color = color;
	}


	/**
	 * Gets the text size.
	 * 
	 * @return The size of the text.
	 */
	public float getSize() {
		return size;
	}

	/**
	 * Sets the text size.
	 * 
	 * @param size
	 *            The size of the text.
	 */
	public void setSize(float size) {
		this.size = size;
	}

	/**
	 * Get JSON string representation for this symbol.
	 * 
	 * @return JSON string representation for this symbol.
	 */
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);

		jgen.writeStartObject();
		// The base marker properties go out first. The size is written under "font", the same key
		// the JSON constructor reads.
		super.writeMarkerProperties(jgen);

		JsonUtils.writeString(jgen, "type", TYPE);

		JsonUtils.writeFloat(jgen, "xoffset", xOffset);

		JsonUtils.writeFloat(jgen, "yoffset", yOffset);

		JsonUtils.writeFloat(jgen, "font", size);

		// A null text omits the "text" key entirely.
		if (text != null)
			JsonUtils.writeString(jgen, "text", text);

		JsonUtils.writeInt(jgen, "color", color);

		// Null alignments are left out, matching the JSON constructor, which leaves them null when
		// the key is absent.
		if (verticalAlignment != null) {
		switch (verticalAlignment) {
			case top:
				JsonUtils.writeString(jgen, "verticalAlignment", "top");
				break;
			case middle:
				JsonUtils.writeString(jgen, "verticalAlignment", "middle");
				break;
			case bottom:
				JsonUtils.writeString(jgen, "verticalAlignment", "bottom");
				break;
		}
		}
		
		if (horizontalAlignment != null) {
		switch (horizontalAlignment) {
			case left:
				JsonUtils.writeString(jgen, "horizontalAlignment", "left");
				break;
			case right:
				JsonUtils.writeString(jgen, "horizontalAlignment", "right");
				break;
			case center:
				JsonUtils.writeString(jgen, "horizontalAlignment", "center");
				break;
		}
		}

		jgen.writeEndObject();

		// Closing the generator flushes its buffered output into the writer. Reading the writer
		// before this could return incomplete JSON.
		jgen.close();

		return writer.toString();
	}

	/**
	 * Copy the symbol.
	 */
	public com.esri.core.symbol.Symbol copy() throws Exception {
		return new TextSymbol(this);
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * Uses the same fields as equals, plus the base hash. Equal symbols therefore hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color;
		result = prime
				* result
				+ ((horizontalAlignment == null) ? 0 : horizontalAlignment
						.hashCode());
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime
				* result
				+ ((verticalAlignment == null) ? 0 : verticalAlignment
						.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain TextSymbol,
		// even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		TextSymbol other = (TextSymbol) obj;
		if (color != other.color)
			return false;
		if (horizontalAlignment != other.horizontalAlignment)
			return false;
		// Bit comparison treats NaN as equal to itself and 0.0f as different from -0.0f,
		// consistent with hashCode.
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (verticalAlignment != other.verticalAlignment)
			return false;
		return true;
	}

}
