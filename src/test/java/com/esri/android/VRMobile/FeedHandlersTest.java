/*
 * Parses literal XML and JSON feeds with the app's handlers and checks the models and list items
 * they produce. The XML handlers are driven by a standard SAX parser, and the station handler
 * parses a JSON string directly. Each test pins down which fields are read, how coordinates are
 * taken, and what happens to bad values and missing keys.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.model.Turn;
import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.search.StationItem;
import com.esri.android.VRMobile.search.TrainItem;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The app's feeds, parsed the way its tasks parse them, into the models and list rows. */
@RunWith(RobolectricTestRunner.class)
public class FeedHandlersTest {
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		// Uses the platform's default SAX parser, which sends its events to the handler. The
		// handler's results are read afterwards.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	@Test
	public void trainsFeedGivesTrainItemsFilteredByKind() throws Exception {
		TrainItemHandler h = new TrainItemHandler();
		parse("<rss><channel><title>Trains</title>"
				+ "<item><guid>IC27</guid><category>1</category><title>IC 27</title><description>Helsinki - Tampere</description>"
				+ "<point>60.17 24.94</point><from>HKI</from><to>TPE</to><status>1</status><dir>315.5</dir><speed>120</speed><cat>IC</cat></item>"
				+ "<item><guid>K8</guid><category>2</category><title>K 8</title><point>60.2 24.9</point><dir>10</dir></item>"
				+ "<item><guid>S99</guid><category>1</category><title>S 99</title><point>61.5 23.8</point><dir>n/a</dir></item>"
				+ "</channel></rss>", h);
		// With these flags the two category 1 items are kept in feed order, and K8, the category 2
		// item, is dropped.
		ArrayList<ListItem> trains = h.getParsedItems(false, true);

		assertEquals(2, trains.size());
		TrainItem ic = (TrainItem) trains.get(0);
		assertEquals("IC27", ic.getGuid());
		assertEquals("IC 27", ic.getTitle());
		assertEquals("Helsinki - Tampere", ic.getDescription());
		assertEquals("HKI", ic.getFrom());
		assertEquals("TPE", ic.getTo());
		assertEquals("120", ic.getSpeed());
		assertEquals(24.94, ic.getX(), 1e-9); // "lat lon": x is the longitude
		assertEquals(60.17, ic.getY(), 1e-9);
		// The direction is parsed as a float. The S99 item below shows that a value which is not a
		// number gives 0.
		assertEquals(315.5f, ic.getDir(), 0f);
		assertEquals("S99", trains.get(1).getGuid());
		assertEquals(0f, ((TrainItem) trains.get(1)).getDir(), 0f); // not a number
		assertEquals(0, h.getParsedItems(true, false).size()); // the list was filtered in place
	}

	@Test
	public void routeFeedGivesTheRouteAndItsTurns() throws Exception {
		DirectionsResultsHandler h = new DirectionsResultsHandler();
		parse("<routeResponse><route id=\"r42\" time=\"25\" timeunit=\"min\" distance=\"12.5\" distanceunit=\"km\">"
				+ "<turn id=\"1\" dist=\"0\" tdist=\"300\" tdurat=\"1\" angle=\"0\" type=\"start\" street=\"Mannerheimintie\""
				+ " number=\"1\" x=\"24.94\" y=\"60.17\">Start on Mannerheimintie</turn>"
				+ "<turn id=\"2\" dist=\"300\" angle=\"90\" type=\"right\" street=\"Kaivokatu\" x=\"24.95\" y=\"60.171\">Turn right</turn>"
				+ "<turn id=\"3\" dist=\"12500\" type=\"end\" x=\"\" y=\"61.5\">Arrive</turn>"
				+ "</route></routeResponse>", h);
		// Turn 2 lacks several attributes and turn 3 has an empty x, yet all three turns are kept.
		Route route = h.getParsedItems();

		assertEquals("r42", route.getRouteID());
		// Time and distance stay strings, as in the feed, for example "25" and "12.5".
		assertEquals("25", route.getTime());
		assertEquals("min", route.getTimeUnit());
		assertEquals("12.5", route.getDistance());
		assertEquals("km", route.getDistanceUnit());
		assertEquals(3, route.getTurnList().size());
		Turn start = route.getTurnList().get(0);
		assertEquals("Start on Mannerheimintie", start.getText());
		Turn end = route.getTurnList().get(2);
		assertEquals("Arrive", end.getText());
	}

	@Test
	public void stationsJsonGivesStationItems() throws Exception {
		ArrayList<ListItem> stations = new StationItemHandler().parseJsonString("{\"features\":["
				+ "{\"attributes\":{\"OBJECTID_1\":\"1\",\"TYYPPI\":\"1\",\"LYHENNE\":\"HKI\",\"EN_name_1\":\"Helsinki\","
				+ "\"FI_name\":\"Helsinki\",\"SE_name_1\":\"Helsingfors\"},\"geometry\":{\"x\":2776000.5,\"y\":8437000}},"
				+ "{\"attributes\":{\"OBJECTID_1\":\"2\",\"TYYPPI\":\"2\",\"LYHENNE\":\"TPE\",\"EN_name_1\":\"Tampere\","
				+ "\"FI_name\":\"Tampere\",\"SE_name_1\":\"Tammerfors\"},\"geometry\":{\"x\":2641000,\"y\":8731000}}]}");

		assertEquals(2, stations.size());
		StationItem hki = (StationItem) stations.get(0);
		// The guid is the LYHENNE code, and getStationCode below gives the same code.
		assertEquals("HKI", hki.getGuid());
		assertEquals("Helsinki", hki.getTitle());
		// x and y are taken from the geometry as given, with no projection, so 2776000.5 stays
		// 2776000.5.
		assertEquals(2776000.5, hki.getX(), 0);
		assertEquals(8437000, hki.getY(), 0);
		assertEquals("TPE", ((StationItem) stations.get(1)).getStationCode());
		try {
			// A feature without the expected attributes makes the whole parse throw JSONException
			// instead of being skipped.
			new StationItemHandler().parseJsonString("{\"features\":[{\"attributes\":{\"LYHENNE\":\"X\"}}]}");
			fail("a station without its keys is an error");
		} catch (JSONException expected) {
		}
	}
}
