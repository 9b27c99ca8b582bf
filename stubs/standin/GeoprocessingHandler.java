/*
 * Stand-in for a geoprocessing server. The services are described in stubs/data/gp/<service>.json
 * (service and task descriptions); their tasks are computed here from the inputs sent, either at
 * once (execute) or as jobs (submitJob) that move one step per status request from submitted
 * through executing to succeeded or failed, and then give their results, inputs and messages.
 * URLs: /gp/<service>/GPServer[/<task>[/execute | /submitJob | /jobs/<id>[/results/<name> |
 * /inputs/<name> | /cancel]]].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.BooleanNode;
import org.codehaus.jackson.node.DoubleNode;
import org.codehaus.jackson.node.LongNode;
import org.codehaus.jackson.node.MissingNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GeoprocessingHandler implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String INFO = "esriJobMessageTypeInformative", ERROR = "esriJobMessageTypeError";
	private static final int IMAGE_SIZE = 400;
	private static final CRSFactory CRS = new CRSFactory();
	private static final Map<String, Double> METERS = Map.of("esriMeters", 1.0, "esriKilometers", 1000.0,
			"esriMiles", 1609.344, "esriFeet", 0.3048, "esriYards", 0.9144, "esriNauticalMiles", 1852.0);

	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private final AtomicInteger lastJob = new AtomicInteger();

	/** A task's failure, told by its message. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		Failure(String message) {
			super(message);
		}
	}

	private static final class Job {
		final String id;
		final JsonNode task;
		final Map<String, String> params;
		final ArrayNode messages = JSON.createArrayNode();
		String status = "esriJobSubmitted", error;
		Map<String, JsonNode> inputs, results;

		Job(String id, JsonNode task, Map<String, String> params) {
			this.id = id;
			this.task = task;
			this.params = params;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		Map<String, String> params = StubServer.params(ex);
		try {
			if (p.length < 4 || !"GPServer".equals(p[3]) || !p[2].matches("\\w+"))
				throw new Failure("Not found");
			File file = new File(StubServer.DATA, "gp/" + p[2] + ".json");
			if (!file.isFile())
				throw new Failure("Service " + p[2] + " not found");
			JsonNode service = JSON.readTree(file);
			if (p.length == 4) {
				reply(ex, serviceInfo(service));
				return;
			}
			JsonNode task = null;
			for (JsonNode t : service.path("tasks"))
				if (t.path("name").asText().equals(p[4]))
					task = t;
			if (task == null)
				throw new Failure("Task " + p[4] + " not found");
			if (p.length == 5) {
				ObjectNode info = (ObjectNode) task;
				info.put("executionType", service.path("executionType").asText());
				reply(ex, info);
			} else if ("execute".equals(p[5])) {
				// Execute is served here, as is submitJob below, whatever the service's
				// executionType, while the real server takes execute only on synchronous services
				// and submitJob only on asynchronous ones.
				Job job = new Job(null, task, params);
				run(job);
				if (job.results == null)
					throw new Failure(job.error);
				ObjectNode out = JSON.createObjectNode();
				out.putArray("results").addAll(job.results.values());
				out.put("messages", job.messages);
				reply(ex, out);
			} else if ("submitJob".equals(p[5])) {
				Job job = new Job("j" + lastJob.incrementAndGet(), task, params);
				message(job, INFO, "Submitted.");
				// Jobs stay in memory for the server's life; none is ever removed, unlike the real
				// server's cleanup of old jobs.
				jobs.put(job.id, job);
				reply(ex, status(job));
			} else if ("jobs".equals(p[5]) && p.length == 10 && "image.png".equals(p[9]) && jobs.containsKey(p[6])) {
				// Every job's map image is the same generated PNG of IMAGE_SIZE, not a drawing of
				// its results as on the real server.
				StubServer.send(ex, 200, "image/png", StubServer.image(IMAGE_SIZE, "png"));
			} else if ("jobs".equals(p[5]) && p.length > 6 && p.length < 10 && jobs.containsKey(p[6])) {
				JsonNode answer = job(jobs.get(p[6]), p);
				if (p.length == 9 && params.containsKey("outSR") && !"0".equals(params.get("outSR")))
					answer = project(answer, Integer.parseInt(params.get("outSR")));
				if (p.length == 9 && !"data".equals(params.get("returnType"))
						&& answer.path("dataType").asText().equals("GPFeatureRecordSetLayer"))
					answer = mapImage(answer, StubServer.URL + ex.getRequestURI().getPath() + "/image.png");
				reply(ex, answer);
			} else
				throw new Failure("Not found");
		} catch (Failure f) {
			ObjectNode error = JSON.createObjectNode();
			ObjectNode e = error.putObject("error");
			e.put("code", 400);
			e.put("message", f.getMessage());
			e.putArray("details");
			reply(ex, error);
		}
	}

	private static ObjectNode serviceInfo(JsonNode service) {
		ObjectNode info = JSON.createObjectNode();
		for (String key : new String[] { "currentVersion", "serviceDescription", "executionType",
				"resultMapServerName", "maximumRecords" })
			info.put(key, service.get(key));
		ArrayNode names = info.putArray("tasks");
		for (JsonNode t : service.path("tasks"))
			names.add(t.path("name").asText());
		return info;
	}

	/** A job's status, moved one step on, or its result, input or cancellation. */
	private static JsonNode job(Job job, String[] p) throws Failure {
		synchronized (job) {
			if (p.length == 7) {
				if (job.status.equals("esriJobSubmitted")) {
					job.status = "esriJobExecuting";
					message(job, INFO, "Executing...");
				} else if (job.status.equals("esriJobExecuting"))
					run(job);
			} else if (p.length == 8 && "cancel".equals(p[7])) {
				if (job.status.equals("esriJobSubmitted") || job.status.equals("esriJobExecuting")) {
					job.status = "esriJobCancelled";
					message(job, INFO, "Cancelled.");
				}
			} else if (p.length >= 9 && ("results".equals(p[7]) || "inputs".equals(p[7]))) {
				Map<String, JsonNode> values = "results".equals(p[7]) ? job.results : job.inputs;
				if (values == null || !values.containsKey(p[8]))
					throw new Failure("Job " + job.id + " has no " + p[7] + " named " + p[8]);
				return values.get(p[8]);
			} else
				throw new Failure("Not found");
			return status(job);
		}
	}

	private static ObjectNode status(Job job) {
		ObjectNode out = JSON.createObjectNode();
		out.put("jobId", job.id);
		out.put("jobStatus", job.status);
		if (job.results != null)
			for (String name : job.results.keySet())
				out.with("results").with(name).put("paramUrl", "results/" + name);
		if (job.inputs != null)
			for (String name : job.inputs.keySet())
				out.with("inputs").with(name).put("paramUrl", "inputs/" + name);
		out.put("messages", job.messages);
		return out;
	}

	private static void message(Job job, String type, String description) {
		ObjectNode m = job.messages.addObject();
		m.put("type", type);
		m.put("description", description);
	}

	/** Reads the inputs and computes the outputs; the job ends as succeeded or failed. */
	private static void run(Job job) {
		String name = job.task.path("name").asText();
		message(job, INFO, "Executing (" + name + ").");
		try {
			job.inputs = new LinkedHashMap<String, JsonNode>();
			for (JsonNode def : job.task.path("parameters"))
				if (def.path("direction").asText().endsWith("Input"))
					input(def, job.params.get(def.path("name").asText()), job.inputs);
			// Only the two task names below compute anything; any other task of a service file
			// fails when run, while the real server runs whatever tool it publishes.
			Map<String, JsonNode> values;
			if ("TravelTime".equals(name))
				values = travelTime(job.inputs);
			else if ("StationAreas".equals(name))
				values = stationAreas(job.inputs, job.params);
			else
				throw new Failure("Task " + name + " cannot run here");
			job.results = new LinkedHashMap<String, JsonNode>();
			for (JsonNode def : job.task.path("parameters"))
				if (values.containsKey(def.path("name").asText()))
					job.results.put(def.path("name").asText(), parameter(def, values.get(def.path("name").asText())));
			job.status = "esriJobSucceeded";
			message(job, INFO, "Succeeded.");
		} catch (Failure f) {
			job.status = "esriJobFailed";
			job.error = f.getMessage();
			message(job, ERROR, f.getMessage());
			message(job, ERROR, "Failed to execute (" + name + ").");
		}
	}

	/** One input from its form field, or its default value; kept as {paramName, dataType, value}. */
	private static void input(JsonNode def, String raw, Map<String, JsonNode> inputs) throws Failure {
		String name = def.path("name").asText(), type = def.path("dataType").asText();
		JsonNode value = def.get("defaultValue");
		try {
			if (raw != null && !raw.isEmpty())
				value = switch (type) {
				case "GPString" -> TextNode.valueOf(raw);
				case "GPLong", "GPDate" -> LongNode.valueOf(Long.parseLong(raw));
				case "GPDouble" -> DoubleNode.valueOf(Double.parseDouble(raw));
				case "GPBoolean" -> BooleanNode.valueOf(Boolean.parseBoolean(raw));
				// Every other type is kept as the JSON sent; a feature set given by url, which the
				// real server fetches, is not fetched here.
				default -> JSON.readTree(raw);
				};
		} catch (IOException | RuntimeException e) {
			throw new Failure("Invalid value for " + name + ": " + raw);
		}
		if (value == null && def.path("parameterType").asText().endsWith("Required"))
			throw new Failure(name + " is required.");
		boolean chosen = value == null || !def.has("choiceList");
		for (JsonNode choice : def.path("choiceList"))
			chosen |= choice.equals(value);
		if (!chosen)
			throw new Failure(name + " must be one of " + def.get("choiceList"));
		if (value != null)
			inputs.put(name, parameter(def, value));
	}

	private static ObjectNode parameter(JsonNode def, JsonNode value) {
		ObjectNode p = JSON.createObjectNode();
		p.put("paramName", def.path("name").asText());
		p.put("dataType", def.path("dataType").asText());
		p.put("value", value);
		return p;
	}

	private static JsonNode value(Map<String, JsonNode> inputs, String name) {
		return inputs.containsKey(name) ? inputs.get(name).path("value") : MissingNode.getInstance();
	}

	/**
	 * TravelTime: the running time over the distance at the given speed plus a stop time per stop
	 * (1 min for commuter, 3 min for long-distance trains; none for an express), the arrival, the
	 * average speed and a summary line.
	 */
	private static Map<String, JsonNode> travelTime(Map<String, JsonNode> in) throws Failure {
		JsonNode distance = value(in, "Distance");
		Double meters = METERS.get(distance.path("units").asText());
		if (meters == null)
			throw new Failure("Unknown distance units " + distance.path("units"));
		double km = distance.path("distance").asDouble() * meters / 1000, speed = value(in, "Speed").asDouble();
		if (speed <= 0)
			throw new Failure("Speed must be greater than 0 km/h.");
		long stops = value(in, "Stops").asLong();
		long perStop = "commuter".equals(value(in, "Kind").asText()) ? 1 : 3;
		long minutes = Math.round(km / speed * 60) + (value(in, "Express").asBoolean() ? 0 : stops * perStop);
		Map<String, JsonNode> out = new LinkedHashMap<String, JsonNode>();
		out.put("Minutes", LongNode.valueOf(minutes));
		out.put("Arrival", LongNode.valueOf(value(in, "Departure").asLong() + minutes * 60000));
		out.put("AverageSpeed", DoubleNode.valueOf(minutes == 0 ? speed : km * 60 / minutes));
		out.put("Summary", TextNode.valueOf(String.format(Locale.ROOT, "%s: %.1f km, %d stops, %d min",
				value(in, "Train").asText(), km, stops, minutes)));
		return out;
	}

	/**
	 * StationAreas: the area within the distance of each station (a buffer in meters in env:processSR,
	 * else in the stations' reference system, which must be projected), with the station's
	 * attributes and its AREA, and the area that all of them cover together. The areas are given in
	 * env:outSR, else in the stations' reference system.
	 */
	private static Map<String, JsonNode> stationAreas(Map<String, JsonNode> in, Map<String, String> env)
			throws Failure {
		JsonNode stations = value(in, "Stations"), distance = value(in, "Distance");
		Double meters = METERS.get(distance.path("units").asText());
		if (meters == null)
			throw new Failure("Unknown distance units " + distance.path("units"));
		int inSR = stations.path("spatialReference").path("wkid").asInt();
		int processSR = env.containsKey("env:processSR") ? Integer.parseInt(env.get("env:processSR")) : inSR;
		int outSR = env.containsKey("env:outSR") ? Integer.parseInt(env.get("env:outSR")) : inSR;
		if (crs(processSR).isGeographic())
			throw new Failure("Buffers need a projected processing spatial reference.");
		ObjectNode areas = JSON.createObjectNode();
		areas.put("geometryType", "esriGeometryPolygon");
		areas.putObject("spatialReference").put("wkid", outSR);
		ArrayNode fields = areas.putArray("fields");
		for (JsonNode field : stations.path("fields"))
			fields.add(field);
		ObjectNode areaField = fields.addObject();
		areaField.put("name", "AREA");
		areaField.put("type", "esriFieldTypeDouble");
		ArrayNode features = areas.putArray("features");
		List<Geometry> buffers = new ArrayList<Geometry>();
		for (JsonNode f : stations.path("features")) {
			Geometry station = project(toJts(f.path("geometry")), inSR, processSR);
			Geometry buffer = station.buffer(distance.path("distance").asDouble() * meters, 32);
			buffers.add(buffer);
			ObjectNode feature = features.addObject();
			feature.put("geometry", rings((Polygonal) project(buffer, processSR, outSR)));
			ObjectNode attributes = feature.putObject("attributes");
			for (Iterator<Map.Entry<String, JsonNode>> i = f.path("attributes").getFields(); i.hasNext();) {
				Map.Entry<String, JsonNode> a = i.next();
				attributes.put(a.getKey(), a.getValue());
			}
			attributes.put("AREA", buffer.getArea());
		}
		Map<String, JsonNode> out = new LinkedHashMap<String, JsonNode>();
		out.put("Areas", areas);
		out.put("TotalArea", DoubleNode.valueOf(new GeometryFactory().buildGeometry(buffers).union().getArea()));
		return out;
	}

	/** A feature result as an image of the extent of its features: {"mapImage":{href,..}}. */
	private static JsonNode mapImage(JsonNode result, String href) throws Failure {
		Envelope e = extent(result.path("value"));
		ObjectNode out = JSON.createObjectNode();
		out.put("paramName", result.path("paramName"));
		out.put("dataType", result.path("dataType"));
		ObjectNode image = out.putObject("value").putObject("mapImage");
		image.put("href", href);
		image.put("width", IMAGE_SIZE);
		image.put("height", IMAGE_SIZE);
		ObjectNode extent = image.putObject("extent");
		extent.put("xmin", e.getMinX());
		extent.put("ymin", e.getMinY());
		extent.put("xmax", e.getMaxX());
		extent.put("ymax", e.getMaxY());
		extent.put("spatialReference", result.path("value").path("spatialReference"));
		return out;
	}

	/** The extent of a feature set's geometries, made square. */
	private static Envelope extent(JsonNode featureSet) throws Failure {
		Envelope e = new Envelope();
		for (JsonNode f : featureSet.path("features"))
			e.expandToInclude(toJts(f.path("geometry")).getEnvelopeInternal());
		e.expandBy(Math.max(e.getWidth(), e.getHeight()) / 2 - e.getWidth() / 2,
				Math.max(e.getWidth(), e.getHeight()) / 2 - e.getHeight() / 2);
		return e;
	}

	/** The reference system of a wkid; 102100, 102113 and 900913 are EPSG:3857. */
	private static CoordinateReferenceSystem crs(int wkid) throws Failure {
		try {
			return CRS.createFromName("EPSG:" + (wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid));
		} catch (RuntimeException e) {
			throw new Failure("Unknown spatial reference " + wkid);
		}
	}

	/** A feature set result with its polygons in another reference system; any other value as it is. */
	private static JsonNode project(JsonNode result, int outSR) throws Failure {
		JsonNode value = result.path("value");
		if (!value.has("features"))
			return result;
		ObjectNode copy = (ObjectNode) JSON.valueToTree(result), features = (ObjectNode) copy.get("value");
		int from = value.path("spatialReference").path("wkid").asInt();
		features.putObject("spatialReference").put("wkid", outSR);
		for (JsonNode f : features.path("features"))
			((ObjectNode) f).put("geometry", rings((Polygonal) project(toJts(f.path("geometry")), from, outSR)));
		return copy;
	}

	/** A copy of the geometry in another reference system. */
	private static Geometry project(Geometry g, int from, int to) throws Failure {
		if (from == to)
			return g;
		CoordinateTransform t = new CoordinateTransformFactory().createTransform(crs(from), crs(to));
		Geometry copy = g.copy();
		copy.apply((CoordinateFilter) c -> {
			ProjCoordinate xy = t.transform(new ProjCoordinate(c.x, c.y), new ProjCoordinate());
			c.x = xy.x;
			c.y = xy.y;
		});
		copy.geometryChanged();
		return copy;
	}

	/** A point, multipoint, polyline or polygon of the service JSON as a JTS geometry. */
	private static Geometry toJts(JsonNode g) throws Failure {
		GeometryFactory f = new GeometryFactory();
		if (g.has("x"))
			return f.createPoint(new Coordinate(g.path("x").asDouble(), g.path("y").asDouble()));
		List<Geometry> parts = new ArrayList<Geometry>();
		for (String key : new String[] { "points", "paths", "rings" })
			for (JsonNode part : g.path(key)) {
				if (key.equals("points")) {
					parts.add(f.createPoint(new Coordinate(part.get(0).asDouble(), part.get(1).asDouble())));
					continue;
				}
				Coordinate[] c = new Coordinate[part.size()];
				for (int i = 0; i < c.length; i++)
					c[i] = new Coordinate(part.get(i).get(0).asDouble(), part.get(i).get(1).asDouble());
				parts.add(key.equals("paths") ? f.createLineString(c) : f.createPolygon(c));
			}
		if (parts.isEmpty())
			throw new Failure("A feature has no geometry.");
		return f.buildGeometry(parts);
	}

	/** A polygon or multipolygon as {"rings":[..]}. */
	private static ObjectNode rings(Polygonal polygonal) {
		ObjectNode out = JSON.createObjectNode();
		ArrayNode rings = out.putArray("rings");
		Geometry g = (Geometry) polygonal;
		for (int i = 0; i < g.getNumGeometries(); i++) {
			Polygon p = (Polygon) g.getGeometryN(i);
			for (int r = -1; r < p.getNumInteriorRing(); r++) {
				ArrayNode ring = rings.addArray();
				for (Coordinate c : (r < 0 ? p.getExteriorRing() : p.getInteriorRingN(r)).getCoordinates())
				{
					ArrayNode xy = ring.addArray();
					xy.add(c.x);
					xy.add(c.y);
				}
			}
		}
		return out;
	}

	private static void reply(HttpExchange ex, JsonNode body) throws IOException {
		StubServer.send(ex, "application/json", body.toString());
	}
}
