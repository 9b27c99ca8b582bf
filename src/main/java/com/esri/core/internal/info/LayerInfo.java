package com.esri.core.internal.info;

import com.esri.core.internal.c.f;

/**
 * The description of one sub-layer of a map service: its name, fields, types and scale range.
 */
public class LayerInfo extends f {
	public double getMinScale() {
		return l();
	}

	public double getMaxScale() {
		return m();
	}
}
