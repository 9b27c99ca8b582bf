package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

/**
 * Helper to create a few messages from combination of Points and attributes to be
 * consumed in MessageProcessor.
 *
 */
public class MessageHelper {
	
	/**
	 * Message id string
	 */
	public static final String MESSAGE_ID_PROPERTY_NAME = "_ID";

	/**
	 * Message type string
	 */
	public static final String MESSAGE_TYPE_PROPERTY_NAME = "_Type";

	/**
	 * Message action string
	 */
	public static final String MESSAGE_ACTION_PROPERTY_NAME = "_Action";

	/**
	 * Message action update case string
	 */
	public static final String MESSAGE_ACTION_VALUE_UPDATE = "update";

	/**
	 * Message action remove case string
	 */
	public static final String MESSAGE_ACTION_VALUE_REMOVE = "remove";

	/**
	 * Message control points string
	 */
	public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_Control_Points";

	/**
	 * Message WellKnownText string
	 */
	public static final String MESSAGE_WKT_PROPERTY_NAME = "_WKT";

	/**
	 * Message wkid string
	 */
	public static final String MESSAGE_WKID_PROPERTY_NAME = "_WKID";

	/**
	 * The ID is always set. The type key is added only when non-null, so geometry-less messages
	 * can carry no "_Type".
	 */
	private static Message createMessage(String id, String strType) {
		Message message = new Message();
		message.setID(id);
		if (strType != null)
			message.setProperty(MESSAGE_TYPE_PROPERTY_NAME, strType);
		return message;
	}

	/**
	 * Create a geometry less remove message with only ID information.
	 * 
	 * @param ID
	 *            Message ID
	 * @param strType
	 *            Message type. Note: for geometry less messages, the strType manay be null
	 * @return A message.
	 */
	public static Message create2525CRemoveMessage(String ID, String strType) {
		// A remove message holds only the ID, the optional type and the "_Action" value "remove".
		Message message = createMessage(ID, strType);
		message.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
				MESSAGE_ACTION_VALUE_REMOVE);
		return message;
	}

	/**
	 * Create an update message with given ID and type. The input parameters
	 * take care of common values, if more is needed user can change them in the
	 * returned values of Message.
	 * 
	 * @param ID
	 *            Message ID
	 * @param strType
	 *            Message type
	 * @param controlPoints
	 *            Geometry of the message
	 * @param attributes
	 *            Attributes to add to this message
	 * @return A message.
	 */
	public static Message create2525CUpdateMessage(String ID, String strType,
			List<Point> controlPoints, Map<String, Object> attributes) {
		Message message = createMessage(ID, strType);
		message.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
				MESSAGE_ACTION_VALUE_UPDATE);
		// Points are serialized as "x,y" pairs joined by ";" with no trailing separator, e.g. two
		// points give "x1,y1;x2,y2". An empty list yields an empty string.
		StringBuilder builder = new StringBuilder();
		int i = 0;
		for (Point pt : controlPoints) {
			builder.append(pt.getX());
			builder.append(",");
			builder.append(pt.getY());
			// The separator is skipped after the last point, where i equals size - 1.
			if (i < controlPoints.size() - 1)
				builder.append(";");
			i++;
		}
		message.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME,
				builder.toString());
		// Attributes are added last, so any of their keys, including "_ID", "_Type" or "_Action",
		// overrides the values set above.
		message.addProperties(attributes);
		return message;
	}

	/**
	 * Create a geometry less update message with a specific attribute name and value 
	 * pair. The attributes are added later on to update the message.
	 * 
	 * @param ID
	 *            Message ID
	 * @param propertyName
	 *            Attribute name
	 * @param propertyValue
	 *            Attribute value.
	 * @return A message.
	 */
	public static Message create2525CUpdateMessage(String ID,
			String propertyName, Object propertyValue) {
		// Unlike the overloads taking control points, this sets neither a type nor an "_Action"
		// value.
		Message message = createMessage(ID, null);
		message.setProperty(propertyName, propertyValue);
		return message;
	}

	/**
	 * Create a geometry less update message with given set of attributes. Type
	 * property can be a part of these attributes.
	 * 
	 * @param ID
	 *            Message ID
	 * @param attributes
	 *            attributes to be added to the message
	 * @return A message.
	 */
	public static Message create2525CUpdateMessage(String ID,
			Map<String, Object> attributes) {
		// No type or action is set here. Either can come in through the attributes map.
		Message message = createMessage(ID, null);
		message.addProperties(attributes);
		return message;
	}

	/**
	 * Create an update message with given ID, type, geometry and attributes
	 * where geometry is in a specific wkid spatial reference.
	 * 
	 * @param ID
	 *            Message ID
	 * @param strType
	 *            Message type
	 * @param controlPoints
	 *            Control points for the message geometry
	 * @param attributes
	 *            Atributes of the message
	 * @param WKID
	 *            The wkid of the spatial reference which this message geometry
	 *            is interpreted with.
	 * @return A message.
	 */
	public static Message create2525CUpdateMessage(String ID, String strType,
			List<Point> controlPoints, Map<String, Object> attributes, int WKID) {
		// The spatial reference key is set after the attributes, so it overrides a "_WKID" entry
		// passed in attributes.
		Message message = create2525CUpdateMessage(ID, strType, controlPoints,
				attributes);
		message.setProperty(MESSAGE_WKID_PROPERTY_NAME, new Integer(WKID));
		return message;
	}

	/**
	 * Create an update message with given ID, type, geometry and attributes
	 * where geometry is in a specific wkt spatial reference.
	 * 
	 * @param ID
	 *            Message ID
	 * @param strType
	 *            Message type
	 * @param controlPoints
	 *            Control points for the message geometry
	 * @param attributes
	 *            Atributes of the message
	 * @param WKT
	 *            The well known text of the spatial reference which this message
	 *            geometry is interpreted with.
	 * @return A message.
	 */
	public static Message create2525CUpdateMessage(String ID, String strType,
			List<Point> controlPoints, Map<String, Object> attributes,
			String WKT) {
		Message message = create2525CUpdateMessage(ID, strType, controlPoints,
				attributes);
		message.setProperty(MESSAGE_WKT_PROPERTY_NAME, WKT);
		return message;
	}

}
