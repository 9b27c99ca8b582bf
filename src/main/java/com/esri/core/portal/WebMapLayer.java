/*
 * Represents one layer entry of a web map and builds it from a JSON stream. fromJson walks the
 * layer object token by token and copies scalar settings into package fields. It maps type strings
 * and numeric mode codes to the nested enums. It also collects pop-up definitions keyed by
 * sub-layer id, the raw layerDefinition JSON, and the feature sets of an embedded feature
 * collection. Most getters return the stored values; the integer-list getters copy into new int
 * arrays, and getTitle derives and caches a title from the URL when none was read.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMapLayer {

	public enum Mode {
		SNAPSHOT, ONDEMAND, SELECTION
	}

	public enum Type {
		ArcGIS, OpenStreetMap, BingMapsAerial, BingMapsRoad, BingMapsAerialWithLabels
	}

	String url;
	/**
	 * Defaults used when the JSON omits visibility or opacity: visible and fully opaque.
	 */
	boolean visible = true;
	float opacity = 1;
	boolean reference;
	String title;
	List<Integer> visibleLayers;
	List<Integer> displayLevels;
	List<Integer> bandIds;
	String itemId;
	String layerId;
	public boolean _isBaseLayer;
    boolean featureCollection;
	Type type = Type.ArcGIS;
	Mode mode = Mode.ONDEMAND;
	ArrayList<FeatureSet> featureSets = new ArrayList<FeatureSet>();
	/**
	 * Raw JSON text of a top-level layerDefinition, kept unparsed.
	 */
	String layerDefinitionOverride = null;
	/**
	 * One JSON string for each layerDefinition found inside the layers of a feature collection.
	 */
	ArrayList<String> layerDefinitions = new ArrayList<String>();
	/**
	 * Null until fromJson finishes; keyed by sub-layer id, or by 0 for a layer-level or feature
	 * collection pop-up.
	 */
	private HashMap<Integer, PopupInfo> popupInfos = null;
	/**
	 * Set once a layers array has an element; a popupInfo read later at layer level or inside a
	 * feature collection clears it again.
	 */
	boolean hasSubLayerIds = false;

	protected WebMapLayer() {
	}

	protected WebMapLayer(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getLayerDefinitionOverride() {
		return layerDefinitionOverride;
	}

	public float getOpacity() {
		return opacity;
	}

	public String getTitle() {
		try {
			if (title == null)
				title = this.url.split("services/")[1].replace("/", "_");
		} catch (Exception e) {
			return this.url;
		}
		return title;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isReference() {
		return reference;
	}

	public int[] getVisibleLayers() {
		// An empty list is reported as null here, while displayLevels and bandIds return an empty
		// array in that case.
		if (visibleLayers == null || visibleLayers.size() == 0)
			return null;

		Integer ids[] = visibleLayers.toArray(new Integer[0]);
		int ret[] = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = ids[i];
		}

		return ret;
	}

	public int[] getDisplayLevels() {
		if (displayLevels == null)
			return null;

		Integer ids[] = displayLevels.toArray(new Integer[0]);
		int ret[] = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = ids[i];
		}
		return ret;
	}

	public int[] getBandIds() {
		if (bandIds == null)
			return null;

		Integer ids[] = bandIds.toArray(new Integer[0]);
		int ret[] = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = ids[i];
		}
		return ret;
	}

	public Mode getMode() {
		return mode;
	}

	public Type getType() {
		return type;
	}

	public Map<Integer, PopupInfo> getAllPopUpInfos() {
		return popupInfos;
	}

	public boolean isFeatureCollection() {
		return featureCollection;
	}

	public ArrayList<FeatureSet> getFeatureSets() {
		return featureSets;
	}

	public ArrayList<String> getLayerDefinitions() {
		return layerDefinitions;
	}

	public boolean hasSubLayerIds() {
		return hasSubLayerIds;
	}

    /**
     * Expects the parser on the layer's START_OBJECT and leaves it on the matching END_OBJECT. Any
     * other current token gives null without consuming input. Exceptions that escape the field
     * handlers are wrapped in PortalException.
     */
    protected static WebMapLayer fromJson(JsonParser parser) throws PortalException {
		try {
			WebMapLayer layer = null;
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				layer = new WebMapLayer();
				// Filled while reading and attached to the layer only after the whole object is
				// read.
				HashMap<Integer, PopupInfo> popupInfos = new HashMap<Integer, PopupInfo>();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
					parser.nextToken();
					if ("url".equals(fieldName)) {
						layer.url = parser.getText();
					} else if ("layers".equals(fieldName)) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							layer.hasSubLayerIds = true;

							PopupInfo popupInfo = null;
							int id = -1;

							// Within a sub-layer, id and popupInfo may come in either order;
							// whichever comes second stores the pair, and a sub-layer lacking
							// either adds nothing. For example, {"popupInfo":{…},"id":3} stores
							// the pop-up under 3.
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String fieldName2 = parser.getCurrentName();
								JsonToken jsonToken2 = parser.nextToken();

								if ("id".equals(fieldName2)) {
									id = parser.getIntValue();

									if (popupInfo != null) {
										popupInfos.put(id, popupInfo);

										popupInfo = null;
										id = -1;
									}
								} else if ("popupInfo".equals(fieldName2)) {
									// A JSON null pop-up is ignored, so that sub-layer gets no
									// entry.
									if (!jsonToken2.equals(JsonToken.VALUE_NULL)) {
										popupInfo = PopupInfo.fromJson(parser);

										if (id != -1) {
											popupInfos.put(id, popupInfo);

											popupInfo = null;
											id = -1;
										}
									}
								} else {
									parser.skipChildren();
								}
							}
						}
					} else if ("popupInfo".equals(fieldName)) {
						// A layer-level pop-up goes under key 0 and marks the layer as having no
						// sub-layers, even if a layers array was read earlier.
						popupInfos.put(0, PopupInfo.fromJson(parser));
						layer.hasSubLayerIds = false;
					} else if ("layerDefinition".equals(fieldName)) {
						final ObjectMapper objMapper = new ObjectMapper();
						// readTree consumes the whole value and leaves the parser on its last
						// token, so the outer loop stays in step.
						final JsonNode treeNode = objMapper.readTree(parser);
						layer.layerDefinitionOverride = treeNode.toString();
					} else if ("visibility".equals(fieldName)) {
						layer.visible = parser.getBooleanValue();
					} else if ("opacity".equals(fieldName)) {
						layer.opacity = parser.getFloatValue();
					} else if ("isReference".equals(fieldName)) {
						layer.reference = parser.getBooleanValue();
					} else if ("title".equals(fieldName)) {
						layer.title = parser.getText();
					} else if ("itemId".equals(fieldName)) {
						layer.itemId = parser.getText();
					} else if ("type".equals(fieldName)) {
						String type;
						type = parser.getText();

						if (type != null) {
							// Each recognised type string also replaces url with the enum
							// constant's name, overwriting a url read earlier; a url field read
							// later overwrites it in turn. Any other string gives Type.ArcGIS and
							// keeps the url.
							if (type.equals("OpenStreetMap")) {
								layer.type = Type.OpenStreetMap;
								layer.url = "OpenStreetMap";
							} else if (type.equals("BingMapsAerial")) {
								layer.type = Type.BingMapsAerial;
								layer.url = "BingMapsAerial";
							} else if (type.equals("BingMapsRoad")) {
								layer.type = Type.BingMapsRoad;
								layer.url = "BingMapsRoad";
							} else if (type.equals("BingMapsHybrid")) {
								layer.type = Type.BingMapsAerialWithLabels;
								layer.url = "BingMapsAerialWithLabels";
							} else
								layer.type = Type.ArcGIS;
						}

					} else if ("mode".equals(fieldName)) {
						// Code 0 gives SNAPSHOT, 1 gives ONDEMAND, and any other integer, such as
						// 2 or -1, gives SELECTION.
						int mode = parser.getIntValue();

						if (mode == 0)
							layer.mode = Mode.SNAPSHOT;
						else if (mode == 1)
							layer.mode = Mode.ONDEMAND;
						else
							layer.mode = Mode.SELECTION;

					} else if ("displayLevels".equals(fieldName)) {
						layer.displayLevels = new ArrayList<Integer>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							try {
								int id = parser.getIntValue();
								layer.displayLevels.add(id);
							} catch (NumberFormatException e) {
							}
						}
					} else if ("visibleLayers".equals(fieldName)) {
						layer.visibleLayers = new ArrayList<Integer>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							try {
								// Ids are read as text and then parsed, so both 3 and "3" are
								// accepted, while text such as "a" is dropped.
								String id = parser.getText();
								layer.visibleLayers.add(Integer.valueOf(id));
							} catch (NumberFormatException e) {
							}
						}
					} else if ("bandIds".equals(fieldName)) {
						layer.bandIds = new ArrayList<Integer>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							try {
								int id = parser.getIntValue();
								layer.bandIds.add(id);
							} catch (NumberFormatException e) {
							}
						}
					} else if ("id".equals(fieldName)) {
						// The layer's own id is kept as text, separate from the integer sub-layer
						// ids used as pop-up keys.
						layer.layerId = parser.getText();
					} else if ("featureCollection".equals(fieldName)) {
						// Set before the value is checked, so the layer counts as a feature
						// collection even when the value is not read as an object.
						layer.featureCollection = true;

						if (!JsonUtils.isObjectStart(parser))
							continue;

						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldName2 = parser.getCurrentName();
							parser.nextToken();
							if (fieldName2.equals("layers")) {
								if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
									while (parser.nextToken() != JsonToken.END_ARRAY) {

										if (JsonUtils.isObjectStart(parser)) {
											while (parser.nextToken() != JsonToken.END_OBJECT) {
												String fieldName3 = parser.getCurrentName();
												parser.nextToken();

												if ("popupInfo".equals(fieldName3)) {
													// Every pop-up in a feature collection goes under
													// key 0, so with several collection layers only the
													// last one read is kept.
													popupInfos.put(0, PopupInfo.fromJson(parser));
													layer.hasSubLayerIds = false;
												} else if ("layerDefinition".equals(fieldName3)) {
													final ObjectMapper objMapper = new ObjectMapper();
													final JsonNode treeNode = objMapper.readTree(parser);
													// Appended in reading order only for collection
													// layers that have a definition, so its indices need
													// not match those of featureSets.
													layer.layerDefinitions.add(treeNode.toString());
												} else if ("featureSet".equals(fieldName3)) {
													layer.featureSets.add(FeatureSet.fromJson(parser, true));
												} else {
													// nextObjectId and any other field: a nested value is skipped whole.
													parser.skipChildren();
												}
											}
										}
									}
								}
							} else {
								parser.skipChildren();
							}
						}

					} else {
						parser.skipChildren();
					}
				}
				// An empty map, not null, when no pop-ups were found.
				layer.popupInfos = popupInfos;
			}
			return layer;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapLayer.", e);
		}
	}

}
