package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.text.ParseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *
 * This class hosts the date/number display format of the associated
 * {@link PopupFieldInfo}.
 */
public abstract class PopupFormatValue {
  /**
   * Gives the formatted value based on its number/date format.
   *
   * @param value
   *          the value of a field in the associated graphic.
   * @return the formatted value as String.
   */
  public abstract String formattedValue(Object value) throws ParseException;

  /**
   * Returns null when none of dateFormat, places or digitSeparator appear in the object.
   */
  public static PopupFormatValue fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This response cannot be parsed.");
    PopupFormatValue result = null;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("dateFormat".equals(name)) {
        // The value is upper-cased to match DATE_FORMAT constant names, and an unknown name makes
        // valueOf throw IllegalArgumentException. This replaces any number format built by earlier
        // keys.
        result = new PopupDateFormatValue(
            PopupDateFormatValue.DATE_FORMAT.valueOf(parser.getText().toUpperCase()));
      } else if ("places".equals(name)) {
        // places and digitSeparator share one number format, created by whichever of them comes
        // first. After a dateFormat they are ignored, so the date format wins in either order.
        if (result == null)
          result = new PopupNumberFormatValue();
        if (result instanceof PopupNumberFormatValue)
          ((PopupNumberFormatValue) result).setPlaces(parser.getIntValue());
      } else if ("digitSeparator".equals(name)) {
        if (result == null)
          result = new PopupNumberFormatValue();
        if (result instanceof PopupNumberFormatValue)
          ((PopupNumberFormatValue) result)
              .setDigitSeparator(parser.getBooleanValue());
      } else {
        parser.skipChildren();
      }
    }
    return result;
  }
}
