/*
 * Feeds a route geometry document through the handler and checks the route it fills in. Only parts
 * with at least two vertices become polylines. Points are projected into the map's coordinate
 * system, and the envelope is taken from the projected points.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;

import com.esri.android.VRMobile.model.Route;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polyline;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The route geometry document (3857) into the route's polylines and envelope in the map's 3395. */
@RunWith(RobolectricTestRunner.class)
public class GeometryResultsHandlerTest {
	@Test
	public void routeGeometryIsProjectedToTheMap() throws Exception {
		// The handler fills in the Route passed to it, and getParsedItems returns that route.
		GeometryResultsHandler h = new GeometryResultsHandler(new Route());
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\"><ProcessSucceeded/>"
				+ "<gml:boundedBy><gml:Box><gml:coord><gml:X>0</gml:X><gml:Y>0</gml:Y></gml:coord>"
				+ "<gml:coord><gml:X>556597.45</gml:X><gml:Y>6800125.45</gml:Y></gml:coord></gml:Box></gml:boundedBy>"
				+ "<gml:featureMember><Route><gml:LineString><gml:coordinates>0,0 556597.45,6800125.45</gml:coordinates>"
				+ "</gml:LineString></Route></gml:featureMember>"
				+ "<gml:featureMember><Route><gml:LineString><gml:coordinates>5,5</gml:coordinates>"
				+ "</gml:LineString></Route></gml:featureMember></gml:FeatureCollection>")), h);
		Route route = h.getParsedItems();

		// the part of a single vertex is left out
		assertEquals(1, route.getRouteGeometry().size());
		Polyline part = route.getRouteGeometry().get(0);
		assertEquals(2, part.getPointCount());
		assertEquals(556597.45, part.getPoint(1).getX(), 0.01);
		// x 556597.45 is the same in both systems, while y 6800125.45 becomes 6766432.49, so only
		// the northing changes.
		assertEquals(6766432.49, part.getPoint(1).getY(), 0.01);
		Envelope e = route.getRouteEnvelope();
		assertEquals(0, e.getXMin(), 1e-6);
		// The envelope's top equals the projected y rather than the document's 6800125.45, which
		// shows it comes from the projected geometry.
		assertEquals(6766432.49, e.getYMax(), 0.01);
	}
}
