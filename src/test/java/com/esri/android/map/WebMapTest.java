/*
 * Opens web maps, from portal item URLs on StubServer and from JSON, into MapViews shown in
 * Robolectric activities. The tests check the order and settings of the layers, their popups, the
 * credential and skip answers given to load failures, and the media images in popups. Loads
 * records every layer added and every failure, and answers each failure with whatever action a
 * test sets in its answer field. waitFor polls while idling the main looper so that the
 * asynchronous loads can report.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.portal.PortalException;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import org.codehaus.jackson.JsonParser;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StubServer;

/** Web maps from the stub portal and from JSON, loaded into a map view. */
@RunWith(RobolectricTestRunner.class)
public class WebMapTest {
	static final String PORTAL = StubServer.URL + "/portal";

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/** Hears the layers added and the failures, and answers each failure with its action. */
	static final class Loads implements OnWebMapLoadListener {
		/**
		 * Copy-on-write lists let the polling test thread read these while the listener adds to
		 * them, whatever thread the listener runs on.
		 */
		final List<Layer> added = new CopyOnWriteArrayList<Layer>();
		final List<Object[]> failures = new CopyOnWriteArrayList<Object[]>();
		/**
		 * This stays null unless a test sets it, and the same answer is returned for every
		 * failure.
		 */
		MapLoadAction<UserCredentials> answer;

		@Override
		public void onWebMapLayerAdd(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer,
				UserCredentials credentials) {
			added.add(layer);
		}

		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webMap,
				WebMapLayer webMapLayer, Layer layer, Throwable error, UserCredentials credentials) {
			// The tests read the slots by index: 0 is the web map (null when the item itself
			// failed), 1 is the layer, 2 is the error and 3 is the credentials.
			failures.add(new Object[] { webMap, webMapLayer, error, credentials });
			return answer;
		}
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The cast requires the map to have been built with an Activity as its context, as activity()
	 * gives.
	 */
	static void show(MapView map) {
		((Activity) map.getContext()).setContentView(map);
	}

	/**
	 * Polls every 20 ms for up to 20 s. Unlike the other waits, it does not idle again once the
	 * condition holds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * An empty list counts as initialized, so callers check the size first.
	 */
	static boolean initialized(List<Layer> layers) {
		for (Layer l : layers)
			if (!l.isInitialized())
				return false;
		return true;
	}

	@Test
	public void aMapViewOpensAWebMapItemWithItsLayersAndPopups() throws Exception {
		final Loads loads = new Loads();
		final MapView map = new MapView(activity(), PORTAL + "/home/webmap/viewer.html?webmap=railmap", null, null,
				null, loads);
		show(map);
		// Popups load after their layers do, so the wait also covers the popup of the first
		// operational layer's sub-layer 0.
		waitFor(() -> loads.added.size() == 4 && initialized(loads.added)
				&& loads.added.get(1).getPopupInfo(0).isInitialized());
		assertTrue(loads.failures.isEmpty());

		// the basemap first, then the operational layers in their order
		Layer[] layers = map.getLayers();
		assertEquals(4, layers.length);
		ArcGISTiledMapServiceLayer basemap = (ArcGISTiledMapServiceLayer) layers[0];
		assertEquals("Finland", basemap.getTitle());
		assertTrue(basemap.isWebMapBaselayer());
		waitFor(() -> map.isLoaded());
		assertEquals(3395, map.getSpatialReference().getID());

		// a map service without tiles of the basemap's spatial reference is drawn dynamically
		ArcGISDynamicMapServiceLayer stations = (ArcGISDynamicMapServiceLayer) layers[1];
		assertEquals("Stations", stations.getTitle());
		assertEquals(0.8f, stations.getOpacity(), 1e-6);
		assertEquals(4326, stations.getDefaultSpatialReference().getID());
		Envelope full = stations.getFullExtent();
		// The full extent must contain the point at 24.9414, 60.1719, given in the layer's WGS 84
		// coordinates.
		assertTrue(full.getXMin() <= 24.9414 && full.getXMax() >= 24.9414 && full.getYMin() <= 60.1719 && full.getYMax() >= 60.1719);
		// its sub-layer's popup with the sub-layer's fields and scale range
		PopupInfo popup = stations.getPopupInfo(0);
		assertEquals("{NAME}", popup.getTitle());
		assertNull(popup.getDescription());
		assertEquals(3000000, popup.getMinScale(), 0);
		assertEquals(5000, popup.getMaxScale(), 0);
		assertEquals("Passengers a day", popup.getFieldInfo("PASSENGERS").getLabel());
		// The field's format groups digits, so 12000 becomes "12,000".
		assertEquals("12,000", popup.getFieldInfo("PASSENGERS").getFormat().formattedValue(12000));
		// Sub-layer 1 has no popup, so this is null rather than an empty popup.
		assertNull(stations.getPopupInfo(1));

		ArcGISImageServiceLayer elevation = (ArcGISImageServiceLayer) layers[2];
		assertEquals(0.5f, elevation.getOpacity(), 1e-6);
		assertEquals(57.5, elevation.getFullExtent().getYMin(), 1e-9);

		ArcGISFeatureLayer points = (ArcGISFeatureLayer) layers[3];
		assertFalse(points.isVisible());
		assertEquals(ArcGISFeatureLayer.MODE.SNAPSHOT, points.getMode());
		PopupInfo pointPopup = points.getPopupInfo();
		assertEquals("{NAME} in {CITY}", pointPopup.getDescription());
		assertTrue(pointPopup.isInitialized());
		assertEquals(1, pointPopup.getMediaInfos().length);
	}

	@Test
	public void aWebMapFromJsonHasItsExtentInWgs84AndLoadsBingAndAFeatureCollection() throws Exception {
		System.setProperty("bing.imagery.url", StubServer.URL + "/REST/v1/Imagery/Metadata/");
		// The JSON holds one feature collection with two points and a Bing road basemap.
		String json = "{\"operationalLayers\":[{\"id\":\"depots\",\"title\":\"Depots\",\"featureCollection\":{\"layers\":[{"
				+ "\"layerDefinition\":{\"name\":\"Depots\",\"type\":\"Feature Layer\",\"geometryType\":\"esriGeometryPoint\","
				+ "\"objectIdField\":\"OBJECTID\",\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},"
				+ "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"alias\":\"Name\"}]},"
				+ "\"featureSet\":{\"geometryType\":\"esriGeometryPoint\",\"spatialReference\":{\"wkid\":4326},\"features\":["
				+ "{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"Ilmala\"},\"geometry\":{\"x\":24.92,\"y\":60.21}},"
				+ "{\"attributes\":{\"OBJECTID\":2,\"NAME\":\"Tampere\"},\"geometry\":{\"x\":23.77,\"y\":61.49}}]},"
				+ "\"popupInfo\":{\"title\":\"{NAME}\",\"fieldInfos\":[{\"fieldName\":\"NAME\",\"visible\":true}]}}]}}],"
				+ "\"baseMap\":{\"title\":\"Roads\",\"baseMapLayers\":[{\"type\":\"BingMapsRoad\"}]},\"version\":\"1.6\"}";
		JsonParser parser = JsonUtils.parserFromString(json);
		// This moves the parser onto the opening object token, which has to happen before
		// newInstance reads.
		parser.nextToken();
		// The extent is in Web Mercator and comes back in degrees: x 2000000 / 6378137 = 0.31357
		// rad ≈ 17.966°, and y 10000000 maps back to a latitude of about 66.446°.
		WebMap webMap = WebMap.newInstance(parser, new Envelope(2000000, 8000000, 3500000,
				10000000), SpatialReference.create(3857));
		Envelope extent = webMap.getInitExtent();
		assertEquals(17.9663, extent.getXMin(), 1e-3);
		assertEquals(66.4460, extent.getYMax(), 1e-3);

		Loads loads = new Loads();
		// The Bing key given here is the one StubServer's Bing metadata accepts.
		MapView map = new MapView(activity(), webMap, "vrmobile-test-key", loads);
		show(map);
		// The two layers are the Bing basemap and a GroupLayer holding the collection.
		waitFor(() -> loads.added.size() == 2 && initialized(loads.added));
		BingMapsLayer roads = (BingMapsLayer) map.getLayers()[0];
		assertTrue(roads.getUrl().endsWith("/Road"));
		GroupLayer depots = (GroupLayer) map.getLayers()[1];
		assertEquals("Depots", depots.getTitle());
		ArcGISFeatureLayer collection = (ArcGISFeatureLayer) depots.getLayers()[0];
		// The group is reported before its feature layer is ready, so this waits again on the
		// inner layer.
		waitFor(() -> collection.isInitialized());
		assertEquals(2, collection.getGraphicIDs().length);
		PopupInfo popup = collection.getPopupInfo();
		assertTrue(PopupInfoUtil.isWebMapFeatureCollection(popup));
		assertTrue(popup.isInitialized());
	}

	@Test
	public void aSecuredServiceAsksTheListenerForCredentials() throws Exception {
		UserCredentials jdoe = new UserCredentials();
		jdoe.setUserAccount("jdoe", "jdoe.pass");
		jdoe.setTokenServiceUrl(PORTAL + "/sharing/rest/generateToken");
		final Loads loads = new Loads();
		// Every failure is answered by continuing with these token-service credentials.
		loads.answer = new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, jdoe);
		MapView map = new MapView(activity(), PORTAL + "/sharing/rest/content/items/timetablemap", null, null, null,
				loads);
		show(map);
		waitFor(() -> loads.added.size() == 2 && initialized(loads.added)
				&& loads.added.get(1).getPopupInfo(0).isInitialized());
		// asked once, without credentials, about the secured service
		assertEquals(1, loads.failures.size());
		assertEquals("Timetables", ((WebMapLayer) loads.failures.get(0)[1]).getTitle());
		// The first, credential-less request to the secured service fails with code 499.
		assertEquals(499, ((EsriServiceException) loads.failures.get(0)[2]).getCode());
		// The failure reaches the listener with no credentials, because none were given with the
		// item.
		assertNull(loads.failures.get(0)[3]);
		Layer timetables = loads.added.get(1);
		assertEquals("jdoe", timetables.getCredentials().getUserName());
		// The scale range comes from the secured service's popup, so it could only be read once
		// the credentials worked.
		assertEquals(1000000, timetables.getPopupInfo(0).getMinScale(), 0);

		// skipped, the secured layer stays out and the rest of the map opens
		Loads skip = new Loads();
		// Skipping carries no parameter, so null is passed.
		skip.answer = new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, null);
		MapView skipped = new MapView(activity(), PORTAL + "/sharing/rest/content/items/timetablemap", null, null, null,
				skip);
		show(skipped);
		waitFor(() -> skip.added.size() == 1 && initialized(skip.added));
		assertEquals(1, skip.failures.size());
		// Only the tiled basemap is added; the secured layer is left out.
		assertTrue(skip.added.get(0) instanceof ArcGISTiledMapServiceLayer);

		// a token in the item's URL, with no referer there, is taken without one
		String token = SecurityHandler.create(PORTAL, jdoe).getToken();
		final List<Object> answer = new CopyOnWriteArrayList<Object>();
		// A single callback fills answer with either the credentials or the error. A failure would
		// therefore surface at the cast below as a ClassCastException rather than as a timeout.
		WebMap.newInstance(new URL(PORTAL + "/sharing/rest/content/items/railmap?token=" + token), null, null,
				new CallbackListener<WebMap>() {
					public void onCallback(WebMap result) {
						answer.add(result.getCredentials());
					}

					public void onError(Throwable e) {
						answer.add(e);
					}
				});
		waitFor(() -> answer.size() == 1);
		assertEquals(token, ((UserCredentials) answer.get(0)).getToken());
		assertNull(((UserCredentials) answer.get(0)).getReferer());
	}

	@Test
	public void aBrokenItemIsReportedToTheListener() throws Exception {
		Loads loads = new Loads();
		MapView map = new MapView(activity(), PORTAL + "/home/webmap/viewer.html?webmap=brokenmap", null, null, null,
				loads);
		show(map);
		waitFor(() -> loads.failures.size() == 1);
		Object[] failure = loads.failures.get(0);
		// The item never became a web map, so slot 0 is null and the error is a PortalException.
		assertNull(failure[0]);
		assertTrue(failure[2] instanceof PortalException);
		assertEquals(0, map.getLayers().length);

		// a service task that fails with an ExecutionException is reported too
		ServiceTask<Object> failing = new ServiceTask<Object>(null, StubServer.URL, null) {
			@Override
			public Object execute() throws Exception {
				throw new ExecutionException(new java.io.IOException("down"));
			}
		};
		// The task reports the failure to the same listener and yields null, and the error arrives
		// as the ExecutionException itself, not its cause.
		assertNull(new WebMapLoadTask<Object>(failing, null, map, null, loads).call());
		assertEquals(2, loads.failures.size());
		assertTrue(loads.failures.get(1)[2] instanceof ExecutionException);
	}

	@Test
	public void aMapServiceItemOpensAsItsOnlyLayer() throws Exception {
		Loads loads = new Loads();
		MapView map = new MapView(activity(), PORTAL + "/home/item.html?id=stations1", null, null, null, loads);
		show(map);
		waitFor(() -> loads.added.size() == 1 && initialized(loads.added));
		assertEquals("Stations", map.getLayers()[0].getTitle());
		assertTrue(map.getLayers()[0] instanceof ArcGISDynamicMapServiceLayer);
	}

	@Test
	public void aPopupMediaImageIsLoadedIntoItsView() throws Exception {
		String media = "{\"title\":\"{NAME}\",\"mediaInfos\":[{\"type\":\"image\",\"value\":{\"sourceURL\":\"" + PORTAL
				+ "/sharing/rest/content/items/stations1/info/thumbnail/stations.png\"}}]}";
		final PopupView view = new PopupView(activity(), PopupInfo.fromJson(JsonUtils.parserFromString(media)));
		// With one mediaInfo, the first child of mediaView is its image layout.
		final PopupView.MediaImageLayout image = (PopupView.MediaImageLayout) ((android.view.ViewGroup) view.mediaView)
				.getChildAt(0);
		waitFor(() -> image.imageLoaded);
		assertSame(image.bitmap, ((android.graphics.drawable.BitmapDrawable) image.imageView.getDrawable()).getBitmap());
		// The expected width, 8 to 15, is derived from the hash of the path, so it shows that this
		// particular image was served.
		assertEquals(8 + ("thumbnail/stations.png".hashCode() & 7), image.bitmap.getWidth());
		// Once loaded, the progress view is dropped, leaving the image view as the only child.
		assertNull(image.progressView);
		assertEquals(1, image.getChildCount());

		// an image that is not there takes its popup's only media away
		final PopupView missing = new PopupView(activity(), PopupInfo.fromJson(JsonUtils.parserFromString(media
				.replace(PORTAL, StubServer.URL + "/nothing"))));
		final PopupView.MediaImageLayout gone = (PopupView.MediaImageLayout) ((android.view.ViewGroup) missing.mediaView)
				.getChildAt(0);
		// imageLoaded is set after a failure too, and then the image view is null and the popup
		// has no children left.
		waitFor(() -> gone.imageLoaded);
		assertNull(gone.imageView);
		assertEquals(0, missing.getChildCount());
	}

	@Test
	public void aPopupKeepsItsFieldOrderAndReadsNullMediaAndADateFormat() throws Exception {
		PopupFieldInfo[] fields = { new PopupFieldInfo(), new PopupFieldInfo(), new PopupFieldInfo() };
		for (int i = 0; i < 3; i++)
			fields[i].setFieldName("CBA".substring(i, i + 1));
		PopupInfo popup = new PopupInfo();
		popup.setFieldInfos(fields);
		assertArrayEquals(fields, popup.getFieldInfos());

		popup = PopupInfo.fromJson(JsonUtils.parserFromString("{\"mediaInfos\":null,\"title\":\"{NAME}\",\"fieldInfos\":[{"
				+ "\"fieldName\":\"DAY\",\"format\":{\"dateFormat\":\"year\",\"digitSeparator\":true}}]}"));
		assertNull(popup.getMediaInfos());
		assertEquals("{NAME}", popup.getTitle());
		// 15552000000 ms is 180 days after the epoch, mid-1970, so the year format gives "1970" in
		// any time zone.
		assertEquals("1970", popup.getFieldInfo("DAY").getFormat().formattedValue(15552000000L));
	}
}
