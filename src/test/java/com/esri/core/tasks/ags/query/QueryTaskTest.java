package com.esri.core.tasks.ags.query;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import standin.FeatureServiceHandler;
import standin.StubServer;

/** Blocking queries and relationship queries against the stub's feature service. */
@RunWith(RobolectricTestRunner.class)
public class QueryTaskTest {
	static final String STATIONS = FeatureServiceHandler.url("querytask", 0);

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Test
	public void executeFiltersByWhereAndEnvelopeAndProjects() throws Exception {
		Query q = new Query();
		q.setWhere("CATEGORY = 2 AND (NAME LIKE 'P%' OR CITY IN ('Vantaa', 'Kerava'))");
		// Helsinki region in web mercator: takes Pasila and Tikkurila, leaves Kerava and Riihimäki out
		q.setGeometry(new Envelope(2740000, 8430000, 2810000, 8470000));
		q.setInSpatialReference(SpatialReference.create(102100));
		q.setOutSpatialReference(SpatialReference.create(102100));
		q.setOutFields(new String[] { "OBJECTID", "NAME" });
		FeatureSet fs = new QueryTask(STATIONS).execute(q);

		assertEquals(102100, fs.getSpatialReference().getID());
		assertEquals(2, fs.getFields().size());
		Graphic[] g = fs.getGraphics();
		assertEquals(2, g.length);
		assertEquals("Pasila", g[0].getAttributeValue("NAME"));
		assertEquals(Integer.valueOf(3), g[1].getAttributeValue("OBJECTID"));
		assertNull(g[1].getAttributeValue("CITY"));
		Point p = (Point) g[0].getGeometry();
		assertEquals(2775584, p.getX(), 5);
		assertEquals(8444087, p.getY(), 5);

		q = new Query();
		q.setWhere("OPENED IS NULL OR NOT CITY IS NOT NULL");
		q.setReturnIdsOnly(true);
		assertArrayEquals(new Integer[] { 5, 10 }, new QueryTask(STATIONS).execute(q).getObjectIds());
	}

	@Test
	public void relationshipQueryGroupsRelatedRecordsByObjectId() throws Exception {
		RelationshipQuery rq = new RelationshipQuery();
		rq.setObjectIds(new int[] { 1, 4, 9 });
		rq.setRelationshipId(0);
		rq.setOutFields(new String[] { "TRAIN" });
		rq.setDefinitionExpression("KIND <> 'commuter'");
		Map<Integer, FeatureSet> related = new QueryTask(STATIONS).executeRelationshipQuery(rq);

		// Kerava (4) has only a commuter train, Turku (9) none
		assertEquals(1, related.size());
		Graphic[] trains = related.get(1).getGraphics();
		assertEquals(2, trains.length);
		assertEquals("IC 27", trains[0].getAttributeValue("TRAIN"));
		assertEquals("S 45", trains[1].getAttributeValue("TRAIN"));
	}

	@Test
	public void rejectedWhereClauseIsAnError() throws Exception {
		Query q = new Query();
		q.setWhere("PLATFORMS > 2");
		try {
			new QueryTask(STATIONS).execute(q);
			fail();
		} catch (EsriServiceException e) {
			assertEquals(400, e.getCode());
		}
	}
}
