/*
 * Stand-in for the geocoding and routing service (logica_routing_url, POSTed XML) and its route
 * geometry (logica_fetch_route_url, under the same path).
 * - GeocodeRequest: the freeFormAddress is a station's name (any language) or code from
 *   stubs/data/app/stations.json, or "street number[, city]" of stubs/data/routing/streets.json (the
 *   number placed along the street by its range). Answer: LocationResponseList of GeocodedAddress
 *   with gml:pos "lon lat"; an empty list when nothing matches.
 * - DetermineRouteRequest (RoutePreference transport car|walk, optimize time|distance; StartPoint and
 *   EndPoint pos "lat lon"): straight legs via the stations nearest the line from start to end (while
 *   the route stays within 5% of the line's length when optimised by time, 1% by distance), lengths
 *   by haversine, time by the speed of the mode (car 70 km/h, walk 5 km/h). Answer: route (id, time
 *   in min, distance in km) with its turns.
 * - GET .../geometry?id=&srs=: the route's legs as featureMembers and its box, projected to srs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RoutingHandler implements HttpHandler {
	public static final String PATH = "/vr/routing";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String XLS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xls:XLS xmlns:xls=\"http://www.opengis.net/xls\""
			+ " xmlns:gml=\"http://www.opengis.net/gml\" version=\"1.1\">";
	private static final Pattern ADDRESS = Pattern.compile("(.+?)\\s+(\\d+)\\s*(?:,\\s*(.+))?");
	private static final String[] COMPASS = { "north", "north-east", "east", "south-east", "south", "south-west",
			"west", "north-west" };
	/** Routes by id: their points, lon/lat. */
	private static final Map<String, List<double[]>> ROUTES = new ConcurrentHashMap<String, List<double[]>>();
	private static final AtomicInteger IDS = new AtomicInteger();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(PATH + "/geometry")) {
				Map<String, String> p = StubServer.params(ex);
				List<double[]> route = ROUTES.get(p.get("id"));
				if (route == null)
					StubServer.send(ex, 404, "text/plain", new byte[0]);
				else
					StubServer.send(ex, "text/xml; charset=utf-8", geometry(route, p.get("srs")));
				return;
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(StubServer.body(ex)));
			if (first(doc.getDocumentElement(), "GeocodeRequest") != null)
				StubServer.send(ex, "text/xml; charset=utf-8", geocode(text(doc.getDocumentElement(), "freeFormAddress")));
			else
				StubServer.send(ex, "text/xml; charset=utf-8", route(doc.getDocumentElement()));
		} catch (Exception e) {
			StubServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static String geocode(String address) throws IOException {
		String a = address == null ? "" : address.trim();
		StringBuilder s = new StringBuilder(XLS).append("<xls:Response><xls:GeocodeResponse><xls:LocationResponseList>");
		for (JsonNode st : JSON.readTree(new File(StubServer.DATA, "app/stations.json")))
			for (String name : new String[] { "en", "fi", "se", "code" })
				if (st.get(name).asText().equalsIgnoreCase(a)) {
					found(s, st.get("lon").asDouble(), st.get("lat").asDouble(), "", "", st.get("fi").asText());
					break;
				}
		Matcher m = ADDRESS.matcher(a);
		if (m.matches())
			for (JsonNode st : JSON.readTree(new File(StubServer.DATA, "routing/streets.json"))) {
				int n = Integer.parseInt(m.group(2)), from = st.get("from").asInt(), to = st.get("to").asInt();
				if (st.get("street").asText().equalsIgnoreCase(m.group(1)) && n >= from && n <= to
						&& (m.group(3) == null || st.get("city").asText().equalsIgnoreCase(m.group(3)))) {
					double t = to == from ? 0 : (n - from) / (double) (to - from);
					found(s, st.get("lon1").asDouble() + t * (st.get("lon2").asDouble() - st.get("lon1").asDouble()),
							st.get("lat1").asDouble() + t * (st.get("lat2").asDouble() - st.get("lat1").asDouble()),
							st.get("street").asText(), String.valueOf(n), st.get("city").asText());
				}
			}
		return s.append("</xls:LocationResponseList></xls:GeocodeResponse></xls:Response></xls:XLS>").toString();
	}

	private static void found(StringBuilder s, double lon, double lat, String street, String number, String city) {
		s.append("<xls:GeocodedAddress><gml:Point srsName=\"EPSG:4326\"><gml:pos>").append(lon).append(' ').append(lat)
				.append("</gml:pos></gml:Point><xls:Address countryCode=\"FI\"><xls:StreetAddress><xls:Building number=\"")
				.append(number).append("\"/><xls:Street>").append(esc(street))
				.append("</xls:Street></xls:StreetAddress><xls:Place type=\"Municipality\">").append(esc(city))
				.append("</xls:Place></xls:Address></xls:GeocodedAddress>");
	}

	private static String route(Element request) throws IOException {
		Element pref = first(request, "RoutePreference");
		boolean walk = "walk".equals(pref.getAttribute("transport"));
		boolean shortest = "distance".equals(pref.getAttribute("optimize"));
		double[] start = lonLat(text(first(request, "StartPoint"), "pos"));
		double[] end = lonLat(text(first(request, "EndPoint"), "pos"));

		// the stations along the way, nearest the line first, each taken where it lies along the line
		// while the route stays within 5% (by time) or 1% (by distance) of the straight line's length
		double direct = km(start, end), length = direct;
		double kx = Math.cos(Math.toRadians((start[1] + end[1]) / 2)), dx = (end[0] - start[0]) * kx,
				dy = end[1] - start[1], len2 = dx * dx + dy * dy;
		List<Object[]> near = new ArrayList<Object[]>();
		for (JsonNode st : JSON.readTree(new File(StubServer.DATA, "app/stations.json"))) {
			double[] p = { st.get("lon").asDouble(), st.get("lat").asDouble() };
			double t = len2 == 0 ? -1 : ((p[0] - start[0]) * kx * dx + (p[1] - start[1]) * dy) / len2;
			double[] foot = { start[0] + t * (end[0] - start[0]), start[1] + t * (end[1] - start[1]) };
			if (t > 0 && t < 1 && km(p, start) > 0.5 && km(p, end) > 0.5)
				near.add(new Object[] { km(p, foot), t, p, st.get("en").asText() });
		}
		near.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
		List<double[]> points = new ArrayList<double[]>(List.of(start, end));
		List<Double> along = new ArrayList<Double>(List.of(0.0, 1.0));
		List<String> names = new ArrayList<String>(List.of("", ""));
		for (Object[] v : near) {
			int i = 1;
			while (along.get(i) < (Double) v[1])
				i++;
			double[] p = (double[]) v[2];
			double extra = km(points.get(i - 1), p) + km(p, points.get(i)) - km(points.get(i - 1), points.get(i));
			if (length + extra <= (shortest ? 1.01 : 1.05) * direct) {
				length += extra;
				points.add(i, p);
				along.add(i, (Double) v[1]);
				names.add(i, (String) v[3]);
			}
		}

		double speed = walk ? 5 : 70, total = length;
		String id = String.valueOf(IDS.incrementAndGet());
		ROUTES.put(id, points);
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><route id=\"").append(id)
				.append("\" time=\"").append(fmt(total / speed * 60)).append("\" timeunit=\"min\" distance=\"")
				.append(fmt(total)).append("\" distanceunit=\"km\">");
		double done = 0, heading = 0;
		for (int i = 0; i < points.size(); i++) {
			boolean last = i == points.size() - 1;
			double leg = last ? 0 : km(points.get(i), points.get(i + 1));
			double next = last ? heading : bearing(points.get(i), points.get(i + 1));
			double angle = i == 0 || last ? 0 : ((next - heading + 540) % 360) - 180;
			String type = i == 0 ? "depart" : last ? "arrive" : Math.abs(angle) < 20 ? "straight" : angle > 0 ? "right" : "left";
			String text = i == 0 ? "Head " + compass(next) + " for " + fmt(leg) + " km"
					: last ? "Arrive at your destination"
					: "At " + names.get(i) + (type.equals("straight") ? " go straight on" : " turn " + type) + " and go "
							+ fmt(leg) + " km " + compass(next);
			s.append("<turn id=\"").append(i + 1).append("\" dist=\"").append(fmt(done)).append("\" tdist=\"").append(fmt(leg))
					.append("\" tdurat=\"").append(fmt(leg / speed * 60)).append("\" angle=\"").append(Math.round(angle))
					.append("\" type=\"").append(type).append("\" street=\"").append(esc(names.get(i)))
					.append("\" number=\"\" x=\"").append(points.get(i)[0]).append("\" y=\"").append(points.get(i)[1])
					.append("\">").append(esc(text)).append("</turn>");
			done += leg;
			heading = next;
		}
		return s.append("</route>").toString();
	}

	private static String geometry(List<double[]> route, String srs) {
		CRSFactory crs = new CRSFactory();
		CoordinateTransform tr = new CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:4326"),
				crs.createFromName("EPSG:" + srs));
		List<ProjCoordinate> xy = new ArrayList<ProjCoordinate>();
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] p : route) {
			ProjCoordinate c = tr.transform(new ProjCoordinate(p[0], p[1]), new ProjCoordinate());
			xy.add(c);
			box = new double[] { Math.min(box[0], c.x), Math.min(box[1], c.y), Math.max(box[2], c.x), Math.max(box[3], c.y) };
		}
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RouteGeometryResponse"
				+ " xmlns:gml=\"http://www.opengis.net/gml\"><ProcessSucceeded/><gml:boundedBy><gml:Box srsName=\"EPSG:")
				.append(srs).append("\"><gml:coord><gml:X>").append(box[0]).append("</gml:X><gml:Y>").append(box[1])
				.append("</gml:Y></gml:coord><gml:coord><gml:X>").append(box[2]).append("</gml:X><gml:Y>").append(box[3])
				.append("</gml:Y></gml:coord></gml:Box></gml:boundedBy>");
		for (int i = 1; i < xy.size(); i++)
			s.append("<gml:featureMember><leg><gml:LineString><gml:coordinates>").append(xy.get(i - 1).x).append(',')
					.append(xy.get(i - 1).y).append(' ').append(xy.get(i).x).append(',').append(xy.get(i).y)
					.append("</gml:coordinates></gml:LineString></leg></gml:featureMember>");
		return s.append("</RouteGeometryResponse>").toString();
	}

	/** A "lat lon" pos as lon/lat. */
	private static double[] lonLat(String pos) {
		String[] v = pos.trim().split("\\s+");
		return new double[] { Double.parseDouble(v[1]), Double.parseDouble(v[0]) };
	}

	/** Haversine distance in km of two lon/lat points. */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
	}

	/** Initial bearing from a to b, degrees clockwise from north. */
	private static double bearing(double[] a, double[] b) {
		double la = Math.toRadians(a[1]), lb = Math.toRadians(b[1]), d = Math.toRadians(b[0] - a[0]);
		return (Math.toDegrees(Math.atan2(Math.sin(d) * Math.cos(lb),
				Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(d))) + 360) % 360;
	}

	private static String compass(double bearing) {
		return COMPASS[(int) Math.round(bearing / 45) % 8];
	}

	private static String fmt(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	private static Element first(Element e, String localName) {
		return (Element) e.getElementsByTagNameNS("*", localName).item(0);
	}

	private static String text(Element e, String localName) {
		Element f = first(e, localName);
		return f == null ? null : f.getTextContent();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
