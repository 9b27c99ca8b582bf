/*
 * Reads a base map from a Jackson JSON object, keeping only its title and layer list and skipping
 * all other fields. Each parsed layer is flagged as a base layer. After parsing, blank layer
 * titles take the map's title. Any failure comes out as a PortalException.
 */
package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a base map in the portal.
 * 
 */
public class BaseMap {

  protected BaseMap() {
  }

  /**
   * Builds a map with one layer, and that layer shares the map's title.
   */
  protected BaseMap(String title, String url) {
    this.title = title;
    baseMapLayers = new ArrayList<WebMapLayer>();
    WebMapLayer baseMapLayer = new WebMapLayer(title, url);
    baseMapLayers.add(baseMapLayer);
  }

  String title;
  ArrayList<WebMapLayer> baseMapLayers;

  /**
   * Gets the base map title.
   * 
   * @return The title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Gets the base map layers.
   * 
   * @return The base map layers.
   */
  public List<WebMapLayer> getBaseMapLayers() {
    return baseMapLayers;
  }

  public static BaseMap fromJson(JsonParser jsonparser)
      throws PortalException {
    try {
      BaseMap res = new BaseMap();
      // Assumes the parser already sits on the object's start token; each pass reads a field name,
      // then steps onto its value.
      while (jsonparser.nextToken() != JsonToken.END_OBJECT) {
        String txt = jsonparser.getCurrentName();
        jsonparser.nextToken();
        if ("title".equals(txt)) {
          res.title = jsonparser.getText();
        } else if ("baseMapLayers".equals(txt)) {
          // A repeated "baseMapLayers" field replaces the earlier list, and a non-array value
          // leaves an empty list.
          res.baseMapLayers = new ArrayList<WebMapLayer>();
          if (jsonparser.getCurrentToken() == JsonToken.START_ARRAY) {
            // Each step lands on the start of one element, and WebMapLayer.fromJson reads that
            // element.
            while (jsonparser.nextToken() != JsonToken.END_ARRAY) {
              WebMapLayer baseLayer = WebMapLayer.fromJson(jsonparser);
              baseLayer._isBaseLayer = true;
              res.baseMapLayers.add(baseLayer);
            }
          } else {
            jsonparser.skipChildren();
          }
        } else {
          jsonparser.skipChildren();
        }
      }

      // Only layer titles that are non-null but blank, such as "  ", take the map title. A null
      // layer title stays null, and a blank map title changes nothing.
      if (res.title != null && res.title.trim().length() != 0) {
        if (res.baseMapLayers != null && res.baseMapLayers.size() > 0) {
          for (WebMapLayer baseMapLayer : res.baseMapLayers) {
            if (baseMapLayer.title != null
                && baseMapLayer.title.trim().length() == 0) {
              baseMapLayer.title = res.title;
            }
          }
        }
      }

      return res;

    } catch (Exception ex) {
      // Parser and layer errors are all wrapped here, with the original exception kept as the
      // cause.
      throw new PortalException("Unable to construct a BaseMap", ex);
    }
  }  
}
