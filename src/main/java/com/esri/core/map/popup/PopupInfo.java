/*
 * Collects what is needed to show a popup: title, description, display settings for each field,
 * media items and scale limits, plus package-level lookups of fields and feature types taken from
 * a FeatureSource. It is filled either through the public setters or by fromJson, which walks one
 * JSON object and hands each fieldInfos element to PopupFieldInfo.fromJson and each mediaInfos
 * element to PopupMediaInfo.fromJson. Attaching a source with setSource merges its fields and
 * types into the lookup maps and copies its name. isInitialized reports only whether a source is
 * attached, apart from the loaded flag.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.source.FeatureSource;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class hosts the information of a popup. It can be initialized locally
 * by setting its members directly.
 * 
 */
public class PopupInfo {
  FeatureSource source;

  String sourceName;

  String title;

  String description;

  /**
   * Insertion-ordered, so getFieldInfos returns entries in parse or set order. A repeated
   * fieldName replaces the value but keeps its first position.
   */
  HashMap<String, PopupFieldInfo> fieldInfoMap = new LinkedHashMap<String, PopupFieldInfo>();

  boolean showAttachments;

  /**
   * Keyed by Field.getName(); a later field with the same name overwrites the earlier one.
   */
  Map<String, Field> fieldMap = new HashMap<String, Field>();

  /**
   * Keeps feature types in insertion order, keyed by type name. A repeated name keeps its first
   * position but takes the newer value.
   */
  LinkedHashMap<String, FeatureType> featureTypeMap = new LinkedHashMap<String, FeatureType>();

  PopupMediaInfo[] mediaInfos;

  boolean loaded = false;

  /**
   * fromJson does not read either scale, so both stay 0 unless set.
   */
  double minScale;

  double maxScale;

  UserCredentials credentials;

  boolean webMapFeatureCollection;

  public double getMinScale() {
    return minScale;
  }

  public void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }

  public void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Builds a new array on each call, in map order. Changing the array leaves the map alone, but
   * the PopupFieldInfo objects themselves are shared.
   */
  public PopupFieldInfo[] getFieldInfos() {
    return this.fieldInfoMap.values().toArray(new PopupFieldInfo[0]);
  }

  public PopupFieldInfo getFieldInfo(String fieldName) {
    return this.fieldInfoMap.get(fieldName);
  }

  /**
   * Replaces all previous entries instead of merging. A null array throws NullPointerException in
   * the loop, and an info with a null fieldName is stored under the null key.
   */
  public void setFieldInfos(PopupFieldInfo[] fieldInfos) {
    this.fieldInfoMap = new LinkedHashMap<String, PopupFieldInfo>();
    for (PopupFieldInfo fieldInfo : fieldInfos) {
      this.fieldInfoMap.put(fieldInfo.fieldName, fieldInfo);
    }
  }

  public boolean isShowAttachments() {
    return showAttachments;
  }

  public void setShowAttachments(boolean showAttachments) {
    this.showAttachments = showAttachments;
  }

  public PopupMediaInfo[] getMediaInfos() {
    return mediaInfos;
  }

  public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
    this.mediaInfos = mediaInfos;
  }

  /**
   * Returns the live map, so package callers see and can change the same entries.
   */
  final Map<String, Field> getFieldMap() {
    return fieldMap;
  }

  private void setFieldMap(final Map<String, Field> fieldMap) {
    this.fieldMap = fieldMap;
  }

  /**
   * Merges into the existing map, and a null array is ignored.
   */
  private void addFields(final Field[] fields) {

    if (fields != null)
      for (Field f : fields)
        this.fieldMap.put(f.getName(), f);

  }

  final Map<String, FeatureType> getFeatureTypeMap() {
    return featureTypeMap;
  }

  private void setFeatureTypeMap(final LinkedHashMap<String, FeatureType> typesMap) {
    this.featureTypeMap = typesMap;
  }

  private void addFeatureTypes(final FeatureType[] types) {
    if (types != null)
      for (FeatureType f : types)
        this.featureTypeMap.put(f.getName(), f);
  }

  final String getSourceName() {
    return sourceName;
  }

  private void setSourceName(final String sourceName) {
    this.sourceName = sourceName;
  }

  final FeatureSource getSource() {
    return source;
  }

  /**
   * Merges instead of replacing: entries from an earlier source stay unless the new source has a
   * field or type of the same name. Passing null clears only the source and leaves the maps and
   * sourceName as they were, so isInitialized then returns false.
   */
  final void setSource(final FeatureSource dSource) {
    this.source = dSource;
    if (this.source != null) {
      final Field[] fields = source.getFields();
      if (fields != null)
        for (Field f : fields)
          this.fieldMap.put(f.getName(), f);

      final FeatureType[] fTypes = source.getFeatureTypes();
      if (fTypes != null)
        for (FeatureType f : fTypes)
          this.featureTypeMap.put(f.getName(), f);
      this.sourceName = source.getName();
    }
  }

  /**
   * Repeats the merge that setSource does for the source already held. Calling it after setSource
   * only rewrites the same entries with the same values.
   */
  private void populateFromSource() {
    if (this.source != null) {
      final Field[] fields = source.getFields();
      if (fields != null)
        for (Field f : fields)
          this.fieldMap.put(f.getName(), f);

      final FeatureType[] fTypes = source.getFeatureTypes();
      if (fTypes != null)
        for (FeatureType f : fTypes)
          this.featureTypeMap.put(f.getName(), f);
      this.sourceName = source.getName();
    }
  }

  /**
   * Unknown keys, and a fieldInfos or mediaInfos that is JSON null, fall through to skipChildren.
   * The result has no source attached, so isInitialized is false until setSource is called.
   */
  public static PopupInfo fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This response cannot be parsed.");
    PopupInfo result = new PopupInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      // token is the value after the key, and the null checks below test it.
      JsonToken token = parser.nextToken();
      if ("title".equals(name)) {
        result.title = parser.getText();
      } else if ("description".equals(name)) {
        // Unlike title, a JSON null description becomes Java null instead of being read as text.
        result.description = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("fieldInfos".equals(name) && !token.equals(JsonToken.VALUE_NULL)) {
        // Each nextToken lands on the next element's start. PopupFieldInfo.fromJson leaves the
        // parser on that element's END_OBJECT, so the following nextToken reaches either another
        // element or the array's END_ARRAY.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          PopupFieldInfo info = PopupFieldInfo.fromJson(parser);
          result.fieldInfoMap.put(info.fieldName, info);
        }
      } else if ("showAttachments".equals(name)) {
        result.showAttachments = parser.getBooleanValue();
      } else if ("mediaInfos".equals(name) && !token.equals(JsonToken.VALUE_NULL)) {
        ArrayList<PopupMediaInfo> mediaInfos = new ArrayList<PopupMediaInfo>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          mediaInfos.add(PopupMediaInfo.fromJson(parser));
        }
        // An empty mediaInfos array yields a zero-length array, while a missing or null key leaves
        // mediaInfos null.
        result.mediaInfos = mediaInfos.toArray(new PopupMediaInfo[0]);
      } else {
        parser.skipChildren();
      }
    }
    return result;
  }

  final boolean isLoaded() {
    return loaded;
  }

  final void setLoaded(final boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isInitialized() {
    return this.source != null;
  }
}
