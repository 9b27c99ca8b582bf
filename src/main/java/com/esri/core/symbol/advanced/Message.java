package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * MIL-STD-2525c martial symbol message contains a set of attributes. 
 * Each message is defined by either a geometry and a set of attributes.
 * 
 */
public class Message {

	private final static String ID_KEY = "_ID";
	/**
	 * Every field, including the ID, lives in this map. The ID is stored under "_ID", the same key
	 * as MessageHelper.MESSAGE_ID_PROPERTY_NAME.
	 */
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Default constructor.
	 */
	public Message() {
		super();
	}

	/**
	 * Copy constructor.
	 * @param message A Message instance to copy in.
	 */
	public Message(Message message) {
		// A new map is built, but the values are shared with the source message.
		properties = new HashMap<String, Object>(message.properties);
	}

	/**
	 * Constructor takes a JsonParser instance.
	 * @param parser A JsonParser instance.
	 */
	public Message(JsonParser parser) {
		try {
			if (!JsonUtils.isObjectStart(parser))
				return;

			
			// Reads flat name/value pairs up to the closing brace. Each value is stored as its
			// text, so a number such as 5 becomes the string "5".
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken(); // move to value
				String v = parser.getText();
				this.setProperty(name, v);
			}

		} catch (JsonParseException e) {
			// Errors are printed and swallowed. The message keeps whatever properties were read
			// before the failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the Message id.
	 * @return The message id.
	 */
	public String getID() {
		// Needs an ID to have been set. With none, get returns null and toString throws
		// NullPointerException.
		return properties.get(ID_KEY).toString();
	}

	/**
	 * Sets the Message id.
	 * @param id the new id for the message.
	 */
	public void setID(String id) {
		properties.put(ID_KEY, id);
	}

	/**
	 * Gets the Message properties
	 * @return the message properties in Map format.
	 */
	public Map<String, Object> getProperties() {
		// Returns the live map, so changes made through it alter this message.
		return this.properties;
	}

	/**
	 * Overwrites the existing message properties with the new ones.
	 * @param properties
	 */
	public void setProperties(Map<String, Object> properties) {
		// Stores a copy, so any kind of map will do.
		this.properties = new HashMap<String, Object>(properties);
	}

	/**
	 * Add properties to current properties.
	 * If a property exists in the current properties
	 * and the new properties, the current property will be over written.
	 * @param properties Map<String, Object>
	 */
	public void addProperties(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	/**
	 * Get a property object with given name.
	 * @param name the symbol dictionary attribute name.
	 * @return the symbol dictionary attribute value.
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * Set the message property name with given value.
	 * @param name the symbol dictionary attribute name.
	 * @param value the value of that symbol dictionary attribute.
	 */
	public void setProperty(String name, Object value) {
		this.properties.put(name, value);
	}

	@Override
	public String toString() {
		return "Message [mID=" + properties.get(ID_KEY) + ", mProperties="
				+ properties + "]";
	}
}
