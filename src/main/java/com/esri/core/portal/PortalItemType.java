/*
 * Maps each portal item type constant to the display name that PortalItem.fromJson reads from an
 * item's type field. toString returns that name, and fromDisplayName matches against it.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * A portal item type.
 *
 */
public enum PortalItemType {
	
	MapDocument("Map Document"),
	ExplorerMap("Explorer Map"),
	GlobeDocument("Globe Document"),
	SceneDocument("Scene Document"),
	PublishedMap("Published Map"),
	MapPackage("Map Package"),
	GeoprocessingPackage("Geoprocessing Package"),
	LocatorPackage("Locator Package"),
	TilePackage("Tile Package"),
	WindowsMobilePackage("Windows Mobile Package"),
	DesktopApplicationTemplate("Desktop Application Template"),
	MapTemplate("Map Template"),
	CodeSample("Code Sample"),
	GeoprocessingSample("Geoprocessing Sample"),
	Layer("Layer"),
	LayerPackage("Layer Package"),
	ExplorerLayer("Layer Package"),
	DesktopAddIn("Desktop Add In"),
	ExplorerAddIn("Explorer Add In"),
	MapService("Map Service"),
	GeocodingService("Geocoding Service"),
	NetworkAnalysisService("Network Analysis Service"),
	GlobeService("Globe Service"),
	GeoprocessingService("Geoprocessing Service"),
	GeodataService("Geodata Service"),
	ImageService("Image Service"),
	GeometryService("Geometry Service"),
	FeatureService("Feature Service"),
	KML("KML"),
	WMS("WMS"),
	WMTS("WMTS"),
	WebMap("Web Map"),
	WebMappingApplication("Web Mapping Application"),
	MobileApplication("Mobile Application"),
	CodeAttachment("Code Attachment"),
	FeaturedItems("Featured Items"),
	FeatureCollection("Feature Collection"),
	FeatureCollectionTemplate("Feature Collection Template"),
	SymbolSet("Symbol Set"),
	ColorSet("Color Set"),
	CollectionDefinition("Collection Definition"),
	Other("Other");

	/**
	 * Set once by the constructor and returned by toString.
	 */
	String displayName;
	
	private PortalItemType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Case-sensitive exact match; a null or unknown name yields null, which fromJson stores as the
	 * item's type.
	 */
	static PortalItemType fromDisplayName(
			String t) {
		// Answers "Web Map" without building and scanning the set.
		if("Web Map".equals(t)){
			return WebMap;
		}
		EnumSet<PortalItemType> all = EnumSet
				.allOf(PortalItemType.class);
		// EnumSet iterates in declaration order, so "Layer Package", shared by two constants,
		// resolves to LayerPackage.
		for (PortalItemType _e : all) {
			if (_e.toString().equals(t))
				return _e;
		}
		return null;
	}
	
	/**
	 * Final, so lookups always compare against displayName.
	 */
	@Override
	public final String toString() {
		return displayName;
	}

}
