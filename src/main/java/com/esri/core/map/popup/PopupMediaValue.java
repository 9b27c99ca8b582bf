/*
 * Base type for media data. fromJson chooses the concrete subclass from the keys it meets:
 * sourceURL or linkURL create an image value, and fields or normalizeField create a chart value.
 * Each subclass reports its kind through getType.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *
 * This class is abstract that hosts the values for a media. The value could be
 * {@link PopupImageMediaValue} or {@link PopupChartMediaValue}.
 */
public abstract class PopupMediaValue {
  public enum VALUE_TYPE {
    IMAGE, CHART
  };

  public abstract VALUE_TYPE getType();

  public static PopupMediaValue fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This response cannot be parsed.");
    PopupMediaValue result = null;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("sourceURL".equals(name)) {
        // The first recognised key decides the subclass. A later key of the other kind casts the
        // existing object and throws ClassCastException, for example sourceURL followed by fields.
        // An object with none of these keys makes fromJson return null.
        if (result == null)
          result = new PopupImageMediaValue();
        ((PopupImageMediaValue) result).sourceUrl = parser.getText();
      } else if ("linkURL".equals(name)) {
        if (result == null)
          result = new PopupImageMediaValue();
        ((PopupImageMediaValue) result).linkUrl = parser.getText();
      } else if ("fields".equals(name)) {
        if (result == null)
          result = new PopupChartMediaValue();
        ArrayList<String> fields = new ArrayList<String>();
        // Reads string elements until END_ARRAY, so an empty array gives a zero-length fields
        // array.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          fields.add(parser.getText());
        }
        ((PopupChartMediaValue) result).fields = fields.toArray(new String[0]);
      } else if ("normalizeField".equals(name)) {
        if (result == null)
          result = new PopupChartMediaValue();
        ((PopupChartMediaValue) result).normalizeField = parser.getText();
      } else {
        parser.skipChildren();
      }
    }

    return result;
  }
}
