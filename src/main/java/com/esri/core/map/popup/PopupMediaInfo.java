/*
 * Describes one media item of a popup: its title, its caption, a MEDIA_TYPE (an image or one of
 * four chart kinds) and a PopupMediaValue holding its data. fromJson reads one JSON object, maps
 * the type string onto MEDIA_TYPE and passes the value object to PopupMediaValue.fromJson.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *
 * This class hosts the information of a media that is part of the
 * {@link PopupInfo}.
 */
public class PopupMediaInfo {
  public enum MEDIA_TYPE {
    IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART
  }

  String title;

  String caption;

  PopupMediaValue value;

  MEDIA_TYPE type;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public MEDIA_TYPE getType() {
    return type;
  }

  public void setType(MEDIA_TYPE type) {
    this.type = type;
  }

  public PopupMediaValue getValue() {
    return value;
  }

  public void setValue(PopupMediaValue value) {
    this.value = value;
  }

  public static PopupMediaInfo fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This response cannot be parsed.");
    PopupMediaInfo result = new PopupMediaInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("title".equals(name)) {
        result.title = parser.getText();
      } else if ("caption".equals(name)) {
        result.caption = parser.getText();
      } else if ("type".equals(name)) {
        // The text is upper-cased before lookup, so "piechart" and "PieChart" both give PIECHART.
        // Any other name makes valueOf throw IllegalArgumentException, which ends the whole parse.
        String type = parser.getText();
        if (type != null)
          result.type = MEDIA_TYPE.valueOf(type.toUpperCase());
      } else if ("value".equals(name)) {
        // The value's subclass is chosen from the value's own keys, not from the type read above.
        result.value = PopupMediaValue.fromJson(parser);
      } else {
        parser.skipChildren();
      }
    }
    return result;
  }
}
