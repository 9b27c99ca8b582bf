/*
 * Sends IdentifyTask requests for layer 1 of the station map service on StubServer and checks
 * which stations the tolerance reaches. The helper centres a square extent of the given width on
 * the query point, in a 200 × 200 pixel map. One pixel is therefore width / 200 metres, and the
 * tolerance in metres is that times the pixel count.
 */
package com.esri.core.tasks.ags.identify;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServer;

/** Identify on the station map service: the tolerance in pixels of the map extent and image given. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTaskTest {
	@Test
	public void findsTheStationsWithinTheTolerance() throws Exception {
		StubServer.start();
		SpatialReference sr = SpatialReference.create(3857);
		// Pasila's lon/lat is projected into web mercator, the reference of the query point and
		// extent.
		Point pasila = GeometryEngine.project(24.9335, 60.1986, sr);
		// 10 m a pixel: 5 pixels reach Pasila from 40 m away, not from 400 m
		assertEquals("PSL", identify(sr, new Point(pasila.getX() + 40, pasila.getY()), 2000, 5)[0].getAttributes().get("LYHENNE"));
		assertEquals(0, identify(sr, new Point(pasila.getX() + 400, pasila.getY()), 2000, 5).length);
		// the same place at 100 m a pixel: Helsinki and Pasila, the nearer first
		IdentifyResult[] both = identify(sr, new Point(pasila.getX() + 400, pasila.getY()), 20000, 100);
		assertEquals(2, both.length);
		assertEquals("PSL", both[0].getAttributes().get("LYHENNE"));
		assertEquals("HKI", both[1].getAttributes().get("LYHENNE"));
	}

	/** An identify of layer 1 at p in a map 200 pixels wide of the given width in metres. */
	private static IdentifyResult[] identify(SpatialReference sr, Point p, double width, int tolerance) throws Exception {
		IdentifyParameters params = new IdentifyParameters();
		params.setLayers(new int[] { 1 });
		params.setSpatialReference(sr);
		params.setGeometry(p);
		// The extent is centred on p with equal width and height, so the pixel size is the same on
		// both axes.
		params.setMapExtent(new Envelope(p, width, width));
		params.setMapWidth(200);
		params.setMapHeight(200);
		params.setTolerance(tolerance);
		return new IdentifyTask(StubServer.URL + "/vr/stationmap/MapServer").execute(params);
	}
}
