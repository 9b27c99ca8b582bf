package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.util.AppStorage;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.WebMap;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
	/**
	 * Number of milliseconds for the default and fling animations to complete
	 */
	static int delay = 500;

	/**
	 * delay, flingScale and numberFormat are static, so a change applies to all MapView instances.
	 */
	static int flingDelay = 500;
	/**
	 * flingScale Your dynamic velocity will be divided by flingScale, to
	 * determine how fast the fling effect moves
	 */
	static float flingScale = 30;

	static boolean debug = false;

	/** rotation angle of the mapview */
	double rotationAngle = 0d;

	/** an geometry represents the initial extent for the mapview */
	Envelope initExtent = null;
	
	/** callout defined for the mapview */
	Callout callout = null;
	
	/** style of the callout */
	private int calloutStyle = -1;

	/** a flag indicating if the callout was visible */
	boolean calloutWasVisible = false;

	/**
	 * AppID registered from an ArcGIS Organization Account
	 */
	String appId = null;

	/**
	 * Esri logo view
	 */
	LogoView logoView = null;

	/**
	 * Grid for drawing on the screen
	 */
	private Grid grid = null;

	/**
	 * Handler for status messages
	 */
	final transient Handler handler;

	/**
	 * Listener for a Map's zoom level change
	 */
	OnZoomListener zoomListener = null;

	/**
	 * Listener for a process of map panning. The "map panning" is defined as
	 * map moves and follows the finger gesture move on the screen.
	 */
	OnPanListener panListener = null;

	/**
	 * Listener for long press gesture on the map view
	 */
	OnLongPressListener longPressListener = null;

	/**
	 * Listener for pinch gesture on the map view
	 */
	OnPinchListener pinchListener = null;

	/**
	 * Listener for single tap gesture on the map view
	 */
	OnSingleTapListener singleTapListener = null;

	/**
	 * Listener for the MapView's status
	 */
	OnStatusChangedListener statusListener = null;

	/**
	 * base dp before dividing it by the device's density used for fling
	 * gesture calculation
	 */
	private int flingBaseDp = 5;

	/**
	 * factor used for fling gesture calculation; -1 until it is computed
	 * from the device's density
	 */
	private float flingFactor = -1;

	/**
	 * object used to track velocity of fling gesture
	 */
	VelocityTracker velocityTracker = null;

	/**
	 * X coordinate of the center of the view
	 */
	int centerX;

	/**
	 * Y coordinate of the center of the view
	 */
	int centerY;

	/**
	 * width of the view
	 */
	int width;

	/**
	 * height of the view
	 */
	int height;
	
	/**
	 * X coordinate of the pivot point
	 */
	private float startX;
	
	/**
	 * Y coordinate of the pivot point
	 */
	private float startY;

	/**
	 * number format used for parsing string to number based on the system
	 * locale
	 */
	static NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * The MapSurface holding the map contents; null in edit mode.
	 */
	final MapSurface mapSurface;

	/**
	 * LocationService that provides GPS based location information and display
	 */
	LocationService locationService;

	/**
	 * symbol for GPS movement in LocationService
	 */
	Drawable gpsSymbol;

	/**
	 * Creates a new {@code MapView}
	 * 
	 * @param context
	 *            - Activity Context
	 */
	public MapView(Context context) {
		super(context);
		// The handler must exist before createMapSurface, which passes it to the new MapSurface.
		this.handler = new Handler(new MapViewStatusHandler(this));
		// mapSurface is null in edit mode, which is why most methods check it before use.
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		// initView runs after the surface exists because XML attributes may set the extent or
		// start a WebMap load on it.
		this.initView(context, null);
	}

	/**
	 * Creates a new {@code MapView} from xml attributes
	 * 
	 * @param context
	 *            - Activity Context
	 * @param attrs
	 *            - Attributes for the MapView
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handler = new Handler(new MapViewStatusHandler(this));
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		this.initView(context, attrs);
	}

	/**
	 * Creates a new {@code MapView} from xml attributes and a default style
	 * 
	 * @param context
	 *            - Activity Context
	 * @param attrs
	 *            - Attributes for the MapView
	 * @param defStyle
	 *            - default style
	 */
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.handler = new Handler(new MapViewStatusHandler(this));
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		this.initView(context, attrs);
	}

	/**
	 * Creates a new {@code MapView} with a spatial reference and an extent
	 * 
	 * @param context
	 *            - Activity Context
	 * @param sr
	 *            - spatial reference of the map
	 * @param extent
	 *            - visible extent of the map
	 */
	public MapView(Context context, SpatialReference sr, Envelope extent) {
		super(context);
		this.handler = new Handler(new MapViewStatusHandler(this));
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		this.initView(context, null);
		if (this.mapSurface != null && sr != null && extent != null) {
			this.mapSurface.setSpatialReference(sr, extent);
		}
	}

	/**
	 * Creates a new {@code MapView} from a url Map String for a WebMap
	 * 
	 * @param context
	 *            - Activity Context
	 * @param url
	 *            - URL for a WebMap
	 * @param loginName
	 *            - User Name to access the WebMap. It may be null if
	 *            authentication it not required
	 * @param password
	 *            - Password to access the WebMap It may be null if
	 *            authentication it not required
	 * @param appId
	 *            - AppID registered from an ArcGIS Organization Account
	 * @param mapViewListener
	 *            - A Listener for the Map being properly loaded
	 */
	public MapView(Context context, String url, String loginName,
			String password, String appId,
			OnMapEventListener mapViewListener) {
		super(context);
		this.handler = new Handler(new MapViewStatusHandler(this));
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		this.initView(context, null);
		// appId is assigned after initView, so it replaces any appId attribute, and it is in place
		// before the load starts.
		this.appId = appId;
		loadWebMap(loginName, password, url, mapViewListener);
	}

	/**
	 * Creates a grid layer to handle the graphics and operations rendered over
	 * the map view. In the "edit mode", it will return null.
	 * 
	 * @param context
	 *            - an activity context
	 * @return - A layer handles graphics and operations rendered over the map
	 *         view.
	 */
	private MapSurface createMapSurface(Context context) {
		MapSurface mapSurface = null;
		// In edit mode no surface is created, so every surface-dependent feature is inert.
		if (this.isInEditMode()) {
			mapSurface = null;
		} else {
			mapSurface = new MapSurface(context, handler);
			this.addView(mapSurface);
			MapSurface.SizeChangedListener sizeListener = new MapSurface.SizeChangedListener() {

				@Override
				public final void onMapSurfaceSizeChanged() {
					// When the surface changes size, a showing callout is shown again so it is
					// placed against the new size.
					if (callout != null && callout.isShowing()) {
						callout.show();
					}
				}
			};
			mapSurface.sizeListener = sizeListener;
			mapSurface.viewListener = new Runnable() {

				@Override
				public final void run() {
					// A callout follows its map point after every change of the view.
					if (callout != null) {
						callout.calloutView.pan();
					}
				}
			};
		}
		return mapSurface;
	}

	/**
	 * Creates a new {@code MapView} from a url Map String for a WebMap
	 * 
	 * @param context
	 *            - Activity Context
	 * @param url
	 *            - URL for a WebMap
	 * @param loginName
	 *            - User Name to access the WebMap. It may be null if
	 *            authentication it not required
	 * @param password
	 *            - Password to access the WebMap It may be null if
	 *            authentication it not required
	 */
	public MapView(Context context, String url, String loginName,
			String password) {
		this(context, url, loginName, password, null, null);
	}

	/**
	 * Creates a new {@code MapView} from a WebMap object
	 * 
	 * @param context
	 *            - Activity Context
	 * @param map
	 *            - An Webmap object
	 * @param appId
	 *            - AppID registered from an ArcGIS Organization Account
	 * @param mapViewListener
	 *            - A Listener for the Map being properly loaded
	 */
	public MapView(Context context, WebMap map, String appId,
			OnMapEventListener mapViewListener) {
		super(context);
		this.handler = new Handler(new MapViewStatusHandler(this));
		this.mapSurface = createMapSurface(context);
		this.grid = new Grid(mapSurface);
		this.initView(context, null);
		this.appId = appId;
		loadWebMap(null, null, map, mapViewListener);
	}

	/**
	 * Creates a new {@code MapView} from a url Map String for a WebMap
	 * 
	 * @param context
	 *            - Activity Context
	 * @param url
	 *            - URL for a WebMap
	 * @param loginName
	 *            - User Name to access the WebMap. It may be null if
	 *            authentication it not required
	 * @param password
	 *            - Password to access the WebMap It may be null if
	 *            authentication it not required
	 * @param appId
	 *            - AppID registered from an ArcGIS Organization Account
	 */
	public MapView(Context context, String url, String loginName,
			String password, String appId) {
		this(context, url, loginName, password, appId, (OnMapEventListener) null);
	}

	/**
	 * Initialize the MapView through provided attributes. The following
	 * properties can be initialized through xml layout: initExtent The extent
	 * "x_min y_min x_max y_max" with coordinates separated by space gpsSymbol
	 * The AndroidID for the symbol used as the GPS location indicator.
	 * 
	 * @param context
	 *            - Activity Context
	 * @param attrs
	 *            - Attributes for the MapView
	 */
	private void initView(Context context, AttributeSet attrs) {
		// In edit mode there is no touch listener, no callout and no logo view.
		if (!this.isInEditMode()) {
			// set drawing cache quality to LOW quality
			this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
			this.setAnimationCacheEnabled(false);
			// create touch listener for this MapView
			OnTouchListener touchListener = new MapOnTouchListener(context,
					this);
			this.setOnTouchListener(touchListener);
			// setup onHierarchyChangeListener
			this.setOnHierarchyChangeListener(this);

			// set the initial background color to the mapview
			this.setBackgroundColor(Color.DKGRAY);

			if (attrs != null) {
				int attrCount = attrs.getAttributeCount();
				for (int i = 0; i < attrCount; i++) {
					// initExtent takes exactly four values, "xmin ymin xmax ymax", separated by
					// single spaces, e.g. "-180 -90 180 90". Each value is parsed with the
					// locale's NumberFormat, so decimal separators follow the device locale.
					if ("initExtent".compareToIgnoreCase(attrs
							.getAttributeName(i)) == 0) {
						String ext = attrs.getAttributeValue(i);
						if (ext != null) {
							ext = ext.trim();
							if (ext.length() > 0) {
								String[] values = ext.split(" ");
								try {
									double xmin = numberFormat.parse(values[0])
											.doubleValue();
									double ymin = numberFormat.parse(values[1])
											.doubleValue();
									double xmax = numberFormat.parse(values[2])
											.doubleValue();
									double ymax = numberFormat.parse(values[3])
											.doubleValue();
									Envelope envlp = new Envelope(xmin, ymin,
											xmax, ymax);
									envlp.normalize();
									this.setExtent(envlp, 0);
								} catch (ParseException e) {
									Log.e("ArcGIS",
											"Can not parse MapView.initExtent from xml",
											e);
								}
							}
						}

					}
					if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
						// -1 means the attribute is not a resource reference, and in that case
						// gpsSymbol stays unset.
						int resourceId = -1;
						resourceId = attrs.getAttributeResourceValue(i, -1);
						if (resourceId != -1)
							this.gpsSymbol = getContext().getResources()
									.getDrawable(resourceId);
					}
					if ("calloutStyle".equalsIgnoreCase(attrs
							.getAttributeName(i))) {
						int resourceId = -1;
						resourceId = attrs.getAttributeResourceValue(i, -1);
						// A non-resource value stores -1, which later means no callout style.
						this.calloutStyle = resourceId;
					}
					if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
						// The load starts as soon as the attribute is read, without credentials or
						// a listener. An appId attribute that appears after url is assigned only
						// after the load has started.
						this.loadWebMap(null, null, attrs.getAttributeValue(i),
								null);
					}
					if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
						this.appId = attrs.getAttributeValue(i);
					}
				}

			}

			// create a callout for this mapview
			getCallout();
			// set any style for the callout
			if (calloutStyle != -1)
				this.callout.setStyle(calloutStyle);

			// add a logoView
			logoView = new LogoView(getContext());
			// The logo view is added last. onChildViewAdded then keeps it in front of every child
			// added later.
			this.addView(logoView);
		}
	}

	/**
	 * handle attributes parsed from an xml layout which defines UI related
	 * properties or a WebMap instance
	 * 
	 * @param attrs
	 */
	private void applyAttributes(AttributeSet attrs) {
		// This parses the same attributes as initView, but it does not create the callout or apply
		// calloutStyle.
		if (attrs != null) {
			int attrCount = attrs.getAttributeCount();
			for (int i = 0; i < attrCount; i++) {
				if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
					String ext = attrs.getAttributeValue(i);
					if (ext != null) {
						ext = ext.trim();
						if (ext.length() > 0) {
							String[] values = ext.split(" ");
							try {
								double xmin = numberFormat.parse(values[0])
										.doubleValue();
								double ymin = numberFormat.parse(values[1])
										.doubleValue();
								double xmax = numberFormat.parse(values[2])
										.doubleValue();
								double ymax = numberFormat.parse(values[3])
										.doubleValue();
								Envelope envlp = new Envelope(xmin, ymin, xmax,
										ymax);
								envlp.normalize();
								this.setExtent(envlp, 0);
							} catch (ParseException e) {
								Log.e("ArcGIS",
										"Can not parse MapView.initExtent from xml",
										e);
							}
						}
					}

				}
				if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
					int resourceId = -1;
					resourceId = attrs.getAttributeResourceValue(i, -1);
					if (resourceId != -1)
						this.gpsSymbol = getContext().getResources()
								.getDrawable(resourceId);
				}

				if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
					int resourceId = -1;
					resourceId = attrs.getAttributeResourceValue(i, -1);
					this.calloutStyle = resourceId;
				}
				if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
					this.loadWebMap(null, null, attrs.getAttributeValue(i),
							null);
				}
				if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
					this.appId = attrs.getAttributeValue(i);
				}
			}
		}
	}

	/**
	 * 
	 * @param fromX
	 *            - previous screen position x
	 * @param fromY
	 *            - previous screen position y
	 * @param toX
	 *            - new screen position x
	 * @param toY
	 *            - new screen position y
	 */
	final void panTo(final float fromX, final float fromY, final float toX,
			final float toY) {
		// The deltas are the reverse of the finger motion, and panBy negates them again. For
		// example, moving from (100, 100) to (130, 90) gives (-30, 10), and the surface pans by
		// (30, -10).
		float xDelta = fromX - toX;
		float yDelta = fromY - toY;

		if (isLoaded()) {
			if (panListener == null) {
				panBy(xDelta, yDelta);
			} else {
				panListener.prePointerMove(fromX, fromY, toX, toY);
				panBy(xDelta, yDelta);
				panListener.postPointerMove(fromX, fromY, toX, toY);
			}
		}
	}

	/**
	 * 
	 * @param xDelta
	 *            - offset in x from the current map origin
	 * @param yDelta
	 *            - offset in y from the current map origin
	 */
	final void panBy(float xDelta, float yDelta) {
		// Zero deltas skip the pan, but the view is still invalidated. postInvalidate allows this
		// to be called from a non-UI thread.
		if (xDelta != 0 || yDelta != 0) {
			mapSurface.pan(-xDelta, -yDelta);
			if (callout != null) {
				callout.calloutView.pan();
				callout.calloutView.refresh();
			}
		}
		this.postInvalidate();
	}

	/**
	 * Refresh feature layers
	 */
	final void refreshFeatureLayers() {
		if (isLoaded() && this.mapSurface != null) {
			for (Layer l : this.mapSurface.layers) {
				if (l instanceof ArcGISFeatureLayer) {
					((ArcGISFeatureLayer) l).refresh();
				}
			}
		}
	}

	/**
	 * 
	 * @param centerX
	 *            - X screen coordinate of the zoom-in anchor
	 * @param centerY
	 *            - Y screen coordinate of the zoom-in anchor
	 */
	final void zoomInAt(float centerX, float centerY) {
		if (isLoaded()) {
			zoomAt(centerX, centerY, 2.0);
		}
	}

	/**
	 * Zooms into the map with a 200% increase in scale
	 */
	public void zoomin() {
		if (isLoaded()) {
			zoomInAt(centerX, centerY);
		}
	}

	/**
	 * 
	 * @param centerX
	 *            - X screen coordinate of the zoom-out anchor
	 * @param centerY
	 *            - Y screen coordinate of the zoom-out anchor
	 */
	private void zoomOutAt(float centerX, float centerY) {
		if (isLoaded()) {
			zoomAt(centerX, centerY, 0.5);
		}
	}

	/**
	 * Zooms out of the map with a 50% decrease in scale
	 */
	public void zoomout() {
		if (isLoaded()) {
			zoomOutAt(centerX, centerY);
		}
	}

	/**
	 * 
	 * @param centerX
	 *            - X screen coordinate of the zoom anchor
	 * @param centerY
	 *            - Y screen coordinate of the zoom anchor
	 * @param factor
	 *            - Zooming factor (>1 zoom-in; <1 zoom-out)
	 */
	private void zoomAt(final float centerX, final float centerY,
			final double factor) {
		// The callout is hidden during the zoom animation, and DefaultAnimationListener shows it
		// again when calloutWasVisible is set.
		if (callout != null && callout.isShowing()) {
			callout.hide();
			calloutWasVisible = true;
		}
		if (zoomListener == null) {
			mapSurface.animateScale(factor, centerX, centerY,
					new DefaultAnimationListener());
		} else {
			zoomListener.preAction(centerX, centerY, factor);
			// This override replaces DefaultAnimationListener.onAnimationEnd, so on this path the
			// callout is not shown again at the end.
			mapSurface.animateScale(factor, centerX, centerY,
					new DefaultAnimationListener() {
						@Override
						public final void onAnimationEnd(Animation animation) {
							clearAnimation();
							calloutWasVisible = false;
							refreshFeatureLayers();
							zoomListener.postAction(centerX, centerY, factor);
						}
					});

		}
		// notify the started location service of the zoom
		if (locationService != null && locationService.isStarted()) {
			// The location display is notified when the animation starts, not when it ends.
			locationService.display.onZoomChanged();
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// XML layout attributes of children are ignored, and every child fills the MapView.
		return new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * Adjust z order so the logo is on top
	 */
	public void onChildViewAdded(View parent, View child) {
		// This runs for every child added, including the callout view, so the logo always stays on
		// top.
		bringChildToFront(logoView);

	}

	/**
	 * init the map from WebMap which wraps a definition about how the
	 * JSON-format map configuration will be parsed; The URL points to a
	 * WebService who returns the JSON-format map configuration; The login name
	 * and password is necessary when the WebService is secured.
	 * 
	 * @param loginName
	 *            - User Name to access the WebMap. It may be null if
	 *            authentication is not required
	 * @param password
	 *            - Password to access the WebMap. It may be null if
	 *            authentication is not required
	 * @param webMap
	 *            - A WebMap object or an URL String for a WebMap Service
	 *            WebService
	 * @param listener
	 *            - The MapViewListener for a successful or unsuccessful
	 *            loading
	 */
	final <F> void loadWebMap(final String loginName, final String password,
			final F webMap, final OnMapEventListener listener) {
		// A listener that is not an OnWebMapLoadListener is ignored for loading purposes.
		final WebMapLoader mapLoader = new WebMapLoader(this, (listener != null
				&& listener instanceof OnWebMapLoadListener) ? (OnWebMapLoadListener) listener
				: null);
		if (this.mapSurface != null) {
			// The surface holds the loader only through a weak reference, so it does not keep the
			// loader alive.
			this.mapSurface.task = new WeakReference<WebMapLoader>(mapLoader);
		}

		// webMap must be either a WebMap or a URL String. Any other type is cast to String below.
		if (webMap instanceof WebMap) {
			// initExtent is stored before the loader runs so the initial extent can be applied
			// once the map is loaded.
			this.initExtent = ((WebMap) webMap).getInitExtent();
			mapLoader.execute((WebMap) webMap);
		} else {
			try {
				CallbackListener<WebMap> callback = new CallbackListener<WebMap>() {

					@Override
					public void onError(Throwable e) {
						// Only an OnWebMapLoadListener can answer a failure. It receives
						// credentials built from the ones that failed.
						// CONTINUE_OPEN_WITH_THE_PARAMETER retries with the returned credentials
						// and a new loader, as often as the listener keeps returning it. A null
						// action ends the load without posting a status.
						if (listener != null && listener instanceof OnWebMapLoadListener) {
							UserCredentials credentials4AccessResource = new UserCredentials();
							credentials4AccessResource
									.setUserAccount(loginName, password);
							MapLoadAction<UserCredentials> loadAction = ((OnWebMapLoadListener) listener)
									.onWebMapLoadError(MapView.this, null,
											null, null, e,
											credentials4AccessResource);
							if (loadAction != null
									&& loadAction.getAction() != null) {
								switch (loadAction.getAction()) {
								case CONTINUE_OPEN_WITH_THE_PARAMETER:
									Log.i("ArcGIS",
											"WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
									UserCredentials user = loadAction
											.getParameter();
									String loginName = user == null ? null
											: user.getUserName();
									String password = user == null ? null
											: user.getPassword();
									loadWebMap(loginName, password, webMap, listener);
									break;
								default:
									Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
									break;
								}
							}
						} else {
							// Without such a listener, the failure is reported as a status message
							// and logged.
							onWebMapError(e);
						}
					}

					@Override
					public void onCallback(WebMap objs) {
						applyWebMap(objs);
					}

					private void applyWebMap(WebMap webMap) {
						// retrieve the initial extent
						initExtent = webMap.getInitExtent();
						// RUN the loader;
						mapLoader.execute(webMap);
					}
				};

				// The WebMap is fetched with the given credentials, and the result arrives through
				// the callback above. A malformed URL is reported synchronously through the same
				// error path.
				WebMap.newInstance(new URL((String) webMap), loginName,
						password, callback);
			} catch (MalformedURLException e) {
				onWebMapError(e);
			}
		}
	}

	/**
	 * Provide standard processing for failure of loading the WebMap
	 */
	final void onWebMapError(final Throwable e) {
		if (!this.isRecycled()) {
			this.postStatus(OnStatusChangedListener.STATUS.fromInt(-3000));
			Log.e("ArcGIS", "Can not init the MapView from the given WebMap", e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int requiredWidth = 0;
		int requiredHeight = 0;

		final int count = this.getChildCount();
		for (int idx = 0; idx < count; idx++) {
			final View child = this.getChildAt(idx);

			if (child.getVisibility() != GONE) {
				// measure the child based on the its own measuredSize
				this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}

		requiredWidth = this.getPaddingLeft() + this.getPaddingRight()
				+ requiredWidth;
		requiredHeight = this.getPaddingTop() + this.getPaddingBottom()
				+ requiredHeight;
		// Only the padding is requested, so the view gets a real size only from an EXACTLY spec
		// (match_parent or a fixed size). With wrap_content the AT_MOST spec resolves to just the
		// padding.
		this.setMeasuredDimension(resolveSize(requiredWidth,
				widthMeasureSpec), resolveSize(requiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = super.getChildCount();

		for (int i = 0; i < count; i++) {
			// All children are stacked at the padded top-left corner with their measured size.
			// Their child order decides the drawing order.
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {

				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();
				int paddingLeft = getPaddingLeft();
				int paddingTop = getPaddingTop();

				child.layout(paddingLeft, paddingTop, paddingLeft + width,
						paddingTop + height);
			}
		}

	}

	/**
	 * save current center point and scale
	 * 
	 * @return current center point and scale
	 */
	public String retainState() {
		String mapState = "";
		// The state has four space-separated tokens: "x y resolution gps", e.g. "1000.5 2000.25
		// 4.77 1". It is written with Double.toString, so it does not depend on the locale, and
		// NaN marks an unknown center or resolution. The result is empty when the map is not
		// loaded.
		if (isLoaded()) {
			refreshFeatureLayers();
			StringBuilder buffer = new StringBuilder();
			// center
			Point c = this.getCenter();
			if (c != null && !c.isEmpty()) {
				buffer.append(c.getX());
				buffer.append(" ");
				buffer.append(c.getY());
				buffer.append(" ");
			} else {
				buffer.append(Double.NaN);
				buffer.append(" ");
				buffer.append(Double.NaN);
				buffer.append(" ");
			}
			// resolution
			double r = this.getResolution();
			if (Double.isNaN(r) || r <= 0) {
				buffer.append(Double.NaN);
				buffer.append(" ");
			} else {
				buffer.append(r);
				buffer.append(" ");
			}
			// if locationService is started, record state
			buffer
					.append((locationService != null && locationService
							.isStarted()) ? 1 : 0);
			mapState = buffer.toString();
		}
		return mapState;
	}

	/**
	 * restore a previously saved center point, resolution, and location service
	 * state
	 * 
	 * @param mapState
	 *            - saved center point and resolution
	 */
	public void restoreState(String mapState) {
		if (mapState != null && mapState.trim().length() > 0) {
			String[] ss = mapState.split(" ");
			// Only a string of exactly four tokens is applied; anything else is ignored silently.
			// Double.parseDouble accepts the "NaN" that retainState writes, but any other
			// malformed token throws NumberFormatException to the caller.
			if (ss != null && ss.length == 4) {
				double x = Double.parseDouble(ss[0]);
				double y = Double.parseDouble(ss[1]);
				double r = Double.parseDouble(ss[2]);
				boolean gpsActivated = Integer.parseInt(ss[3]) == 1;
				// if gps was previously activated, enable locationService and
				// the gpsSymbol the mapview has (if any)
				if (gpsActivated) {
					// create a new locationservice for the mapview
					this.locationService = new LocationService(this);
					// if the mapview has gpsSymbol defined, set it to the
					// locationService
					if (gpsSymbol != null)
						locationService.setSymbol(new PictureMarkerSymbol(
								gpsSymbol));
					// submit a runnable to start this service
					try {
						// Starting the service goes through the surface's executor. If the submit
						// is rejected, the method returns before the center and resolution are
						// restored.
						this.mapSurface.resourceHelper.executor.submit(new Runnable() {

							@Override
							public final void run() {
								MapView.this.getLocationService().start();
							}
						});
					} catch (RejectedExecutionException e) {
						return;
					}
				}
				if (!Double.isNaN(x) && !Double.isNaN(y)) {
					Point c = new Point(x, y);
					// The center is set before the resolution. A NaN coordinate or resolution
					// leaves that part of the current view unchanged.
					this.centerAt(c, false);
				}
				if (this.mapSurface != null && !Double.isNaN(r)) {
					this.mapSurface.setResolution(r);
				}
			}
		}
	}

	/**
	 * Reset centerX, centerY, width and height measurement of the mapview
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// recompute center based on the new sizes;
		this.centerX = w / 2;
		this.centerY = h / 2;
		this.width = w;
		this.height = h;

	}

	/**
	 * Start a fling animation when the user lifts his finger off the screen. If
	 * the user is just dragging, it will still be registered as a pointer up
	 * and cause a fling
	 * 
	 * @param first
	 *            - motion event of the pointer down
	 * @param last
	 *            - motion event of the pointer up
	 */
	final void onPointerUp(final MotionEvent first, final MotionEvent last) {
		// prePointerUp is called before the fling. postPointerUp is called only at the end of the
		// fling.
		if (panListener == null) {
			startFling(first, last);
		} else {
			panListener.prePointerUp(first.getX(), first.getY(), last.getX(),
					last.getY());
			startFling(first, last);
		}
	}

	/**
	 * Start a fling animation when the user lifts his finger off the screen. If
	 * the user is just dragging, it will still be registered as a pointer up
	 * and cause a fling
	 * 
	 * @param first
	 *            - motion event of the pointer down
	 * @param last
	 *            - motion event of the pointer up
	 */
	private void startFling(final MotionEvent first, final MotionEvent last) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(first);
		velocityTracker.addMovement(last);
		// Velocity is taken only from the down and up events, in pixels per millisecond because of
		// the unit 1. It is negated so that panBy, which negates again, moves the map with the
		// finger. For example, 2 px/ms to the right at density 2 gives xDelta -4.
		velocityTracker.computeCurrentVelocity(1);
		// compute the fling factor once from the device's density
		if (this.flingFactor == -1) {
			final float density = this.getResources().getDisplayMetrics().density;
			// set the factor to apply to dynamic user's velocity
			this.flingFactor = (int) (flingBaseDp / density);
		}
		float xDelta = this.flingFactor * -velocityTracker.getXVelocity();
		float yDelta = this.flingFactor * -velocityTracker.getYVelocity();
		velocityTracker.clear();

		// create a simulated fling animation
		FlingAnimation flingAnim = new FlingAnimation(xDelta, yDelta);
		if (panListener != null) {
			Animation.AnimationListener animationListener = new Animation.AnimationListener() {
				public final void onAnimationEnd(Animation animation) {
					MapView.this.clearAnimation();
					refreshFeatureLayers();
					// Fling animation end get called
					panListener.postPointerUp(first.getX(), first.getY(), last
							.getX(), last.getY());
				}

				public final void onAnimationRepeat(Animation animation) {
				}

				public final void onAnimationStart(Animation animation) {
				}
			};
			// This replaces the listener set in the FlingAnimation constructor, so this one also
			// clears the animation and refreshes before notifying.
			flingAnim.setAnimationListener(animationListener);
		}
		this.startAnimation(flingAnim);
	}

	/**
	 * Start to track the motions of the two pointers.
	 * 
	 * @param firstX
	 *            - X of the first pointer; X represents a screen coordinate
	 * @param firstY
	 *            - Y of the first pointer; Y represents a screen coordinate
	 * @param secondX
	 *            - X of the second pointer; X represents a screen coordinate
	 * @param secondY
	 *            - Y of the second pointer; Y represents a screen coordinate
	 */
	final void onPointersDown(float firstX, float firstY, float secondX,
			float secondY) {
		// The pivot is the midpoint of the two pointers, e.g. (100, 200) and (300, 400) give (200,
		// 300).
		startX = (firstX + secondX) / 2;
		startY = (firstY + secondY) / 2;
		if (isLoaded()) {
			if (pinchListener != null) {
				// Both pinch callbacks are sent back to back with factor 1.0, because no scaling
				// has happened yet.
				pinchListener.prePointersDown(firstX, firstY, secondX, secondY,
						1.0);
				pinchListener.postPointersDown(firstX, firstY, secondX,
						secondY, 1.0);
			}
			if (zoomListener != null) {
				// This preAction is paired with the postAction sent from onPointersUp.
				zoomListener.preAction(startX, startY, 1.0);
			}
		}
	}

	/**
	 * Scaling and rotation of the map will be applied based on the motion of
	 * the two pointers
	 * 
	 * @param firstX
	 *            - X of the first pointer; X represents an screen position
	 * @param firstY
	 *            - Y of the first pointer; Y represents an screen position
	 * @param secondX
	 *            - X of the second pointer; X represents an screen position
	 * @param secondY
	 *            - Y of the second pointer; Y represents an screen position
	 * @param factor
	 *            - Zooming factor based on the two pointers
	 * @param rotatePivotRadianAngle
	 *            - angle added to the current rotation
	 * @param rotating
	 *            - flag indicating if the gesture includes a rotation
	 */
	final void onPointersMove(float firstX, float firstY, float secondX,
			float secondY, float factor, double rotatePivotRadianAngle,
			boolean rotating) {
		if (this.mapSurface != null) {
			startX = (firstX + secondX) / 2;
			startY = (firstY + secondY) / 2;
		}
		if (isLoaded()) {
			// If a customized listener is not set, make an internal call.
			// Otherwise, enforce post/pre call listener functions.
			if (pinchListener == null) {
				applyPinch(factor, rotatePivotRadianAngle, rotating);
			} else {
				pinchListener.prePointersMove(firstX, firstY, secondX, secondY,
						factor);
				applyPinch(factor, rotatePivotRadianAngle, rotating);
				pinchListener.postPointersMove(firstX, firstY, secondX,
						secondY, factor);
			}

		}
	}

	/**
	 * private variable to govern if rotation by pinch gesture is allowed
	 */
	private boolean allowRotationByPinch = false;

	/**
	 * @return the allowRotationByPinch
	 */
	public boolean isAllowRotationByPinch() {
		return this.allowRotationByPinch;
	}

	/**
	 * @param allowRotationByPinch
	 *            the allowRotationByPinch to set
	 */
	public void setAllowRotationByPinch(boolean allowRotationByPinch) {
		this.allowRotationByPinch = allowRotationByPinch;
	}

	/**
	 * 
	 * @param factor
	 *            - Zooming factor based on the two pointers
	 * @param rotatePivotRadianAngle
	 *            - angle added to the current rotation
	 * @param rotating
	 *            - flag indicating if the gesture includes a rotation
	 */
	private void applyPinch(float factor, double rotatePivotRadianAngle,
			boolean rotating) {

		// zoom, and rotate as well if rotation by pinch is allowed
		if (rotating && this.allowRotationByPinch) {
			this.mapSurface.zoomAt(factor, startX, startY);
			this.mapSurface
					.setOrientationAt(this.mapSurface.getOrientation()
							+ rotatePivotRadianAngle, startX, startY);
		} else {
			this.mapSurface.zoomAt(factor, startX, startY);
		}
	}

	/**
	 * Reset state and display the map after the user has lifted their fingers
	 */
	final void onPointersUp(float firstX, float firstY, float secondX,
			float secondY, float factor) {
		if (this.isLoaded()) {
			if (this.pinchListener == null) {
				refreshFeatureLayers();
			} else {
				this.pinchListener.prePointersUp(firstX, firstY, secondX,
						secondY, factor);
				refreshFeatureLayers();
				this.pinchListener.postPointersUp(firstX, firstY, secondX,
						secondY, factor);
			}
			if (this.zoomListener != null) {
				// postAction receives the last pivot, before it is reset to 0 below.
				this.zoomListener.postAction(startX, startY, factor);
			}
		}
		startX = startY = 0;
		// notify the started location service of the zoom
		if (locationService != null && locationService.isStarted()) {
			locationService.display.onZoomChanged();
		}
	}

	/**
	 * Refresh the feature layers.
	 */
	private void updateEsriLogo() {
		refreshFeatureLayers();
	}

	/**
	 * Returns the center of the map.
	 * 
	 * @return the center point, or null if the map is not loaded
	 */
	public Point getCenter() {
		return isLoaded() ? mapSurface.getMapAnchor() : null;
	}

	/**
	 * @return the getResolution in map unit, i.e., meter, foot, etc.
	 */
	public double getResolution() {
		return isLoaded() ? mapSurface.getResolution() : Double.NaN;
	}

	/**
	 * @param res
	 *            , the resolution to set
	 */
	public void setResolution(double res) {
		if (!Double.isNaN(res) && this.mapSurface != null) {
			this.mapSurface.setResolution(res);
		}
	}

	/**
	 * get The SpatialReference of this map view
	 * 
	 * @return the spatial reference of this map view
	 */
	public SpatialReference getSpatialReference() {
		return isLoaded() ? this.mapSurface.getSpatialReference() : null;
	}

	/**
	 * Removes the specified layer from the map.
	 * 
	 * @param layer
	 *            the layer to be removed.
	 */
	public void removeLayer(Layer layer) {
		if (this.mapSurface == null)
			return;
		int index = this.mapSurface.layers.indexOf(layer);
		if (index >= 0) {
			this.mapSurface.removeLayer(index);
			this.updateEsriLogoVisibility();
		} else {
			// Membership is decided by indexOf, so a layer that is not in the map throws instead
			// of being ignored.
			throw new RuntimeException(
					"The layer is not a sub-layer of the current map.");
		}
	}

	/**
	 * add Layer to the end of the layers of the map view
	 * 
	 * @param layer
	 *            Layer object to add to map
	 * @return the result of adding the layer, -1 if the map has no surface
	 */
	public int addLayer(Layer layer) {
		return this.addLayer(layer, -1);
	}

	/**
	 * Add layers in the list for batch mode
	 * 
	 * @param layers
	 */
	public void addLayers(Layer[] layers) {
		if (layers != null) {
			for (Layer layer : layers) {
				addLayer(layer);
			}

		}
	}

	/**
	 * add Layer to the map view
	 * 
	 * @param layer
	 *            Layer object to add to map
	 * @param layerIndex
	 *            the index of the new layer. If the index is valid, then insert
	 *            a new layer into the layer list and increase the layer count
	 *            of the map. Else, the layerIndex is regarded as invalid, a new
	 *            layer is appended to the end of the layers list.
	 * @return the result of adding the layer, -1 if the map has no surface
	 */
	public int addLayer(Layer layer, int layerIndex) {
		int layerCount = -1;
		if (this.mapSurface != null) {
			if (layer != null && layer instanceof TiledServiceLayer) {
				TiledServiceLayer tile = (TiledServiceLayer) layer;
				String cachePath;

				// proceed if there is a context to write this cache
				Context con = getContext();
				// The layer count before adding becomes part of the cache file name, so the third
				// layer writes to "...2.db". The same service added at another position uses a
				// different cache file.
				cachePath = getTileCachePath(con, tile, this.mapSurface
						.getLayers().length);
				tile.setCachePath(cachePath);
			}

			layerCount = this.mapSurface.addLayer(layer, layerIndex);
			// perform logo management
			onLayerAdded(layer);
		}
		return layerCount;
	}

	/**
	 * Removes the layer at the specified index from the map.
	 * 
	 * @param layerIndex
	 *            the index of the layer to be removed.
	 */
	public void removeLayer(int layerIndex) {
		if (this.mapSurface != null) {
			this.mapSurface.removeLayer(layerIndex);
			this.updateEsriLogoVisibility();
		}
	}

	/**
	 * Removes all the layers in current map view
	 */
	public void removeAll() {
		if (mapSurface != null) {
			this.mapSurface.removeAllLayers();
			// perform logic needed to clear Bing Map Logo
			if (this.logoView != null) {
				this.logoView.setBingLogoVisible(false, null);
			}
		}
	}

	/**
	 * Hide the Bing Maps logo when no Bing Maps layer is left in the map
	 */
	private void updateEsriLogoVisibility() {
		// This only hides the Bing logo when no BingMapsLayer remains. Showing it is handled by
		// onLayerAdded.
		Layer[] layers = this.getLayers();
		if (layers != null) {
			boolean noBingMapLayers = true;
			for (Layer l : layers) {
				if (l instanceof BingMapsLayer) {
					noBingMapLayers = false;
					break;
				}
			}
			if (noBingMapLayers && this.logoView != null) {
				this.logoView.setBingLogoVisible(false, null);
			}
		}
	}

	/**
	 * Returns the layer which has layerServiceUrl matching the specified url.
	 * Returns null if such layer does not exist.
	 * 
	 * @param url
	 *            the layer url.
	 * @return the layer which has layerServiceUrl matching the specified url.
	 */
	public Layer getLayerByURL(String url) {
		if (this.mapSurface == null)
			return null;

		for (Layer l : this.mapSurface.layers) {
			String layerURL = l.getUrl();
			// The first layer in layer order whose URL equals the argument is returned. A null url
			// never matches.
			if (layerURL != null && layerURL.equals(url))
				return l;
		}
		return null;
	}

	/**
	 * Returns all layers in current map view
	 * 
	 * @return an array of layers in current map view
	 */
	public Layer[] getLayers() {
		return this.mapSurface == null ? null : this.mapSurface.getLayers();
	}

	/**
	 * Returns an layer at the specified index
	 * 
	 * @param layerIndex
	 * @return an layer at the specified index in current map view
	 */
	public Layer getLayer(int layerIndex) {
		return this.mapSurface == null ? null : this.mapSurface.layers
				.get(layerIndex);
	}

	/**
	 * Sets the color of the current background.
	 * 
	 * @param bkColor
	 * @param gridColor
	 * @param gridSize
	 * @param gridWidth
	 */
	public void setMapBackground(int bkColor, int gridColor, float gridSize,
			float gridWidth) {
		if (this.mapSurface != null) {
			this.mapSurface.setBackground(bkColor, gridColor, gridSize,
					gridWidth);
		}
	}

	private boolean applySpatialReference(final SpatialReference sr,
			Envelope visibleMapExtent) {
		// This returns false without any change when the surface, the spatial reference or the
		// extent is null.
		return this.mapSurface == null || sr == null
				|| visibleMapExtent == null ? false : mapSurface
				.setSpatialReference(sr, visibleMapExtent);
	}

	/**
	 * Returns the current displayed extent.
	 * 
	 * @return Polygon instance represent current displayed extent.
	 */

	public Polygon getExtent() {
		return this.mapSurface == null ? null : this.mapSurface.getExtent();
	}

	/**
	 * Returns the map's boundary extent.
	 * 
	 * @return Envelope instance represent the map's boundary extent.
	 */
	public Envelope getMapBoundaryExtent() {
		return this.mapSurface == null ? null : this.mapSurface.getMaxExtent();
	}

	/**
	 * Set the extent to MapView
	 * 
	 * @param geometry
	 *            Geometry to position in the map
	 */
	public void setExtent(Geometry geometry) {
		this.setExtent(geometry, 0);
	}

	/**
	 * center the map and zoom to a new resolution based on the geometry passed
	 * in
	 * 
	 * @param geom
	 *            - Geometry to position in the map
	 * @param padding
	 *            - padding
	 */
	public void setExtent(Geometry geom, int padding) {
		if (this.mapSurface != null) {
			this.mapSurface.zoomToGeometry(geom, padding);
		}
	}

	/**
	 * center the map and zoom to a new resolution by a zoom factor based on the
	 * current resolution
	 * 
	 * @param center
	 *            - new Anchor
	 * @param zoomFactor
	 *            factor, ie 1.2
	 */
	public void zoomTo(Point center, float zoomFactor) {
		if (this.isLoaded()) {
			double resolution = getResolution();
			if (!Double.isNaN(resolution) && resolution > 0) {
				// set the anchor and resolution based on the current
				// resolution -divided by a factor
				this.mapSurface.setAnchorAndResolution(center, resolution
						/ zoomFactor);
				refreshFeatureLayers();
			}
		} else {
			this.centerAt(center, false);
		}
	}

	/**
	 * center the map, the current zoom level is retained after centering the
	 * map.
	 * 
	 * @param center
	 *            - new Anchor
	 * @param animate
	 *            flag, if true, the centering is done with animation; if false,
	 *            the centering is done without animation.
	 */
	public void centerAt(Point center, boolean animate) {
		if (this.mapSurface != null) {
			// An animated center needs a loaded map and a known current center; otherwise an
			// animated request does nothing. A request without animation sets the anchor even
			// before loading.
			if (animate && this.isLoaded()) {
				final Point currentCenter = this.getCenter();
				if (currentCenter != null && !currentCenter.isEmpty()) {
					startAnimation(new CenterAnimation(currentCenter, center,
							new DefaultAnimationListener()));
				}
			} else {
				this.mapSurface.setMapAnchor(center);
				this.refreshFeatureLayers();
			}
		}
	}

	/**
	 * get the dynamical screen point from the given map point.
	 * 
	 * @param pointInMap
	 *            , a given map point
	 * @return dynamical screen point
	 */
	public Point toScreenPoint(Point pointInMap) {
		return this.mapSurface == null ? null : this.mapSurface
				.mapToScreen(pointInMap);
	}

	/**
	 * get map point from the given screen point.
	 * 
	 * @param pointInScreen
	 *            , a given screen point
	 * @return map point
	 */
	public Point toMapPoint(Point pointInScreen) {
		return this.mapSurface == null ? null : this.mapSurface
				.screenToMap(pointInScreen);
	}

	/**
	 * get map point from the given screen point.
	 * 
	 * @param screenX
	 *            - screenX
	 * @param screenY
	 *            - screen Y
	 * @return map point
	 */
	public Point toMapPoint(final float screenX, final float screenY) {
		return this.mapSurface == null ? null : this.mapSurface
				.screenToMapAt(screenX, screenY);
	}

	/**
	 * Returns the current scale of map.
	 * 
	 * @return map scale value
	 */
	public double getScale() {
		return this.mapSurface == null ? 0d
				: this.mapSurface.getScale();
	}

	/**
	 * Sets the scale of map.
	 * 
	 * @param dScale
	 *            scale value
	 */
	public void setScale(double dScale) {
		if (!Double.isNaN(dScale) && this.mapSurface != null) {
			this.mapSurface.setScale(dScale);
		}
	}

	/**
	 * Returns OnZoomListener object
	 * 
	 * @return OnZoomListener object
	 */
	public OnZoomListener getOnZoomListener() {
		return zoomListener;
	}

	/**
	 * set OnZoomListener
	 * 
	 * @param zoomListener
	 *            OnZoomListener object
	 */
	public void setOnZoomListener(OnZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	/**
	 * Returns OnPanListener object
	 * 
	 * @return OnPanListener object
	 */
	public OnPanListener getOnPanListener() {
		return panListener;
	}

	/**
	 * set OnPanListener
	 * 
	 * @param panListener
	 *            OnPanListener object
	 */
	public void setOnPanListener(OnPanListener panListener) {
		this.panListener = panListener;
	}

	/**
	 * Returns OnLongPressListener object
	 * 
	 * @return OnLongPressListener object
	 */
	public OnLongPressListener getOnLongPressListener() {
		return longPressListener;
	}

	/**
	 * set OnLongPressListener
	 * 
	 * @param handler
	 *            OnLongPressListener object
	 */
	public void setOnLongPressListener(OnLongPressListener handler) {
		this.longPressListener = handler;
	}

	/**
	 * Returns OnPinchListener object
	 * 
	 * @return OnPinchListener object
	 */
	public OnPinchListener getOnPinchListener() {
		return pinchListener;
	}

	/**
	 * set OnPinchListener
	 * 
	 * @param pinchListener
	 *            OnPinchListener object
	 */
	public void setOnPinchListener(OnPinchListener pinchListener) {
		this.pinchListener = pinchListener;
	}

	/**
	 * get OnSingleTapListener
	 * 
	 * @return OnSingleTapListener object
	 */
	public OnSingleTapListener getOnSingleTapListener() {
		return singleTapListener;
	}

	/**
	 * set OnSingleTapListener
	 * 
	 * @param singleTapListener
	 *            OnSingleTapListener object
	 */
	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	/**
	 * get Status Handler
	 * 
	 * @return Status Handler
	 */
	public OnStatusChangedListener getOnStatusChangedListener() {
		return statusListener;
	}

	/**
	 * Set Status Handler
	 * 
	 * @param handler
	 *            Status Handler
	 */
	public void setOnStatusChangedListener(OnStatusChangedListener handler) {
		this.statusListener = handler;
	}

	/**
	 * Post Status Change message with Status in Java
	 * 
	 * @param status
	 *            - Status Change
	 */
	final void postStatus(OnStatusChangedListener.STATUS status) {
		// The status travels as an int under the key "status" to the handler. That handler runs on
		// the looper of the thread that constructed the MapView.
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("status", status.getValue());
		message.setData(bundle);
		message.obj = this;
		handler.sendMessage(message);
	}

	/**
	 * Returns whether the displayed map is initialized.
	 * 
	 * @return true if the map has been initialized, otherwise false.
	 */
	public boolean isLoaded() {
		return this.mapSurface == null ? false : this.mapSurface
				.isInitialized();
	}

	/**
	 * Returns an instance of LocationService. The instance will be created when
	 * the first invocation.
	 * 
	 * @return an instance of LocationService
	 */
	public LocationService getLocationService() {
		// The gpsSymbol is applied only when the service is first created, so later changes to
		// gpsSymbol do not reach an existing service.
		if (this.locationService == null) {
			this.locationService = new LocationService(this);
			if (this.gpsSymbol != null)
				this.locationService.setSymbol(new PictureMarkerSymbol(
						gpsSymbol));
		}
		return this.locationService;
	}

	/**
	 * Returns an instance of Callout. The instance will be created when the
	 * first invocation.
	 * 
	 * @return an instance of Callout
	 */
	public Callout getCallout() {
		if (this.callout == null) {
			// create a new CalloutView
			this.callout = new Callout(this);
			// Adding the callout view triggers onChildViewAdded, which keeps the logo above it.
			this.addView(this.callout.calloutView, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		return this.callout;
	}

	/**
	 * recycle the MapView, including location service and map surface
	 */
	public void recycle() {
		if (this.locationService != null) {
			this.locationService.release();
		}
		if (this.mapSurface != null) {
			this.mapSurface.finalize();
		}
	}

	/**
	 * set rotation angle to the mapview; default is 0
	 * 
	 * @param degree
	 *            , clockwise degree, from north, which is 0, east(90), south
	 *            (180), west (270)
	 */
	public void setRotationAngle(double degree) {
		// The angle is also kept in rotationAngle so that applyInitExtent can apply it again once
		// the map is loaded.
		this.rotationAngle = degree;
		if (this.mapSurface != null)
			this.mapSurface.setOrientation(degree);
	}

	/**
	 * 
	 * @param degree
	 *            - degree to rotate
	 * @param pivotX
	 *            - X coordinate of the pivot point
	 * @param pivotY
	 *            - Y coordinate of the pivot point
	 */
	public void setRotationAngle(double degree, float pivotX, float pivotY) {
		this.rotationAngle = degree;
		if (this.mapSurface != null)
			this.mapSurface.setOrientationAt(degree, pivotX, pivotY);
	}

	/**
	 * get rotation angle of the mapview
	 * 
	 * @return clock wise , degree, from north, which is 0, east(90), south
	 *         (180), west (270)
	 */
	public double getRotationAngle() {
		// This reads the surface's orientation, not rotationAngle, and returns 0 when there is no
		// surface.
		return this.mapSurface == null ? 0d
				: this.mapSurface.getOrientation();
	}

	/**
	 * Pause the background updates to device's cpu and other resources
	 */
	public void pause() {
		if (mapSurface != null && mapSurface.isInitialized()) {
			this.mapSurface.pause(false);
		}
	}

	/**
	 * Resume the background updates to device's cpu and other resources
	 */
	public void unpause() {
		if (mapSurface != null && mapSurface.isInitialized()) {
			this.mapSurface.resume();
		}

	}

	/**
	 * Set the center of the mapview, and re-calculate the resolution of MapView
	 * based on the desired scale
	 * 
	 * @param center
	 *            - Point to set at the center of the mapview
	 * @param scale
	 *            - desired MapView scale
	 */
	public void zoomToScale(Point center, double scale) {
		this.centerAt(center, false);
		this.setScale(scale);
	}

	/**
	 * Set the center of the mapview, and resolution of MapView based on the
	 * desired resolution
	 * 
	 * @param center
	 *            - Point to set at the center of the mapview
	 * @param res
	 *            - desired MapView resolution
	 */
	public void zoomToResolution(Point center, double res) {
		this.centerAt(center, false);
		this.setResolution(res);
	}

	/**
	 * A class defines the logo management; ESRI/Bing Maps watermark for UI View
	 */
	private static final class LogoView extends LinearLayout {
		/**
		 * Bing Maps Logo UIView
		 */
		ImageView bingLogoView = null;

		/**
		 * Esri Logo UIView
		 */
		ImageView esriLogoView = null;

		/**
		 * Name of asset for Map Logo
		 */
		static final String logoAsset = "G39405_Esri1.png";
		/**
		 * Pixel validation probe for LogoAsset - sum of the grid pixels
		 */
		static final double logoChecksum = 8.92264981E09;

		/**
		 * construction method
		 * 
		 * @param context
		 */
		public LogoView(Context context) {
			super(context);
			this.setGravity(80 /* Gravity.BOTTOM */);
			this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			this.setPadding(5, 0, 0, 5);
		}

		/**
		 * Set the ESRI logo visible
		 * 
		 * @param visible
		 *            - Flag for mapview logo visibility
		 */
		final void setLogoVisible(boolean visible) {
			if (!visible) {
				if (this.esriLogoView != null) {
					removeView(this.esriLogoView);
					this.esriLogoView = null;
				}
			} else {
				if (this.esriLogoView == null) {
					Bitmap bitmap = createEsriLogo();
					if (bitmap != null) {
						this.esriLogoView = new ImageView(getContext());
						this.esriLogoView.setBackgroundDrawable(null);
						this.esriLogoView.setClickable(false);
						this.esriLogoView.setImageBitmap(bitmap);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.rightMargin = 8;
						lp.bottomMargin = 5;
						// Index 0 puts the Esri logo before the Bing logo in the row. The bitmap
						// is built once and kept until the logo is hidden.
						if (this.esriLogoView.getParent() == null)
							this.addView(this.esriLogoView, 0, lp);
					} else {
						Log
								.e("ArcGIS",
										"fails to add ESRI logo for invalid image supplied");
					}
				}
			}
		}

		/**
		 * Change BingMapsLayer logo visibility.
		 * 
		 * @param visible
		 *            - Flag if the Bing Maps Logo is visible
		 * @param layer
		 *            - The BingMapsLayer
		 */
		final void setBingLogoVisible(boolean visible, BingMapsLayer layer) {

			if (!visible) {
				this.removeView(this.bingLogoView);
				this.bingLogoView = null;
			} else if (layer != null) {
				// A visible request with a null layer changes nothing.
				if (this.bingLogoView == null) {
					Bitmap bitmap = createBingLogo(layer);
					if (bitmap != null) {
						this.bingLogoView = new ImageView(getContext());
						this.bingLogoView.setBackgroundDrawable(null);
						this.bingLogoView.setClickable(false);
						this.bingLogoView.setImageBitmap(bitmap);
						this.addView(this.bingLogoView);
					} else {
						Log.e("ArcGIS", "fail to add the Bing Map Logo.");
					}
				}
			}
		}

		/**
		 * Create a new Esri Bitmap
		 * 
		 * @return - Bitmap for the Esri(r) logo View
		 */
		private Bitmap createEsriLogo() {
			return loadLogoBitmap(false, null);
		}

		/**
		 * Create a new Bing Bitmap
		 * 
		 * @return - Bitmap for the Bing Maps logo View
		 */
		private Bitmap createBingLogo(BingMapsLayer layer) {
			return loadLogoBitmap(true, layer);
		}

		/**
		 * Load the Esri or the Bing Maps logo bitmap, sized from the screen
		 * dpi and the size of the MapView
		 * 
		 * @param forBing
		 *            true = fetch Bing logo, false fetch Esri logo
		 * @param layer
		 *            the layer providing the Bing logo; can pass null if
		 *            forBing set to false
		 * @return Bitmap for logo view
		 */
		private Bitmap loadLogoBitmap(boolean forBing, BingMapsLayer layer) {

			// calculate dpi
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// This is the geometric mean of the horizontal and vertical dpi, e.g. 400 and 441 give
			// 420.
			float dpi = (float) Math.sqrt(dm.xdpi * dm.ydpi);

			// the parent of this layout is the MapView
			MapView mapview = (MapView) this.getParent();

			// determine ratio
			float ratio = Math
					.min(mapview.getWidth(), mapview.getHeight())
					/ dpi;

			// determine image size
			int logoWidth;
			// ratio is the short side of the MapView in inches. For example, dpi 420 and a short
			// side of 1080 px give 2.57, so the width is 0.47 * 420 = 197 px and the height is 197
			// / 2.8 = 70 px. The final branch is reached only when ratio is NaN.
			if (ratio <= 2.7) {
				logoWidth = (int) (dpi * 0.47);
			} else if (ratio > 2.7) {
				logoWidth = (int) (dpi * 0.6);
			} else {
				logoWidth = 90;
			}
			int logoHeight = (int) (logoWidth / 2.8);
			Bitmap logo = null;
			// assign based on whether Bing Maps logo is desired or not.
			if (forBing) {
				// get Bing logo from Bing Maps Layer
				logo = layer.getBingLogo(logoWidth, logoHeight);
			} else {
				// get Esri logo from ArcGIS library
				InputStream is = this.getClass().getResourceAsStream(
						logoAsset);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.outWidth = logoWidth;
				opts.outHeight = logoHeight;
				opts.inPurgeable = true;

				logo = BitmapFactory.decodeStream(is, null, opts);
				try {
					is.close();
				} catch (IOException e) {
				}
				// verify bitmap before relying on it
				int middlePixelHorizontal = logo.getWidth()/2;
				int middlePixelVertical = logo.getHeight()/2;
				if(!hasLogoPixels(logo, middlePixelHorizontal, middlePixelVertical)){
					logo = null;
				}
			}
			return logo;
		}

		/**
		 * Method to load Esri logo image
		 * 
		 * @param newlyLoadedImageWidth
		 *            new esri logo image width
		 * @param newlyLoadedImageHeight
		 *            new esri logo image height
		 * @return Esri loaded Bitmap
		 */
		private Bitmap loadEsriLogoBitmap(int newlyLoadedImageWidth,
				int newlyLoadedImageHeight) {
			// get Esri logo from ArcGIS library
			InputStream is = this.getClass().getResourceAsStream(
					logoAsset);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = newlyLoadedImageWidth;
			opts.outHeight = newlyLoadedImageHeight;
			opts.inPurgeable = true;

			// The same probe as in loadLogoBitmap decides whether the decoded logo is kept.
			Bitmap esriLogo = BitmapFactory.decodeStream(is, null, opts);
			try {
				is.close();
			} catch (IOException e) {
			}

			// verify bitmap before relying on it by probing the pixels around
			// its middle
			int middlePixelHorizontal = esriLogo.getWidth() / 2;
			int middlePixelVertical = esriLogo.getHeight() / 2;
			if (!hasLogoPixels(esriLogo, middlePixelHorizontal,
					middlePixelVertical)) {
				// send back a null
				esriLogo = null;
			}

			return esriLogo;

		}

		/**
		 * sum a 3x3 block of pixels and compare it to the logo checksum
		 * 
		 * @param returnedLogo
		 * @param middlePixelHorizontal
		 * @param middlePixelVertical
		 * @return true if the sum of the probed pixels matches the checksum
		 */
		private static boolean hasLogoPixels(Bitmap returnedLogo,
				int middlePixelHorizontal, int middlePixelVertical) {
			double sumOfPixels = 0;
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					// getPixel returns packed ARGB ints, which are negative for opaque colors. The
					// sum is kept as a double so that nine values cannot overflow.
					sumOfPixels = sumOfPixels
							+ returnedLogo.getPixel(middlePixelHorizontal + x,
									middlePixelVertical + y);
				}
			}
			// The nine ARGB ints of a 3x3 block, starting at the middle pixel and going right and
			// down, are summed and compared exactly with logoChecksum. Any rescaling or change to
			// the asset alters the sum, and the logo is then dropped.
			return logoChecksum == sumOfPixels ? true : false;
		}
	}// end of LogoView class

	@Override
	public void onChildViewRemoved(View parent, View child) {

	}

	/**
	 * apply the initial extent when the map is loaded.
	 */
	final void applyInitExtent() {
		if (this.mapSurface != null) {
			// apply the stored rotation angle if it is not zero
			if ((int) this.rotationAngle != 0)
				this.mapSurface.setOrientation(this.rotationAngle);

			// if an initExtent exists, apply.
			if (this.initExtent != null && !this.initExtent.isEmpty()) {
				Envelope initGeographicExtent = this.initExtent;
				SpatialReference sr = this.mapSurface.getSpatialReference();
				// initExtent is treated as geographic WGS84 (wkid 4326) and is projected whenever
				// the map uses another spatial reference. A null result from the projection skips
				// the extent.
				if (sr != null && sr.getID() != 4326) {
					// project the initExtent into the map's spatial reference
					initGeographicExtent = (Envelope) GeometryEngine.project(
							initGeographicExtent, SpatialReference.create(4326),
							sr);
				}
				if (initGeographicExtent != null
						&& !initGeographicExtent.isEmpty()) {
					// get center point of the new extent
					Point center = initGeographicExtent.getCenter();
					// calculate new resolution
					double resolution = initGeographicExtent.getWidth()
							/ this.width;
					this.mapSurface.setAnchorAndResolution(center, resolution);
				}

			}
		}

	}

	/**
	 * apply the initial extent when the map is loaded.
	 */
	private void applyInitialView() {
		if (this.mapSurface != null) {
			// apply the stored rotation angle if it is not zero
			if ((int) this.rotationAngle != 0)
				this.mapSurface.setOrientation(this.rotationAngle);

			// if an initExtent exists, apply.
			if (this.initExtent != null && !this.initExtent.isEmpty()) {
				Envelope initGeographicExtent = this.initExtent;
				SpatialReference sr = this.mapSurface.getSpatialReference();

				if (sr != null && sr.getID() != 4326) {
					// project the initExtent into the map's spatial reference
					initGeographicExtent = (Envelope) GeometryEngine.project(
							initGeographicExtent, SpatialReference.create(4326),
							sr);
				}
				if (initGeographicExtent != null
						&& !initGeographicExtent.isEmpty()) {
					// get center point of the new extent
					Point center = initGeographicExtent.getCenter();
					// calculate new resolution
					double resolution = initGeographicExtent.getWidth()
							/ this.width;
					this.mapSurface.setAnchorAndResolution(center, resolution);
				}

			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The location service is stopped before detaching. Feature layers are cleared after
		// super.onDetachedFromWindow.
		if (this.locationService != null && this.locationService.isStarted()) {
			this.locationService.stop();
		}
		super.onDetachedFromWindow();
		// In edit mode there is no surface and so no layers.
		if (this.mapSurface != null) {
			for (Layer l : this.mapSurface.layers) {
				if (l instanceof ArcGISFeatureLayer) {
					((ArcGISFeatureLayer) l).clear();
				}
			}
		}
	}

	/**
	 * Default AnimationListener that clears the animation, shows the callout
	 * again if it was visible and refreshes the feature layers
	 */
	class DefaultAnimationListener implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			clearAnimation();
			if (callout != null && calloutWasVisible) {
				callout.show();
			}
			calloutWasVisible = false;
			refreshFeatureLayers();
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * final class for animating the panning of the map
	 * 
	 */
	final class CenterAnimation extends Animation {
		double deltaX;
		double deltaY;
		double startX;
		double startY;

		// constructor - creates delta values for the pan and other initializing
		public CenterAnimation(Point from, Point to,
				Animation.AnimationListener listener) {
			this.deltaX = to.getX() - from.getX();
			this.deltaY = to.getY() - from.getY();
			this.startX = from.getX();
			this.startY = from.getY();

			// custom listener to interact in animation managing
			this.setAnimationListener(listener);
			// set duration according to the default delay
			this.setDuration(delay);
			// The duration comes from the static delay, which is shared by every MapView.
			this.setFillEnabled(false);

		}

		protected final void applyTransformation(float interpolatedTime,
				Transformation t) {

			// Each frame interpolates linearly from the start center, e.g. from (0, 0) to (100,
			// 50) at t = 0.4 gives (40, 20). Because centerAt runs without animation, the feature
			// layers are refreshed on every frame.
			centerAt(new Point(startX + deltaX * interpolatedTime, startY
					+ deltaY * interpolatedTime), false);
		}
	}

	/**
	 * final class for animating the fling effect
	 * 
	 */
	final class FlingAnimation extends Animation {

		float velocityX;
		float velocityY;

		// constructor - creates the delta values and other initializing
		public FlingAnimation(float dX, float dY) {
			final int duration = delay;
			// determine multiplier for slowing down the given velocity values
			float multiplier = Math
					.max(Math.abs(dX / flingScale), Math.abs(dY / flingScale));
			// only slow down velocities above the fling scale
			if (!(multiplier > 1)) {
				multiplier = 1; // no slowdown
			}
			// apply the multiplier
			this.velocityX = dX / multiplier;
			this.velocityY = dY / multiplier;
			this.setAnimationListener(new Animation.AnimationListener() {

				public final void onAnimationEnd(Animation a) {
					// fling animation has finished - so clear it
					clearAnimation();
					refreshFeatureLayers();
				}

				public final void onAnimationRepeat(Animation a) {
				}

				public final void onAnimationStart(Animation a) {
				}

			});
			this.setDuration(duration);
			this.setFillEnabled(false);
		}

		@Override
		// applies transformation over time to the image
		protected final void applyTransformation(float interpolatedTime,
				Transformation t) {
			float invert = 1.0f - interpolatedTime;
			float multiplierX = (invert) * velocityX;
			float multiplierY = (invert) * velocityY;

			if (isLoaded()) {
				panBy(multiplierX, multiplierY);
			}
		}
	}

	/**
	 * Feature layer subclass with a private constructor
	 * 
	 * @param url
	 * @param mode
	 * @param cred
	 */
	final static class MapFeatureLayer extends ArcGISFeatureLayer {

		/**
		 * The private constructor means only MapView can create this layer.
		 */
		private MapFeatureLayer(String url, MODE mode, UserCredentials cred) {
			super(url, mode, cred);
		}

	}

	/**
	 * calculates the fully qualified file name for the tile cache database
	 * 
	 * @param parent
	 * @param layer
	 * @return a fully qualified path name (absolute) for the tile cache
	 *         database
	 */
	private static final String getTileCachePath(Context parent,
			TiledServiceLayer layer, int numberOfLayers) {
		String cachePath = null;
		// make sure there is a context to write to
		if (parent != null) {
			File externalCacheDir = AppStorage.getCacheDir(parent);
			File cacheFile = new File(externalCacheDir,
					"esritiles" + layer.getUrlHashCode() + "." + numberOfLayers
							+ ".db");
			cachePath = cacheFile.getAbsolutePath();
		}
		return cachePath;
	}

	/**
	 * Returns the minimum resolution at which the map can be zoomed, in terms
	 * of map units per pixel.
	 * 
	 * @return Minimum resolution in map units per pixel
	 */
	public double getMinResolution() {
		return this.mapSurface.getMinResolution();
	}

	/**
	 * Sets the minimum resolution at which the map can be zoomed, in terms of
	 * map units per pixel.
	 */
	public void setMinResolution(double resolution) {
		this.mapSurface.setMinResolution(resolution);
	}

	/**
	 * Returns the maximum resolution at which the map can be zoomed, in terms
	 * of map units per pixel.
	 * 
	 * @return Maximum resolution in map units per pixel
	 */
	public double getMaxResolution() {
		return this.mapSurface.getMaxResolution();
	}

	/**
	 * Sets the maximum resolution at which the map can be zoomed, in terms of
	 * map units per pixel.
	 */
	public void setMaxResolution(double resolution) {
		this.mapSurface.setMaxResolution(resolution);
	}

	/**
	 * Returns the Grid object that draws a Grid on the MapView.
	 * 
	 * @return MapSurface's grid layer
	 */
	public Grid getGrid() {
		return this.grid;
	}

	/**
	 * Layer added hook
	 * 
	 * @param layer
	 */
	final void onLayerAdded(Layer layer) {
		if (layer != null && layer instanceof BingMapsLayer) {
			this.logoView.setBingLogoVisible(true, (BingMapsLayer) layer);
		}
	}

	/**
	 * Show/hide Esri logo programmatically.
	 * 
	 * @param visible
	 *            - Flag if Esri Logo is visible
	 */
	public void setEsriLogoVisible(boolean visible) {
		this.logoView.setLogoVisible(visible);
	}

	/**
	 * Get a bitmap cache of the drawing content of the mapview and within the
	 * specified area
	 * 
	 * @param x
	 *            - x of the area's origin
	 * @param y
	 *            - y of the area's origin
	 * @param w
	 *            - width of the area
	 * @param h
	 *            - height of the area
	 * @return a bitmap depicting the drawing content of the mapview within
	 *         the specified area
	 */
	public Bitmap getDrawingMapCache(float x, float y, int w, int h) {
		return this.mapSurface.renderToBitmap(x, y, w, h);
	}

	/**
	 * Identifies if the MapView has been recycled
	 * 
	 * @return true if the map is recycled and unavailable for use
	 */
	public boolean isRecycled() {
		boolean result = true;
		try {
			// A missing surface, including in edit mode, or any exception while checking, counts
			// as recycled.
			result = (this.mapSurface == null || this.mapSurface.released
					.get()) ? true : false;
		} catch (Exception ex) {
			result = true;
		}
		return result;
	}

	/**
	 * recycle resource at the end of the life cycle of the MapView instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// recycle runs in finally, so it still happens if super.finalize throws.
			super.finalize();
		} finally {
			this.recycle();
		}
	}

}
