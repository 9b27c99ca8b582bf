package com.esri.core.internal.c;

import com.esri.core.renderer.Renderer;

/**
 * The drawing info of a layer: its renderer.
 */
public class a {
	private Renderer<?> renderer;

	public Renderer<?> a() {
		return renderer;
	}

	public void a(Renderer<?> renderer) {
		this.renderer = renderer;
	}
}
