/*
 * Stand-in for map services (dynamic, not cached) and image services (REST, f=json):
 * /services/<name>/MapServer gives the service description, its sub-layers and the extent of
 * their data; /services/<name>/MapServer/<id> one sub-layer's description (name, fields, types,
 * scale range, extent); /services/<name>/ImageServer an image service's description (name and
 * extent). The services are listed in stubs/data/maps/services.json; their sub-layers are the
 * layer files of the feature data. A secured service answers only requests with a token that the
 * stub portal issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public final class MapServicesHandler implements HttpHandler {
	public static final String PATH = "/services/";
	private static final ObjectMapper JSON = new ObjectMapper();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
		Object answer;
		try {
			answer = answer(ex, p, (Map<String, Object>) read("maps/services.json").get(p[0]));
		} catch (IOException | RuntimeException e) {
			answer = error(500, "Unable to complete operation: " + e);
		}
		// The f parameter is never read and the answer is always JSON, whereas the real REST
		// services send an HTML page unless f=json is asked for.
		StubServer.send(ex, "application/json", JSON.writeValueAsString(answer));
	}

	private static Object answer(HttpExchange ex, String[] p, Map<String, Object> svc) throws IOException {
		Object answer;
		if (svc == null || p.length < 2 || p.length > 3) {
			answer = error(404, "Service not found.");
		} else if (Boolean.TRUE.equals(svc.get("secured")) && !PortalHandler.TOKENS.containsKey(
				String.valueOf(StubServer.params(ex).get("token")))) {
			answer = error(499, "Token Required");
		} else if (p[1].equals("ImageServer") && p.length == 2 && svc.containsKey("image")) {
			answer = image(read((String) svc.get("image")));
		} else if (p[1].equals("MapServer") && svc.containsKey("layers")) {
			List<Map<String, Object>> layers = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> entry : (List<Map<String, Object>>) svc.get("layers"))
				layers.add(layer(entry, layers.size()));
			if (p.length == 2)
				answer = service(svc, layers);
			else if (p[2].matches("\\d+") && Integer.parseInt(p[2]) < layers.size())
				answer = layers.get(Integer.parseInt(p[2]));
			else
				answer = error(400, "Invalid layer id.");
		} else {
			answer = error(404, "Service not found.");
		}
		return answer;
	}

	private static Map<String, Object> read(String name) throws IOException {
		return JSON.readValue(new File(StubServer.DATA, name), LinkedHashMap.class);
	}

	/** A sub-layer: its layer file without the data, with the service's overrides and its extent. */
	private static Map<String, Object> layer(Map<String, Object> entry, int id) throws IOException {
		Map<String, Object> l = read((String) entry.get("file"));
		double[] e = null;
		for (JsonNode f : JSON.valueToTree(l.remove("features")))
			e = bounds(f.path("geometry"), e);
		l.remove("relationships");
		l.putAll(entry);
		l.remove("file");
		l.put("id", id);
		if (e != null)
			l.put("extent", extent(e, l.get("spatialReference")));
		return l;
	}

	private static Map<String, Object> service(Map<String, Object> svc, List<Map<String, Object>> layers) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("mapName", svc.get("mapName"));
		r.put("capabilities", svc.get("capabilities"));
		List<Object> list = new ArrayList<Object>();
		Object sr = null;
		double[] all = null;
		for (Map<String, Object> l : layers) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("id", l.get("id"));
			info.put("name", l.get("name"));
			info.put("parentLayerId", -1);
			list.add(info);
			Map<String, Object> e = (Map<String, Object>) l.get("extent");
			if (e != null) {
				sr = e.get("spatialReference");
				all = union(all, new double[] { num(e, "xmin"), num(e, "ymin"), num(e, "xmax"), num(e, "ymax") });
			}
		}
		r.put("layers", list);
		r.put("spatialReference", sr);
		if (all != null) {
			r.put("initialExtent", extent(all, sr));
			r.put("fullExtent", extent(all, sr));
		}
		return r;
	}

	/** An image service: its name and extent. */
	private static Map<String, Object> image(Map<String, Object> raster) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("name", raster.get("name"));
		r.put("extent", extent(new double[] { num(raster, "xmin"), num(raster, "ymin"), num(raster, "xmax"),
				num(raster, "ymax") }, Map.of("wkid", raster.get("wkid"))));
		return r;
	}

	/** Widens the bounds by the coordinates of a geometry (points, multipoints, paths, rings). */
	private static double[] bounds(JsonNode g, double[] e) {
		JsonNode x = g.has("x") ? g.get("x") : g.path(0), y = g.has("y") ? g.get("y") : g.path(1);
		if (x.isNumber() && y.isNumber())
			return union(e, new double[] { x.asDouble(), y.asDouble(), x.asDouble(), y.asDouble() });
		for (JsonNode child : g)
			e = bounds(child, e);
		return e;
	}

	private static double[] union(double[] a, double[] b) {
		return a == null ? b : new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]),
				Math.max(a[3], b[3]) };
	}

	private static Map<String, Object> extent(double[] e, Object sr) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("xmin", e[0]);
		r.put("ymin", e[1]);
		r.put("xmax", e[2]);
		r.put("ymax", e[3]);
		r.put("spatialReference", sr);
		return r;
	}

	private static double num(Map<String, Object> m, String key) {
		return ((Number) m.get(key)).doubleValue();
	}

	private static Map<String, Object> error(int code, String message) {
		return Map.of("error", Map.of("code", code, "message", message, "details", List.of()));
	}
}
