/*
 * Holds the band ids as the given array itself; they stay null until set.
 */
package com.esri.core.map;

/**
 * How an image service layer asks for its images: the bands to show.
 */
public class ImageServiceParameters {
	private int[] bandIds;

	public ImageServiceParameters() {
	}

	public void setBandIds(int[] bandIds) {
		this.bandIds = bandIds;
	}
}
