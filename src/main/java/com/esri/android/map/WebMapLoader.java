/*
 * Loads a web map's layers into a MapView on a background thread. doInBackground collects base-map
 * layers, then operational layers, and holds back one base-map reference layer to place last.
 * createLayerTasks chooses a layer kind from each URL: a MapServer root URL gets its service info
 * fetched on the map's executor, while feature, image, Bing and feature-collection layers are
 * built at once. buildLayers waits on each fetch and makes a tiled or dynamic layer, then
 * onPostExecute adds every layer on the UI thread in list order and reports each one to the
 * listener. buildLayers sets webMap and initialExtent, which every later step reads.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.rest.ags.LayerInfoTask;
import com.esri.core.internal.rest.ags.MapServiceInfoTask;
import com.esri.core.internal.info.LayerInfo;
import com.esri.core.internal.info.MapServiceInfo;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Also serves as the WebMapLayerLoader that layers bound through configureLayer call back into,
 * through loadServiceInfo.
 */
final class WebMapLoader extends AsyncTask<WebMap, Void, Map<WebMapLayer, Layer>> implements WebMapLayerLoader {

  final OnWebMapLoadListener listener;
  final MapView mapView;

  /**
   * Set from the first task parameter in buildLayers, then handed to every load task and listener
   * callback.
   */
  WebMap webMap;
  Envelope initialExtent;
  UserCredentials credentials;

  public WebMapLoader(MapView mapView, OnWebMapLoadListener onWebMapLoadListener) {
    this.listener = onWebMapLoadListener;
    this.mapView = mapView;
  }

  /**
   * Results go into a LinkedHashMap, so the order of opLayers is kept through to addLayersToMap.
   * An UnsupportedOperationException, such as one for an OpenStreetMap layer, posts status -3001.
   * Any other Throwable goes to mapView.onWebMapError. In both cases the layers collected so far
   * are still returned.
   */
  private Map<WebMapLayer, Layer> buildLayers(WebMap... params) {
    SpatialReference srcSpatRef = null;
    Map<WebMapLayer, Layer> results = new LinkedHashMap<WebMapLayer, Layer>();
    try {
      // Only the first WebMap is used. A null parameter array yields an empty map.
      this.webMap = params == null ? null : params[0];
      if (this.webMap != null) {
        initialExtent = webMap.getInitExtent();
        ArrayList<WebMapLayer> opLayers = new ArrayList<WebMapLayer>();
        BaseMap baseMap = webMap.getBaseMap();
        // Base-map layers enter opLayers before operational ones. The reference layer returned
        // here is appended after all of them, so it comes last.
        WebMapLayer referenceLayer = extractReferenceLayer(
            opLayers,
            baseMap == null ? null : baseMap.getBaseMapLayers());
        extractReferenceLayer(opLayers, webMap.getOperationalLayers());

        if (referenceLayer != null) {
          opLayers.add(referenceLayer);
        }

        if (!opLayers.isEmpty()) {
          // Each value is either a Future from a MapServer info fetch or a Layer that is already
          // built. Null values, from a rejected feature collection or a Bing layer without an
          // appId, are skipped.
          for (Map.Entry<WebMapLayer, Object> taskPairs : createLayerTasks(opLayers).entrySet()) {
            Object val = taskPairs.getValue();
            if (val != null) {
              WebMapLayer layer = taskPairs.getKey();
              Layer l = null;
              if (val instanceof Future<?>) {
                @SuppressWarnings("unchecked")
                WebMapLoadTask.LoadResult<MapServiceInfo> s = (WebMapLoadTask.LoadResult<MapServiceInfo>) ((Future<?>) val)
                    .get();
                // A null load result or service info drops this layer without aborting the rest.
                if (s == null || s.result == null) {
                  continue;
                }

                // srcSpatRef takes the SpatialReference of the first base layer,
                // later tiled layers are only used as tiled layers if they match it.
                if (srcSpatRef == null && s.result != null && layer != null && layer._isBaseLayer) {
                  srcSpatRef = s.result.getSpatialReference();
                }

                l = createServiceLayer(layer, s, srcSpatRef);
              } else {
                // Layers that are not ags.ArcGISTiledMapServiceLayer or
                // ags.ArcGISDynamicMapServiceLayer
                l = (Layer) val;
              }

              if (l != null) {
                results.put(layer, l);
              }
            }
          }
        }
      }
    } catch (UnsupportedOperationException e) {
      this.mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-3001));
      Log.e("ArcGIS", "Unsupported WebMap content.", e);
    } catch (Throwable t) {
      this.mapView.onWebMapError(t);
    }

    return results;
  }

  /**
   * Runs on the UI thread through onPostExecute, so layers are added to the MapView in the order
   * buildLayers produced.
   */
  private void addLayersToMap(Map<WebMapLayer, Layer> layers) {
    super.onPostExecute(layers);

    if (this.mapView != null) {
      for (Map.Entry<WebMapLayer, Layer> pairs : layers.entrySet()) {
        Layer l = pairs.getValue();
        WebMapLayer wl = pairs.getKey();
        if (l != null) {
          this.mapView.addLayer(l);

          if (listener != null) {
            listener.onWebMapLayerAdd(this.mapView, this.webMap, wl, l,
                l.credentials);
          }
        }
      }
    }
  }

  /**
   * Builds one entry per layer, keyed by WebMapLayer, with the layer kind chosen by URL. For
   * example, "a/MapServer" fetches service info, while "a/MapServer/2" becomes a feature layer
   * because of the sublayer index. A "BingMaps" prefix is stripped and the rest is parsed as a
   * MapStyle.
   */
  private Map<WebMapLayer, Object> createLayerTasks(ArrayList<WebMapLayer> opLayers) {
    LinkedHashMap<WebMapLayer, Object> layers = new LinkedHashMap<WebMapLayer, Object>();

    for (WebMapLayer layer : opLayers) {
      if (layer != null) {
        String url = layer.getUrl();

        // A layer without a URL yields an entry only if it is a feature collection. Otherwise it
        // is dropped.
        if (url == null) {
          if (layer.isFeatureCollection()) {
            layers.put(layer, createFeatureCollectionLayer(layer));
          }

          continue;
        }

        if (url.contains("/MapServer") && !url.matches(".+/MapServer/\\d+.*")) {
          MapServiceInfoTask info = new MapServiceInfoTask(
              url, null);
          // The Future is stored as the map value and resolved later in buildLayers.
          layers.put(layer, this.mapView.mapSurface.resourceHelper.executor.submit(
              new WebMapLoadTask<MapServiceInfo>(info, this.webMap, this.mapView,
                  layer, this.listener)));
        } else if (url.contains("/FeatureServer")
            || url.matches(".+/MapServer/\\d+.*")) {

          String definitionQuery = layer.getLayerDefinitionOverride();
          // The web map mode is mapped to ArcGISFeatureLayer.MODE by constant name. valueOf throws
          // if no constant has that name.
          ArcGISFeatureLayer.MODE mode = layer.getMode() == null ? null : ArcGISFeatureLayer.MODE.valueOf(layer
              .getMode().toString());

          ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(layer.getUrl(),
              definitionQuery, mode, false);
          layers.put(layer, configureLayer(layer, featureLayer, true));
        } else if (url.contains("/ImageServer")) {
          ImageServiceParameters params = new ImageServiceParameters();
          if (layer.getBandIds() != null) {
            params.setBandIds(layer.getBandIds());
          }

          layers.put(
              layer,
              configureLayer(layer, new ArcGISImageServiceLayer(layer.getUrl(),
                  params, null, false), true));

        } else if (url.startsWith("BingMaps")) {
          Layer l = null;
          if (mapView.appId != null && !mapView.appId.trim().equals("")) {
            // MapStyle.valueOf throws IllegalArgumentException for an unknown suffix. That
            // exception reaches the Throwable catch in buildLayers.
            BingMapsLayer.MapStyle style = BingMapsLayer.MapStyle.valueOf(
                layer.getUrl().replaceFirst("BingMaps", ""));
            BingMapsLayer bingLayer = new BingMapsLayer(mapView.appId,
                style, false);
            l = configureLayer(layer, bingLayer, false);
          } else {
            UnsupportedOperationException t = new UnsupportedOperationException(
                "A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID.");
            Log.e("ArcGIS", "Missing AppId:", t);
            this.mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
          }

          // With a missing appId, a null is stored, and buildLayers skips it.
          layers.put(layer, l);
        } else {
          // An unrecognised operational layer only posts status -3002 and loading continues. An
          // unrecognised base layer is reported as a web map error. Neither gets an entry.
          if (!layer._isBaseLayer) {
            this.mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-3002));
          } else {
            this.mapView.onWebMapError(new UnsupportedOperationException(
                "WebMap.Layer: " + url));
          }
        }
      }
    }

    return layers;
  }

  /**
   * Copies title, visibility, popups, opacity and the base-layer flag from the web map layer,
   * along with the shared initialExtent. initLayerInBackground comes last so the layer starts
   * loading with all of these already set.
   */
  private Layer configureLayer(WebMapLayer wl, Layer l, boolean storeCredentials) {
    if (wl != null) {
      l.setTitle(wl.getTitle());

      if (!wl.isVisible()) {
        l.setVisible(false);
      }

      l.setPopupInfos(wl.getAllPopUpInfos());
      l.setOpacity(wl.getOpacity());
      l.setWebMapBaseLayer(wl._isBaseLayer);
    }

    l.setInitialExtent(initialExtent);

    // Binding lets the layer load its service info through loadServiceInfo. It happens only when a
    // listener exists and the caller asked for it.
    if (this.listener != null && storeCredentials) {
      l.bindWebMapLoader(this, wl);
    }

    l.initLayerInBackground();
    return l;
  }

  private Layer createServiceLayer(
      WebMapLayer layer,
      WebMapLoadTask.LoadResult<MapServiceInfo> s,
      SpatialReference refSpatRef) {

    MapServiceInfo svcInfo = s.result;
    UserCredentials resultCredentials = s.credentials;

    Layer l = null;

    // A service with tile info becomes tiled only if no reference spatial reference exists yet, or
    // if it matches that reference. A tiled service in a different spatial reference from the
    // first base layer is shown as a dynamic layer instead.
    if (svcInfo.getTileInfo() != null
        && (refSpatRef == null
            || JsonUtils
                .isSameSpatialReference(refSpatRef, svcInfo.getSpatialReference()))) {
      String message = "--> found TileLayer: " + layer.getUrl();
      l = new ArcGISTiledMapServiceLayer(layer.getUrl(), resultCredentials,
          false);
    } else {
      String message = "--> found DynamicLayer: " + layer.getUrl();
      l = new ArcGISDynamicMapServiceLayer(layer.getUrl(),
          layer.getVisibleLayers(), resultCredentials, false);
    }

    // The fetched service info is handed to the layer so it does not need its own request.
    l.setServiceInfo(svcInfo);
    // Popup scale loading runs on the executor and is not awaited, so popup scales may fill in
    // after the layer is returned.
    loadPopupScales(layer, resultCredentials);
    l = configureLayer(layer, l, false);
    return l;
  }

  /**
   * Applies the same appId check and style parsing as the Bing branch of createLayerTasks.
   */
  private Layer createBingMapsLayer(WebMapLayer layer) {
    Layer l = null;
    if (mapView.appId != null && !mapView.appId.trim().equals("")) {
      BingMapsLayer.MapStyle style = BingMapsLayer.MapStyle.valueOf(
          layer.getUrl()
          .replaceFirst("BingMaps", ""));
      BingMapsLayer bingLayer = new BingMapsLayer(mapView.appId, style,
          false);
      l = configureLayer(layer, bingLayer, false);
    } else {
      UnsupportedOperationException t = new UnsupportedOperationException(
          "A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID.");
      Log.e("ArcGIS", "Missing AppId:", t);
      this.mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
    }

    return l;
  }

  private Layer createImageLayer(WebMapLayer layer) {
    ImageServiceParameters params = new ImageServiceParameters();
    if (layer.getBandIds() != null) {
      params.setBandIds(layer.getBandIds());
    }

    return configureLayer(layer, new ArcGISImageServiceLayer(layer.getUrl(),
        params, null, false), true);
  }

  private Layer createFeatureLayer(WebMapLayer layer) {
    String definitionQuery = layer.getLayerDefinitionOverride();
    ArcGISFeatureLayer.MODE mode = layer.getMode() == null ? null : ArcGISFeatureLayer.MODE.valueOf(layer.getMode()
        .toString());

    ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(layer.getUrl(),
        definitionQuery, mode, false);
    return configureLayer(layer, featureLayer, true);
  }

  /**
   * Pairs layer definitions and feature sets by index. If either is null or their sizes differ, it
   * returns null, which buildLayers then skips. Every sublayer shares the parent's definition
   * override, popups, opacity and visibility.
   */
  private GroupLayer createFeatureCollectionLayer(WebMapLayer layer) {
    ArrayList<String> defs = layer.getLayerDefinitions();
    ArrayList<FeatureSet> featureSets = layer.getFeatureSets();

    if (defs == null || featureSets == null || defs.size() != featureSets.size()) {
      return null;
    }

    Layer l = null;
    GroupLayer group = new GroupLayer();
    group.setTitle(layer.getTitle());

    for (int index = 0; index < defs.size(); index++) {
      String s = defs.get(index);

      FeatureSet features = featureSets.get(index);
      // Text symbols in the feature set are updated before the layer is built from it.
      GraphicsUtil.updateTextSymbolsText(features);

      String definitionQuery = layer.getLayerDefinitionOverride();
      l = new ArcGISFeatureLayer(s, definitionQuery, features, null, false);

      l.setInitialExtent(this.initialExtent);

      if (!layer.isVisible()) {
        l.setVisible(false);
      }

      Map<Integer, PopupInfo> popups = layer.getAllPopUpInfos();
      // Marks each popup as belonging to a feature collection. The same popup map is then given to
      // every sublayer.
      for (Map.Entry<Integer, PopupInfo> p : popups.entrySet()) {
        PopupInfo popupInfo = p.getValue();
        if (popupInfo != null) {
          PopupInfoUtil.setWebMapFeatureCollection(popupInfo, true);
        }
      }

      l.setPopupInfos(popups);
      l.setOpacity(layer.getOpacity());
      l.setWebMapBaseLayer(layer._isBaseLayer);
      l.initLayerInBackground();
      group.addLayer(l);
    }

    return group;
  }

  /**
   * Appends non-reference layers to layers in list order and returns the reference layer. If
   * several reference layers are present, the last one wins. Any OpenStreetMap layer aborts the
   * whole load with UnsupportedOperationException.
   */
  private static WebMapLayer extractReferenceLayer(
      ArrayList<WebMapLayer> layers,
      List<WebMapLayer> list) {
    WebMapLayer refLayer = null;
    if (list != null) {
      for (WebMapLayer oplayer : list) {
        WebMapLayer.Type type = oplayer.getType();
        if (type != null) {
          if (type == WebMapLayer.Type.OpenStreetMap) {
            throw new UnsupportedOperationException(
                "The layer type in the WebMap is not supported by MapView:"
                    + oplayer.getType());
          }
        }

        if (oplayer.isReference()) {
          refLayer = oplayer;
        } else {
          layers.add(oplayer);
        }
      }
    }

    return refLayer;
  }

  @SuppressWarnings("all")
  @Override
  protected final Map<WebMapLayer, Layer> doInBackground(WebMap[] params) {
    return buildLayers(params);
  }

  @SuppressWarnings("all")
  @Override
  protected final void onPostExecute(Map<WebMapLayer, Layer> result) {
    addLayersToMap(result);
  }

  @Override
  public final <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> task, Layer layer,
      WebMapLayer webLayer)
      throws Exception {
    return new WebMapLoadTask<T>(task, this.webMap, this.mapView, webLayer,
        this.listener).call();
  }

  /**
   * For each non-null popup, fetches layer info and copies its min and max scale onto the popup.
   * When the layer has sublayer ids, the popup key is appended to the URL, so key 3 queries
   * "a/MapServer/3". Service errors are logged, other failures are ignored, and a rejected
   * submission skips that popup.
   */
  private void loadPopupScales(WebMapLayer layer, final UserCredentials userCredentials) {
    Map<Integer, PopupInfo> pinfos = layer.getAllPopUpInfos();

    if (pinfos != null && !pinfos.isEmpty()) {
      for (final Map.Entry<Integer, PopupInfo> entry : pinfos.entrySet()) {
        // A one-element array gives the anonymous Runnable a final reference while the URL is
        // still changed before submission.
        final String[] urls = { layer.getUrl() };
        if (urls[0] != null) {
          if (layer.hasSubLayerIds()) {
            urls[0] = urls[0] + '/' + entry.getKey();
          }

          if (entry.getValue() != null) {
            try {
              this.mapView.mapSurface.resourceHelper.executor.submit(new Runnable() {
                @Override
                public final void run() {
                  try {
                    LayerInfoTask descriptionTask = new LayerInfoTask(urls[0], userCredentials);
                    LayerInfo info = descriptionTask.execute();
                    PopupInfo popup = entry.getValue();

                    PopupInfoUtil.setLayer(popup, info);

                    popup.setMinScale(info.getMinScale());
                    popup.setMaxScale(info.getMaxScale());
                  } catch (EsriServiceException e) {
                    Log.w("ArcGIS",
                        "Operation failed when processing a REST request with response code: "
                            + e.getCode(), e);
                  } catch (Exception e2) {
                    // Fail silently
                  }
                }
              });
            } catch (RejectedExecutionException e) {
              // Fail silently
            }
          }
        }
      }
    }
  }
}
