/*
 * Stand-in for the station map service's identify (identify_station_url + /identify): its layer 1
 * holds the stations of stubs/data/app/stations.json. The stations within the tolerance (pixels,
 * turned into map units through the map extent and the image width) of the point are answered,
 * nearest first, with their geometry projected to the requested spatial reference.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class StationMapHandler implements HttpHandler {
	public static final String PATH = "/vr/stationmap/";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final int LAYER = 1;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals(PATH + "MapServer/identify")) {
			StubServer.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> p = StubServer.params(ex);
		// The geometry is always read as a point with x and y, whatever geometryType says, unlike
		// an ArcGIS identify, which also accepts a multipoint, polyline, polygon or envelope there
		// and reads it by geometryType.
		JsonNode point = JSON.readTree(p.get("geometry"));
		int wkid = p.containsKey("sr") ? Integer.parseInt(p.get("sr"))
				: point.path("spatialReference").path("wkid").asInt(4326);
		String[] extent = p.get("mapExtent").split(","), image = p.get("imageDisplay").split(",");
		double tolerance = Double.parseDouble(p.get("tolerance"))
				* (Double.parseDouble(extent[2]) - Double.parseDouble(extent[0])) / Double.parseDouble(image[0]);
		double x = point.get("x").asDouble(), y = point.get("y").asDouble();

		ObjectNode root = JSON.createObjectNode();
		ArrayNode results = root.putArray("results");
		if (layers(p.get("layers")).contains(LAYER)) {
			CRSFactory crs = new CRSFactory();
			CoordinateTransform tr = new CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:4326"),
					crs.createFromName("EPSG:" + (wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid)));
			List<Object[]> found = new ArrayList<Object[]>();
			for (JsonNode st : JSON.readTree(new File(StubServer.DATA, "app/stations.json"))) {
				ProjCoordinate xy = tr.transform(new ProjCoordinate(st.get("lon").asDouble(), st.get("lat").asDouble()),
						new ProjCoordinate());
				double d = Math.hypot(xy.x - x, xy.y - y);
				if (d <= tolerance)
					found.add(new Object[] { d, st, xy });
			}
			found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			for (Object[] f : found) {
				JsonNode st = (JsonNode) f[1];
				ObjectNode r = results.addObject();
				r.put("layerId", LAYER);
				r.put("layerName", "Stations");
				r.put("value", st.get("en").asText());
				r.put("displayFieldName", "EN_name_1");
				ObjectNode a = r.putObject("attributes");
				a.put("OBJECTID_1", st.get("id").asText());
				a.put("TYYPPI", st.get("type").asText());
				a.put("LYHENNE", st.get("code").asText());
				a.put("EN_name_1", st.get("en").asText());
				a.put("FI_name", st.get("fi").asText());
				a.put("SE_name_1", st.get("se").asText());
				if (!"false".equals(p.get("returnGeometry"))) {
					r.put("geometryType", "esriGeometryPoint");
					ObjectNode g = r.putObject("geometry");
					g.put("x", ((ProjCoordinate) f[2]).x);
					g.put("y", ((ProjCoordinate) f[2]).y);
					g.putObject("spatialReference").put("wkid", wkid);
				}
			}
		}
		StubServer.send(ex, "application/json", root.toString());
	}

	/** The layer ids of "all|visible|top[:id,id...]"; all layers when none are named. */
	private static List<Integer> layers(String spec) {
		List<Integer> ids = new ArrayList<Integer>();
		// The all, visible or top prefix is ignored, so every named layer is searched; an ArcGIS
		// identify with top answers only from the topmost layer that has a hit, and with visible
		// only from the visible layers.
		int i = spec == null ? -1 : spec.indexOf(':');
		if (i < 0)
			ids.add(LAYER);
		else
			for (String id : spec.substring(i + 1).split(","))
				ids.add(Integer.parseInt(id.trim()));
		return ids;
	}
}
