/*
 * Lets tiled layers find the current level from the tiling information that subclasses return from
 * getTileInfo. Cached tiles are cleared through the native layer. Brightness, contrast and gamma
 * default to 0, 0 and 1 and are only stored.
 */
package com.esri.android.map;

/**
 * Base class of the layers drawn from image tiles: the tiles of a level cover
 * the map in a grid, one level per resolution.
 */
public abstract class TiledLayer extends Layer {
	private float brightness = 0f;

	private float contrast = 0f;

	private float gamma = 1f;

	/**
	 * @param id
	 *            - URL of the tiles
	 * @param init
	 *            - creates the native layer if true
	 */
	protected TiledLayer(String id, boolean init) {
		super(init);
		// A null id leaves the url unset.
		if (id != null)
			setUrl(id);
	}

	public abstract TiledServiceLayer.TileInfo getTileInfo();

	/**
	 * Drops the tiles held for the layer, so that they are fetched again.
	 */
	public void clearTiles() {
		// Does nothing while no native layer exists.
		if (nativeHandle != 0)
			nativeClearTiles(nativeHandle);
	}

	/**
	 * @return the level whose resolution is nearest the map's, or -1 if the
	 *         layer is not on a map or has no tiling information
	 */
	public int getCurrentLevel() {
		TiledServiceLayer.TileInfo info = getTileInfo();
		double resolution = getResolution();
		int level = -1;
		if (info != null && info.getResolutions() != null && !Double.isNaN(resolution)) {
			double[] resolutions = info.getResolutions();
			for (int i = 0; i < resolutions.length; i++) {
				// Keeps the level closest to the map's resolution, and on a tie the earlier one.
				// For example, resolutions 156543, 78271 and 39135 against a map resolution of
				// 50000 are 106543, 28271 and 10865 away, giving level 2.
				if (level < 0 || Math.abs(resolutions[i] - resolution) < Math.abs(resolutions[level] - resolution))
					level = i;
			}
		}
		return level;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public float getContrast() {
		return contrast;
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
	}

	public float getGamma() {
		return gamma;
	}

	public void setGamma(float gamma) {
		this.gamma = gamma;
	}

	native void nativeClearTiles(long handle);
}
