/*
 * Sets a popup's package-level state from outside its JSON: its credentials, its feature
 * collection flag and the source it reads names, fields and types from.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.c.FeatureLayerInfo;
import com.esri.core.internal.source.FeatureSource;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

/**
 * Sets the parts of a popup that come from its layer rather than from its JSON.
 */
public final class PopupInfoUtil {
	private PopupInfoUtil() {
	}

	public static void setCredential(PopupInfo popupInfo, UserCredentials credentials) {
		popupInfo.credentials = credentials;
	}

	public static void setWebMapFeatureCollection(PopupInfo popupInfo, boolean featureCollection) {
		popupInfo.webMapFeatureCollection = featureCollection;
	}

	public static boolean isWebMapFeatureCollection(PopupInfo popupInfo) {
		return popupInfo.webMapFeatureCollection;
	}

	/**
	 * Takes the name, fields and feature types of the layer's description (null: none) as the
	 * popup's source.
	 */
	public static void setLayer(PopupInfo popupInfo, final FeatureLayerInfo layer) {
		// The source asks the layer on every call rather than copying its values, so later changes
		// to the layer's description show in the popup; a null layer clears the source.
		popupInfo.setSource(layer == null ? null : new FeatureSource() {
			@Override
			public String getName() {
				return layer.getName();
			}

			@Override
			public Field[] getFields() {
				return layer.getFields();
			}

			@Override
			public FeatureType[] getFeatureTypes() {
				return layer.getTypes();
			}
		});
	}
}
