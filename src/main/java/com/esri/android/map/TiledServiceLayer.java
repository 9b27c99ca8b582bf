package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * A special type of <code>TiledLayer</code> that is associated with a map
 * service.
 * 
 */
public abstract class TiledServiceLayer extends TiledLayer {

/**
	 * Contains information on the layout of a tile bundle. This is a static
	 * descriptor of the major geometry and resolution of the tiled map service
	 * 
	 */
	public static class TileInfo {
		Point origin;
		double[] scales;
		double[] resolutions;
		int levels;
		int dpi;
		int tileWidth;
		int tileHeight;

		/**
		 * Constructs a new TileInfo
		 * 
		 * @param origin
		 * @param scales
		 * @param resolutions
		 * @param levels
		 * @param dpi
		 * @param tileWidth
		 * @param tileHeight
		 */
		public TileInfo(Point origin, double[] scales, double[] resolutions,
				int levels, int dpi, int tileWidth, int tileHeight) {
			this.origin = origin;
			this.scales = scales;
			this.resolutions = resolutions;
			this.levels = levels;
			this.dpi = dpi;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

		/**
		 * Gets origin in the spatial reference of the layer from which the tile
		 * bundle is saved.
		 * 
		 * @return
		 */
		public Point getOrigin() {
			return origin;
		}

		/**
		 * Gets scales of the cached Tile levels.
		 * 
		 * @return
		 */
		public double[] getScales() {
			// The stored array itself is returned, so writing into it changes this TileInfo and
			// anything that reads it later.
			return scales;
		}

		/**
		 * Gets resolutions of the cached tile levels
		 * 
		 * @return
		 */
		public double[] getResolutions() {
			return resolutions;
		}

		/**
		 * Gets the number of dots per inch (DPI).
		 * 
		 * @return
		 */
		public int getDPI() {
			return dpi;
		}

		/**
		 * Gets number of levels of cached tile bundle.
		 * 
		 * @return
		 */
		public int getLevels() {
			return levels;
		}

		/**
		 * Gets tile width in pixels.
		 * 
		 * @return
		 */
		public int getTileWidth() {
			return tileWidth;
		}

		/**
		 * Gets tile height in pixels.
		 * 
		 * @return
		 */
		public int getTileHeight() {
			return tileHeight;
		}
	}
	
	/**
	 * List of tiles requested but not yet returned.
	 */
	protected final ConcurrentHashMap<String, Future<?>> pending=new ConcurrentHashMap<String, Future<?>>();
	protected boolean isBingMap=false;
	
	TileInfo tileInfo;

	public TiledServiceLayer(String id) {
		super(id,true);
	}
	
	@Override
	protected long create(){
		return nativeCreateLayer();
	}

	/**
	 * Gets tiling information.
	 * 
	 * @return tiling information
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}
	
	/**
	 * Sets tiling information to the layer.
	 * 
	 * @param tileInfo
	 */
	protected void setTileInfo(TileInfo tileInfo) {
		this.tileInfo = tileInfo;
	}
	
	/**
	 * Does nothing while nativeHandle is 0, so a path set before the native layer exists is not
	 * kept.
	 */
	final void setCachePath(final String cachePath) {
		if (nativeHandle != 0) {
			nativeSetCachePath(nativeHandle, cachePath);
		}
	}

	/**
	 * A template function implemented by map service layer to fetch a tile.
	 * 
	 * @param level
	 *            Tiling level
	 * @param col
	 *            x position
	 * @param row
	 *            y position
	 * @return Tile Bitmap in a byte array
	 */
	protected abstract byte[] getTile(int level, int col, int row) throws Exception;
	
	@Override
	protected void initLayer() {
		// Stays false, and the layer reports failure, when there is no default spatial reference
		// or the full extent is null or empty.
		boolean valid = false;
		final SpatialReference sr = this.getDefaultSpatialReference();

		if (sr != null) {
			final int wkid = sr.getID();
			final String wkt = sr.getText();
			final Envelope fullEnv = this.getFullExtent();
			if (fullEnv != null && !fullEnv.isEmpty()) {
				// tileInfo and its origin must be set by this point; they are read without a null
				// check.
				valid = nativeInitialize(getID(),
						wkid,
						wkt,
						tileInfo.origin.getX(),
						tileInfo.origin.getY(),
						fullEnv.getXMin(),
						fullEnv.getYMin(),
						fullEnv.getXMax(),
						fullEnv.getYMax(),
						tileInfo.getScales(),
						tileInfo.getResolutions(),
						tileInfo.getLevels(),
						tileInfo.getDPI(),
						tileInfo.getTileWidth(),
						tileInfo.getTileHeight());
			}
		}

		if (valid) {
			changeStatus(STATUS.INITIALIZED);
		} else {
			// Bing layers report a different failure code from other tiled layers.
			if(isBingMap){
				changeStatus(STATUS.fromInt(-1005));
			} else {
				changeStatus(STATUS.fromInt(-1001));
			}
		}
	}
	
	/**
	 * At most one request per key is in flight; a repeat call while the key is pending does
	 * nothing. A rejected submission adds no pending entry, so a later call can try again.
	 */
	protected void requestTile(final int level, final int col, final int row) {
		final String key = createTileKey(level, col, row);
		if (!pending.containsKey(key)) {
			try {
				FutureTask<Object> future = new FutureTask<Object>(new Runnable() {
					@Override
					public final void run() {
						// The listener and callback are built when the task runs, so they take the
						// URL hash current at that moment, while the key keeps the hash from
						// request time.
						TileTaskListener<byte[]> taskListener = new TileTaskListener<byte[]>(
								key, new TileCallback<byte[]>(getUrlHashCode(), level,
										col, row));
						try {
							final byte[] bytes = getTile(level, col, row);
							// Status 1 is the only value onCompletion treats as success.
							taskListener.onCompletion((short) 1, bytes);
						} catch (Throwable e) {
							taskListener.onError(e);
						}
					}
				}, null);
				// Registering the future lets cancelRequest and cancelPendingTasks interrupt it. It is
				// registered before it runs, so a fetch that ends at once still removes its entry.
				pending.put(key, future);
				getPoolExecutor().execute(future);
			} catch (RejectedExecutionException e) {
				// the tile is not requested
				pending.remove(key);
			}
		}
	}

	/**
	 * Stops the loading of a tile.
	 * 
	 * @param level
	 *            Tiling level
	 * @param col
	 *            x position
	 * @param row
	 *            y position
	 * 
	 */
	protected void cancelRequest(final int level, final int col, final int row) {
		String key = createTileKey(level, col, row);
		Future<?> future = pending.get(key);
		if (future != null) {
			try {
				// cancel(true) interrupts a running fetch; TileCallback then stores an empty tile
				// or drops the result.
				future.cancel(true);
			} catch (NullPointerException e) {
			}
		}
		// An empty tile is stored even when nothing was pending, so the position is always settled
		// after a cancel.
		setTile(level, col, row, new byte[0]);
		pending.remove(key);

	}

	@Override
	public void recycle() {
		cancelPendingTasks();
		super.recycle();
	}

	/**
	 * 
	 * Cancel all tile loading tasks
	 * 
	 */
	protected void cancelPendingTasks() {
		if (!pending.isEmpty()) {
			Iterator<Entry<String, Future<?>>> it = pending.entrySet().iterator();
			while (it.hasNext()) {
				Future<?> future = it.next().getValue();
				if (future != null) {
					try {
						future.cancel(true);
					} catch (Exception e) {
					}
				}
			}
			// The iterator of a ConcurrentHashMap does not fail when tasks remove their own
			// entries meanwhile; clear then drops whatever is left.
			pending.clear();
			Log.i("ArcGIS.ThreadPool", "cancelPendingTasks...");
		}
	}
	
	final void setTile(final int level, final int col, final int row,
			final byte[] bytes) {
		// bytes must not be null; an empty array marks a tile with no image.
		if (nativeHandle != 0) {
			nativeSetTile(getID(), level, col, row, bytes, bytes.length);
		}
	}
	
	private String createTileKey(int level, int col, int row) {
		// For URL hash 12345, level 3, column 5, row 7 the key is "12345,3.5.7". The separators
		// keep level 1 column 23 apart from level 12 column 3.
		return "" + getUrlHashCode()+","+level + "." + col + "." + row;
	}

	/**
	 * Removes the pending entry on both success and error before forwarding, so the same tile can
	 * be requested again afterwards.
	 */
	final class TileTaskListener<V> implements TaskListener<V> {

		private final String urlToken;
		private final CallbackListener<V> callback;

		public TileTaskListener(final String urlToken,
				final CallbackListener<V> callback) {
			this.urlToken = urlToken;
			this.callback = callback;
		}

		@Override
		public final void onError(final Throwable e) {
			pending.remove(urlToken);
			callback.onError(e);
		}

		@Override
		public final void onCompletion(final short status, final V result) {
			pending.remove(urlToken);
			String msg = null;
			// A key made under an earlier URL hash means the URL changed since the request; the
			// result is dropped and no callback runs.
			if(!urlToken.startsWith(getUrlHashCode() + ",")){
				msg = "XXXXX" + urlToken+" - Wrong URL, expecting  = "+getUrlHashCode();
			} else {			
				if(status == 1){
					msg = "<<<<<" + urlToken;
					callback.onCallback(result);
				} else {
					msg = "XXXXX" + urlToken;
					// With a null error, TileCallback.onError takes its last branch and stores an
					// empty tile.
					callback.onError(null);
				}
			}
		}
	}

	/**
	 * Every failure except OutOfMemoryError stores an empty tile, so the position does not stay
	 * waiting; out of memory leads to a retry instead.
	 */
	final class TileCallback<T> implements CallbackListener<T> {

		private final int level;
		private final int row;
		private final int col;
		private int urlHashCode;

		public TileCallback(final int urlHashCode, final int level, final int col, final int row) {
			this.urlHashCode=urlHashCode;
			this.level = level;
			this.row = row;
			this.col = col;
		}

		@Override
		public final void onError(final Throwable e) {
			// cancel(true) in cancelRequest and cancelPendingTasks interrupts the worker and ends
			// here; an empty tile settles the position.
			if (e instanceof InterruptedException
					|| e instanceof InterruptedIOException) {
				setTile(level, col, row, new byte[0]);
			} else {
				if (e instanceof EsriServiceException) {
					setTile(level, col, row, new byte[0]);
					Log.w("ArcGIS.TileCache", "EsriServiceException:" + level + ","
							+ col + "," + row + ":" + e.getMessage()
							+ " Response Code=:"
							+ ((EsriServiceException) e).getCode());
				} else if (e instanceof OutOfMemoryError) {
					Log.e("ArcGIS.TileCache", "XXX out of memory:"
							+ level + "," + col + "," + row, e);
					// Retrying rather than storing an empty tile keeps the tile from staying blank
					// after a passing memory shortage.
					retryTile();
				} else {
					setTile(level, col, row, new byte[0]);
					Log.e("ArcGIS.TileCache", "Exception occur:"
							+ level + "," + col + "," + row, e);
				}
			}

		}

		/**
		 * Request for the same tile again, unless the current thread is
		 * interrupted.
		 */
		private void retryTile() {
			// cancel(true) leaves the worker thread interrupted, so no new request is made for a
			// cancelled tile.
			if (Thread.currentThread().isInterrupted()) {
				String msg = "XXX redirecting, thread interrupted:"
						+ level + "," + col + "," + row;
			} else {
				TiledServiceLayer.this.requestTile(level, col, row);
			}
		}

		@Override
		public final void onCallback(T result) {
			// A result reaching an interrupted thread is discarded, and a null result stores
			// nothing.
			if (Thread.currentThread().isInterrupted()) {
				String msg = "XXXXX" + urlHashCode + "," + level + "," + col + "," + row
						+ " onCallback";
			} else if (result != null) {
				try {
					setTile(level, col, row, (byte[]) result);
				} catch (OutOfMemoryError e) {
					retryTile();
				}
			}
		}
	}
	
	native long nativeCreateLayer();

	native boolean nativeInitialize(long nId, int wkid, String wkt,
			double oX, double oY, double fXMin, double fYMin, double fXMax,
			double fYMax, double[] scales, double[] resolutions, int nLev,
			int dpi, int tileW, int tileH);

	native void nativeSetCachePath(long nId, String cachePath);

	native void nativeSetTile(long nId, int level, int col, int row,
			byte[] bytes, int size);

}
