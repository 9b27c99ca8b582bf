/*
 * Wraps a native message processor that a dictionary file drives, reached through a numeric handle
 * that stays -1 until the native side creates it. The constructor checks that the dictionary file
 * exists and then obtains the handle. Each public method first checks the handle. Without a handle
 * it returns false, null or an empty Message; otherwise it passes the call to a native function,
 * converting Message properties, spatial references and graphics to and from JSON strings or
 * string arrays. Message types are fetched once and then cached in a field.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import com.esri.core.symbol.advanced.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {

	protected String dictionaryPath;
	protected long handle = -1;
	private String[] messageTypes;

	private static final String ID_SUFFIX = "_ID";
	private static final String WKID_SUFFIX = "_WKID";
	private static final String WKT_SUFFIX = "_WKT";

	private long modeFlags;
	private long sizeHint;

	private SpatialReference defaultSpatialReference;
	String dictionaryName;

	/**
	 * The file checked is dictPath plus a separator, if one is missing, plus dName and ".dat". For
	 * example, "/data" and "abc" give "/data/abc.dat" where the separator is "/". A null, blank or
	 * missing path throws before any native processor is created, so no object with a handle of -1
	 * comes out of this constructor.
	 */
	public MessageProcessorInternal(String dName, long sizeHint,
			long modeFlags, String dictPath) throws FileNotFoundException {

		defaultSpatialReference = SpatialReference.create(4326);

		this.dictionaryName = dName;
		this.sizeHint = sizeHint;
		this.dictionaryPath = dictPath;

		if (dictPath != null && !dictPath.trim().equals("")) {
			StringBuilder sb = new StringBuilder();
			sb.append(dictPath);
			if (!dictPath.endsWith(File.separator)) {
				sb.append(File.separator);
			}
			sb.append(dName);
			sb.append(".dat");
			File f = new File(sb.toString());
			if (!f.exists()) {
				throw new FileNotFoundException(
						"The dictionary could not be found at the location provided: "
								+ dictPath);
			}
		} else {
			throw new FileNotFoundException(
					"A complete path to the dictionary file must be provided.");
		}

		this.modeFlags = modeFlags;
		// The native side receives the directory path and the dictionary name separately, not the
		// joined file path that was checked above.
		this.handle = nativeCreateMessageProcessor(this.dictionaryName,
				this.sizeHint, this.modeFlags, this.dictionaryPath);

	}

	
	public final boolean processMessage(Message msg) {
		if (handle == -1) {
			return false;
		}
		String msgID = msg.getID();
		// The message properties are sent as one JSON object string, together with the ID, which
		// is passed separately.
		String msgContents = JsonUtils.mapToJson(msg.getProperties());
		return nativeProcessMessage(handle, msgID, msgContents);
	}

	
	public final Message createMessageFromGraphic(final Graphic graphic) {
		Message message = new Message();
		if (handle != -1) {
			// The native side returns the message for this graphic's uid as JSON, which becomes
			// the new message's property map.
			String serializedMsg = nativeCreateMessageFromGraphicID(handle,
					graphic.getUid());
			HashMap<String, Object> map = (HashMap<String, Object>) JsonUtils
					.jsonToMap(serializedMsg);
			message.setProperties(map);
		}
		return message;
	}

	
	public final Message createMessageFromText(final String text) {
		Message message = new Message();
		if (handle != -1) {
			// The text is handed to the native processor as-is, and its JSON result becomes the
			// property map. Without a handle, the returned Message has no properties set here.
			String serializedMsg = nativeCreateMessageFrom(handle, text);
			HashMap<String, Object> map = (HashMap<String, Object>) JsonUtils
					.jsonToMap(serializedMsg);
			message.setProperties(map);
		}
		return message;
	}

	public final SpatialReference getDefaultSpatialReference() {
		if (handle == -1) {
			return null;
		}
		SpatialReference sr = null;
		// Index 0 holds the wkid as a decimal string and index 1 holds the WKT. A wkid of -1 makes
		// the WKT text the source, and a non-numeric index 0 makes parseInt throw
		// NumberFormatException.
		String[] srData = nativeGetDefaultSpatialReference(handle);
		if (srData != null) {
			int wkid = Integer.parseInt(srData[0]);
			String wkt = srData[1];
			if (wkid >= 0) {
				sr = SpatialReference.create(wkid);
			} else {
				sr = SpatialReference.create(wkt);
			}
		}
		return sr;
	}

	
	public final void setDefaultSpatialReference(SpatialReference sr) {
		if (handle == -1) {
			return;
		}
		nativeSetDefaultSpatialReference(handle, sr.getID(), sr.getText());
	}

	private long getSizeHint() {
		return sizeHint;
	}

	
	public final String[] getMessageTypes() {
		// Cached after the first successful fetch. A null from the native side leaves the field
		// null, so the next call asks again.
		if (messageTypes == null && handle != -1) {
			messageTypes = nativeGetMessageTypes(handle);
		}
		return messageTypes;
	}

	
	public final Graphic getGraphic(String message) {
		Graphic graphic = null;
		if (handle == -1) {
			return graphic;
		}
		// The three entries are geometry JSON, symbol JSON and attribute JSON, in that order. Null
		// or empty geometry JSON yields a null graphic.
		String[] gData = nativeGetGraphic(handle, message);

		String graphicJson = gData[0];
		if (graphicJson != null && graphicJson.length() != 0) {
			JsonParser parser;
			try {
				parser = JsonUtils.parserFromString(graphicJson);
			} catch (IOException e) {
				e.printStackTrace();
				return graphic;
			}
			Geometry geom = GeometryEngine.jsonToGeometry(parser).getGeometry();

			Symbol s = null;
			String symbolJson = gData[1];
			// A missing or unparsable symbol leaves the symbol null, and the graphic is still
			// built with its geometry.
			if (symbolJson != null) {
				try {
					parser = JsonUtils.parserFromString(symbolJson);
				} catch (IOException e) {
					e.printStackTrace();
					parser = null;
				} catch (Exception e) {
					e.printStackTrace();
					parser = null;
				}
			} else {
				parser = null;
			}
			if (parser != null) {
				s = SymbolHelper.createSymbol(parser);
			}

			String attrJson = gData[2];
			parser = null;
			if (attrJson != null) {
				try {
					parser = JsonUtils.parserFromString(attrJson);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The parser here only records whether the attribute JSON parsed; the map itself is
			// built again from the string. Null or failed attributes give an empty map.
			HashMap<String, Object> map = (HashMap<String, Object>) ((parser != null) ? JsonUtils
					.jsonToMap(attrJson) : new HashMap<String, Object>());
			graphic = new Graphic(geom, s, map, null);
		}
		return graphic;
	}

	private final static native boolean nativeProcessMessage(long handle,
			String strMsgID, String strMessageContents);

	private final static native long nativeCreateMessageProcessor(
			String dictName, long sizeHint, long modeFlags,
			String relativeDictPath);

	private final static native String nativeCreateMessageFromGraphicID(
			long handle, int uid);

	private final static native String[] nativeGetDefaultSpatialReference(
			long handle);
	
	private final static native void nativeSetDefaultSpatialReference(long handle, int spatialRef, String wkt);
	
	private final static native String nativeCreateMessageFrom(long handle, String message);
	
	private final static native String[] nativeGetMessageTypes(long handle);

	private final native String[] nativeGetGraphic(long handle, String message);

}
