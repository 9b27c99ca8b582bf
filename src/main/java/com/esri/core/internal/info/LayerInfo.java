package com.esri.core.internal.info;

import com.esri.core.internal.c.FeatureLayerInfo;

/**
 * The description of one sub-layer of a map service: its name, fields, types and scale range.
 */
public class LayerInfo extends FeatureLayerInfo {
}
