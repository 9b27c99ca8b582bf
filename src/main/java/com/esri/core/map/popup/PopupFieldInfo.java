/*
 * Describes how one attribute field appears in a popup: its label, tooltip, visibility,
 * editability and an optional number or date format. Instances are built either through the
 * setters or by fromJson, which reads one JSON object from a streaming parser. PopupInfo.fromJson
 * calls it once for each element of a fieldInfos array and keys the result by fieldName.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *
 * This class hosts the field information display format of the associated
 * {@link PopupInfo}.
 */
public class PopupFieldInfo {
  String tooltip;

  String fieldName;

  String label;

  PopupFormatValue format;

  /**
   * Stays false when the JSON has no visible key; the same holds for editable and isEditable.
   */
  boolean visible;

  boolean editable;

  String stringFieldOption;

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public PopupFormatValue getFormat() {
    return format;
  }

  public void setFormat(PopupFormatValue format) {
    this.format = format;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  /**
   * Expects the parser on the object's start token and returns with it on the matching END_OBJECT,
   * so a caller looping over an array can advance straight to the next element.
   */
  public static PopupFieldInfo fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This response cannot be parsed.");
    PopupFieldInfo result = new PopupFieldInfo();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      // Steps from the key onto its value token, which the matching branch below reads.
      JsonToken token = parser.nextToken();
      if ("fieldName".equals(name)) {
        result.fieldName = parser.getText();
      } else if ("label".equals(name)) {
        result.label = parser.getText();
      } else if ("format".equals(name) && !token.equals(JsonToken.VALUE_NULL)) {
        result.format = PopupFormatValue.fromJson(parser);
      } else if ("visible".equals(name)) {
        result.visible = parser.getBooleanValue();
      } else if ("isEditable".equals(name)) {
        result.editable = parser.getBooleanValue();
      } else if ("tooltip".equals(name)) {
        result.tooltip = parser.getText();
      } else if ("stringFieldOption".equals(name)) {
        result.stringFieldOption = parser.getText();
      } else {
        // skipChildren jumps past a nested object or array under an unknown key so the loop stays
        // aligned, and does nothing for a scalar value.
        parser.skipChildren();
      }

    }

    return result;
  }
}
