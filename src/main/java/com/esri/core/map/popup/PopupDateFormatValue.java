/*
 * Turns a field value into a date and writes it with the pattern of the chosen DATE_FORMAT
 * constant.
 */
package com.esri.core.map.popup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a date field (milliseconds since 1970) in one of the popup date formats.
 */
public class PopupDateFormatValue extends PopupFormatValue {
  /** The popup date formats, named as the upper-cased dateFormat values. */
  public enum DATE_FORMAT {
    SHORTDATE("MM/dd/yyyy"), SHORTDATELE("dd/MM/yyyy"), LONGMONTHDAYYEAR("MMMM dd, yyyy"),
    DAYSHORTMONTHYEAR("dd MMM yyyy"), LONGDATE("EEEE, MMMM dd, yyyy"),
    SHORTDATESHORTTIME("MM/dd/yyyy h:mm a"), SHORTDATELESHORTTIME("dd/MM/yyyy h:mm a"),
    SHORTDATESHORTTIME24("MM/dd/yyyy HH:mm"), SHORTDATELESHORTTIME24("dd/MM/yyyy HH:mm"),
    LONGMONTHYEAR("MMMM yyyy"), SHORTMONTHYEAR("MMM yyyy"), YEAR("yyyy");

    final String pattern;

    DATE_FORMAT(String pattern) {
      this.pattern = pattern;
    }
  }

  final DATE_FORMAT dateFormat;

  public PopupDateFormatValue(DATE_FORMAT dateFormat) {
    this.dateFormat = dateFormat;
  }

  @Override
  public String formattedValue(Object value) throws ParseException {
    if (value == null)
      return null;
    // A Date is used as is, a Number as milliseconds, and any other value by parsing its text as a
    // long, so "86400000" becomes one day after 1970; text that is not a whole number throws
    // NumberFormatException.
    Date date = value instanceof Date ? (Date) value : new Date(value instanceof Number
        ? ((Number) value).longValue() : Long.parseLong(value.toString()));
    // A new SimpleDateFormat is made on each call, in the default locale and time zone, so month
    // names and the day shown follow the device settings.
    return new SimpleDateFormat(dateFormat.pattern).format(date);
  }
}
