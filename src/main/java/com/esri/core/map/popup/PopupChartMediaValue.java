/*
 * Holds a chart media value, made of a list of field names and a single normalizeField name. It is
 * filled by the setters or by PopupMediaValue.fromJson, and getType always reports
 * VALUE_TYPE.CHART.
 */
package com.esri.core.map.popup;

public class PopupChartMediaValue extends PopupMediaValue {
  String[] fields;

  String normalizeField;

  public String[] getFields() {
    return fields;
  }

  public void setFields(String[] fields) {
    this.fields = fields;
  }

  public String getNormalizeField() {
    return normalizeField;
  }

  public void setNormalizeField(String normalizeField) {
    this.normalizeField = normalizeField;
  }

  @Override
  public VALUE_TYPE getType() {
    return VALUE_TYPE.CHART;
  }
}
