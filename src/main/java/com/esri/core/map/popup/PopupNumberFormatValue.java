/*
 * Formats a value with the default locale's number format, set for grouping and a fixed count of
 * decimals.
 */
package com.esri.core.map.popup;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Shows a number field with a number of decimal places, with or without digit separators.
 */
public class PopupNumberFormatValue extends PopupFormatValue {
  int places = -1;
  boolean digitSeparator;

  void setPlaces(int places) {
    this.places = places;
  }

  void setDigitSeparator(boolean digitSeparator) {
    this.digitSeparator = digitSeparator;
  }

  @Override
  public String formattedValue(Object value) throws ParseException {
    if (value == null)
      return null;
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(digitSeparator);
    // places stays -1 until set, which keeps the format's own decimal limits; with places 2 and
    // separators on, 1234.5 prints as 1,234.50 in an English locale.
    if (places >= 0) {
      format.setMinimumFractionDigits(places);
      format.setMaximumFractionDigits(places);
    }
    // Text is first parsed with the same locale format, which throws ParseException when it does
    // not start with a number.
    return format.format(value instanceof Number ? value : format.parse(value.toString()));
  }
}
