/*
 * Holds the image source and link URLs, set from within the package, and always reports its type
 * as IMAGE.
 */
package com.esri.core.map.popup;

/**
 * The value of an image media: the image's URL and the link it opens.
 */
public class PopupImageMediaValue extends PopupMediaValue {
  String sourceUrl;
  String linkUrl;

  public String getSourceURL() {
    return sourceUrl;
  }

  @Override
  public VALUE_TYPE getType() {
    return VALUE_TYPE.IMAGE;
  }
}
