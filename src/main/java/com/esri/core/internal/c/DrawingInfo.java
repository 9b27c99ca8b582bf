/*
 * Wraps the renderer of a layer's drawing info so it can be read, set or replaced on its own.
 */
package com.esri.core.internal.c;

import com.esri.core.renderer.Renderer;

/**
 * The drawing info of a layer: its renderer.
 */
public class DrawingInfo {
	private Renderer<?> renderer;

	public Renderer<?> getRenderer() {
		return renderer;
	}

	public void setRenderer(Renderer<?> renderer) {
		this.renderer = renderer;
	}
}
