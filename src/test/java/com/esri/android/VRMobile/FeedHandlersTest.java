package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.model.StationDetail;
import com.esri.android.VRMobile.model.StationInfo;
import com.esri.android.VRMobile.model.TrainDetail;
import com.esri.android.VRMobile.model.TrainInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The app's feeds, parsed the way its tasks parse them, into the models and list rows. */
@RunWith(RobolectricTestRunner.class)
public class FeedHandlersTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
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
		ArrayList<ListItem> trains = h.getParsedItems(false, true);

		assertEquals(2, trains.size());
		TrainItem ic = (TrainItem) trains.get(0);
		assertEquals("IC27", ic.getGuid());
		assertEquals("IC 27", ic.getTitle());
		assertEquals("Helsinki - Tampere", ic.getDescription());
		assertEquals("HKI", ic.getFrom());
		assertEquals("TPE", ic.getTo());
		assertEquals("120", ic.getSpeed());
		assertEquals("IC", ic.getCat());
		assertEquals(24.94, ic.getX(), 1e-9); // "lat lon": x is the longitude
		assertEquals(60.17, ic.getY(), 1e-9);
		assertEquals(315.5f, ic.getDir(), 0f);
		assertEquals("S99", trains.get(1).getGuid());
		assertEquals(0f, ((TrainItem) trains.get(1)).getDir(), 0f); // not a number
		assertEquals(0, h.getParsedItems(true, false).size()); // the list was filtered in place
	}

	@Test
	public void trainFeedGivesTheTrainAndItsStops() throws Exception {
		TrainDetailsHandler h = new TrainDetailsHandler();
		parse("<rss><channel><title>IC 27</title><description>Train info</description><category>1</category>"
				+ "<speed>120</speed><heading>315</heading><startStation>HKI</startStation><endStation>TPE</endStation>"
				+ "<status>1</status><reasonCode>E1</reasonCode><lateness>150</lateness>"
				+ "<item><guid>s1</guid><title>Helsinki</title><scheduledTime>10:00</scheduledTime><scheduledDepartTime>10:02</scheduledDepartTime>"
				+ "<eta>10:01</eta><etd>10:04</etd><stationCode>HKI</stationCode><completed>1</completed><status>1</status></item>"
				+ "<item><guid>s2</guid><title>Tampere</title><scheduledTime>11:50</scheduledTime><eta>11:52</eta>"
				+ "<stationCode>TPE</stationCode><completed>0</completed><status>5</status></item>"
				+ "</channel></rss>", h);
		TrainDetail train = h.getParsedItems();

		assertEquals("IC 27", train.getTitle());
		assertEquals("HKI", train.getStartStation());
		assertEquals("TPE", train.getEndStation());
		assertEquals("150", train.getLateness());
		assertEquals("315", train.getHeading());
		assertEquals(2, train.getStations().size());
		StationInfo first = train.getStations().get(0);
		assertEquals("s1", first.getStationGuid());
		assertEquals("Helsinki", first.getTitle());
		assertEquals("10:02", first.getScheduledDepartTime());
		assertEquals("10:04", first.getEtd());
		assertEquals("1", first.getCompleted());
		assertEquals("TPE", train.getStations().get(1).getStationCode());

		// the stops as the train detail screen lists them: a cancelled stop shows no times
		first.setStationName("Helsinki");
		StationInfoListAdapter adapter = new StationInfoListAdapter(ctx, train.getStations());
		View row = adapter.getView(0, null, null);
		assertEquals("Helsinki", text(row, R.id.StationName));
		assertEquals("Arr. 10:00", text(row, R.id.ScheduledArrival));
		assertEquals("Dep. 10:04", text(row, R.id.ActualDeparture));
		row = adapter.getView(1, null, null);
		assertEquals("Cancelled", text(row, R.id.ScheduledArrival));
		assertEquals(View.GONE, row.findViewById(R.id.ActualArrival).getVisibility());
	}

	@Test
	public void stationFeedGivesTheStationAndItsTrains() throws Exception {
		StationDetailHandler h = new StationDetailHandler();
		parse("<rss><channel><title>Tampere</title><description>Train info</description><category>GD</category>"
				+ "<item><guid>IC27</guid><category>V08450</category><category>RIGI_NO</category><title>IC 27</title>"
				+ "<eta>11:52</eta><etd>11:55</etd><status>1</status><scheduledTime>11:50</scheduledTime>"
				+ "<scheduledDepartTime>11:53</scheduledDepartTime><fromStation>Helsinki</fromStation><toStation>Oulu</toStation>"
				+ "<reasonCode>E132</reasonCode><lateness>150</lateness><completed>0</completed></item>"
				+ "<item><guid>P30</guid><title>P 30</title><status>5</status><lateness>0</lateness><completed>0</completed></item>"
				+ "<item><guid>R5</guid><title>R 5</title><status>late</status><lateness>0</lateness><completed>1</completed></item>"
				+ "</channel></rss>", h);
		StationDetail station = h.getParsedItems();

		assertEquals("Tampere", station.getTitle());
		assertEquals("GD", station.getCategory());
		assertEquals(3, station.getTrainList().size());
		TrainInfo ic = station.getTrainList().get(0);
		assertEquals("IC27", ic.getGuid());
		assertEquals("IC 27", ic.getTitle());
		assertEquals("11:53", ic.getScheduledDepartureTime());
		assertEquals("Oulu", ic.getToStation());
		assertEquals("E132", ic.getReasonCode());
		assertEquals(1, ic.getStatus());
		assertEquals(5, station.getTrainList().get(1).getStatus());
		assertEquals(1, station.getTrainList().get(2).getStatus()); // not a number

		// the trains as the station detail screen lists them: delay in minutes, cancellation
		TrainInfoListAdapter adapter = new TrainInfoListAdapter(ctx, 0, station.getTrainList());
		View row = adapter.getView(0, null, null);
		assertEquals("IC 27: Helsinki - Oulu", text(row, R.id.train_name_start_stop));
		assertEquals("2 min late", text(row, R.id.train_status));
		assertEquals("Cancelled", text(adapter.getView(1, null, null), R.id.ActualArrival));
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
		Route route = h.getParsedItems();

		assertEquals("r42", route.getRouteID());
		assertEquals("25", route.getTime());
		assertEquals("min", route.getTimeUnit());
		assertEquals("12.5", route.getDistance());
		assertEquals("km", route.getDistanceUnit());
		assertEquals(3, route.getTurnList().size());
		Turn start = route.getTurnList().get(0);
		assertEquals("Start on Mannerheimintie", start.getText());
		assertEquals("Mannerheimintie", start.getStreet());
		assertEquals("300", start.getTurnDistance());
		assertEquals("start", start.getType());
		assertEquals(24.94, start.getX(), 0);
		assertEquals(60.17, start.getY(), 0);
		assertEquals("90", route.getTurnList().get(1).getTurnAngle());
		Turn end = route.getTurnList().get(2);
		assertEquals("Arrive", end.getText());
		assertEquals(0, end.getY(), 0); // x is not a number: the point is left unset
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
		assertEquals("HKI", hki.getGuid());
		assertEquals("Helsinki", hki.getTitle());
		assertEquals("Helsingfors", hki.getSwedishName());
		assertEquals("1", hki.getObjectId());
		assertEquals(2776000.5, hki.getX(), 0);
		assertEquals(8437000, hki.getY(), 0);
		assertEquals("TPE", ((StationItem) stations.get(1)).getStationCode());
		try {
			new StationItemHandler().parseJsonString("{\"features\":[{\"attributes\":{\"LYHENNE\":\"X\"}}]}");
			fail("a station without its keys is an error");
		} catch (JSONException expected) {
		}
	}
}
