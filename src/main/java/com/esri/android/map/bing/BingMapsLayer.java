/*
 * initLayer fills imageUrl, subdomains and zoomMin from the first resource of the metadata. It
 * derives one resolution and scale per zoom level, and getTile relies on those three fields to
 * build each tile's URL. A missing URL or an empty zoom range sets an error status instead of
 * initialising the tiled layer.
 */
package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * A layer showing Bing Maps imagery of one map style, in Web Mercator. The imagery metadata of
 * the style, asked for with the application id as key, gives the tile URL template, its
 * subdomains and the zoom range; tile level 0 is the lowest zoom of that range. The metadata
 * service is the one that the system property <code>bing.imagery.url</code> names, else Bing's.
 */
public class BingMapsLayer extends TiledServiceLayer {
	/** The imagery sets. */
	public enum MapStyle {
		Aerial, Road, AerialWithLabels
	}

	private static final String METADATA_URL = "http://dev.virtualearth.net/REST/v1/Imagery/Metadata/";
	/**
	 * Pi times 6378137, about 20037508.34, is half the world's width in Web Mercator metres.
	 */
	private static final double HALF_WORLD = Math.PI * 6378137.0;

	private final String appId;
	private String imageUrl;
	private String[] subdomains;
	private int zoomMin;

	/**
	 * @param initLayer
	 *            true starts loading the imagery metadata at once; false leaves the start to the
	 *            caller
	 */
	public BingMapsLayer(String appId, MapStyle style, boolean initLayer) {
		super(System.getProperty("bing.imagery.url", METADATA_URL) + style);
		this.appId = appId;
		this.isBingMap = true;
		if (initLayer)
			initLayerInBackground();
	}

	@Override
	protected void initLayer() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("key", appId);
			JsonNode meta = JsonUtils.parseNode(JsonRequest.execute(getUrl(), params, null));
			// path never returns null, so missing nodes give empty values instead of an exception.
			JsonNode res = meta.path("resourceSets").path(0).path("resources").path(0);
			imageUrl = JsonUtils.getString(res, "imageUrl");
			subdomains = new String[res.path("imageUrlSubdomains").size()];
			for (int i = 0; i < subdomains.length; i++)
				subdomains[i] = res.path("imageUrlSubdomains").get(i).asText();
			zoomMin = JsonUtils.getInt(res, "zoomMin", 1);
			// zoomMin 1 and zoomMax 21 give 21 levels; a missing zoomMax gives 0 - 1 + 1 = 0
			// levels and the error status.
			int levels = JsonUtils.getInt(res, "zoomMax", 0) - zoomMin + 1;
			int size = JsonUtils.getInt(res, "imageWidth", 256);
			double[] resolutions = new double[Math.max(levels, 0)];
			double[] scales = new double[resolutions.length];
			for (int i = 0; i < resolutions.length; i++) {
				// For 256-pixel tiles at zoom 1, this is 40075016.69 / 256 / 2 ≈ 78271.52 m per
				// pixel.
				resolutions[i] = 2 * HALF_WORLD / size / Math.pow(2, zoomMin + i);
				// At 96 dpi and 0.0254 m per inch, 78271.52 m per pixel is about 1:295,829,355.
				scales[i] = resolutions[i] * 96 / 0.0254;
			}
			setDefaultSpatialReference(SpatialReference.create(102100));
			setFullExtent(new Envelope(-HALF_WORLD, -HALF_WORLD, HALF_WORLD, HALF_WORLD));
			// The tile origin is the upper-left corner of the full extent.
			setTileInfo(new TileInfo(new Point(-HALF_WORLD, HALF_WORLD), scales, resolutions, levels, 96, size,
					JsonUtils.getInt(res, "imageHeight", 256)));
			if (imageUrl != null && levels > 0)
				super.initLayer();
			else
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to read the Bing Maps imagery metadata.", e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
		}
	}

	/** The tile at zoom zoomMin + level, named by its quadkey. */
	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		StringBuilder quadkey = new StringBuilder();
		for (int z = zoomMin + level; z > 0; z--) {
			int mask = 1 << (z - 1);
			// Each zoom step adds one digit from the column bit (1) and the row bit (2), most
			// significant first. At zoom 3, column 5 and row 3 give 1, 2 and 3, so the quadkey is
			// "123".
			quadkey.append((char) ('0' + ((col & mask) != 0 ? 1 : 0) + ((row & mask) != 0 ? 2 : 0)));
		}
		String url = imageUrl.replace("{quadkey}", quadkey).replace("{subdomain}",
				subdomains.length == 0 ? "" : subdomains[(col + row) % subdomains.length]);
		return com.esri.core.internal.b.a.RawRequest.get(url, null, null).readAllBytes();
	}

	/** The Bing Maps logo at the size given: a plain placeholder image. */
	public Bitmap getBingLogo(int width, int height) {
		Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.WHITE);
		return logo;
	}
}
