/*
 * Shows the features of a remote feature service, or an in-memory feature collection built from
 * JSON and a FeatureSet, as a graphics layer. Construction schedules initLayer on a background
 * executor; it loads or merges the layer metadata, picks a renderer and extent, and installs one
 * of three loading strategies. Once loadStatus reaches 2, refreshIfReady drives that strategy,
 * which queries the server. Results return through FeatureSetCallback into applyFeatureSet,
 * addNewGraphics, updateGraphics or applySelection. Selections live on the native side behind
 * nativeHandle and are matched to features through the object-id field; query, edit and attachment
 * calls run as executor tasks reporting through CallbackListener.
 */
package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.InfoTemplate;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.a.a.ApplyEditsTask;
import com.esri.core.internal.a.a.FeatureLayerInfoTask;
import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.internal.c.FeatureLayerInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ArcGISFeatureLayer extends GraphicsLayer {
	/**
	 * Construction settings. The constructors assign these fields into the layer's own Options
	 * instance and do not keep the caller's object. outFields goes through setOutFields, so it is
	 * trimmed and rebuilt rather than stored as given.
	 */
	public static class Options {
		public MODE mode;
		public double maxAllowableOffset;
		public InfoTemplate infoTemplate;
		public String[] outFields;

		public Options() {
			// Defaults: snapshot loading, and an offset of 0, so applyDefinitionFilter asks for no
			// generalization. Null outFields later becomes "*", meaning all fields.
			mode = MODE.SNAPSHOT;
			maxAllowableOffset = 0;
			infoTemplate = null;
			outFields = null;
		}
	}
	
	/**
	 * How applySelection combines a result with the current selection. NEW clears it first, ADD
	 * keeps it and adds, and SUBTRACT unselects or removes the matching features.
	 */
	public enum SELECTION_METHOD {
		ADD, NEW, SUBTRACT 
	}
	
	/**
	 * Chooses the strategy built in initLayer. SNAPSHOT queries the whole full extent, ONDEMAND
	 * queries a buffered window around the visible extent, and SELECTION loads nothing by itself.
	 */
	public enum MODE {
		SNAPSHOT, ONDEMAND, SELECTION
	}

	/**
	 * Holds a feature collection's features from the constructor until initLayer applies them. It
	 * is then set to null, so they are applied once.
	 */
	volatile FeatureSet featureSet = null;
	
	/**
	 * Futures of pooled server queries, held weakly so finished tasks can be collected. The
	 * concurrent queue lets cancelPendingQueries remove entries while it iterates.
	 */
	final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = 
			new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();
	/**
	 * Layer metadata, null until initLayer loads it (or until the collection constructor parses
	 * it), which is why every getter below checks for null.
	 */
	FeatureLayerInfo serviceInfo = null;
	/**
	 * Cache for getProjectedFullExtent, computed on first successful call and reused afterwards.
	 */
	Envelope projectedExtent = null;
	final Options options = new Options();
	/**
	 * Filter ANDed into every query by applyDefinitionFilter; changing it through
	 * setDefinitionExpression triggers a reload.
	 */
	String definitionExpression = null;
	/**
	 * The service's own expression, recorded by initLayer and only reported, not applied.
	 */
	String defaultDefinitionExpression = null;

	/**
	 * Volatile because the expiration timer's thread reads it. False means expiration only marks
	 * data stale.
	 */
	volatile boolean autoRefreshOnExpiration = false;
	boolean table = false;
	boolean editable = false;
	/**
	 * Used by addAttachment to guess a MIME type from a file extension.
	 */
	static MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
	/**
	 * Seconds between expirations; setExpirationInterval multiplies by 1000 for the timer, and 0
	 * or less means no timer.
	 */
	int expirationInterval = 0;
	Timer refreshTimer;
	/**
	 * True only for the constructor that takes a FeatureSet. Such a layer has no server to query,
	 * so its strategy starts loaded and server-only operations throw.
	 */
	final boolean featureCollection;
	/**
	 * Empty until initLayer reads it from the metadata; getObjectIdField turns empty into null,
	 * and the selection and edit code need it to match features.
	 */
	volatile String objectIdField = "";
	/**
	 * Load progress: -1 after a failure, 0 at start, 1 after one readiness step, 2 once refreshes
	 * may run. initLayer moves 0 to 1 when the DPI is known and the layer is not recycled, then
	 * updateLoadStatus moves 1 to 2. Without the DPI, updateLoadStatus only reaches 1, and a later
	 * updateSpatialReferenceStatus call completes the step.
	 */
	final AtomicInteger loadStatus = new AtomicInteger(0);
	/**
	 * Null until initLayer finishes, so refreshIfReady checks it before use.
	 */
	LayerMode strategy = null;

	public ArcGISFeatureLayer(String sUrl, Options options,
			UserCredentials userCredentials) {
		super(false);

		this.featureCollection = false;

		setUrl(sUrl);
		if (options != null) {
			this.options.infoTemplate = options.infoTemplate;
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			// objectIdField is still empty here, so the object-id field is not appended yet;
			// initLayer calls setOutFields again once the field is known.
			setOutFields(options.outFields);
		}
		setCredentials(userCredentials);

		// Only schedules initLayer; the constructor returns before any metadata has loaded.
		startInit(true);
	}

	public ArcGISFeatureLayer(String sUrl, Options options) {
		super(false);

		this.featureCollection = false;

		setUrl(sUrl);
		if (options != null) {
			this.options.infoTemplate = options.infoTemplate;
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			setOutFields(options.outFields);
		}

		startInit(true);
	}

	public ArcGISFeatureLayer(String sUrl, MODE mode,
			UserCredentials userCredentials) {
		super(false);

		this.featureCollection = false;

		setUrl(sUrl);
		this.options.mode = mode;

		setCredentials(userCredentials);

		startInit(true);
	}

	/**
	 * Multiplier used by expandToBuffer: 1 makes the fetched window three times the visible width
	 * and height, and 0 or less disables buffering.
	 */
	private int bufferFactor = 1;
	/**
	 * Overrides parsed from layerJson by the url-and-JSON constructor. initLayer lays them over
	 * the loaded service metadata and then sets this to null.
	 */
	private FeatureLayerInfo pendingServiceInfo = null;

	public int getBufferFactor() {
		return bufferFactor;
	}

	/**
	 * Sets the extent buffer factor from current extent for on-demand querying. 
	 * A buffer factor of 1 means that when panning-zooming, on-demand layers
	 * are refreshed if the current extent is out of the previous extent bounds 
	 * buffered by 1 unit in all directions. A unit is the width/height of the 
	 * current extent.
	 * The default value is 1.
	 * @param bufferFactor
	 */
	public void setBufferFactor(int bufferFactor) {
		this.bufferFactor = bufferFactor;
	}

	public MODE getMode() {
		return options.mode;
	}

	/**
	 * Gets the fields of the ArcGIS layer.
	 * 
	 * @return
	 */
	public Field[] getFields() {
		return serviceInfo != null ? serviceInfo.getFields() : null;
	}

	public Field getField(String fieldName) {
		return serviceInfo != null ? serviceInfo.getField(fieldName) : null;
	}

	public boolean isAutoRefreshOnExpiration() {
		return autoRefreshOnExpiration;
	}

	/**
	 * specify whether to automatically refresh on expiration, default is false.
	 * This parameter takes effect only when expirationInterval is bigger than 0.
	 * 
	 * @param autoRefreshOnExpiration
	 */
	public void setAutoRefreshOnExpiration(boolean autoRefreshOnExpiration) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		this.autoRefreshOnExpiration = autoRefreshOnExpiration;
	}

	public int getExpirationInterval() {
		return expirationInterval;
	}

	/**
	 * Each call cancels the previous timer. A positive interval starts a non-daemon Timer that
	 * first fires after one interval and then every interval; 30 gives a 30000 ms delay and
	 * period. The task reads isAutoRefreshOnExpiration on every run, so changing that flag later
	 * takes effect without restarting the timer.
	 */
	public void setExpirationInterval(int expirationInterval) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		this.expirationInterval = expirationInterval;

		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		if (this.expirationInterval > 0) {
			refreshTimer = new Timer(false);
			refreshTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public final void run() {
                    Log.i("ArcGIS" ,"Features expired.");

					refreshFeatures(isAutoRefreshOnExpiration());
				}
			}, this.expirationInterval * 1000, this.expirationInterval * 1000);
		}
	}

	/**
	 * Feature-collection constructor: no url is set, the metadata comes from the JSON strings, and
	 * fSet is kept until initLayer applies it. A parse failure sets loadStatus to -1 and reports a
	 * status instead of throwing.
	 */
	public ArcGISFeatureLayer(String type, String layerJson,
			FeatureSet fSet, Options options, boolean initialize) {
		super(false);

		this.featureCollection = true;

		this.featureSet = fSet;

		if (options != null) {
			this.options.infoTemplate = options.infoTemplate;
			this.options.maxAllowableOffset = options.maxAllowableOffset;
			this.options.mode = options.mode;
			setOutFields(options.outFields);
		}

		try {
			if (type != null) {
				// type is parsed first; layerJson is then parsed with that result passed as the
				// second argument to fromJson.
				serviceInfo = FeatureLayerInfo.fromJson(com.esri.core.internal.util.JsonUtils.parserFromString(type));
			}
			if (layerJson != null) {
				serviceInfo = FeatureLayerInfo.fromJson(com.esri.core.internal.util.JsonUtils.parserFromString(layerJson), this.serviceInfo);
			}

			startInit(initialize);
		} catch (Exception e) {
			loadStatus.set(-1);
			Log.e("ArcGIS" , "Failed to initialize the ArcGISFeatureLayer."
                    ,e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1004));
			}
		}
	}

	/**
	 * The first argument is used as the service url. layerJson becomes pendingServiceInfo rather
	 * than serviceInfo, because initLayer replaces serviceInfo with the service response and then
	 * lays these values on top.
	 */
	public ArcGISFeatureLayer(String type, String layerJson,
			MODE mode, boolean initialize) {
		super(false);

		this.featureCollection = false;

		setUrl(type);
		this.options.mode = mode;
		try {
			if (layerJson != null) {
				pendingServiceInfo = FeatureLayerInfo.fromJson(com.esri.core.internal.util.JsonUtils.parserFromString(layerJson));
			}

			startInit(initialize);
		} catch (Exception e) {
			this.loadStatus.set(-1);
			Log.e("ArcGIS" , "Failed to initialize the ArcGISFeatureLayer."
                    ,e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1004));
			}
		}
	}

	public ArcGISFeatureLayer(String url, String layerJson, MODE mode) {

		this(url, layerJson, mode, true);
	}

	public ArcGISFeatureLayer(String type, MODE mode) {

		this(type, null, mode);
	}

	/**
	 * layerJson is passed as the five-argument constructor's type parameter, with null for its
	 * layerJson.
	 */
	public ArcGISFeatureLayer(String layerJson, FeatureSet fSet,
			Options options) {
		this(layerJson, null, fSet, options, true);
	}

	/**
	 * Creates the native handle on first use. If creation returns 0, a status is reported and
	 * initLayer is never scheduled. A rejected submission is swallowed, leaving the layer
	 * uninitialized without an error.
	 */
	private void startInit(boolean initialize) {
		if (nativeHandle == 0L) {
			nativeHandle = create();
		}

		if (nativeHandle != 0L) {
			if (initialize) {
				try {
					getServiceExecutor().submit(new Runnable() {
						@Override
						public final void run() {
							ArcGISFeatureLayer.this.initLayer();
						}
					});
				} catch (RejectedExecutionException e) {
					// server executor is shut down
				}
			}
		} else {
			changeStatus(OnStatusChangedListener.STATUS
					.fromInt(-1004));
		}
	}

	@Override
	protected void initLayer() {
		// A failed earlier attempt (-1) is reset to 0 so that initLayer can be run again.
		loadStatus.compareAndSet(-1, 0);

		if (getDpi() > 0 && !isRecycled()) {
			loadStatus.compareAndSet(0, 1);
		}
		try {
			// A feature collection keeps its parsed metadata; otherwise the metadata is fetched
			// from the service. That blocking request can raise the InterruptedException handled
			// below.
			serviceInfo = this.featureCollection ? this.serviceInfo
					: loadServiceInfo(new FeatureLayerInfoTask(getUrl()
							, credentials));

			// Pending overrides win over the service. If the service already has drawing info,
			// only its renderer is replaced and its other drawing settings stay. Scales are taken
			// only when positive.
			if (pendingServiceInfo != null) {
				if (pendingServiceInfo.getDefinitionExpression() != null) {
					setDefinitionExpression(pendingServiceInfo.getDefinitionExpression());
				}
				if (pendingServiceInfo.getDrawingInfo() != null) {
					if (serviceInfo.getDrawingInfo() == null) {
						serviceInfo.setDrawingInfo(pendingServiceInfo.getDrawingInfo());
					} else {
						serviceInfo.getDrawingInfo().setRenderer(
								pendingServiceInfo.getDrawingInfo().getRenderer());
					}
				}
				if (pendingServiceInfo.getMinScale() > 0) {
					serviceInfo.setMinScale(pendingServiceInfo
							.getMinScale());
				}
				if (pendingServiceInfo.getMaxScale() > 0) {
					serviceInfo.setMaxScale(pendingServiceInfo
							.getMaxScale());
				}
				pendingServiceInfo = null;
			}
			// check field names among renderer and serviceInfo/layerInfo and fix names if
			// they are different
			if (serviceInfo.getDrawingInfo() != null) {
				Renderer renderer = serviceInfo.getDrawingInfo().getRenderer();
				Field[] fields = serviceInfo.getFields();
				if (renderer != null && fields != null) {
					if (renderer instanceof UniqueValueRenderer) {
						UniqueValueRenderer uvr = (UniqueValueRenderer) renderer;
						for (Field f : fields) {
							if (f != null) {
								String fieldName = f.getName();
								if (fieldName.equalsIgnoreCase(uvr.getField1())) {
									uvr.setField1(fieldName);
								} else if (fieldName.equalsIgnoreCase(uvr.getField2())) {
									uvr.setField2(fieldName);
								} else if (fieldName.equalsIgnoreCase(uvr.getField3())) {
									uvr.setField3(fieldName);
								}
							}
						}
					} else if (renderer instanceof ClassBreaksRenderer) {
						ClassBreaksRenderer cbr = (ClassBreaksRenderer) renderer;
						for (Field f : fields) {
							if (f != null) {
								String fieldName = f.getName();
								if (fieldName.equalsIgnoreCase(cbr.getField())) {
									cbr.setField(fieldName);
								}
							}
						}
					}
				}
			}

			// Values the caller already set win: the name is taken from the service only when
			// empty, and each scale only when not positive.
			if (getName() == null || getName().length() <= 0) {
				setName(serviceInfo.getName());
			}

			if (!(getMinScale() > 0)) {
				setMinScale(serviceInfo.getMinScale());
			}

			if (!(getMaxScale() > 0)) {
				setMaxScale(serviceInfo.getMaxScale());
			}

			this.objectIdField = serviceInfo == null ? "" : serviceInfo
                    .getObjectIdField();

			// Reapplied now that the object-id field is known. With id field "FID", outFields
			// ["NAME"] becomes ["NAME", "FID"]; lists containing "*" are left alone.
			if (options.outFields != null && objectIdField != null
					&& objectIdField.length() > 0) {
				setOutFields(options.outFields);
			}

			MapGeometry mapGeometry = serviceInfo.getExtent();

			// A collection without an extent gets an empty envelope in the spatial reference of
			// its first graphic. The layer still obtains a default spatial reference without known
			// bounds.
			if (serviceInfo.getExtent() == null && featureSet != null) {
				Graphic[] fs = featureSet.getGraphics();
				if (fs != null && fs.length > 0) {
					SpatialReference sr = GraphicsUtil.getSpatialReference(fs[0]);
					if (sr != null) {
						 mapGeometry = new MapGeometry(new Envelope(),sr);
						 serviceInfo.setExtent(mapGeometry);
					}
				}
			}
			// The default spatial reference set here is the input reference for snapshot queries,
			// and the full extent feeds getProjectedFullExtent.
			if (mapGeometry != null) {
				setFullExtent((Envelope) mapGeometry.getGeometry());
				setDefaultSpatialReference(mapGeometry.getSpatialReference());
			}

			this.defaultDefinitionExpression = serviceInfo.getDefinitionExpression();

			com.esri.core.internal.c.DrawingInfo drawingInfo = serviceInfo
                    .getDrawingInfo();
			// The service renderer is used only when none was set beforehand.
			if (drawingInfo != null && getRenderer() == null) {
				setRenderer((Renderer) drawingInfo.getRenderer());
			}

			Geometry.Type geoType = serviceInfo.getGeometryType();

			if (serviceInfo.getType() != null) {
				this.table = "table".equalsIgnoreCase(serviceInfo.getType());
			}

			if (serviceInfo.getCapabilities() != null) {
				// Editing is detected by a case-insensitive substring test, so "Query,Editing"
				// gives true. It is forced off for collections, which have no service to send
				// edits to.
				this.editable = serviceInfo.getCapabilities().toLowerCase().contains("editing");
				if (this.editable && this.featureCollection) {
					this.editable = false;
				}
			}
			
			// Fallback symbols when no renderer exists: polygons get a fill with a 2-pixel black
			// outline, polylines a red line of width 1, and points a blue square of size 5. Other
			// geometry types get no renderer.
			if (getRenderer() == null) {
				if (Geometry.Type.Polygon == geoType) {
					SimpleFillSymbol symbol = new SimpleFillSymbol(1677721600);
					symbol.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
					SimpleRenderer sr = new SimpleRenderer(symbol);
					setRenderer(sr);
				} else if (Geometry.Type.Polyline == geoType) {
					SimpleRenderer sr = new SimpleRenderer(new SimpleLineSymbol(
                            Color.RED, 1));
					setRenderer(sr);
				} else if (Geometry.Type.Point == geoType) {
					SimpleRenderer sr = new SimpleRenderer(
							new SimpleMarkerSymbol(Color.BLUE, 5,
                                    SimpleMarkerSymbol.STYLE.SQUARE));
					setRenderer(sr);
				}
			}
			// Collection features are applied only after the renderer and spatial reference are
			// settled. A spatial reference different from the layer's throws, which the catch
			// below turns into a failed load. applyVisibility then hides features whose "visible"
			// attribute is 0.
			if (this.featureCollection) {
				if (featureSet != null) {
					if (featureSet.getSpatialReference() != null
							&& getSpatialReference() != null
							&& !com.esri.core.internal.util.FeatureLayerUtil.sameSpatialReference(
                                    featureSet.getSpatialReference(),
									this.getSpatialReference())) {
						throw new UnsupportedOperationException(
								"The Feature collection need to be projected.");
					}
					applyFeatureSet(featureSet);
					applyVisibility();
					featureSet = null;
				}
			}
            // The strategy must exist before updateLoadStatus runs below, because reaching status
            // 2 calls refreshIfReady, which uses it.
            switch (options.mode) {
				case SNAPSHOT:
					strategy = new LayerMode();
					break;
				case ONDEMAND:
					strategy = new OnDemandMode();
					break;

				case SELECTION:
					strategy = new SelectionMode();
					break;
			}

			super.initLayer();
			updateLoadStatus();
		} catch (InterruptedException e) {
            Log.i("ArcGIS" ,"The operation is cancelled.");
		} catch (Exception e) {
			// Any other failure, including the collection projection check above, marks the load
			// failed. It reports the exception's own code for security errors, and a fixed code
			// otherwise.
			loadStatus.set(-1);
			Log.e("ArcGIS" , "Failed to initialize the ArcGISFeatureLayer."
                    ,e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1004));
			}
		}
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * The != test compares references. Only a change in content triggers a reload, and only when
	 * the layer is initialized and its strategy is not already stale. For example, changing "A=1"
	 * to "A=2" marks the strategy stale and calls refreshIfReady. If the layer is not yet ready,
	 * the stale flag remains, so the next needsRefresh fetches the filtered data.
	 */
	public void setDefinitionExpression(String expr) {
		if (this.definitionExpression != expr) {
			String oldExpression = this.definitionExpression;
			this.definitionExpression = expr;
			if (isInitialized() && !strategy.stale) {
				boolean refresh = expr != null && !expr.equals(oldExpression)
						|| expr == null && oldExpression != null;
				if (refresh) {
					strategy.stale = true;
					refreshIfReady();
				}
			}
		}
	}

	public String getDefaultDefinitionExpression() {
		return defaultDefinitionExpression;
	}

    /**
     * Gets the symbol used for rendering the selection of this layer.
     *
     * @return A symbol that will be used for rendering the selection.
     */
    public Symbol getSelectionSymbol() {
		// The symbol is kept natively as JSON and parsed into a new Symbol on every call. The
		// result is null without a handle or a stored symbol, and a parse failure is rethrown as a
		// RuntimeException.
		Symbol sms = null;
		if (nativeHandle != 0L) {
			String nativeRef = nativeGetSelectionSymbol(nativeHandle);
			if (nativeRef != null) {
				try {
					sms = com.esri.core.symbol.SymbolHelper.createSymbol(com.esri.core.internal.util.JsonUtils
						.parserFromString(nativeRef));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return sms;
	}

	/**
	 * Sets the symbol that will be used for rendering the selection of this
	 * layer.
	 *
	 * @param selectionSymbol
	 *            The symbol to set.
	 */
    public void setSelectionSymbol(Symbol selectionSymbol) {
		// A null symbol is passed to the native side as null JSON. Failures from toJson are
		// rethrown as IllegalArgumentException.
		try {
			if (nativeHandle != 0L)
				nativeSetSelectionSymbol(
						nativeHandle,
						selectionSymbol == null ? null : selectionSymbol
							.toJson());
        } catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	native String nativeGetSelectionSymbol(long handle);

	native void nativeSetSelectionSymbol(long handle, String symbol);

	/**
	 * Replaces all graphics while keeping the current selection. It records the selected graphics
	 * by object id, removes everything, drops incoming features whose id is already selected, adds
	 * the rest, and re-adds the recorded ones as selected. With 7 selected and incoming ids 5, 7
	 * and 9, it adds 5 and 9 and restores the old 7. The id filter only runs when something was
	 * selected; then incoming features without an id are dropped too.
	 */
	final void applyFeatureSet(FeatureSet fs) {
		// keep current selections
		Map<Integer, Graphic> selections = new HashMap<Integer, Graphic>();
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			int[] selectionIds = getSelectionIds();
			if (selectionIds != null) {
				for (int i : selectionIds) {
					Graphic graphic = getGraphic(i);
					if (graphic != null) {
						// The object-id attribute must be an Integer; any other type fails this
						// cast.
						Integer oid = (Integer) graphic
                                .getAttributeValue(objectIdField);
						if (oid != null) {
							selections.put(oid, graphic);
						}
					}
				}
			}
		}
		removeAll();
		if (fs != null) {
			Graphic[] graphics = fs.getGraphics();
			if (getNumberOfGraphics() <= 0 && !selections.isEmpty()
					&& getObjectIdField() != null) {
				ArrayList<Graphic> newGraghics = new ArrayList<Graphic>();
				for (Graphic graphic : graphics) {
					Integer oid = (Integer) graphic
                            .getAttributeValue(objectIdField);
					if (oid == null) {
						continue;
					}
					if (!selections.keySet().contains(oid)) {
						newGraghics.add(graphic);
					}
				}
				graphics = newGraghics.toArray(new Graphic[0]);
			}
			addGraphics(graphics);
		}
		// restore selections
		for (Graphic graphic : selections.values()) {
			addSelectedGraphic(graphic);
		}

	}

	/**
	 * Merges features into the layer. Each incoming feature replaces the graphic with the same
	 * object id, unless that graphic is selected, in which case the incoming one is skipped. When
	 * the layer already has graphics, features without an id are dropped; into an empty layer
	 * everything is added as given.
	 */
	final void addNewGraphics(Graphic[] graphics) {
		if (graphics == null || graphics.length == 0) {
			return;
		}
		// keep current selections
		int[] prevSelectionIds = getSelectionIds();
		// skip selected features and replace graphics with the same object id
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			Map<Integer, Integer> keepIds = getGraphicIdsByObjectId();

			ArrayList<Graphic> newGraghics = new ArrayList<Graphic>();
			for (Graphic graphic : graphics) {
				Integer oid = (Integer) graphic
                        .getAttributeValue(objectIdField);
				if (oid == null) {
					continue;
				}
				Integer id = keepIds.get(oid);
				// binarySearch relies on getSelectionIds returning the ids sorted.
				if (prevSelectionIds != null && id != null
						&& Arrays.binarySearch(prevSelectionIds, id) >= 0)
					continue;
				if (id != null) {
					removeGraphic(id);
				}
				newGraghics.add(graphic);
			}
			graphics = newGraghics.toArray(new Graphic[] {});
		}
		addGraphics(graphics);
	}

	/**
	 * Only refreshes graphics already present. A feature replaces the unselected graphic with its
	 * object id. Features with no local match, or matching a selected graphic, are ignored, and on
	 * an empty layer nothing happens. With local ids 3 and 4 (4 selected), incoming 3, 4 and 8
	 * replaces only 3.
	 */
	final void updateGraphics(Graphic[] graphics) {
		if (graphics == null || graphics.length == 0) {
			return;
		}
		// keep current selections
		int[] prevSelectionIds = getSelectionIds();
		// only replace existing graphics that are not selected
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			Map<Integer, Integer> keepIds = getGraphicIdsByObjectId();

			ArrayList<Graphic> newGraghics = new ArrayList<Graphic>();
			for (Graphic graphic : graphics) {
				Integer oid = (Integer) graphic
						.getAttributeValue(objectIdField);
				if (oid == null)
					continue;
				Integer id = keepIds.get(oid);
				if (prevSelectionIds != null && id != null
						&& Arrays.binarySearch(prevSelectionIds, id) >= 0)
					continue;
				if (id != null) {
					removeGraphic(id);
					newGraghics.add(graphic);
				}
			}
			addGraphics(newGraghics.toArray(new Graphic[] {}));
		}
	}

	/**
	 * Applies each result feature by object id. ADD and NEW first remove the ordinary graphic with
	 * that id, so the feature is not shown twice, then add it natively as a selected graphic.
	 * SUBTRACT in selection mode removes the graphic outright; in other modes it only unselects
	 * it. The id lookup is built once, before the loop.
	 */
	final void applySelection(FeatureSet fs, SELECTION_METHOD method) {
		if (method == null || method == SELECTION_METHOD.NEW)
			this.clearSelection();

		Graphic[] graphics = fs == null ? null : fs.getGraphics();
			if (graphics != null) {
				Map<Integer, Integer> ids = getGraphicIdsByObjectId();
				for (Graphic g : graphics) {
					Map<String, Object> attrs = g.getAttributes();
					// A feature without attributes yields a null id, which matches no graphic.
					Integer oid = attrs == null? null :(Integer) attrs.get(objectIdField);
					Integer id = ids.get(oid);
					switch (method) {
						case ADD:
						case NEW:
							// graphic can't be both selected and non-selected at the same time
							if(id != null)
								removeGraphic(id);
							if (nativeHandle != 0L && g != null) {
								Geometry geometry = g.getGeometry();
								nativeAddSelectedGraphic(nativeHandle, 
										(geometry == null ? null : 
										GeometryEngine.geometryToEsriShape(geometry)), 
										com.esri.core.internal.util.JsonUtils.mapToJson(g.getAttributes()));
							}
							break;
						case SUBTRACT:
							if(options.mode == MODE.SELECTION){
								if(id != null)
									removeGraphic(id);
							}else if(id != null){
								unselectGraphic(id);
							}
							break;
						default:
							break;
					}
				}
			}
	}

	/**
	 * Each entry is removed and its task cancelled with interruption. FeatureSetCallback checks
	 * the interrupt flag and then skips applying the stale result. Entries whose Future was
	 * already collected are just removed.
	 */
	final void cancelPendingQueries() {
		for (WeakReference<Future<FeatureSet>> ref : pendingQueries) {
			if (ref != null) {
				pendingQueries.remove(ref);
				Future<FeatureSet> task = ref.get();
				if (task != null) {
					task.cancel(true);
				}
			}
		}
	}

	/**
	 * Projects the service full extent into the map's spatial reference on first use and caches
	 * it. An empty or missing full extent returns null without caching, so a later call retries.
	 * expandToBuffer uses the result to limit the on-demand window.
	 */
	final Envelope getProjectedFullExtent() {
		if (projectedExtent == null) {
			Envelope envelope = getFullExtent();
			if (envelope == null || envelope.isEmpty()) {
				return null;
			}
			SpatialReference serverSR = getDefaultSpatialReference();
			SpatialReference mapSR = getSpatialReference();
			if (mapSR != null && serverSR != null && !com.esri.core.internal.util.FeatureLayerUtil.sameSpatialReference(serverSR, mapSR)) {
				projectedExtent = new Envelope();
				projectedExtent = (Envelope) GeometryEngine.project(envelope, serverSR,
						mapSR);
			} else {
				projectedExtent = envelope;
			}
		}
		return projectedExtent;
	}

	/**
	 * Refreshes only when the layer is visible, fully loaded (status 2) and has a strategy; the
	 * value returned by needsRefresh is not used.
	 */
	private void refreshIfReady() {
		if (isVisible() && loadStatus.get() == 2 && strategy != null) {
			strategy.needsRefresh();
		}
	}

	/**
	 * Refreshes the layer content by getting the most updated one from the
	 * server.
	 */
	public void refresh() {
		refreshIfReady();
	}

	final void refreshFeatures(boolean refresh) {

		if (isInitialized()) {
			// Without refresh the features are only marked stale and are fetched at the layer's
			// next refresh, as after the map moves.
			this.strategy.stale = true;
			if (refresh)
				this.strategy.refreshData();

            Log.i("ArcGIS" ,"Refresh Features:" + refresh);
		}
	}

	/**
	 * Success status 1 fills in missing field definitions and then calls back; any other
	 * completion status calls neither onCallback nor onError. usePool sends the task to the pool
	 * executor and records it so a later refresh can cancel it. Otherwise it goes to the service
	 * executor untracked, and a rejection there is swallowed with no callback.
	 */
	final void queryServer(Query query, final CallbackListener<FeatureSet> callback,
                           final boolean usePool) {
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		final String url = getUrl();
		com.esri.core.internal.tasks.a.a.FeatureLayerQueryParameters queryRequest = new com.esri.core.internal.tasks.a.a.FeatureLayerQueryParameters(query);
		com.esri.core.internal.tasks.a.a.FeatureLayerQueryTask task = new com.esri.core.internal.tasks.a.a.FeatureLayerQueryTask(queryRequest, url, credentials,
				new TaskListener<FeatureSet>() {
                    @Override
                    public final void onCompletion(short status
                            ,FeatureSet fSet) {
                        handleCompletion(status , fSet);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        callback.onError(e);

                        Log.w("ArcGIS",e);
                    }

                    private void handleCompletion(short status ,FeatureSet fSet) {
                        if (status == 1) {
                            attachFields(fSet);
                            callback.onCallback(fSet);
                        }
                    }
                });
		if (usePool) {
			Future<FeatureSet> future = getPoolExecutor().submit(task);
			pendingQueries.add(new WeakReference<Future<FeatureSet>>(future));
		} else {
			try {
				getServiceExecutor().submit(task);
			} catch (RejectedExecutionException e) {
				// server executor is shut down
			}
		}
	}

	/**
	 * Sets return-ids-only on the query passed in, so the caller's Query object is changed too.
	 * The returned object ids are converted by deliverObjectIds.
	 */
	private void queryIdsServer(Query query,
			final CallbackListener<int[]> callback) {
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
        query.setReturnIdsOnly(true);

        final String url = getUrl();
		com.esri.core.internal.tasks.a.a.FeatureLayerQueryParameters queryRequest = new com.esri.core.internal.tasks.a.a.FeatureLayerQueryParameters(query);
		com.esri.core.internal.tasks.a.a.FeatureLayerQueryTask task = new com.esri.core.internal.tasks.a.a.FeatureLayerQueryTask(queryRequest, url, credentials,
				new TaskListener<FeatureSet>() {
                    @Override
                    public final void onCompletion(short status
                            ,FeatureSet fSet) {
                        handleCompletion(status , fSet);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        callback.onError(e);

                        Log.w("ArcGIS",e);
                    }

                    private void handleCompletion(short status ,FeatureSet fSet) {
                        if (status == 1) {
                            attachFields(fSet);
                            deliverObjectIds(callback, fSet);
                        }
                    }
                });
		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Service field definitions are attached only when the response has none of its own.
	 */
	final void attachFields(FeatureSet fSet) {
		if (fSet == null) {
			return;
		}
		if (fSet.getFields() == null && serviceInfo != null
				&& serviceInfo.getFields() != null) {
			fSet.setFields(Arrays
					.asList(serviceInfo.getFields()));
		}
	}

	/**
	 * Unboxes the returned object ids, so [3, 8] becomes int[]{3, 8}; a null or empty result gives
	 * the callback null rather than an empty array.
	 */
	static void deliverObjectIds(CallbackListener<int[]> callback, FeatureSet fs) {
		int[] ids = null;
		if (fs != null) {
			Integer[] objIds = fs.getObjectIds();
			if (objIds != null && objIds.length > 0) {
				ids = new int[objIds.length];
				int i = 0;
				for (Integer id : objIds) {
					ids[i++] = id;
				}
			}
		}
		callback.onCallback(ids);
	}

	/**
	 * Queries the layer's own graphics through native code on the service executor, using the
	 * handle captured at submission. The native call returns graphic ids, which are resolved
	 * through getGraphic. If none resolve, the listener gets null instead of an empty set. An
	 * uninitialized layer reports an error instead.
	 */
	private void queryCache(final Query query,
			final CallbackListener<FeatureSet> listener
	) {
		final long handle = nativeHandle;
		try {
			getServiceExecutor().submit(new Runnable() {
				@Override
				public final void run() {
					try {
						if (isInitialized()) {
							ArrayList<String> outFields = new ArrayList<String>();
							if (options.outFields != null) {
								for (String f : options.outFields) {
									if (f != null && f.equals("*")) {
										break;
									}
									outFields.add(f);
								}
							}
							int[] ids = nativeQueryFeaturesGID(handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null
											: GeometryEngine.geometryToEsriShape(query.getGeometry()),
											getObjectIdField());
							FeatureSet fSet = null;
							if (ids != null && ids.length > 0) {
								ArrayList<Graphic> graphics = new ArrayList<Graphic>();
								for (int id : ids) {
									Graphic graphic = getGraphic(id);
									if (graphic != null) {
										graphics.add(graphic);
									}
								}
								if (!graphics.isEmpty()) {
									fSet = new FeatureSet();
									fSet.setSpatialReference(getSpatialReference());
									fSet.setGraphics(graphics.toArray(new Graphic[0]));
								}
							}
							listener.onCallback(fSet);
						} else {
							listener.onError(new UnsupportedOperationException(
									"Layer is not initialized."));
						}
					} catch (Exception e) {

                        Log.e("ArcGIS" , "query Cached Features Failed."
                                ,e);

						listener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Like queryCache, but the native call returns object ids directly, which are passed to the
	 * listener unchanged, null included.
	 */
	private void queryIdsCache(final Query query,
			final CallbackListener<int[]> listener) {
		query.isReturnIdsOnly();
		final long handle = nativeHandle;
		try {
			getServiceExecutor().submit(new Runnable() {
				@Override
				public final void run() {
					try {
						if (isInitialized()) {
							int[] ids = nativeQueryOIDs(
									handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null
											: GeometryEngine
                                                .geometryToEsriShape(
                                                query.getGeometry()),
                                    getObjectIdField());

							listener.onCallback(ids);
						} else {
							listener.onError(new UnsupportedOperationException(
									"Layer is not initialized."));
						}
					} catch (Exception e) {
                        Log.e("ArcGIS" , "queryIds Failed.", e);

                        listener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Changes and returns the same Query. The definition expression and the caller's where clause
	 * are joined with AND, without parentheses: "STATE='CA'" and "POP>1000" give "STATE='CA' AND
	 * POP>1000". Blank parts are skipped. The layer's outFields override the query's, and a query
	 * without any gets "*". Results are requested in the map's spatial reference. The offset is
	 * set only for non-editable layers, so editable layers get full-detail geometry.
	 */
	final Query applyDefinitionFilter(Query query) {
		int parameterCount = 0;
		StringBuilder exprBuffer = new StringBuilder();
			// apply definition expression
			if (definitionExpression != null && definitionExpression.trim().length() > 0) {
				parameterCount++;
				exprBuffer.append(definitionExpression);
			}
			// apply user expression
			String userExpr = query.getWhere();
			if (userExpr != null && userExpr.trim().length() > 0) {
				if (parameterCount > 0) {
					exprBuffer.append(" AND ");
				}
				parameterCount++;
				exprBuffer.append(userExpr);
			}
			if (parameterCount > 0) {
				query.setWhere(exprBuffer.toString());
			}
			// apply outfields
			if (options.outFields != null && options.outFields.length > 0) {
				query.setOutFields(options.outFields);
			} else if (query.getOutFields() == null) {
				query.setOutFields(new String[] { "*" });
			}
			// out spatial reference
			if (getSpatialReference() != null) {
				query.setOutSpatialReference(getSpatialReference());
			}
			// simplification
            if (!editable && options.maxAllowableOffset > 0) {
				query.setMaxAllowableOffset(options.maxAllowableOffset);
			}
		return query;
	}

	/**
     * Perform a selection on features in the layer using the given query.
	 * Existing selections could be overwritten by the new selection.
	 * 
	 * @param query
	 *            A Query object that contains selection conditions set by the
	 *            user.
	 * @param listener
	 *            Called with the resulting FeatureSet of selected features.
	 */
	public void selectFeatures(Query query, SELECTION_METHOD method, CallbackListener<FeatureSet> listener) {
		// The callback's skipApply is false, so applySelection runs before the listener sees the
		// result. Server selections run on the service executor rather than the pool, so a layer
		// refresh does not cancel them.
		Query updatedQuery = applyDefinitionFilter(query);

		// Local and server results alike are applied with the given method.
		if (canQueryLocally(updatedQuery)) {
			queryCache(updatedQuery, new FeatureSetCallback(listener, method, false));
		} else {
			queryServer(updatedQuery, new FeatureSetCallback(listener, method, false), false);
		}
	}
	
	/**
	 * Returns selected graphics on the layer.
	 * @return
	 */
	public Graphic[] getSelectedFeatures(){
		// Returns null when the layer has no graphics, and an empty array when it has graphics but
		// no selection.
		Graphic[] selections = null;
		if (getNumberOfGraphics() > 0 ) {
			ArrayList<Graphic> newGraghics = new ArrayList<Graphic>();
			int[] ids = getSelectionIds();
			if(ids != null)
				for (int i : ids) {
					Graphic graphic = getGraphic(i);
					if (graphic != null) {
						newGraghics.add(graphic);
					}
				}
			selections =  newGraghics.toArray(new Graphic[] {});
		}
		return selections;
	}
	
	/**
	 * Maps object id to graphic for the selected graphics only; graphics without an id are
	 * skipped.
	 */
	private Map<Integer ,Graphic> getGraphicsByObjectId() {
		Map<Integer, Graphic> objectGraphics = new HashMap<Integer, Graphic>();
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			int[] ids = getSelectionIds();
			if (ids != null) {
				for (int id : ids) {
					Graphic graphic = getGraphic(id);
					if (graphic != null) {
						Integer oid = (Integer) graphic.getAttributeValue(objectIdField);
						if (oid != null) {
							objectGraphics.put(oid, graphic);
						}
					}
				}
			}
		}
		return objectGraphics;
	}
	
	/**
	 * Maps object id to local graphic id for all graphics. If two graphics share an object id, the
	 * one visited last wins. The map is empty when there are no graphics or no object-id field.
	 */
	private Map<Integer ,Integer> getGraphicIdsByObjectId() {
		Map<Integer, Integer> objectGraphics = new HashMap<Integer, Integer>();
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			int[] ids = getGraphicIDs();
			if (ids != null) {
				for (int id : ids) {
					Graphic graphic = getGraphic(id);
					if (graphic != null) {
						Integer oid = (Integer) graphic.getAttributeValue(objectIdField);
						if (oid != null) {
							objectGraphics.put(oid, id);
						}
					}
				}
			}
		}
		return objectGraphics;
	}
	
	/**
	 * Clears the current query selection.
	 */
	public void clearSelection() {
		if (nativeHandle != 0L) {
			nativeRemoveAllSelection(nativeHandle);
		}
	}
	
	/**
	 * Adds an attachment to a feature.
	 * 
	 * @param objectId
	 *            The object ID of the feature.
	 * @param attachmentFile
	 *            The attachment file.
	 * @param listener
	 *            Called with the resulting FeatureEditResult object.
	 */
	public void addAttachment(int objectId, File attachmentFile,
			final CallbackListener<FeatureEditResult> listener) {
		// guess MIME type by extension
		String mimeType = null;
		// Guesses the MIME type from the text after the last dot. "photo.jpg" gives mid 6 and end
		// 9, and 6 < 8, so "jpg" is looked up. Names without a dot, or with a one-character
		// extension such as "a.b", get no type. An unknown type leaves null, which the overload
		// below ignores.
		String fname = attachmentFile.getName();
		// file name length should be larger than two
		if (fname != null && fname.length() > 2) {
			int mid = fname.lastIndexOf('.') + 1;
			final int end = fname.length();
			// mime type mapping
			if (mid > 0 && mid < end - 1) {
				String extension = fname.substring(mid, end);
				mimeType = mimeTypes.getMimeTypeFromExtension(extension);
			}
		}
		addAttachment(objectId, attachmentFile, mimeType,
				listener);
	}

	/**
	 * Adds an attachment to a feature.
	 * 
	 * @param objectId
	 *            The object ID of the feature.
	 * @param attachmentFile
	 *            The attachment file.
	 * @param mimeType
	 *            MIME type of the attachment.
	 * @param listener
	 *            Called with the resulting FeatureEditResult object.
	 */
	public void addAttachment(int objectId, File attachmentFile,
			String mimeType, final CallbackListener<FeatureEditResult> listener) {
		// The upload runs on the service executor; only completion status 1 reaches onCallback,
		// and errors are both logged and passed on.
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		final com.esri.core.internal.a.a.AttachmentParameters app = new com.esri.core.internal.a.a.AttachmentParameters();
		app.setObjectId(objectId);
		app.setFile(attachmentFile);
		if (mimeType != null && mimeType.length() > 0) {
			app.setMimeType(mimeType);
		}
		final String url = getUrl();
		com.esri.core.internal.a.a.AddAttachmentTask addTask = new com.esri.core.internal.a.a.AddAttachmentTask(app, url, credentials,
				new TaskListener<FeatureEditResult>() {
                    @Override
                    public final void onCompletion(short
                                                    status ,FeatureEditResult result) {
                        handleCompletion(status, result);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        listener.onError(e);

                        Log.w("ArcGIS" , e);
                    }

                    private void handleCompletion(short
                                                          status ,FeatureEditResult result) {
                        if (status == 1) {
                            listener.onCallback(result);
                        }
                    }
                });
		try {
			getServiceExecutor().submit(addTask);
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Deletes attachments of a feature.
	 * 
	 * @param objectId
	 *            The object ID of the feature.
	 * @param attachmentIds
	 *            The attachment IDs of files to be deleted.
	 * @param listener
	 *            Called with the resulting FeatureEditResult object array.
	 */
	public void deleteAttachments(int objectId, int[] attachmentIds,
			final CallbackListener<FeatureEditResult[]> listener) {
		// Removes the listed attachments of one feature on the service executor; only completion
		// status 1 reaches onCallback.
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		final com.esri.core.internal.a.a.AttachmentParameters app = new com.esri.core.internal.a.a.AttachmentParameters();
		app.setObjectId(objectId);
		app.setAttachmentIds(attachmentIds);
		final String url = getUrl();
		com.esri.core.internal.a.a.DeleteAttachmentsTask deleteTask = new com.esri.core.internal.a.a.DeleteAttachmentsTask(app, url, credentials,
				new TaskListener<FeatureEditResult[]>() {
                    @Override
                    public final void onCompletion(short
                                                           status ,FeatureEditResult[] audResult) {
                        handleCompletion(status, audResult);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        listener.onError(e);

                        Log.w("ArcGIS" , e);
                    }

                    private void handleCompletion(short
                                                           status ,FeatureEditResult[] audResult) {
                        if (status == 1) {
                            listener.onCallback(audResult);
                        }
                    }
                });

		try {
			getServiceExecutor().submit(deleteTask);
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Queries all attachment info of a feature.
	 * 
	 * @param objectId
	 *            The object ID of the feature.
	 * @param listener
	 *            Called with the resulting AttachmentInfo object array.
	 */
	public void queryAttachmentInfos(int objectId,
			final CallbackListener<AttachmentInfo[]> listener) {
		// Fetches the attachment list of one feature on the service executor; only completion
		// status 1 reaches onCallback.
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		final com.esri.core.internal.a.a.AttachmentParameters app = new com.esri.core.internal.a.a.AttachmentParameters();
		app.setObjectId(objectId);
		final String url = getUrl();
		com.esri.core.internal.a.a.AttachmentInfosTask queryTask = new com.esri.core.internal.a.a.AttachmentInfosTask(app, url, credentials,
				new TaskListener<AttachmentInfo[]>() {
                    @Override
                    public final void onCompletion(short
                                                           status ,AttachmentInfo[] audResult) {
                        handleCompletion(status, audResult);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        listener.onError(e);

                        Log.w("ArcGIS" , e);
                    }

                    private void handleCompletion(short
                                                           status ,AttachmentInfo[] audResult) {
                        if (status == 1) {
                            listener.onCallback(audResult);
                        }
                    }
                });

		try {
			getServiceExecutor().submit(queryTask);
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Applies feature edits to the layer.
	 * 
	 * @param additions
	 *            The features to be added.
	 * @param deletions
	 *            The features to be deleted.
	 * @param updates
	 *            The features to be updated.
	 * @param listener
	 *            Called with the resulting FeatureEditResult arrays.
	 */
	public void applyEdits(final Graphic[] additions,
			final Graphic[] deletions, final Graphic[] updates,
			final CallbackListener<FeatureEditResult[][]> listener) {
		// Deletions are sent as object ids, with -1 for a feature that has none, and geometries
		// are in the map's spatial reference. On success the edits are first mirrored into the
		// local graphics. If that local step fails, the listener gets onError and then still gets
		// onCallback with the server results.
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		com.esri.core.internal.a.a.ApplyEditsParameters app = new com.esri.core.internal.a.a.ApplyEditsParameters();
		app.adds = additions;
		app.deletes = getObjectIdsOf(deletions);
		app.updates = updates;
		SpatialReference mapSR = getSpatialReference();
		app.setSpatialReference(mapSR);
		final String url = getUrl();
		ApplyEditsTask applyEditsTask = new ApplyEditsTask(app, url, credentials,
				new TaskListener<FeatureEditResult[][]>() {
                    @Override
                    public final void onCompletion(short
                                                           status ,FeatureEditResult[][] results) {
                        handleCompletion(status, results);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        listener.onError(e);

                        Log.w("ArcGIS" , e);
                    }

                    private void handleCompletion(short
                                                          status ,FeatureEditResult[][] results) {
                        if (status == 1) {
                            applyLocalEdits(additions, deletions, updates,
                                    results, listener);
                            listener.onCallback(results);
                        }
                    }
                });
		try {
			getServiceExecutor().submit(applyEditsTask);
		} catch (RejectedExecutionException e) {
			// server executor is shut down
		}
	}

	/**
	 * Expects three result arrays in the order adds, deletes, updates, each index-aligned with its
	 * input array. Successful additions take the server's object id and global id into their
	 * attribute map and are merged without a symbol. Successful deletions are removed locally by
	 * the server-reported id, and successful updates replace their unselected local copies. Any
	 * exception, such as a length mismatch, is logged and passed to onError.
	 */
	final void applyLocalEdits(Graphic[] additions, Graphic[] deletions,
			Graphic[] updates, FeatureEditResult[][] results,
			final CallbackListener<FeatureEditResult[][]> listener) {
		try {
			if (results != null && results.length == 3) {
				if (additions != null && additions.length > 0) {
					ArrayList<Graphic> newGraphics = new ArrayList<Graphic>();
					for (int i = 0; i < results[0].length; i++) {
						if (results[0][i].isSuccess()) {
							Map<String, Object> attr = additions[i]
                                    .getAttributes();
							// The ids are put into the map returned by the caller's graphic.
							attr.put(objectIdField, results[0][i].getObjectId());
							attr.put(serviceInfo.getGlobalIdField(),
									results[0][i].getGlobalId());
							newGraphics.add(new Graphic(additions[i]
                                    .getGeometry(), null, attr,
									null));
						}
					}
					addNewGraphics(newGraphics.toArray(new Graphic[] {}));
				}
				if (deletions != null && deletions.length > 0) {
					ArrayList<Integer> deletedIds = new ArrayList<Integer>();
					for (int j = 0; j < results[1].length; j++) {
						if (results[1][j].isSuccess()) {
							deletedIds.add(results[1][j].getObjectId());
						}
					}
					removeGraphicsByIds(deletedIds);
				}
				
				if (updates != null && updates.length > 0) {
					ArrayList<Graphic> newGraphics = new ArrayList<Graphic>();
					for (int i = 0; i < results[2].length; i++) {
						if (results[2][i].isSuccess() && updates[i] != null) {
							newGraphics.add(new Graphic(updates[i]
                                    .getGeometry(), null,
									updates[i].getAttributes(), null));
						}
					}
					updateGraphics(newGraphics
							.toArray(new Graphic[] {}));
				}
			}

		} catch (Exception e) {
			Log.e("ArcGIS" , "Failed when updating local features."
					,new IllegalArgumentException("The applyEdits failed.\n" + e));

			listener.onError(e);
		}
	}
	
	/**
	 * Translates server object ids to local graphic ids; ids with no local graphic are ignored.
	 */
	private void removeGraphicsByIds(List<Integer> ids) {
		if (!ids.isEmpty()) {
			Map<Integer, Integer> objectGraphics = getGraphicIdsByObjectId();
			for (Integer id : ids) {
				Integer localId = objectGraphics.get(id);
				if (localId != null) {
					removeGraphic(localId);
				}
			}
		}
	}

	/**
	 * Gets the object IDs of a group of features. A helper method for
	 * applyEdits.
	 * 
	 * @param graphics
	 *            The features.
	 */
	private int[] getObjectIdsOf(Graphic[] graphics) {
		// Returns null for a null or empty array; a feature without an object id gives -1 at its
		// position.
		int[] result = null;
		if (graphics != null && graphics.length > 0) {
			result = new int[graphics.length];
			for (int i = 0; i < graphics.length; i++) {
				Integer oid = (Integer) graphics[i]
                        .getAttributeValue(objectIdField);
				result[i] = oid != null ? oid : -1;
			}
		}
		return result;
	}


	/**
	 * Indicates whether the source feature layer resource supports editing of
	 * its features.
	 */
	public boolean isEditable() {
		return this.featureCollection ? false : this.editable;
	}

	/**
	 * Queries and gets features from the layer.
	 * 
	 * @param query
	 *            An Query object that contains selection conditions set by the
	 *            user.
	 * @param listener
	 *            Called with the resulting FeatureSet object.
	 */
	public void queryFeatures(Query query,
			final CallbackListener<FeatureSet> listener) {
		// skipApply is true here, so results are only delivered and never change the layer's
		// graphics.
		Query updatedQuery = applyDefinitionFilter(query);

		if (canQueryLocally(updatedQuery)) {
			queryCache(updatedQuery, new FeatureSetCallback(listener,
					null, true, null, true, true));
		} else {
			queryServer(updatedQuery, new FeatureSetCallback(listener,
					null, true, null, true, false), false);
		}
	}

	/**
	 * Queries feature IDs from the layer.
	 * 
	 * @param query
	 *            An Query object that contains selection conditions set by the
	 *            user.
	 * @param listener
	 *            Called with the resulting array of integers.
	 */
	public void queryIds(Query query, final CallbackListener<int[]> listener) {
		Query updatedQuery = applyDefinitionFilter(query);

		if (canQueryLocally(updatedQuery)) {
			queryIdsCache(updatedQuery, listener);
		} else {
			queryIdsServer(updatedQuery, listener);
		}
	}

	/**
	 * Local queries are refused when the input spatial reference is set and differs from the
	 * layer's, or when the output and input references differ. They are also refused when the
	 * layer's outFields are restricted, or when the where clause is non-empty. Because
	 * applyDefinitionFilter runs first, any definition expression forces the server. Collections
	 * with a native handle are always local, and selection mode never is.
	 */
	private boolean canQueryLocally(Query query) {
		boolean localQuery = false;
		if (nativeHandle != 0L) {
			if (this.featureCollection) {
				localQuery = true;
			} else if (query != null) {
				String where = query.getWhere();
				boolean attributednQuery = where != null && where.length() > 0;
				boolean withGeometry = true;
				boolean allFields = options.outFields == null
						|| (options.outFields.length == 1 && "*"
								.equals(options.outFields[0]));
				boolean outSRDiffer = query.getOutSpatialReference() != null
						&& query.getInSpatialReference() != null
						&& !query.getOutSpatialReference().equals(query.getInSpatialReference());

				localQuery = withGeometry
						&& (query.getInSpatialReference() != null && !com.esri.core.internal.util.FeatureLayerUtil
								.sameSpatialReference(query.getInSpatialReference(),
                                        this.getSpatialReference()))
						|| outSRDiffer;
				if (localQuery || !allFields || attributednQuery)
					return false;
				switch (options.mode) {
					case SNAPSHOT:
						// In snapshot mode, once the data is loaded, every query that passed the
						// checks above is answered locally, whatever its geometry.
						if (isInitialized() && this.strategy.loaded.get()) {
							if (SpatialRelationship.INTERSECTS == query.getSpatialRelationship()
									&& query.getGeometry() != null
									&& query.getGeometry() instanceof Envelope) {
								localQuery = true;
							} else{
								localQuery = true;
							}
						}
						break;
					// In on-demand mode only an envelope intersect query inside the current layer
					// extent is local. With a layer extent of 0..100, a query of 10..20 is local,
					// but 90..110 goes to the server.
					case ONDEMAND:
						if (isInitialized() && this.strategy.loaded.get()
								&& !attributednQuery
								&& SpatialRelationship.INTERSECTS == query.getSpatialRelationship()
								&& query.getGeometry() != null
								&& query.getGeometry() instanceof Envelope) {
							Envelope envelope = (Envelope) query.getGeometry();
							Envelope layerExtent = getLayerExtent();
							if (layerExtent != null && !layerExtent.isEmpty()) {
								localQuery = layerExtent.getXMax() >= envelope
										.getXMax()
										&& layerExtent.getYMax() >= envelope
										.getYMax()
										&& layerExtent.getXMin() <= envelope
										.getXMin()
										&& layerExtent.getYMin() <= envelope
										.getYMin();
							}
						}
						break;
				}
			}
		}
		return localQuery;
	}

	/**
	 * Creates a new Graphic object with a feature template and a
	 * geometry.<br>
	 * A feature created with this method is not stored in the feature layer
	 * database until it is added by calling applyEdits().
	 * 
	 * @return The new feature.
	 */
	public Graphic createFeatureWithTemplate(FeatureTemplate template,
			Geometry geometry) {
		// With a template, its prototype map becomes the attribute map. Without one, only the
		// object-id key is present, with a null value for the server to fill.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (template != null) {
			attributes = template.getPrototype();
		} else if (objectIdField != null && objectIdField.length() > 0) {
			attributes.put(objectIdField, null);
		}

		return new Graphic(geometry, null, attributes, null);
	}

	/**
	 * Creates a new Graphic object with the first template of a feature type
	 * and a geometry.<br>
	 * A feature created with this method is not stored in the feature layer
	 * database until it is added by calling applyEdits().
	 * 
	 * @return The new feature, or null if the template array contains no
	 *         element.
	 */
	public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
		// Uses only the first template of the type; null when the type has no templates.
		FeatureTemplate[] templates = type.getTemplates();
		if (templates != null && templates.length > 0)
			return createFeatureWithTemplate(templates[0], geometry);
		else
			return null;
	}


	public boolean isTable() {
		return table;
	}


	/**
	 * Gets the feature types of the ArcGIS layer.
	 * 
	 * @return
	 */
	public FeatureType[] getTypes() {
		return serviceInfo == null ? null : serviceInfo.getTypes();
	}

	/**
	 * Gets a feature type of the ArcGIS layer by name.
	 * 
	 * @return
	 */
	public FeatureType getType(String typeName) {
		return serviceInfo == null ? null : serviceInfo
				.getFeatureType(typeName);
	}

	/**
	 * Gets the feature templates of the ArcGIS layer.
	 * 
	 * @return
	 */
	public FeatureTemplate[] getTemplates() {
		if (serviceInfo == null) {
			return null;
		}
		List<FeatureTemplate> templates = serviceInfo.getTemplates();
		return templates == null ? null : templates
				.toArray(new FeatureTemplate[0]);
	}


	/**
	 * Returns the out fields used for queries.
	 * 
	 * @return
	 */
	public String[] getOutFields() {
		// Returns the layer's own array, so changing its elements changes later queries.
		return options.outFields == null ? null
				: options.outFields;
	}

	/**
	 * Returns the object id field name of the layer.
	 * 
	 * @return
	 */
	public String getObjectIdField() {
		return objectIdField != null && objectIdField.length() > 0 ? objectIdField
				: null;
	}

	/**
	 * Returns the type id field name.
	 * 
	 * @return
	 */
	public String getTypeIdField() {
		return serviceInfo != null ? serviceInfo.getTypeIdField() : null;
	}

	/**
	 * Returns the display field.
	 * 
	 * @return
	 */
	public String getDisplayField() {
		return serviceInfo != null ? serviceInfo.getDisplayField() : null;
	}

	/**
	 * Returns the global id field name.
	 * 
	 * @return
	 */
	public String getGlobalIdField() {
		return serviceInfo != null ? serviceInfo.getGlobalIdField() : null;
	}


	/**
	 * Trims each name and appends the object-id field unless it is already listed or "*" is
	 * present. With id field "FID", [" NAME ", "POP"] becomes ["NAME", "POP", "FID"]. A null or
	 * empty array stores null, meaning all fields.
	 */
	private void setOutFields(String[] fields) {
		if (fields != null && fields.length > 0) {
			ArrayList<String> fieldNames = new ArrayList<String>();
			for (String name : fields) {
				fieldNames.add(name.trim());
			}
			if (objectIdField != null && objectIdField.length() > 0
					&& !fieldNames.contains(objectIdField)
					&& !fieldNames.contains("*")) {
				fieldNames.add(objectIdField);
			}
			options.outFields = fieldNames.toArray(new String[] {});
		} else {
			options.outFields = null;
		}
	}

	/**
	 * Whether this layer has attachment or not.
	 */
	public boolean hasAttachments() {
		return serviceInfo == null || this.featureCollection ? false
				: serviceInfo.hasAttachments();
	}

	/**
	 * Runs on the calling thread and blocks until the request for
	 * url/objectId/attachments/attachmentId returns its stream.
	 */
	public InputStream retrieveAttachment(int objectId, int attachmentId)
			throws Exception {
		if (this.featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		StringBuilder urlstr = new StringBuilder(getUrl());
		urlstr.append('/').append(objectId).append("/attachments/")
				.append(attachmentId);

		HashMap<String ,String> parameters = new HashMap<String ,String>();
		parameters.put("f", "json");
		return com.esri.core.internal.b.a.RawRequest.get(urlstr.toString() ,parameters
				, SecurityHandler.create(getUrl(), credentials));
	}

	/**
	 * Removes all graphics and stops the expiration timer. The timer field is kept, so a later
	 * setExpirationInterval simply creates a new one.
	 */
	public void clear() {
		removeAll();
		if (refreshTimer != null) {
			try {
				refreshTimer.cancel();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Gets the geometry type of this layer.
	 * 
	 * @return
	 */
	public Geometry.Type getGeometryType() {
		return serviceInfo == null ? null : serviceInfo.getGeometryType();
	}

	/**
	 * Returns the envelope of the current layer extent, or null if there is
	 * none.
	 */
	final Envelope getLayerExtent() {
		// Bounding envelope of the layer's current extent polygon; on-demand loading compares it
		// with the fetched window.
		Polygon extent = getExtent();
		Envelope envelope;
		if (extent != null && !extent.isEmpty()) {
			envelope = new Envelope();
			extent.queryEnvelope(envelope);
		} else {
			envelope = null;
		}
		return envelope;
	}

	@Override
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}

	/**
	 * Routes a query result to one of the graphic-update methods, then passes it on to the wrapped
	 * listener. A selection method takes precedence, then updateOnly, then addNewOnly; when all
	 * are unset, the whole layer is replaced.
	 */
	final class FeatureSetCallback implements
			CallbackListener<FeatureSet> {
		final CallbackListener<FeatureSet> listener;
		final Envelope extent;
		final SELECTION_METHOD selectionMethod;
		/**
		 * The strategy's loaded flag, set after a result is applied so canQueryLocally can trust
		 * the local data; null for user queries.
		 */
		final AtomicBoolean completion; 
		final boolean addNewOnly;
		final boolean updateOnly;
		/**
		 * True only for queryFeatures, whose results are reported without touching the layer.
		 */
		final boolean skipApply;
		boolean active = true;

		/**
		 * Selection callback. updateOnly is true, so a null method falls through to updateGraphics
		 * instead of applySelection.
		 */
		FeatureSetCallback(CallbackListener<FeatureSet> callback,
				SELECTION_METHOD method, boolean skipApply) {
			this.listener = callback;
			this.extent = null;
			this.selectionMethod = method;
			this.addNewOnly = false;
			this.updateOnly = true;
			this.completion = null;
			this.skipApply = skipApply;
		}

		/**
		 * Used by queryExtent with both flags false, so a load result replaces all graphics and
		 * then sets loaded.
		 */
		FeatureSetCallback(CallbackListener<FeatureSet> callback,
				Envelope extent, boolean addNewOnly, AtomicBoolean completion, boolean updateOnly, boolean skipApply) {
			this.listener = callback;
			this.extent = extent;
			this.selectionMethod = null;
			this.addNewOnly = addNewOnly;
			this.updateOnly = updateOnly;
			this.completion = completion;
			this.skipApply = skipApply;
		}

		@Override
		public final void onCallback(FeatureSet fSet) {
			// An interrupted thread means the query was cancelled by a newer refresh. The result
			// is then not applied and loaded is not set, but the listener is still called. If
			// applying fails, onError runs and the listener still gets onCallback afterwards.
			if (Thread.currentThread().isInterrupted()) {
                String str = "XXXXX" + getUrlHashCode() +", onCallback";
			} else {
				try {
					if (!skipApply) {
						if (this.selectionMethod != null) {
							applySelection(fSet, selectionMethod);
						} else {
							if(this.updateOnly){
								updateGraphics(fSet != null ? fSet.getGraphics() : null);
							}else if(this.addNewOnly){
								addNewGraphics(fSet != null ? fSet.getGraphics()
										: null);
							}else {
								applyFeatureSet(fSet);
							}
						}
					}
					
					if(completion != null)
						completion.getAndSet(true);
				} catch (Exception e) {
					onError(e);
				}
			}
			if (listener != null) {
				listener.onCallback(fSet);
			}
		}

		@Override
		public final void onError(Throwable th) {
			Log.e("ArcGIS",
                    "ArcGISFeatureLayer.FeatureSetCallback.onError" ,th);

			if (listener != null) {
				listener.onError(th);
			} else {
                Log.e("ArcGIS" , "FeatureSetCallback.onError"
                        ,th);
			}
		}
		
		private void handleResult(FeatureSet fs) {
			if (Thread.currentThread().isInterrupted()) {
                String str = "XXXXX" + getUrlHashCode() +", onCallback";
			} else {
				try {
					if (!skipApply) {
						if (this.selectionMethod != null) {
							applySelection(fs, selectionMethod);
						} else {
							if(this.updateOnly){
								updateGraphics(fs != null ? fs.getGraphics() : null);
							}else if(this.addNewOnly){
								addNewGraphics(fs != null ? fs.getGraphics()
										: null);
							}else {
								applyFeatureSet(fs);
							}
						}
					}
					
					if(completion != null)
						completion.getAndSet(true);
				} catch (Exception e) {
					onError(e);
				}
			}
			if (listener != null) {
				listener.onCallback(fs);
			}
		}
	}

	/**
	 * Snapshot mode: loads all features of the full extent at once.
	 */
	class LayerMode implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * True at start so the first needsRefresh loads data.
		 */
		boolean stale = true;
		/**
		 * Starts true for collections, whose features are present after initLayer, and false
		 * otherwise until the first query result is applied.
		 */
		AtomicBoolean loaded = new AtomicBoolean(featureCollection);

		/*
		 * returns true if data is loaded
		 */
		public boolean needsRefresh() {
			// For snapshot mode the result is always false, and refreshIfReady does not use it. A
			// collection only clears the stale flag, since it has nothing to fetch.
			if (stale) {
				if (featureCollection) {
					stale = false;
				} else {
					refreshData();
				}
			}
			return false;
		}

		/**
		 * Clears loaded first, so queries go to the server until new data arrives. If the layer
		 * has no size or handle yet, stale stays true and the next needsRefresh retries. Otherwise
		 * older pooled queries are cancelled and the full extent is requested in the service's
		 * spatial reference.
		 */
		public void refreshData() {
			if (!featureCollection) {
				loaded.getAndSet(false);
				if (isReady()) {
					cancelPendingQueries();
					stale = false;
					queryExtent(getFullExtent(), getDefaultSpatialReference());
				}
			}
		}

		/**
		 * A null or empty extent issues nothing, leaving loaded false. The query goes through the
		 * pool so a later refresh can cancel it, and its result replaces all graphics.
		 */
		final void queryExtent(final Envelope extent, SpatialReference sr) {
			if (extent == null || extent.isEmpty()) {
				return;
			}
			Query query = new Query();
			query.setGeometry(extent);
			query.setInSpatialReference(sr);

			queryServer(applyDefinitionFilter(query), 
					new FeatureSetCallback(null, extent, false, loaded, false, false),
					true);
		}
	}

	/**
	 * Loads a buffered window around the visible extent and refetches only after the view leaves
	 * that window.
	 */
	final class OnDemandMode extends LayerMode {
		private static final long serialVersionUID = 1L;
		/**
		 * The last window requested, in map coordinates; null before the first fetch.
		 */
		private Envelope bufferExtent = null;

		OnDemandMode() {
			super();
		}

		@Override
		public final boolean needsRefresh() {
			boolean layerChanged = false;
			Envelope current = getLayerExtent();
			if (!featureCollection) {
				if (stale || bufferExtent == null || !isWithinBuffer(bufferExtent, current)) {
					refreshData();
				} else {
					layerChanged = true;
				}
			} else {
				stale = false;
				layerChanged = true;
			}
			return layerChanged;
		}

		@Override
		public final void refreshData() {
			if (!featureCollection) {
				Envelope fullExtent = getLayerExtent();

				loaded.getAndSet(false);
				cancelPendingQueries();
				if (isReady() && fullExtent != null && !fullExtent.isEmpty()) {
					Envelope updatedExtent = fullExtent;
						updatedExtent = expandToBuffer(fullExtent);

					bufferExtent = updatedExtent;
					stale = false;
					queryExtent(bufferExtent, getSpatialReference());
				}
			}
		}
		
		/**
		 * Grows the visible extent by bufferFactor widths and heights on every side, then limits
		 * each side to the service extent without shrinking below the visible extent. A visible
		 * 0..100 by 0..50 with factor 1 gives a buffer of -100..200 by -50..100. Limited to a
		 * service extent of 0..1000, that becomes 0..200 by 0..100. If the service extent is
		 * unknown, empty or fails the intersect test, the visible extent is returned unbuffered.
		 */
		private Envelope expandToBuffer(Envelope fullExtent) {
			Envelope bufferRect = fullExtent;
				if (fullExtent != null && !fullExtent.isEmpty() && bufferFactor > 0) {
					Envelope serviceExtent = getProjectedFullExtent();
					Point center = fullExtent.getCenter();
					double bufWidth = fullExtent.getWidth() * (2 * bufferFactor + 1);
					double bufHeight = fullExtent.getHeight() * (2 * bufferFactor + 1);
					Envelope buffer = new Envelope(center, bufWidth, bufHeight);
					buffer.normalize();
					// bound buffer to data extent
					if (serviceExtent != null && !serviceExtent.isEmpty() && serviceExtent.intersect(buffer)) {
						bufferRect = new Envelope(Math.min(fullExtent.getXMin(),
								Math.max(serviceExtent.getXMin(), buffer.getXMin())),
								Math.min(fullExtent.getYMin(),
										Math.max(serviceExtent.getYMin(), buffer.getYMin())),
								Math.max(fullExtent.getXMax(),
										Math.min(serviceExtent.getXMax(), buffer.getXMax())),
								Math.max(fullExtent.getYMax(), Math.min(serviceExtent.getYMax(),
										buffer.getYMax())));
					}
				}
				return bufferRect;
		}
		
		/**
		 * Inclusive containment test; a null or empty envelope on either side gives false, which
		 * forces a refetch.
		 */
		private static boolean isWithinBuffer(Envelope buffer,
				Envelope current) {
			
				boolean withinBuffer = buffer != null && !buffer.isEmpty() && current != null
						&& !current.isEmpty() && buffer.getXMin() <= current.getXMin()
						&& buffer.getYMin() <= current.getYMin() && buffer.getXMax() >= current.getXMax()
						&& buffer.getYMax() >= current.getYMax();
				return withinBuffer;
		}
	}

	/**
	 * Selection mode: features are never loaded automatically, only through
	 * selections.
	 */
	final class SelectionMode extends LayerMode {
		private static final long serialVersionUID = 1L;

		public SelectionMode() {
			super();
			this.stale = false;
		}

		@Override
		public final boolean needsRefresh() {
			return true;
		}

		@Override
		public final void refreshData() {
			return;
		}
	}

	@Override
	public void setPopupInfos(Map<Integer ,PopupInfo> popupInfos) {
		if(featureCollection){
			for(Map.Entry<Integer, PopupInfo> entry: popupInfos.entrySet()){
				PopupInfo info = entry.getValue();
				if(info != null && PopupInfoUtil.isWebMapFeatureCollection(info)) {
					PopupInfoUtil.setLayer(info,serviceInfo);
				}
			}
		}
		super.setPopupInfos(popupInfos);
	}

    /**
     * Obtains the popup info for the feature layer.
     *
     * @return The popup info for sublayer id 0.
     */
    public PopupInfo getPopupInfo(){
        return getPopupInfo(0);
    }

	@Override
	public PopupInfo getPopupInfo(int subLayerId) {
		PopupInfo info = super.getPopupInfo(subLayerId);
		if(info != null){
			PopupInfoUtil.setLayer(info,serviceInfo);
		}
		return info;
	}

    /**
     * Gets the layer capabilities.
     *
     * @return The layer capabilities.
     */
	public String getCapabilities(){
		return serviceInfo == null ? null : serviceInfo.getCapabilities();
	}

	/**
	 * True once the layer has a positive width and height and a native handle; the strategies
	 * query only then.
	 */
	final boolean isReady() {
		return getWidth() > 0 && getHeight() > 0 && nativeHandle != 0L;
	}

	@Override
	public void recycle() {
		// Pooled queries are cancelled first, so their results are not applied to a released
		// layer.
		cancelPendingQueries();
		super.recycle();
	}
	
	@Override
	protected void updateSpatialReferenceStatus(int SRStatus) {
		super.updateSpatialReferenceStatus(SRStatus);
		// Another chance to advance loadStatus, covering the case where the DPI was unknown during
		// initLayer.
		updateLoadStatus();
	}
	
	/**
	 * At status 1 this moves to 2 and refreshes; at 0 it only moves to 1. So two calls, or the DPI
	 * step in initLayer plus one call, are needed before the first load.
	 */
	private void updateLoadStatus() {
		if (loadStatus.compareAndSet(1, 2)) {
			refreshIfReady();
		} else {
			loadStatus.compareAndSet(0, 1);
		}
	}

	/**
	 * Sorted so that addNewGraphics and updateGraphics can binary-search the result; null without
	 * a native handle.
	 */
	private int[] getSelectionIds() {
		int[] ids = null;
		if (nativeHandle != 0L) {
			ids = nativeGetSelectionIDs(nativeHandle);
			if (ids != null) {
				java.util.Arrays.sort(ids);
			}
		}
		return ids;
	}

	private void setSelectionIds(int[] ids, boolean clear) {
		if (nativeHandle != 0L && ids != null) {
			nativeSetSelectionIDs(nativeHandle, ids, clear);
		}
	}
	
	private void unselectGraphic(int id) {
		if (nativeHandle != 0L  ) {
			nativeUnselectGraphic(nativeHandle, id);
		}
	}
	
	/**
	 * The geometry goes to the native side as shape bytes and the attributes as JSON; returns -1
	 * without a handle or graphic.
	 */
	private int addSelectedGraphic(Graphic g) {
		return (nativeHandle != 0L && g != null) ? nativeAddSelectedGraphic(
				nativeHandle,
				g.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(g.getGeometry()), 
				com.esri.core.internal.util.JsonUtils.mapToJson(g.getAttributes())) : -1;
	}

	native int[] nativeGetSelectionIDs(long handle);

	native boolean nativeSetSelectionIDs(long handle, int[] ids, boolean append);
	
	native boolean nativeUnselectGraphic(long handle, int id);
	
	native boolean nativeRemoveAllSelection(long handle);

	native int nativeAddSelectedGraphic(long handle, byte[] esriShape, String ags);
	
	// returns object ids of matched features
	native int[] nativeQueryOIDs(long handle, int[] ids,
			byte[] esriShape, String objectIdField);
	
	/**
	 * Returns local graphic ids, which queryCache resolves through getGraphic.
	 */
	native int[] nativeQueryFeaturesGID(long handle, int[] 
			ids, byte[] esriShape, String objectIdField);
	
	/**
	 * Used for feature collections after their features are added, setting each graphic's
	 * visibility from its "visible" attribute.
	 */
	private void applyVisibility() {
		int[] ids = getGraphicIDs();
		if (ids != null) {
			for (int id : ids) {
				Graphic graphic = getGraphic(id);
				if (graphic != null) {
					setGraphicVisible(graphic.getUid(), isVisibleGraphic(graphic));
				}
			}
		}
	}
	
	/**
	 * The first key equal to "visible" in any letter case decides. Its value is parsed as an
	 * integer: "0" hides the graphic, while "1" or "5" shows it. A null or non-integer value such
	 * as "true" or "1.0" leaves it visible.
	 */
	private static boolean isVisibleGraphic(Graphic graphic) {
		boolean visible = true;
		Map<String, Object> attributes = graphic.getAttributes();
		if (attributes != null && attributes.keySet() != null) {
			for(String key: attributes.keySet()) {
				if (key.equalsIgnoreCase("visible")) {
					Object visibility = attributes.get(key);
					try {
						if (visibility != null) {
							visible = Integer.parseInt(visibility.toString()) != 0;
						}
					} catch (NumberFormatException e) {
						// do nothing
					}
					break;
				}
			}
		}
		return visible;
	}
}
