/*
 * Hosts a native map engine inside an OpenGL surface view and drives it through the long handle
 * nativeMap, which is 0 whenever no native map exists. View operations such as pan, zoom,
 * rotation, resolution and anchor go straight to native calls, mostly only while nativeMap is
 * non-zero and status is 1, and most then run the view listener. The EGL context factory resumes
 * the native map when a GL context is created and pauses it before the context is destroyed;
 * release, queued from finalize, zeroes the handle, cancels a pending loader, recycles layers and
 * frees the native map. Off-screen rendering is a hand-off through renderState: renderToBitmap
 * records a request and forces a redraw, and onDrawFrame on the GL thread renders into the shared
 * bitmap. The layers list mirrors the native layer order and hands the map's handler and this
 * surface to each added layer.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.util.AppStorage;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.ResourceHelper;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
	interface SizeChangedListener {
		public void onMapSurfaceSizeChanged();
	}

	/**
	 * EGL attribute key for the client API version; EglContextFactory pairs it with 2 to ask for
	 * an OpenGL ES 2 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	static {
		// The shared Layer.nativeLoaded flag is set before loading, so the libraries are loaded
		// once per process. The first of the five support libraries that fails skips the rest of
		// them and is ignored, while GLMapCore is loaded outside the try, so its failure escapes
		// class initialization.
		if(!Layer.nativeLoaded) {
			Layer.nativeLoaded = true;
			try {
				System.loadLibrary("Geometry");
				System.loadLibrary("SQLite");
				System.loadLibrary("Skia");
				System.loadLibrary("Tess");
				System.loadLibrary("Xml");
				
			} catch (UnsatisfiedLinkError e) {
			}
			System.loadLibrary("GLMapCore");
		}
		
	}
	
	/**
	 * Created in initialize and registered with the view; volatile so other threads see the
	 * assignment.
	 */
	volatile EglContextFactory contextFactory;

	/**
	 * Returns the handle stored in nativeMap; the other native methods take that handle, and most
	 * callers here check that it is non-zero first.
	 */
	private native long nativeMapCreate(String cachePath, int width,
			int height, float xdpi, int osVersion);

	private native void nativeMapRelease(long handle);

	private native void nativeMapSetup(long handle, int width, int height);

	private native void nativeMapRender(long handle);

	/**
	 * Renders one frame into the given bitmap at the given offset; only onDrawFrame calls it, for
	 * an off-screen request.
	 */
	private native boolean nativeMapRenderToFile(long handle, float offsetX,
			float offsetY, Bitmap bitmap);

	private native void nativeMapPause(long handle, boolean pause);

	private native void nativeMapUnPause(long handle);

	private native void nativeMapPan(long handle, float offsetX, float offsetY);

	private native double nativeMapGetScale(long handle);

	private native void nativeMapSetScale(long handle, double scale);

	/**
	 * Callers accept the result only when it has exactly two values, x then y.
	 */
	native float[] nativeMapToScreenPoint(long nativeHandle, double x, double y);

	native double[] nativeMapToMapPoint(long nativeHandle, float x, float y);

	native void nativeMapSetMapAnchor(long handle, double x, double y);

	private native void nativeMapSetResolution(long handle, double resolution);

	private native void nativeMapSetResolutionAt(long handle,
			double resolution, float anchorX, float anchorY);

	private native void nativeMapZoom(long handle, double zoomPercent);

	private native void nativeMapZoomAt(long handle, double zoomPercent, float x, float y);

	private native double nativeMapGetResolution(long handle);

	native boolean nativeMapSetMaxExtent(long handle, double xmin,
			double ymin, double xmax, double ymax);

	/**
	 * Four values, read as xmin, ymin, xmax, ymax by getMaxExtent.
	 */
	native double[] nativeMapGetMaxExtent(long handle);

	native double[] nativeMapGetMapAnchor(long handle);

	/**
	 * Two strings, a wkid then a well-known text, as parsed by getSpatialReference.
	 */
	native String[] nativeMapGetSpatialReference(long handle);

	native int nativeMapAddLayer(long mapHandle, long layerHandle,
			int index);

	native void nativeMapRemoveLayerAtIndex(long mapHandle,
			long layerHandle, int index);

	native void nativeMapSetOrientationAt(long nativeHandle, double angle,
			float x, float y);

	native double nativeMapGetOrientation(long nativeHandle);

	native void nativeMapSetOrientation(long nativeHandle, double orientation);

	native void nativeSetMinResolution(long handle, double minResolution);

	native void nativeSetMaxResolution(long handle, double maxResolution);

	native double nativeGetMinResolution(long handle);

	native double nativeGetMaxResolution(long handle);

	/**
	 * start and end are RGBA component arrays built by setBackground.
	 */
	native void nativeSetBackground(long handle, int[] start, int[] end,
			float angle, float position);

	native boolean nativeSetSpatialReference(long mapHandle,
			int wkid, String wkt, double xmin, double ymin, double xmax,
			double ymax);

	native void nativeForceRedraw(long nativeHandle);
	/**
	 * The color argument arrives with red and blue swapped, as built by createSwatch and
	 * createSwatches.
	 */
	native void nativeCreateGraphicImage(long nativeMap, String symbolJson, int color, Bitmap bitmap, byte[] shape);
	native void nativeCreateGraphicImages(long nativeMap,  int count,String[] symbolJson, Object[] shapes, int width, int height, int color, Bitmap[] bitmap);
	native void nativeMapSetExtent(long handle, double minx, double miny, double maxx, double maxy);
	native double[] nativeQueryExtent(long handle);

	native long nativeGetGPSLayer(long nativeHandle);
	/**
	 * Returns a handle that must be given back to nativeUnlock; lock and unlock wrap this pair.
	 */
	native long nativeLock(long nativeHandle);
	native long nativeUnlock(long nativeHandle);
	native int nativeMapGetLayerCount(long nativeHandle);
	/**
	 * Set to 0 by release and recreated by resume; volatile so the GL thread and UI thread see the
	 * same value.
	 */
	volatile long nativeMap;
	/**
	 * 120 until initialize reads the display metrics; edit mode keeps 120.
	 */
	private float dpi;
	/**
	 * Shared between the caller of renderToBitmap and the GL thread that fills the bitmap in
	 * onDrawFrame.
	 */
	final RenderState renderState;
	SpatialReference spatialReference;
	/**
	 * Positions in this list are the indices passed to the native add and remove calls.
	 */
	final List<Layer> layers;
	/**
	 * Null in edit mode or when no cache directory is available; passed as is to nativeMapCreate.
	 */
	final String cachePath;
	// 0 = not initialized, 1 = initialized
	final AtomicInteger status;
	// 0 = undecided, 1 = loaded, -1 = failed; decided by the first layer
	final AtomicInteger loadState = new AtomicInteger(0);
	/**
	 * Flips from false to true once, so the body of release runs at most once.
	 */
	final AtomicBoolean released;
	/**
	 * -1 after a pause, 1 after resume unpaused the map, 0 initially and after setPaused(false)
	 * succeeded; each native pause or unpause call is made only on the matching transition.
	 */
	final AtomicInteger pauseState;
	/**
	 * Released together with the native map in release.
	 */
	final transient ResourceHelper resourceHelper;
	/**
	 * Called on the GL thread from onSurfaceChanged after the native map has the new size.
	 */
	SizeChangedListener sizeListener;
	/** Runs after every change of the view: pan, zoom, scale, resolution, centre or rotation. */
	Runnable viewListener;
	/**
	 * Held weakly so the loader can be collected; release cancels it if it still exists.
	 */
	WeakReference<WebMapLoader> task;
	/**
	 * Receives the status messages from sendStatus and is handed to every layer added to the map.
	 */
	final transient Handler handler;

	/**
	 * In edit mode no native map is created, so nativeMap stays 0 and every guarded operation
	 * returns early or yields its empty value.
	 */
	public MapSurface(final Context context, final Handler handler) {
		super(context);
		this.layers = Collections.synchronizedList(new ArrayList<Layer>());
		this.released = new AtomicBoolean(false);
		this.status = new AtomicInteger(0);
		this.dpi = 120;
		this.spatialReference = null;
		this.renderState = new RenderState();
		this.pauseState = new AtomicInteger(0);
		this.resourceHelper = new ResourceHelper();
		this.sizeListener = null;
		this.nativeMap=0;
		this.handler = handler;

		if (isInEditMode()) {
			this.cachePath = null;
		} else {
			// getCacheDir may return null, in which case nativeMapCreate receives a null cache
			// path.
			final File cacheDir = AppStorage.getCacheDir(context);
			this.cachePath = cacheDir != null ? cacheDir.getAbsolutePath() : null;
			initialize(context);
		}

	}
	/**
	 * Sets up GL rendering and creates the native map with a placeholder 100 by 100 size; the real
	 * size arrives through onSurfaceChanged and nativeMapSetup.
	 */
	private void initialize(final Context context) {

				final WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				final DisplayMetrics metrics = new DisplayMetrics();
				w.getDefaultDisplay().getMetrics(metrics);
				// Geometric mean of both axes, e.g. xdpi 320 and ydpi 180 give sqrt(57600) = 240.
				this.dpi = (float) Math.sqrt(metrics.xdpi * metrics.ydpi);
				// use render mode WHEN_DIRTY

				this.contextFactory = new EglContextFactory();
				// GLSurfaceView requires the context factory and config chooser to be set before
				// setRenderer, which starts the GL thread.
				setEGLContextFactory(this.contextFactory);
				setEGLConfigChooser(new EglConfigChooser());
				setRenderer(this);
				setRenderMode(0);
				this.nativeMap = nativeMapCreate(this.cachePath, 100, 100,
						this.dpi, Build.VERSION.SDK_INT);


	}
	/**
	 * Queues release on the GL thread so the native map is freed there; any error from
	 * super.finalize is ignored.
	 */
	@Override
	public void finalize() {
		this.queueEvent(new Runnable() {

			@Override
			public void run() {
				release();

			}

		});

		try {
			super.finalize();
		} catch (Throwable e) {

		}

	}

	/**
	 * Status goes to 0 first so guarded view operations start returning early. The handle is
	 * copied and zeroed inside the monitor that setPaused, resume and lock also use, so they see 0
	 * afterwards. The copied handle is what setPaused and nativeMapRelease receive, since
	 * nativeMap is already 0.
	 */
	final void release() {
		this.status.set(0);

		if (released.compareAndSet(false, true)) {
			synchronized (MapSurface.this) {
				final long currentNativeHandle = nativeMap;
				nativeMap = 0;
				if (task != null) {
					try {
						final WebMapLoader task = this.task.get();
						if (task != null) {
							task.cancel(true);
						}
						this.task = null;
					} catch (NullPointerException nullEx) {

					}
				}
				resourceHelper.release();
				try {
					setPaused(true, currentNativeHandle);
				} catch (Exception e) {
					Log.w("ArcGIS", "Can not release the context.", e);
				}
				try {
					// Layers are recycled before the native map is freed; the finally clears the
					// list even when a recycle throws.
					for (Layer layer : layers) {
						layer.recycle();
					}

				} catch (Exception e) {
					Log.w("ArcGIS", "Can not release layers.", e);
				} finally {
					this.layers.clear();
				}

				if (currentNativeHandle != 0) {

					nativeMapRelease(currentNativeHandle);
				}
			}
		}
	}

	/** Tells the view listener that the view has changed. */
	private void viewChanged() {
		if (this.viewListener != null) {
			this.viewListener.run();
		}
	}
	/**
	 * getAndSet sends INITIALIZED only on the change from 0 to 1, then fills the cached spatial
	 * reference.
	 */
	private void spatialReferenceInitialized() {
		if (this.status.getAndSet(1) != 1) {
			sendStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		}
		getSpatialReference();
	}

	final boolean isInitialized() {
		// Comparing and setting 1 to 1 returns true only when status is 1, without changing it.
		return this.status.compareAndSet(1, 1);
	}

	final void pan(final float offsetX, final float offsetY) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapPan(nativeMap, offsetX, offsetY);
			viewChanged();
		}
	}

	final void setScale(final double scale) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapSetScale(nativeMap, scale);
			viewChanged();
		}
	}

	/**
	 * NaN when there is no map or it is not initialized.
	 */
	final double getScale() {
		if (nativeMap != 0 && this.isInitialized()) {
			return nativeMapGetScale(nativeMap);
		}
		return Double.NaN;
	}

	/**
	 * Keeps the zoom pivot inside the on-screen rectangle of the max extent, then animates. Screen
	 * y grows downward, so the lower-left corner has the larger y. With lower-left at (10, 500),
	 * upper-right at (300, 20) and pivot (400, 600), x = min(max(400, 10), 300) = 300 and y =
	 * max(min(600, 500), 20) = 500.
	 */
	final void animateScale(final double scale, final float pivotX,
			final float pivotY, final Animation.AnimationListener listener) {
		if (nativeMap != 0 && this.isInitialized()) {
			final Envelope range = getMaxExtent();
			float x = pivotX;
			float y = pivotY;
			if (range != null && !range.isEmpty()) {
				final Point minAnchor = range.getLowerLeft();
				final Point maxAnchor = range.getUpperRight();

				final Point min = mapToScreen(minAnchor);
				final Point max = mapToScreen(maxAnchor);
				if (min != null && max != null && !min.isEmpty()
						&& !max.isEmpty()) {
					x = (float) Math.min(Math.max(x, min.getX()), max.getX());
					y = (float) Math.max(Math.min(y, min.getY()), max.getY());
				}
			}
			startAnimation(new ZoomAnimation((float) scale, x, y,
					listener));
		}
	}

	/**
	 * Zooms in steps whose product is the target. The cumulative scale runs linearly from 1 to
	 * targetScale, and each frame zooms by its ratio to the previous frame's scale. For target 2,
	 * frames at t = 0.5 and t = 1 give scales 1.5 and 2, so zoomAt gets 1.5, then 2 / 1.5 ≈ 1.333.
	 */
	final class ZoomAnimation extends Animation {
		private float targetScale;
		private float pivotX;
		private float pivotY;
		private float lastScale = Float.NaN;

		public ZoomAnimation(float targetScale, float pivotX, float pivotY,
				final AnimationListener listener) {
			super();
			this.targetScale = targetScale;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.setDuration(MapView.delay);
			this.setFillEnabled(false);
			if (listener != null) {
				this.setAnimationListener(listener);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			float scale = 1.0f + ((targetScale - 1.0f) * interpolatedTime);
			// Non-positive scales are skipped, but lastScale still takes them, so the next ratio
			// is taken against that value.
			if (scale > 0.0f) {
				zoomAt(Float.isNaN(lastScale) ? scale : scale / lastScale,
						pivotX, pivotY);

			}
			lastScale = scale;

		}
	}

	/**
	 * Unlike zoomAt, does not run the view listener.
	 */
	private void zoom(final double zoomPercent) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapZoom(nativeMap, zoomPercent);

		}
	}

	final public void zoomAt(final double zoomPercent, final float x,final float y) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapZoomAt(nativeMap, zoomPercent, x,y);
			viewChanged();

		}
	}

	final public void pause(boolean pause) {
		// Acts on the handle current at call time; release passes its saved copy instead.
		this.setPaused(pause, this.nativeMap);
	}

	/**
	 * Synchronized so pause changes and release cannot interleave; the handle is a parameter so
	 * release can pause after zeroing nativeMap.
	 */
	private synchronized void setPaused(boolean pause, long nativeMap) {
		if (nativeMap != 0) {
			if (pause) {

				if (this.pauseState.getAndSet(-1) != -1) {
					nativeMapPause(nativeMap, true);
				}
			} else {

					if (this.pauseState.compareAndSet(1, 0)) {
						nativeMapPause(nativeMap, false);
					}
			}
		}
	}

	/**
	 * Recreates the native map at the current view size when the handle is 0, then unpauses only
	 * on the change of pauseState from 0 to 1.
	 */
	final public synchronized void resume() {
		if (this.nativeMap == 0) {

			nativeMap = nativeMapCreate(this.cachePath, this.getWidth(),
					this.getHeight(), this.dpi, Build.VERSION.SDK_INT);

		}
		if (this.nativeMap != 0
				&& this.pauseState.compareAndSet(0, 1)) {
			nativeMapUnPause(nativeMap);
		}
	}

	/**
	 * Drains every pending EGL error, logging each in hex, until eglGetError reports success.
	 */
	static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e("ArcGIS",
					String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	private static final class EglConfigChooser implements
			GLSurfaceView.EGLConfigChooser {
		// EGL_OPENGL_ES2_BIT
		private static int rendererType = 4;
		/**
		 * Minimum of 4 bits per color channel and an ES2-renderable config; exact sizes are chosen
		 * in pickConfig.
		 */
		private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, rendererType, EGL10.EGL_NONE };

		/**
		 * One-slot buffer reused by each attribute query.
		 */
		private int[] attribValue = new int[1];

		int redSize = 5;
		int greenSize = 6;
		int blueSize = 5;
		int depthSize = 0;
		int stencilSize = 0;
		int alphaSize = 0;

		public EglConfigChooser() {

		}

		/**
		 * The first eglChooseConfig call only counts the matches; the second fills an array of
		 * that size.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			egl.eglChooseConfig(display, EglConfigChooser.configSpec, null, 0,
					num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException(
						"No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, EglConfigChooser.configSpec, configs,
					numConfigs, num_config);
			return pickConfig(egl, display, configs);

		}

		/**
		 * Returns the first config with exactly 5/6/5 color bits and no alpha, or null when none
		 * matches; depth and stencil only need to be non-negative.
		 */
		private EGLConfig pickConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {
			for (EGLConfig config : configs) {
				int d = this.getConfigAttrib(egl, display, config,
						EGL10.EGL_DEPTH_SIZE);
				int s = this.getConfigAttrib(egl, display, config,
						EGL10.EGL_STENCIL_SIZE);
				if ((d >= 0) && (s >= 0)) {
					int r = this.getConfigAttrib(egl, display, config,
							EGL10.EGL_RED_SIZE);
					int g = this.getConfigAttrib(egl, display, config,
							EGL10.EGL_GREEN_SIZE);
					int b = this.getConfigAttrib(egl, display, config,
							EGL10.EGL_BLUE_SIZE);
					int a = this.getConfigAttrib(egl, display, config,
							EGL10.EGL_ALPHA_SIZE);
					if ((r == redSize) && (g == greenSize) && (b == blueSize)
							&& (a == 0)) {
						return config;
					}
				}
			}

			return null;
		}

		/**
		 * Returns 0 when the query fails, so a failed query reads as size 0.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attrib) {
			boolean success = egl.eglGetConfigAttrib(display, config, attrib,
					this.attribValue);
			if (success) {
				return this.attribValue[0];
			}
			return 0;
		}
	}

	/**
	 * Creating a context resumes the native map and destroying one pauses it, so the native map
	 * runs only while a GL context exists.
	 */
	final class EglContextFactory implements GLSurfaceView.EGLContextFactory {

		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			// Runs on the GL thread after the context exists, recreating the native map if release
			// has zeroed the handle.
			MapSurface.this.resume();
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {

			// Paused before the context is destroyed.
			MapSurface.this.pause(true);
			egl.eglDestroyContext(display, context);
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}

	/**
	 * Passes the real surface size to the native map; the listener runs only when a map exists.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (this.nativeMap != 0) {
			nativeMapSetup(this.nativeMap, width, height);
			if (this.sizeListener != null) {
				this.sizeListener.onMapSurfaceSizeChanged();
			}
		}
	}


	/**
	 * Off-screen render request and its result. mode is -1 idle, 0 requested and 1 rendering, as
	 * read by onDrawFrame and isRendering.
	 */
	final static class RenderState {
		private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		Bitmap bitmap;
		AtomicBoolean busy;
		short mode;
		float centerX;
		float centerY;
		int width;
		int height;

		RenderState() {
			this.busy = new AtomicBoolean(false);
			this.mode = -1;
			this.centerX = 0;
			this.centerY = 0;
			this.width = 0;
			this.height = 0;
			// The static decode options are set again by every construction.
			RenderState.decodeOptions.inPurgeable = true;
		}

		private boolean isRendering() {
			return this.mode == 1;
		}

		/**
		 * Setting mode to 0 makes the next onDrawFrame render into the bitmap instead of the
		 * screen.
		 */
		final void setRequest(final float centerX, float centerY,
				final int width, final int height) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.width = width;
			this.height = height;
			this.mode = 0;
		}

		public final Bitmap getBitmap() {
			return bitmap;
		}
	}

	/**
	 * Modes -1 and 1 draw to the screen under the native lock. Mode 0 renders into
	 * renderState.bitmap under the renderState monitor, so bitmap swaps cannot overlap other
	 * holders of that monitor.
	 */
	public void onDrawFrame(GL10 gl) {
		if (nativeMap != 0) {

			switch (this.renderState.mode) {
			case -1:
			case 1:
				long lockedHandle = this.lock();
				try {
					nativeMapRender(lockedHandle);
				} finally {
					this.unlock(lockedHandle);
				}
				break;
			case 0: {
				// A request with zero width or height draws nothing, yet mode is still reset
				// below, so that request is dropped.
				if (renderState.width > 0 && this.renderState.height > 0) {

					synchronized (this.renderState) {
						lockedHandle = this.lock();
						try {
							// The bitmap is reused only when its size matches; an earlier 200 by
							// 100 bitmap serves a new 200 by 100 request, while a 300 by 100
							// request allocates a new one.
							if (this.renderState.bitmap == null
									|| this.renderState.width != this.renderState.bitmap
											.getWidth()
									|| this.renderState.height != this.renderState.bitmap
											.getHeight()) {
								Bitmap bitmap = Bitmap.createBitmap(
										this.renderState.width,
										this.renderState.height,
										Bitmap.Config.ARGB_8888);

								nativeMapRenderToFile(nativeMap,
										this.renderState.centerX,
										this.renderState.centerY, bitmap);
								// The old bitmap is recycled and cleared even if recycling throws,
								// then replaced by the new one.
								try {
									if (this.renderState.bitmap != null
											&& !this.renderState.bitmap
													.isRecycled())
										this.renderState.bitmap.recycle();
								} catch (Exception ex) {

								} finally {
									this.renderState.bitmap = null;
								}
								this.renderState.bitmap = bitmap;

							} else {
								nativeMapRenderToFile(nativeMap,
										this.renderState.centerX,
										this.renderState.centerY,
										this.renderState.bitmap);
							}
						} finally {
							this.unlock(lockedHandle);
						}

					}

				}
				// The request is served once; later frames are drawn on screen again.
				this.renderState.mode = -1;
			}
			default:
				break;
			}

		}

	}

	/**
	 * The status value goes into the bundle under "status" and the surface into obj, so the
	 * handler can tell which map reported it.
	 */
	private void sendStatus(OnStatusChangedListener.STATUS status) {
		final Message msg = this.handler.obtainMessage();
		final Bundle bundle = new Bundle();
		bundle.putInt("status", status.getValue());
		msg.setData(bundle);
		msg.obj = MapSurface.this;
		this.handler.sendMessage(msg);

	}

	/**
	 * Both handles must be non-zero; a negative native response throws. On success the layer, and
	 * the members of a group layer, receive the map's handler and this surface, and the native
	 * response is returned.
	 */
	final int addLayer(final Layer layer, final int index) {
		if (this.nativeMap != 0 && layer.nativeHandle != 0) {
			int response = nativeMapAddLayer(this.nativeMap, layer.nativeHandle,
					index);
			if (response < 0)
				throw new RuntimeException("Failed to add the layer: " + layer);
			layer.mapHandler = this.handler;
			layer.mapSurface = MapSurface.this;
			if(layer instanceof GroupLayer)
			{
				addGroupLayers((GroupLayer)layer);
			}
			// A negative index or one past the end appends the layer; otherwise it is inserted at
			// that position.
			if (index < 0 || index > layers.size()) {

				layers.add(layer);

			} else {
				layers.add(index, layer);
			}
			return response;
		} else {
			Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
		}
		return -1;
	}
	/**
	 * Nested group layers are only descended into; only non-group members receive the handler and
	 * surface.
	 */
	private void addGroupLayers(GroupLayer layer){
		Layer[] layers=layer.getLayers();

		if(layers!=null && layers.length>0)
		{

			for (Layer l:layers)
			{
				if(l instanceof GroupLayer)
				{
					addGroupLayers((GroupLayer)l);
				}
				else {
					l.mapHandler = this.handler;
					l.mapSurface = MapSurface.this;
				}


			}
		}
	}

	/**
	 * Iterates the list forward while passing descending native indices; three layers get 2, 1 and
	 * 0. A layer with a zero handle is skipped without using up an index.
	 */
	final void removeAllLayers() {
		if (this.nativeMap != 0 && this.isInitialized()
				) {

			int count = this.layers.size();
			for (Layer layer : this.layers) {
				if (layer.nativeHandle != 0) {
					nativeMapRemoveLayerAtIndex(nativeMap, layer.nativeHandle,
							--count);
				}
			}
			this.layers.clear();
		}
	}

	/**
	 * An index outside the list throws from layers.get. The native layer is removed first, then
	 * the layer is unhooked and dropped from the list.
	 */
	public final void removeLayer(int index) {
		if (this.nativeMap != 0 && this.isInitialized()) {

			Layer layer = this.layers.get(index);
			if (layer != null) {
				nativeMapRemoveLayerAtIndex(nativeMap, layer.nativeHandle, index);
				layer.mapHandler = null;
				layer.mapSurface = null;
				this.layers.remove(index);
			}
		}
	}

	final Layer[] getLayers() {
		// Snapshot array; later list changes do not affect it.
		return this.layers.toArray(new Layer[0]);
	}

	final void setOrientationAt(double angle, float x, float y) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapSetOrientationAt(nativeMap, angle, x, y);
			viewChanged();
		}
	}

	final void setOrientation(double angle) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapSetOrientation(nativeMap, angle);
			viewChanged();
		}
	}

	/**
	 * Returns 0 rather than NaN when no initialized map exists.
	 */
	final double getOrientation() {
		if (nativeMap != 0 && this.isInitialized()) {
			return nativeMapGetOrientation(nativeMap);
		}
		return 0;
	}

	final Point getMapAnchor() {

		if (nativeMap != 0 && this.isInitialized()) {
			double[] anchor = nativeMapGetMapAnchor(nativeMap);
			if (anchor != null && anchor.length == 2) {
				return new Point(anchor[0], anchor[1]);
			}
		}
		return null;
	}

	/**
	 * Needs only a map and a non-empty point, not initialization.
	 */
	final void setMapAnchor(Point anchor) {
		if (nativeMap != 0 && anchor != null && !anchor.isEmpty()) {
			nativeMapSetMapAnchor(nativeMap, anchor.getX(), anchor.getY());
			viewChanged();

		}
	}

	/**
	 * The min and max resolution accessors need only a map, so limits can be set before
	 * initialization; getters return NaN without one.
	 */
	final double getMinResolution() {
		if (nativeMap != 0) {
			return this.nativeGetMinResolution(this.nativeMap);
		}
		return Double.NaN;
	}

	final void setMinResolution(double resolution) {
		if (nativeMap != 0) {
			this.nativeSetMinResolution(this.nativeMap, resolution);
		}
	}

	final double getMaxResolution() {
		if (nativeMap != 0) {
			return this.nativeGetMaxResolution(this.nativeMap);
		}
		return Double.NaN;
	}

	final void setMaxResolution(final double resolution) {
		if (nativeMap != 0) {
			this.nativeSetMaxResolution(this.nativeMap, resolution);
		}
	}

	/**
	 * Null when there is no map or the native array does not have four values.
	 */
	final Envelope getMaxExtent() {
		Envelope env = null;
		if (nativeMap != 0) {
			final double[] envCoord = nativeMapGetMaxExtent(nativeMap);

			if (envCoord != null && envCoord.length == 4) {
				env = new Envelope(envCoord[0], envCoord[1], envCoord[2],
						envCoord[3]);
			}
		}
		return env;
	}

	/**
	 * Splits each color into RGBA order; 0x80FF0000 becomes {255, 0, 0, 128}.
	 */
	final void setBackground(int start, int end, float angle, float position) {
		if (nativeMap != 0) {
			int starta[] = { Color.red(start), Color.green(start),
					Color.blue(start), Color.alpha(start) };
			int enda[] = { Color.red(end), Color.green(end), Color.blue(end),
					Color.alpha(end) };
			this.nativeSetBackground(nativeMap, starta, enda, angle, position);
		}
	}

	final float getDpi() {
		return this.dpi;
	}

	/**
	 * reference and extent are dereferenced, so both must be non-null; false without a map.
	 */
	final boolean setSpatialReference(SpatialReference reference, Envelope extent) {
		if (nativeMap != 0) {

			return nativeSetSpatialReference(nativeMap, reference.getID(), reference.getText(),
					extent.getXMin(), extent.getYMin(), extent.getXMax(),
					extent.getYMax());

		}
		return false;
	}

	/**
	 * Forces a redraw and clears the busy flag that renderToBitmap sets.
	 */
	private void redraw() {
		nativeForceRedraw(nativeMap);
		renderState.busy.set(false);
	}

	/**
	 * Records the request and forces a redraw unless another caller holds the busy flag. The
	 * returned bitmap is whatever renderState holds at return time; only onDrawFrame assigns it,
	 * so it is null until a requested frame has been drawn.
	 */
	final Bitmap renderToBitmap(float centerX, float centerY, int width,
			int height) {
		Bitmap bitmap = null;
		if (nativeMap != 0) {

			this.renderState.setRequest(centerX, centerY, width, height);
			if (this.renderState.busy.compareAndSet(false, true)) {

				nativeForceRedraw(nativeMap);
				this.renderState.busy.set(false);
			}

			bitmap = this.renderState.getBitmap();
		}
		return bitmap;
	}

	/**
	 * Null when there is no map or symbol or geometry is null; any exception is logged and
	 * rethrown as IllegalArgumentException.
	 */
	final Bitmap createSwatch(Symbol symbol, Geometry geometry, int width,
			int height, int color) {
		if (nativeMap != 0) {
			if (symbol != null && geometry != null) {
				Bitmap bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				try {
					nativeCreateGraphicImage(nativeMap, symbol.toJson(),
							Color.argb(Color.alpha(color),
									Color.blue(color), Color.green(color),
									Color.red(color)), bitmap, GeometryEngine.geometryToEsriShape(geometry));
					return bitmap;
				} catch (Exception ex) {
					Log.e("ArcGIS", "Can not create the swatch for the symbol.",
							ex);
					throw new IllegalArgumentException(ex);
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty array without a map, with a null argument or when the lengths differ. One
	 * bitmap per symbol is allocated, then all are filled by a single native call; a null element
	 * ends in IllegalArgumentException.
	 */
	final Bitmap[] createSwatches(Symbol[] symbol,
			Geometry[] geometry, int width, int height, int color) {
		Bitmap[] result = new Bitmap[0];
		if (nativeMap != 0) {
			if (symbol != null && geometry != null && symbol.length == geometry.length) {
				result = new Bitmap[symbol.length];
				String[] smbJson= new String[symbol.length];
				Object[] multiShapes=new Object[symbol.length];
				try {
					for(int i=0;i<symbol.length;i++)
					{
						smbJson[i]=symbol[i].toJson();
						multiShapes[i]=GeometryEngine.geometryToEsriShape(geometry[i]);
						result[i]=Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
					}


					nativeCreateGraphicImages(this.nativeMap, smbJson.length, smbJson,
							multiShapes,
							width,
							height,
							Color.argb(Color.alpha(color),
									Color.blue(color), Color.green(color),
									Color.red(color)),
									result);


				} catch (Exception ex) {
					Log.e("ArcGIS", "Can not create the swatch for the symbol.",
							ex);
					throw new IllegalArgumentException(ex);
				}
			}
		}
		return result;
	}

	public final double getResolution() {
		if (nativeMap != 0 && this.isInitialized()) {
			return nativeMapGetResolution(nativeMap);
		}
		return Double.NaN;
	}

	/**
	 * Sets the anchor before the resolution and runs the view listener once; anchor must be
	 * non-null.
	 */
	final void setAnchorAndResolution(Point anchor, double resolution) {
		if (nativeMap != 0 && this.isInitialized()) {
			nativeMapSetMapAnchor(nativeMap, anchor.getX(), anchor.getY());
			nativeMapSetResolution(nativeMap, resolution);
			viewChanged();
		}
	}

	/**
	 * Unlike setAnchorAndResolution, does not require initialization.
	 */
	final void setResolution(double resolution) {
		if (nativeMap != 0) {
			nativeMapSetResolution(nativeMap, resolution);
			viewChanged();
		}
	}

	/**
	 * Before initialization the map extent is set to the geometry's envelope, if that envelope has
	 * positive width and height. After it, a Point only recenters, while envelopes, multipaths and
	 * multipoints with at least two vertices are fitted through their screen bounding box. Other
	 * geometry types change nothing.
	 */
	public final void zoomToGeometry(Geometry shape, int padding) {
		if (shape != null && !shape.isEmpty()) {
			if (this.nativeMap != 0 ) {
				if ( !this.isInitialized()) {
					Envelope env= new Envelope ();
					shape.queryEnvelope(env);
					if (!env.isEmpty() && env.getWidth() > 0 && env.getHeight() > 0) {
						nativeMapSetExtent(nativeMap, env.getXMin(), env.getYMin(),
								env.getXMax(), env.getYMax());
					}

				} else {
                    Point[] geometryPoints = null;
					if (shape instanceof Envelope) {
						Envelope envelope = (Envelope) shape;
						geometryPoints = new Point[4];
						geometryPoints[0] = envelope.getUpperLeft();
						geometryPoints[1] = envelope.getUpperRight();
						geometryPoints[2] = envelope.getLowerLeft();
						geometryPoints[3] = envelope.getLowerRight();

					} else if (shape instanceof MultiPath) {
						MultiPath multiPath = (MultiPath) shape;
						geometryPoints = new Point[multiPath.getPointCount()];
						for (int i = 0; i < geometryPoints.length; i++) {
							geometryPoints[i] = multiPath.getPoint(i);
						}
					} else if (shape instanceof MultiPoint) {

						MultiPoint multiPoint = (MultiPoint) shape;
						geometryPoints = new Point[multiPoint.getPointCount()];
						for (int i = 0; i < geometryPoints.length; i++) {
							geometryPoints[i] = multiPoint.getPoint(i);
						}
					} else if (shape instanceof Point) {
						this.setMapAnchor((Point) shape);
						return;
					}

					// The centre of the screen box becomes the new anchor, and the resolution is
					// multiplied by the larger of box width over view width and box height over
					// view height. Resolution 10, a 400 by 100 pixel box and an 800 by 600 view
					// give factors 0.5 and 0.167, so resolution 5.
					if (geometryPoints != null && geometryPoints.length > 1) {
						double resolution = getResolution();
						if (!Double.isNaN(resolution) && resolution > 0) {
							Point first_pt = mapToScreen((Point) geometryPoints[0]
									.copy());
							if (first_pt != null && !first_pt.isEmpty()) {

								Point min = ((Point) first_pt.copy());
								Point max = ((Point) first_pt.copy());

								for (int i = 0; i < geometryPoints.length; i++) {
									Point temp_pt = mapToScreen(geometryPoints[i]);
									if (temp_pt != null && !temp_pt.isEmpty()) {
										if (min.getX() > temp_pt.getX()) {
											min.setX(temp_pt.getX());
										} else if (max.getX() < temp_pt.getX()) {
											max.setX(temp_pt.getX());
										}
										if (min.getY() > temp_pt.getY()) {
											min.setY(temp_pt.getY());
										} else if (max.getY() < temp_pt.getY()) {
											max.setY(temp_pt.getY());
										}
									} else {
										// Any vertex that cannot be projected to screen aborts the
										// whole fit.
										return;
									}

								}

								double centerX = ((max.getX() - min.getX()) / 2.0d)
										+ min.getX();
								double centerY = ((max.getY() - min.getY()) / 2.0d)
										+ min.getY();
								first_pt = this
										.screenToMap(new Point(centerX, centerY));
								if (first_pt != null && !first_pt.isEmpty()) {

									int mapWidth = getWidth();
									int mapHeight = getHeight();
									// Padding is subtracted once from each dimension when it is
									// positive and smaller than either dimension; otherwise no
									// padding is used.
									if (padding > 0
											&& (mapWidth > padding || mapHeight > padding)) {
										mapWidth = mapWidth - padding;
										mapHeight = mapHeight - padding;
									} else {
										padding = 0;
									}
									double factorW = (max.getX() - min.getX())
											/ mapWidth;
									double factorH = (max.getY() - min.getY())
											/ mapHeight;

									resolution = resolution
											* (factorW > factorH ? factorW : (factorH));
									this.setAnchorAndResolution(first_pt, resolution);
								}
							}
						}

					}
				}
			}

		}
	}

	/**
	 * Null without an initialized map, for a null point, or when native does not return two
	 * values.
	 */
	final Point screenToMap(Point src) {
		if (nativeMap != 0 && this.isInitialized() && src != null) {
			double[] point = nativeMapToMapPoint(nativeMap, (float) src.getX(),
					(float) src.getY());
			if (point != null && point.length == 2) {

				return new Point(point[0], point[1]);
			}
		}
		return null;
	}

	final Point screenToMapAt(float x, float y) {
		if (nativeMap != 0 && this.isInitialized()) {
			double[] point = nativeMapToMapPoint(nativeMap, x,
					y);
			if (point != null && point.length == 2) {

				return new Point(point[0], point[1]);
			}
		}
		return null;
	}

	/**
	 * Same guards as screenToMap, converting the other way.
	 */
	final Point mapToScreen(Point src) {
		if (nativeMap != 0 && this.isInitialized() && src != null) {
			float[] point = nativeMapToScreenPoint(nativeMap, src.getX(),
					src.getY());

			if (point != null && point.length == 2) {

				return new Point(point[0], point[1]);
			}
		}
		return null;
	}

	/**
	 * Builds a closed rectangle from the four native values, read as xmin, ymin, xmax, ymax; null
	 * without a map or a four-value result.
	 */
	public final Polygon getExtent() {
		if (nativeMap != 0) {
			final double[] envCoord = this.nativeQueryExtent(this.nativeMap);

			if (envCoord != null && envCoord.length == 4) {
				Polygon polygon = new Polygon();
				polygon.startPath(new Point(envCoord[0], envCoord[1]));
				polygon.lineTo(new Point(envCoord[2], envCoord[1]));
				polygon.lineTo(new Point(envCoord[2], envCoord[3]));
				polygon.lineTo(new Point(envCoord[0], envCoord[3]));
				polygon.closeAllPaths();
				return polygon;
			}
		}
		return null;
	}

	/**
	 * Cached after the first success. A positive wkid from the first string wins; a non-numeric or
	 * non-positive one falls back to the well-known text in the second string.
	 */
	public final SpatialReference getSpatialReference() {
		if (spatialReference == null && nativeMap != 0 && this.isInitialized()) {
			String[] wk = nativeMapGetSpatialReference(nativeMap);
			if (wk != null && wk.length == 2) {
				if (wk[0] != null) {
					try {
						int wkid = Integer.parseInt(wk[0]);
						if (wkid > 0) {

							spatialReference = SpatialReference.create(wkid);
							return spatialReference;
						}
					} catch (NumberFormatException nEx) {

					}
				}
				if (wk[1] != null && wk[1].length() > 0) {

					spatialReference = SpatialReference.create(wk[1]);

				}
			}
		}
		return spatialReference;
	}

	/**
	 * Synchronized so the handle cannot be zeroed by release while the native lock is taken;
	 * returns 0 when there is no map.
	 */
	private synchronized long lock() {
		long lockedHandle=0;
		if(this.nativeMap!=0)
		{
			lockedHandle=nativeLock(nativeMap);
		}
		return lockedHandle;
	}

	/**
	 * A zero handle, from lock with no map, is ignored.
	 */
	private void unlock(long handle) {
		if(handle != 0) {

			nativeUnlock(handle);
		}
	}

	/**
	 * 0 when there is no native map.
	 */
	final long getGpsLayer() {
		if(nativeMap != 0)
			return nativeGetGPSLayer(nativeMap);
		return 0;
	}

	/**
	 * Pairs a layer with an index; only code inside the enclosing class can create one.
	 */
	static final class LayerEntry {
		Layer layer;
		int index;

		private LayerEntry(Layer layer, int index) {
			this.layer = layer;
			this.index = index;
		}

	}

}
