package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * This class is a helper to create Symbol from JSON objects. You can pass a
 * JsonParser instance and convert the JSON object it points to into the
 * corresponding Symbol instance.
 *
 */
public class SymbolHelper {

	/**
	 * Convert a JsonParser instance created with valid JSON string.
	 *
	 * @param parser
	 *            Pointed to the JSON string that represents a Symbol
	 * @return A Symbol instance, or null if the JSON could not be converted.
	 */
	public static Symbol createSymbol(JsonParser parser) {
		Symbol symbol = null;
		try {
			// An invalid parser is turned into an exception so it lands in the catch below, and
			// the method returns null instead of throwing.
			if (!JsonUtils.isObjectStart(parser)) {
				throw (new EsriServiceException("This symbol cannot be parsed."));
			}
			JsonNode node = JsonUtils.parseNode(parser);
			JsonNode jsnType = node.get("type");
			// A missing "type" field, a non-text value or a type string not matched below leaves
			// the result null without raising anything.
			if (jsnType != null) {
				String strType = jsnType.getTextValue();
				if (strType != null) {
					if ("esriPMS".equals(strType)) {
						symbol = new PictureMarkerSymbol(node);
					} else if ("esriSFS".equals(strType)) {
						symbol = new SimpleFillSymbol(node);
					} else if ("esriSLS".equals(strType)) {
						symbol = new SimpleLineSymbol(node);
					} else if ("esriSMS".equals(strType)) {
						symbol = new SimpleMarkerSymbol(node);
					} else if (TextSymbol.TYPE.equals(strType)) {
						symbol = new TextSymbol(node);
					} else if ("esriMLS".equals(strType)) {
						symbol = new MultiLayerSymbol(node);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while parsing or constructing is printed and swallowed, so callers only
			// ever see null.
			e.printStackTrace();
		}

		return symbol;
	}

}
