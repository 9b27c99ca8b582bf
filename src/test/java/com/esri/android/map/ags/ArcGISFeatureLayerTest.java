/*
 * Exercises ArcGISFeatureLayer against FeatureServiceHandler's station services on StubServer, on
 * a map set to Web Mercator around Helsinki by a GraphicsLayer. The tests cover snapshot and
 * on-demand loading, expiry with auto refresh, queries and the definition expression, selection,
 * edits, attachments, and a collection built from JSON. Each test uses its own service name, so
 * edits in one cannot change another's features. Callback results are caught by Result, whose get
 * blocks on a latch. Layer state is polled with await, which idles the main looper between checks.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.MapViewTest.MapActivity;
import com.esri.android.map.ags.ArcGISFeatureLayer.MODE;
import com.esri.android.map.ags.ArcGISFeatureLayer.SELECTION_METHOD;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.tasks.ags.query.Query;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.FeatureServiceHandler;
import standin.StubServer;
import standin.shadows.ShadowGraphicsLayer;

/** Feature layers on a map in Web Mercator, over the stub's station service. */
@RunWith(RobolectricTestRunner.class)
public class ArcGISFeatureLayerTest {

	/** Hears one callback. */
	static final class Result<T> implements CallbackListener<T> {
		/**
		 * A latch counting one releases get on whichever callback comes first.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * These fields are volatile because the callback may run on another thread than the one
		 * that reads them after the latch.
		 */
		volatile T value;
		volatile Throwable error;

		public void onCallback(T v) {
			value = v;
			done.countDown();
		}

		public void onError(Throwable e) {
			error = e;
			done.countDown();
		}

		/**
		 * Waits up to 10 s and fails if no callback came. A reported error is rethrown as an
		 * AssertionError, so callers that expect an error read the fields instead.
		 */
		T get() throws Exception {
			assertTrue(done.await(10, TimeUnit.SECONDS));
			if (error != null)
				throw new AssertionError(error);
			return value;
		}
	}

	MapView map;

	@Before
	public void showMap() throws Exception {
		StubServer.start();
		map = Robolectric.buildActivity(MapActivity.class).setup().get().map;
		// the view around Helsinki
		map.addLayer(new GraphicsLayer(SpatialReference.create(3857), new Envelope(2770000, 8450000, 2790000, 8470000)));
		// The idle lets the map process the added layer before the test starts.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	ArcGISFeatureLayer loaded(String service, MODE mode) throws Exception {
		ArcGISFeatureLayer l = new ArcGISFeatureLayer(FeatureServiceHandler.url(service, 0), mode);
		map.addLayer(l);
		// Only snapshot layers are awaited, until all 12 stations are in. On-demand and selection
		// layers come back at once.
		if (mode == MODE.SNAPSHOT)
			await(() -> l.getNumberOfGraphics() == 12);
		return l;
	}

	static Graphic[] graphics(GraphicsLayer l) {
		int[] ids = l.getGraphicIDs();
		// If the layer has no graphics, getGraphicIDs may give null, and that yields an empty
		// array.
		Graphic[] g = new Graphic[ids == null ? 0 : ids.length];
		for (int i = 0; i < g.length; i++)
			g[i] = l.getGraphic(ids[i]);
		return g;
	}

	static Set<Object> names(Graphic[] graphics) {
		// A TreeSet drops duplicate names, and Set equality lets it be compared with Set.of
		// regardless of order.
		Set<Object> names = new TreeSet<Object>();
		for (Graphic g : graphics == null ? new Graphic[0] : graphics)
			if (g != null) // removed by a reload between reading the ids and the graphic
				names.add(g.getAttributeValue("NAME"));
		return names;
	}

	/**
	 * Returns the first graphic whose NAME matches, or null when none does.
	 */
	static Graphic find(GraphicsLayer l, String name) {
		for (Graphic g : graphics(l))
			if (name.equals(g.getAttributeValue("NAME")))
				return g;
		return null;
	}

	static Query where(String where) {
		Query q = new Query();
		q.setWhere(where);
		return q;
	}

	@Test
	public void snapshotLoadsAllFeaturesAndOnDemandThoseAroundTheView() throws Exception {
		ArcGISFeatureLayer all = loaded("modes", MODE.SNAPSHOT), near = loaded("modes", MODE.ONDEMAND);
		assertEquals("Stations", all.getName());
		assertEquals("OBJECTID", all.getObjectIdField());
		assertEquals(Geometry.Type.Point, all.getGeometryType());
		assertTrue(all.isEditable() && all.hasAttachments() && !all.isTable());
		// Helsinki's x coordinate is checked in map units to within 1.
		assertEquals(2776464, ((Point) find(all, "Helsinki").getGeometry()).getX(), 1);

		await(() -> names(graphics(near)).containsAll(List.of("Helsinki", "Pasila", "Tikkurila")));
		assertFalse(names(graphics(near)).contains("Tampere"));
		// leaving the buffer fetches the features around the new view
		map.centerAt(new Point(2646398, 8741195), false);
		await(() -> names(graphics(near)).contains("Tampere"));
		assertFalse(names(graphics(near)).contains("Helsinki"));
	}

	@Test
	public void expiredFeaturesAreFetchedAgainOnlyWithAutoRefresh() throws Exception {
		ArcGISFeatureLayer l = loaded("expiry", MODE.SNAPSHOT);
		int[] ids = l.getGraphicIDs();
		l.setExpirationInterval(1);
		Thread.sleep(2500);
		// Without auto refresh, the expired features are kept and the ids are unchanged.
		assertArrayEquals(ids, l.getGraphicIDs());
		l.setAutoRefreshOnExpiration(true);
		// Turning auto refresh on makes the layer fetch again, and the reloaded graphics get new
		// ids.
		await(() -> !Arrays.equals(ids, l.getGraphicIDs()));
		l.setExpirationInterval(0);
	}

	@Test
	public void queriesGoToTheServiceOrToTheLoadedFeatures() throws Exception {
		ArcGISFeatureLayer l = loaded("queries", MODE.SNAPSHOT);
		Result<FeatureSet> found = new Result<FeatureSet>();
		l.queryFeatures(where("PASSENGERS >= 25000 AND NOT CITY = 'Vantaa'"), found);
		assertEquals(Set.of("Helsinki", "Pasila", "Tampere"), names(found.get().getGraphics()));
		// A query goes to the service and leaves the layer's 12 graphics as they were.
		assertEquals(12, l.getNumberOfGraphics());

		Query q = new Query();
		q.setGeometry(new Envelope(2740000, 8430000, 2790000, 8470000));
		Result<int[]> ids = new Result<int[]>();
		l.queryIds(q, ids);
		int[] got = ids.get();
		// Sorted first, because the order of the returned ids is not fixed.
		Arrays.sort(got);
		assertArrayEquals(new int[] { 1, 2, 3, 5 }, got);

		// the definition expression joins the where clause
		l.setDefinitionExpression("CATEGORY = 1");
		ids = new Result<int[]>();
		l.queryIds(where("NAME LIKE 'K%'"), ids);
		// Only id 4 both begins with K and is in category 1.
		assertArrayEquals(new int[] { 4 }, ids.get());
	}

	@Test
	public void aWhereClauseTheServiceRejectsIsAnError() throws Exception {
		// This layer is never added to the map, so the query runs without any load or wait.
		ArcGISFeatureLayer l = new ArcGISFeatureLayer(FeatureServiceHandler.url("queries", 0), MODE.SELECTION);
		Result<FeatureSet> found = new Result<FeatureSet>();
		l.queryFeatures(where("PLATFORMS > 2"), found);
		// The test waits on the latch directly, because get would throw on the error this test
		// expects.
		assertTrue(found.done.await(10, TimeUnit.SECONDS));
		assertTrue(found.error.getMessage(), found.error.getMessage().contains("Unable to complete"));
	}

	Set<Object> select(ArcGISFeatureLayer l, Query q, SELECTION_METHOD method) throws Exception {
		Result<FeatureSet> r = new Result<FeatureSet>();
		l.selectFeatures(q, method, r);
		r.get();
		// The names come from the layer's own selection after the callback, not from the returned
		// feature set.
		return names(l.getSelectedFeatures());
	}

	@Test
	public void selectionNewAddSubtract() throws Exception {
		ArcGISFeatureLayer l = loaded("selection", MODE.SNAPSHOT);
		assertEquals(Set.of("Helsinki", "Pasila"), select(l, where("CITY = 'Helsinki'"), SELECTION_METHOD.NEW));
		Query espoo = new Query();
		espoo.setGeometry(new Envelope(2740000, 8440000, 2750000, 8450000));
		assertEquals(Set.of("Espoo", "Helsinki", "Pasila"), select(l, espoo, SELECTION_METHOD.ADD));
		Query pasila = new Query();
		pasila.setObjectIds(new int[] { 2 });
		assertEquals(Set.of("Espoo", "Helsinki"), select(l, pasila, SELECTION_METHOD.SUBTRACT));
		// Selecting changes which features are selected, not how many graphics there are.
		assertEquals(12, l.getNumberOfGraphics());

		// a reload keeps the selection
		l.setDefinitionExpression("CATEGORY = 2");
		// The new expression leaves 11 features, and Espoo and Helsinki are among them.
		await(() -> l.getNumberOfGraphics() == 11);
		assertEquals(Set.of("Espoo", "Helsinki"), names(l.getSelectedFeatures()));
	}

	@Test
	public void applyEditsChangesTheServiceAndTheLayer() throws Exception {
		ArcGISFeatureLayer l = loaded("edits", MODE.SNAPSHOT);
		Map<String, Object> attrs = new HashMap<String, Object>(Map.of("NAME", "Kirkkonummi", "CODE", "KKN", "CATEGORY", 1));
		Graphic add = new Graphic(new Point(2700000, 8430000), null, attrs, null);
		Graphic kerava = find(l, "Kerava");
		Map<String, Object> changed = new HashMap<String, Object>(kerava.getAttributes());
		changed.put("PASSENGERS", 13000);
		Result<FeatureEditResult[][]> r = new Result<FeatureEditResult[][]>();
		// The arguments are adds, deletes and updates, and the results come back in the same
		// order: results[0], [1] and [2].
		l.applyEdits(new Graphic[] { add }, new Graphic[] { find(l, "Rovaniemi") },
				new Graphic[] { new Graphic(kerava.getGeometry(), null, changed, null) }, r);
		FeatureEditResult[][] results = r.get();
		// The new feature gets id 13 after the existing 12, and the deleted Rovaniemi had id 12.
		assertEquals(13, results[0][0].getObjectId());
		assertEquals(12, results[1][0].getObjectId());
		assertTrue(results[1][0].isSuccess() && results[2][0].isSuccess());

		// One feature was added and one deleted, so the count stays at 12.
		assertEquals(12, l.getNumberOfGraphics());
		assertEquals(13, find(l, "Kirkkonummi").getAttributeValue("OBJECTID"));
		assertNull(find(l, "Rovaniemi"));
		assertEquals(13000, find(l, "Kerava").getAttributeValue("PASSENGERS"));

		// the service has them too
		ArcGISFeatureLayer again = loaded("edits", MODE.SNAPSHOT);
		assertEquals(names(graphics(l)), names(graphics(again)));
		assertEquals(2700000, ((Point) find(again, "Kirkkonummi").getGeometry()).getX(), 0.01);
	}

	@Test
	public void anUpdateShowsWhileAnotherFeatureIsSelected() throws Exception {
		ArcGISFeatureLayer l = loaded("selectedits", MODE.SNAPSHOT);
		select(l, where("NAME = 'Turku'"), SELECTION_METHOD.NEW);
		Graphic rovaniemi = find(l, "Rovaniemi");
		Map<String, Object> changed = new HashMap<String, Object>(rovaniemi.getAttributes());
		changed.put("PASSENGERS", 900);
		Result<FeatureEditResult[][]> r = new Result<FeatureEditResult[][]>();
		// Null adds and deletes send the update alone.
		l.applyEdits(null, null, new Graphic[] { new Graphic(rovaniemi.getGeometry(), null, changed, null) }, r);
		assertTrue(r.get()[2][0].isSuccess());
		assertEquals(900, find(l, "Rovaniemi").getAttributeValue("PASSENGERS"));
		// The update must not disturb the separate selection of Turku.
		assertEquals(Set.of("Turku"), names(l.getSelectedFeatures()));
	}

	@Test
	public void attachmentsAreAddedListedReadAndDeleted() throws Exception {
		ArcGISFeatureLayer l = loaded("attachments", MODE.SNAPSHOT);
		// Robolectric's MimeTypeMap knows no extensions until it is told, and the content type
		// checked below depends on this mapping.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		File file = File.createTempFile("timetable", ".txt");
		Files.writeString(file.toPath(), "IC 27 08:00");
		Result<FeatureEditResult> added = new Result<FeatureEditResult>();
		l.addAttachment(1, file, added);
		int id = added.get().getObjectId();

		Result<AttachmentInfo[]> infos = new Result<AttachmentInfo[]>();
		l.queryAttachmentInfos(1, infos);
		AttachmentInfo info = infos.get()[0];
		assertEquals(id, info.getId());
		assertEquals(file.getName(), info.getName());
		assertEquals("text/plain", info.getContentType());
		// Try-with-resources closes the attachment stream even if the assertion fails.
		try (InputStream in = l.retrieveAttachment(1, id)) {
			assertEquals("IC 27 08:00", new String(in.readAllBytes()));
		}

		Result<FeatureEditResult[]> deleted = new Result<FeatureEditResult[]>();
		l.deleteAttachments(1, new int[] { id }, deleted);
		assertTrue(deleted.get()[0].isSuccess());
		infos = new Result<AttachmentInfo[]>();
		l.queryAttachmentInfos(1, infos);
		// After the delete, feature 1 lists no attachments.
		assertEquals(0, infos.get().length);
	}

	@Test
	public void aFeatureCollectionIsBuiltFromJson() throws Exception {
		String definition = "{\"type\":\"Feature Layer\",\"name\":\"Stops\",\"geometryType\":\"esriGeometryPoint\","
				+ "\"objectIdField\":\"FID\",\"capabilities\":\"Query,Editing\",\"fields\":[{\"name\":\"FID\"},{\"name\":\"visible\"}],"
				+ "\"drawingInfo\":{\"renderer\":{\"type\":\"simple\",\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\","
				+ "\"color\":[255,0,0,255],\"size\":8}}}}";
		String features = "{\"spatialReference\":{\"wkid\":3857},\"features\":["
				+ "{\"attributes\":{\"FID\":1,\"visible\":1},\"geometry\":{\"x\":2776000,\"y\":8438000}},"
				+ "{\"attributes\":{\"FID\":2,\"Visible\":0},\"geometry\":{\"x\":2780000,\"y\":8460000}}]}";
		ArcGISFeatureLayer l = new ArcGISFeatureLayer(definition, FeatureSet.fromJson(JsonUtils.parserFromString(features), true), null);
		map.addLayer(l);
		await(() -> l.getNumberOfGraphics() == 2 && l.isInitialized());
		assertEquals("Stops", l.getName());
		assertTrue(l.getRenderer() instanceof SimpleRenderer);
		// The layer is expected to be non-editable even though the definition lists Editing among
		// its capabilities.
		assertFalse(l.isEditable());
		ShadowGraphicsLayer.Store store = ShadowGraphicsLayer.store(l.getID());
		for (int uid : l.getGraphicIDs())
			assertEquals(l.getGraphic(uid).getAttributeValue("FID").equals(1), store.get(uid).visible);

		// queries are answered from the collection
		Query q = new Query();
		// The envelope encloses only the first point, at 2776000, 8438000.
		q.setGeometry(new Envelope(2775000, 8437000, 2777000, 8439000));
		Result<FeatureSet> found = new Result<FeatureSet>();
		l.queryFeatures(q, found);
		assertEquals(1, found.get().getGraphics()[0].getAttributeValue("FID"));
	}
}
