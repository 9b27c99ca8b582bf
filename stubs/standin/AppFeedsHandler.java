/*
 * Stand-in for the app's train and station feeds: the all-trains RSS feed, the all-stations JSON
 * (a map-service query answer), and the RSS feeds of one train's stops and of one station's trains.
 * The data set is stubs/data/app/{stations,trains}.json (station names in feeds: the English ones); a station's trains are derived from the
 * trains' stops, times and statuses from the schedule and the lateness. An unknown code gives an
 * empty channel. The feed at the path that the system property stub.vr.down names is down (503); the
 * train feed is cut off halfway when stub.vr.cut names its path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class AppFeedsHandler implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String RSS = "application/rss+xml; charset=utf-8";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StubServer.params(ex);
		JsonNode stations = JSON.readTree(new File(StubServer.DATA, "app/stations.json"));
		JsonNode trains = JSON.readTree(new File(StubServer.DATA, "app/trains.json"));
		if (path.equals(System.getProperty("stub.vr.down")))
			StubServer.send(ex, 503, "text/plain", new byte[0]);
		else if (path.equals("/vr/trains"))
			StubServer.send(ex, RSS, allTrains(trains, stations));
		else if (path.equals("/vr/stations"))
			StubServer.send(ex, "application/json", allStations(stations));
		else if (path.equals("/vr/train"))
			StubServer.send(ex, RSS, cut(path, train(trains, stations, p.get("guid"))));
		else if (path.equals("/vr/station"))
			StubServer.send(ex, RSS, station(trains, stations, p.get("code")));
		else
			StubServer.send(ex, 404, "text/plain", new byte[0]);
	}

	private static String allTrains(JsonNode trains, JsonNode stations) {
		StringBuilder s = channel("Trains", "All trains");
		for (JsonNode t : trains) {
			JsonNode stops = t.get("stops");
			String from = stops.get(0).get(0).asText(), to = stops.get(stops.size() - 1).get(0).asText();
			s.append("<item>");
			el(s, "guid", t.get("guid").asText());
			el(s, "category", t.get("category").asText());
			el(s, "title", t.get("title").asText());
			el(s, "description", name(stations, from) + " - " + name(stations, to));
			el(s, "pubDate", now());
			el(s, "point", t.get("lat").asText() + " " + t.get("lon").asText());
			el(s, "from", from);
			el(s, "to", to);
			el(s, "status", status(t));
			el(s, "dir", t.get("heading").asText());
			el(s, "speed", t.get("speed").asText());
			el(s, "cat", t.get("cat").asText());
			s.append("</item>");
		}
		return s.append("</channel></rss>").toString();
	}

	/** The station layer's features, geometry in the layer's 3395. */
	private static String allStations(JsonNode stations) {
		CRSFactory crs = new CRSFactory();
		org.locationtech.proj4j.CoordinateTransform tr = new CoordinateTransformFactory().createTransform(
				crs.createFromName("EPSG:4326"), crs.createFromName("EPSG:3395"));
		ObjectNode root = JSON.createObjectNode();
		root.putObject("spatialReference").put("wkid", 3395);
		ArrayNode features = root.putArray("features");
		for (JsonNode st : stations) {
			ObjectNode f = features.addObject();
			ObjectNode a = f.putObject("attributes");
			a.put("OBJECTID_1", st.get("id").asInt());
			a.put("TYYPPI", st.get("type").asText());
			a.put("LYHENNE", st.get("code").asText());
			a.put("EN_name_1", st.get("en").asText());
			a.put("FI_name", st.get("fi").asText());
			a.put("SE_name_1", st.get("se").asText());
			ProjCoordinate xy = tr.transform(new ProjCoordinate(st.get("lon").asDouble(), st.get("lat").asDouble()),
					new ProjCoordinate());
			ObjectNode g = f.putObject("geometry");
			g.put("x", xy.x);
			g.put("y", xy.y);
		}
		return root.toString();
	}

	/** One train's channel with its stops as items. */
	private static String train(JsonNode trains, JsonNode stations, String guid) {
		JsonNode t = find(trains, "guid", guid);
		if (t == null)
			return empty();
		JsonNode stops = t.get("stops");
		StringBuilder s = channel(t.get("title").asText(), t.get("title").asText() + " "
				+ name(stations, stops.get(0).get(0).asText()) + " - "
				+ name(stations, stops.get(stops.size() - 1).get(0).asText()));
		el(s, "category", t.get("category").asText());
		el(s, "speed", t.get("speed").asText());
		el(s, "heading", t.get("heading").asText());
		el(s, "startStation", stops.get(0).get(0).asText());
		el(s, "endStation", stops.get(stops.size() - 1).get(0).asText());
		el(s, "status", status(t));
		el(s, "reasonCode", t.path("reason").asText());
		el(s, "lateness", t.get("lateness").asText());
		for (int i = 0; i < stops.size(); i++) {
			String code = stops.get(i).get(0).asText();
			String[] times = times(t, i);
			s.append("<item>");
			el(s, "guid", code);
			el(s, "title", name(stations, code));
			el(s, "description", t.get("title").asText() + " " + name(stations, code));
			el(s, "pubDate", now());
			el(s, "scheduledTime", times[0]);
			el(s, "scheduledDepartTime", times[1]);
			el(s, "eta", times[2]);
			el(s, "etd", times[3]);
			el(s, "stationCode", code);
			el(s, "completed", i < t.get("next").asInt() ? "1" : "0");
			el(s, "status", status(t));
			s.append("</item>");
		}
		return s.append("</channel></rss>").toString();
	}

	private static String cut(String path, String rss) {
		return path.equals(System.getProperty("stub.vr.cut")) ? rss.substring(0, rss.length() / 2) : rss;
	}

	/** One station's channel with the trains that stop there, in the order of their scheduled time. */
	private static String station(JsonNode trains, JsonNode stations, String code) {
		JsonNode st = find(stations, "code", code);
		if (st == null)
			return empty();
		StringBuilder s = channel(st.get("en").asText(), "Train info");
		el(s, "category", code);
		List<String[]> rows = new ArrayList<String[]>();
		for (JsonNode t : trains) {
			JsonNode stops = t.get("stops");
			for (int i = 0; i < stops.size(); i++) {
				if (!code.equals(stops.get(i).get(0).asText()))
					continue;
				String from = stops.get(0).get(0).asText(), to = stops.get(stops.size() - 1).get(0).asText();
				String[] times = times(t, i);
				StringBuilder it = new StringBuilder("<item>");
				el(it, "guid", t.get("guid").asText());
				el(it, "category", t.get("category").asText());
				el(it, "title", t.get("title").asText());
				el(it, "description", t.get("title").asText() + " " + st.get("en").asText());
				el(it, "pubDate", now());
				el(it, "eta", times[2]);
				el(it, "etd", times[3]);
				el(it, "status", status(t));
				el(it, "scheduledTime", times[0]);
				el(it, "scheduledDepartTime", times[1]);
				el(it, "fromStation", from);
				el(it, "toStation", to);
				el(it, "reasonCode", t.path("reason").asText());
				el(it, "lateness", t.get("lateness").asText());
				el(it, "completed", i < t.get("next").asInt() ? "1" : "0");
				rows.add(new String[] { times[0], it.append("</item>").toString() });
			}
		}
		rows.sort((a, b) -> a[0].compareTo(b[0]));
		for (String[] r : rows)
			s.append(r[1]);
		return s.append("</channel></rss>").toString();
	}

	/** 5 cancelled; else by lateness: 1 on time (under 3 min), 2 delayed (under 15 min), 3 very delayed. */
	private static String status(JsonNode t) {
		if (t.path("cancelled").asBoolean())
			return "5";
		int late = t.get("lateness").asInt();
		return late < 180 ? "1" : late < 900 ? "2" : "3";
	}

	/** Scheduled arrival and departure at stop i, and the estimated ones (schedule plus lateness). */
	private static String[] times(JsonNode t, int i) {
		JsonNode stop = t.get("stops").get(i);
		String arr = stop.get(1).asText(), dep = stop.get(2).asText();
		int late = t.path("cancelled").asBoolean() ? 0 : t.get("lateness").asInt() / 60;
		return new String[] { arr, dep, plus(arr, late), plus(dep, late) };
	}

	private static String plus(String hhmm, int minutes) {
		int m = (Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)) + minutes) % 1440;
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	private static JsonNode find(JsonNode list, String key, String value) {
		for (JsonNode n : list)
			if (n.get(key).asText().equals(value))
				return n;
		return null;
	}

	private static String name(JsonNode stations, String code) {
		JsonNode st = find(stations, "code", code);
		return st == null ? code : st.get("en").asText();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private static StringBuilder channel(String title, String description) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		el(s, "title", title);
		el(s, "description", description);
		el(s, "lastBuildDate", now());
		return s;
	}

	private static String empty() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel></channel></rss>";
	}

	private static void el(StringBuilder s, String name, String text) {
		s.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}
}
