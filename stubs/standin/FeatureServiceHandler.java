/*
 * Stand-in for a feature service (REST, f=json): <service>/FeatureServer/<layer> gives the layer
 * description with the extent of its data; /query (where clause, envelope or other geometry by
 * its bounds, object ids, text, out fields, return geometry, ids only, in and out spatial
 * reference), /applyEdits (adds with new object and global ids, updates, deletes),
 * /<oid>/addAttachment (multipart), /<oid>/attachments, /<oid>/attachments/<id> (the bytes),
 * /<oid>/deleteAttachments and /queryRelatedRecords. The data set is stubs/data/feature (layer 0
 * the stations, layer 1 the table of trains serving them); each service name gets its own copy,
 * so the edits made through one name stay out of the others. Errors come back as the service's
 * JSON error object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public final class FeatureServiceHandler implements HttpHandler {
	public static final String PATH = "/features/";
	private static final String[] LAYERS = { "stations.json", "services.json" };
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final CRSFactory CRS = new CRSFactory();
	private final Map<String, List<Layer>> services = new ConcurrentHashMap<String, List<Layer>>();

	/** The URL of layer n of the named copy of the service. */
	public static String url(String service, int layer) {
		return StubServer.URL + PATH + service + "/FeatureServer/" + layer;
	}

	private static final class Feature {
		final Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		/**
		 * A feature holds at most one point; the real service also keeps lines and polygons.
		 */
		double[] xy;
	}

	private static final class Layer {
		Map<String, Object> info;
		final Map<Integer, Feature> features = new LinkedHashMap<Integer, Feature>();
		final Map<Integer, Map<Integer, Object[]>> attachments = new HashMap<Integer, Map<Integer, Object[]>>();
		final List<String> fields = new ArrayList<String>();
		String oidField, gidField;
		int wkid = 4326, nextOid, nextAttachment = 1;

		Object oid(Feature f) {
			return f.attrs.get(oidField);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
		try {
			if (p.length < 3 || !p[1].equals("FeatureServer"))
				throw new NoSuchElementException();
			List<Layer> layers = services.computeIfAbsent(p[0], k -> load());
			Layer l = layers.get(Integer.parseInt(p[2]));
			Map<String, String> q = StubServer.params(ex);
			String op = p.length > 3 ? p[p.length > 4 && p[3].matches("\\d+") ? 4 : 3] : "";
			Object answer;
			synchronized (l) {
				if (p.length == 3)
					answer = describe(l);
				else if (p.length == 4 && op.equals("query"))
					answer = query(l, q);
				else if (p.length == 4 && op.equals("applyEdits"))
					answer = applyEdits(l, q);
				else if (p.length == 4 && op.equals("queryRelatedRecords"))
					answer = related(layers, l, q);
				else if (p.length >= 5 && p[3].matches("\\d+"))
					answer = attachment(ex, l, Integer.parseInt(p[3]), op, p.length == 6 ? p[5] : null, q);
				else
					throw new NoSuchElementException();
			}
			// The f parameter is not read: the answer is always JSON, where the real service also
			// answers f=html and f=pjson.
			if (answer instanceof Object[])
				StubServer.send(ex, 200, (String) ((Object[]) answer)[1], (byte[]) ((Object[]) answer)[2]);
			else
				StubServer.send(ex, "application/json", JSON.writeValueAsString(answer));
		} catch (NoSuchElementException | IndexOutOfBoundsException | NumberFormatException e) {
			error(ex, 404, "Requested resource not found.", ex.getRequestURI().getPath());
		} catch (IllegalArgumentException e) {
			error(ex, 400, "Unable to complete operation.", e.getMessage());
		}
	}

	private static void error(HttpExchange ex, int code, String message, String detail) throws IOException {
		Map<String, Object> err = new LinkedHashMap<String, Object>();
		err.put("code", code);
		err.put("message", message);
		err.put("details", Arrays.asList(detail));
		StubServer.send(ex, code, "application/json", JSON.writeValueAsBytes(Map.of("error", err)));
	}

	@SuppressWarnings("unchecked")
	private static List<Layer> load() {
		List<Layer> layers = new ArrayList<Layer>();
		for (String name : LAYERS) {
			Layer l = new Layer();
			try {
				l.info = JSON.readValue(new File(StubServer.DATA, "feature/" + name), LinkedHashMap.class);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			for (Map<String, Object> f : (List<Map<String, Object>>) l.info.get("fields"))
				l.fields.add((String) f.get("name"));
			l.oidField = (String) l.info.get("objectIdField");
			l.gidField = (String) l.info.get("globalIdField");
			for (Map<String, Object> row : (List<Map<String, Object>>) l.info.remove("features")) {
				Feature f = new Feature();
				f.attrs.putAll((Map<String, Object>) row.get("attributes"));
				if (l.gidField != null && !l.gidField.isEmpty())
					f.attrs.put(l.gidField, "{" + UUID.nameUUIDFromBytes((name + l.oid(f)).getBytes()).toString().toUpperCase() + "}");
				Map<String, Object> g = (Map<String, Object>) row.get("geometry");
				if (g != null)
					f.xy = new double[] { ((Number) g.get("x")).doubleValue(), ((Number) g.get("y")).doubleValue() };
				l.features.put((Integer) l.oid(f), f);
				l.nextOid = Math.max(l.nextOid, (Integer) l.oid(f) + 1);
			}
			layers.add(l);
		}
		return layers;
	}

	private Map<String, Object> describe(Layer l) {
		Map<String, Object> d = new LinkedHashMap<String, Object>(l.info);
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Feature f : l.features.values())
			if (f.xy != null)
				b = new double[] { Math.min(b[0], f.xy[0]), Math.min(b[1], f.xy[1]), Math.max(b[2], f.xy[0]),
						Math.max(b[3], f.xy[1]) };
		if (b[0] <= b[2])
			d.put("extent", Map.of("xmin", b[0], "ymin", b[1], "xmax", b[2], "ymax", b[3], "spatialReference",
					Map.of("wkid", l.wkid)));
		return d;
	}

	/** The features that the query's where, objectIds, text and geometry select. */
	private List<Feature> select(Layer l, Map<String, String> q) throws IOException {
		Predicate<Map<String, Object>> where = WhereClause.parse(q.get("where"), l.fields);
		Set<Integer> ids = ids(q.get("objectIds"));
		// Only the bounding box of the query geometry is tested, against feature points, with
		// spatialRel ignored; the real service tests the geometry itself by the relation asked
		// for.
		double[] box = q.get("geometry") == null || q.get("geometry").isEmpty() ? null : bounds(l, q);
		String text = q.get("text"), display = (String) l.info.get("displayField");
		List<Feature> hits = new ArrayList<Feature>();
		for (Feature f : l.features.values())
			if (where.test(f.attrs) && (ids == null || ids.contains(l.oid(f)))
					&& (text == null || String.valueOf(f.attrs.get(display)).contains(text))
					&& (box == null || f.xy != null && f.xy[0] >= box[0] && f.xy[0] <= box[2] && f.xy[1] >= box[1]
							&& f.xy[1] <= box[3]))
				hits.add(f);
		return hits;
	}

	/** The bounds of the query geometry in the layer's spatial reference. */
	private static double[] bounds(Layer l, Map<String, String> q) throws IOException {
		// The geometry is read as JSON only; the real service also takes the plain x,y and
		// xmin,ymin,xmax,ymax forms.
		JsonNode g = JSON.readTree(q.get("geometry"));
		int sr = sr(q.get("inSR") != null ? q.get("inSR") : g.has("spatialReference") ? g.get("spatialReference").toString() : null, l.wkid);
		List<double[]> pts = new ArrayList<double[]>();
		if (g.has("xmin"))
			for (String x : new String[] { "xmin", "xmax" })
				for (String y : new String[] { "ymin", "ymax" })
					pts.add(new double[] { g.get(x).asDouble(), g.get(y).asDouble() });
		else if (g.has("x"))
			pts.add(new double[] { g.get("x").asDouble(), g.get("y").asDouble() });
		else
			for (String key : new String[] { "points", "paths", "rings" })
				for (JsonNode n : g.findValues(key))
					collect(n, pts);
		if (pts.isEmpty())
			throw new IllegalArgumentException("Invalid geometry");
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] p : pts) {
			double[] t = project(p[0], p[1], sr, l.wkid);
			b = new double[] { Math.min(b[0], t[0]), Math.min(b[1], t[1]), Math.max(b[2], t[0]), Math.max(b[3], t[1]) };
		}
		return b;
	}

	private static void collect(JsonNode n, List<double[]> pts) {
		if (n.isArray() && n.size() >= 2 && n.get(0).isNumber())
			pts.add(new double[] { n.get(0).asDouble(), n.get(1).asDouble() });
		else
			for (JsonNode c : n)
				collect(c, pts);
	}

	/**
	 * Paging, ordering and counting parameters such as resultOffset, resultRecordCount,
	 * orderByFields and returnCountOnly are ignored, so every selected feature comes back, unlike
	 * the real service.
	 */
	private Map<String, Object> query(Layer l, Map<String, String> q) throws IOException {
		List<Feature> hits = select(l, q);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("objectIdFieldName", l.oidField);
		if ("true".equals(q.get("returnIdsOnly"))) {
			List<Object> ids = new ArrayList<Object>();
			for (Feature f : hits)
				ids.add(l.oid(f));
			out.put("objectIds", ids);
			return out;
		}
		out.put("globalIdFieldName", l.gidField);
		return features(l, hits, q, out);
	}

	/** Puts the fields and features, trimmed to outFields and projected to outSR, into out. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> features(Layer l, List<Feature> hits, Map<String, String> q,
			Map<String, Object> out) {
		List<String> fields = new ArrayList<String>();
		String outFields = q.get("outFields");
		for (String name : outFields == null || outFields.trim().equals("*") ? l.fields
				: Arrays.asList(outFields.split(","))) {
			String field = l.fields.stream().filter(name.trim()::equalsIgnoreCase).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Invalid field name: " + name));
			fields.add(field);
		}
		boolean geometry = !"false".equals(q.get("returnGeometry")) && l.info.containsKey("geometryType");
		int outSr = sr(q.get("outSR"), l.wkid);
		if (l.info.containsKey("geometryType")) {
			out.put("geometryType", l.info.get("geometryType"));
			out.put("spatialReference", Map.of("wkid", outSr));
		}
		List<Object> defs = new ArrayList<Object>();
		for (Map<String, Object> def : (List<Map<String, Object>>) l.info.get("fields"))
			if (fields.contains(def.get("name")))
				defs.add(def);
		out.put("fields", defs);
		List<Object> list = new ArrayList<Object>();
		for (Feature f : hits) {
			Map<String, Object> attrs = new LinkedHashMap<String, Object>();
			for (String name : fields)
				attrs.put(name, f.attrs.get(name));
			Map<String, Object> feature = new LinkedHashMap<String, Object>();
			feature.put("attributes", attrs);
			if (geometry && f.xy != null) {
				double[] xy = project(f.xy[0], f.xy[1], l.wkid, outSr);
				feature.put("geometry", Map.of("x", xy[0], "y", xy[1]));
			}
			list.add(feature);
		}
		out.put(q.containsKey("relationshipId") ? "relatedRecords" : "features", list);
		return out;
	}

	/**
	 * The rollbackOnFailure parameter of the real service is not read here: each edit is kept or
	 * fails on its own.
	 */
	private Map<String, Object> applyEdits(Layer l, Map<String, String> q) throws IOException {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<Object> adds = new ArrayList<Object>(), updates = new ArrayList<Object>(), deletes = new ArrayList<Object>();
		for (JsonNode n : q.get("adds") == null ? JSON.createArrayNode() : JSON.readTree(q.get("adds"))) {
			Feature f = new Feature();
			edit(l, f, n);
			f.attrs.put(l.oidField, l.nextOid++);
			if (l.gidField != null && !l.gidField.isEmpty())
				f.attrs.put(l.gidField, "{" + UUID.randomUUID().toString().toUpperCase() + "}");
			l.features.put((Integer) l.oid(f), f);
			adds.add(result(l.oid(f), f.attrs.get(l.gidField), null));
		}
		for (JsonNode n : q.get("updates") == null ? JSON.createArrayNode() : JSON.readTree(q.get("updates"))) {
			int oid = n.path("attributes").path(l.oidField).asInt(-1);
			Feature f = l.features.get(oid);
			if (f != null)
				edit(l, f, n);
			updates.add(result(oid, f == null ? null : f.attrs.get(l.gidField), f == null ? "Object is missing." : null));
		}
		Set<Integer> ids = ids(q.get("deletes"));
		for (int oid : ids == null ? Set.<Integer>of() : ids) {
			Feature f = l.features.remove(oid);
			l.attachments.remove(oid);
			deletes.add(result(oid, f == null ? null : f.attrs.get(l.gidField), f == null ? "Object is missing." : null));
		}
		out.put("addResults", adds);
		out.put("updateResults", updates);
		out.put("deleteResults", deletes);
		return out;
	}

	/** Copies the attributes of known fields (but the ids) and the geometry of an edit. */
	@SuppressWarnings("unchecked")
	private static void edit(Layer l, Feature f, JsonNode n) {
		// Values are stored as sent, with no check against the field's type, length or domain as
		// the real service makes.
		Map<String, Object> attrs = JSON.convertValue(n.path("attributes"), LinkedHashMap.class);
		for (Map.Entry<String, Object> e : attrs == null ? Map.<String, Object>of().entrySet() : attrs.entrySet())
			l.fields.stream().filter(e.getKey()::equalsIgnoreCase)
					.filter(name -> !name.equals(l.oidField) && !name.equals(l.gidField)).findFirst()
					.ifPresent(name -> f.attrs.put(name, e.getValue()));
		JsonNode g = n.path("geometry");
		if (g.has("x") && !g.get("x").isNull())
			f.xy = project(g.get("x").asDouble(), g.get("y").asDouble(),
					sr(g.has("spatialReference") ? g.get("spatialReference").toString() : null, l.wkid), l.wkid);
	}

	private static Map<String, Object> result(Object id, Object globalId, String error) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("objectId", id);
		r.put("globalId", globalId);
		r.put("success", error == null);
		if (error != null)
			r.put("error", Map.of("code", 1019, "description", error));
		return r;
	}

	private Object attachment(HttpExchange ex, Layer l, int oid, String op, String aid, Map<String, String> q)
			throws IOException {
		if (!Boolean.TRUE.equals(l.info.get("hasAttachments")) || !l.features.containsKey(oid))
			throw new NoSuchElementException();
		Map<Integer, Object[]> files = l.attachments.computeIfAbsent(oid, k -> new LinkedHashMap<Integer, Object[]>());
		if (aid != null) {
			if (!op.equals("attachments") || files.get(Integer.parseInt(aid)) == null)
				throw new NoSuchElementException();
			return files.get(Integer.parseInt(aid));
		}
		switch (op) {
		case "addAttachment": {
			Object[] part = multipart(ex).get("attachment");
			if (part == null)
				throw new IllegalArgumentException("No attachment part");
			int id = l.nextAttachment++;
			files.put(id, part);
			return Map.of("addAttachmentResult", result(id, null, null));
		}
		case "attachments": {
			List<Object> infos = new ArrayList<Object>();
			for (Map.Entry<Integer, Object[]> e : files.entrySet())
				infos.add(Map.of("id", e.getKey(), "name", e.getValue()[0], "contentType", e.getValue()[1], "size",
						((byte[]) e.getValue()[2]).length));
			return Map.of("attachmentInfos", infos);
		}
		case "deleteAttachments": {
			List<Object> results = new ArrayList<Object>();
			Set<Integer> ids = ids(q.get("attachmentIds"));
			for (int id : ids == null ? Set.<Integer>of() : ids)
				results.add(result(id, null, files.remove(id) == null ? "Attachment not found." : null));
			return Map.of("deleteAttachmentResults", results);
		}
		default:
			throw new NoSuchElementException();
		}
	}

	/** The parts of a multipart/form-data body by name: {file name, content type, bytes}. */
	private static Map<String, Object[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
			throw new IllegalArgumentException("A multipart body is expected");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
		Map<String, Object[]> parts = new HashMap<String, Object[]>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
			if (name.find())
				parts.put(name.group(1), new Object[] { file.find() ? file.group(1) : null,
						ct.find() ? ct.group(1).trim() : "application/octet-stream",
						part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1) });
		}
		return parts;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> related(List<Layer> layers, Layer l, Map<String, String> q) {
		String relId = q.get("relationshipId");
		Map<String, Object> rel = ((List<Map<String, Object>>) l.info.get("relationships")).stream()
				.filter(r -> String.valueOf(r.get("id")).equals(relId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Invalid relationship id: " + relId));
		Layer other = layers.get((Integer) rel.get("relatedTableId"));
		String otherKey = (String) ((List<Map<String, Object>>) other.info.get("relationships")).stream()
				.filter(r -> r.get("id").equals(rel.get("id"))).findFirst().get().get("keyField");
		Predicate<Map<String, Object>> where = WhereClause.parse(q.get("definitionExpression"), other.fields);
		Set<Integer> ids = ids(q.get("objectIds"));
		if (ids == null)
			throw new IllegalArgumentException("objectIds is required");
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<Object> groups = new ArrayList<Object>();
		for (int oid : ids) {
			Feature f = l.features.get(oid);
			List<Feature> hits = new ArrayList<Feature>();
			for (Feature r : other.features.values())
				if (f != null && f.attrs.get(rel.get("keyField")) != null
						&& f.attrs.get(rel.get("keyField")).equals(r.attrs.get(otherKey)) && where.test(r.attrs))
					hits.add(r);
			if (!hits.isEmpty())
				groups.add(features(other, hits, q, new LinkedHashMap<String, Object>(Map.of("objectId", oid))));
		}
		for (Object g : groups)
			for (String key : new String[] { "fields", "geometryType", "spatialReference" })
				if (((Map<String, Object>) g).containsKey(key))
					out.put(key, ((Map<String, Object>) g).remove(key));
		out.put("relatedRecordGroups", groups);
		return out;
	}

	/** "1,2,3" as a set of ids, or null when not given. */
	private static Set<Integer> ids(String list) {
		if (list == null || list.isBlank())
			return null;
		Set<Integer> ids = new java.util.LinkedHashSet<Integer>();
		for (String s : list.split(","))
			ids.add(Integer.valueOf(s.trim()));
		return ids;
	}

	/** The wkid of a spatial reference parameter: a number or {"wkid": n}; dflt when absent. */
	private static int sr(String param, int dflt) {
		// A reference given only by wkt is refused here, though the real service accepts one.
		if (param == null || param.isBlank())
			return dflt;
		if (param.trim().matches("\\d+"))
			return Integer.parseInt(param.trim());
		try {
			JsonNode n = JSON.readTree(param);
			if (n.has("wkid"))
				return n.get("wkid").asInt();
		} catch (IOException e) {
			// refused below
		}
		throw new IllegalArgumentException("Unsupported spatial reference: " + param);
	}

	private static synchronized double[] project(double x, double y, int from, int to) {
		if (epsg(from) == epsg(to))
			return new double[] { x, y };
		ProjCoordinate out = new ProjCoordinate();
		new CoordinateTransformFactory().createTransform(CRS.createFromName("EPSG:" + epsg(from)),
				CRS.createFromName("EPSG:" + epsg(to))).transform(new ProjCoordinate(x, y), out);
		return new double[] { out.x, out.y };
	}

	private static int epsg(int wkid) {
		return wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid;
	}
}
