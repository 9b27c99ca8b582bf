/*
 * Stand-in for the outside servers that the app and the library talk to (train and station feeds,
 * geocoding and routing, map, feature, geoprocessing and portal services). One HTTP server on this
 * machine, port 8765 unless the system property stub.port says otherwise; each part registers its
 * handler in start(). The answers are computed from the request and the data under stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
	public static final int PORT = Integer.getInteger("stub.port", 8765);
	public static final String URL = "http://localhost:" + PORT;
	/** The folder of the stub server's data set. */
	public static final File DATA = new File("stubs/data");

	private static HttpServer server;

	private StubServer() {
	}

	/** Starts the server once per JVM; a server already bound to the port is taken as this one. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/portal/", new PortalHandler());
		server.createContext("/vr/stationimage", new StationImageHandler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(TileHandler.PATH, new TileHandler());
		server.createContext(BingHandler.PATH, new BingHandler());
		server.createContext(FeatureServiceHandler.PATH, new FeatureServiceHandler());
		server.createContext(MapServicesHandler.PATH, new MapServicesHandler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/gp/", new GeoprocessingHandler());
		server.createContext("/vr/", new AppFeedsHandler());
		server.createContext(StationMapHandler.PATH, new StationMapHandler());
		server.createContext(RoutingHandler.PATH, new RoutingHandler());
		server.start();
	}

	/** The query string and, for a form POST, the body's fields. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("form-urlencoded"))
			decode(new String(body(ex), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void decode(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	public static void send(HttpExchange ex, String type, String body) throws IOException {
		send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A plain square image of the given size, e.g. "png" or "jpeg". */
	static byte[] image(int size, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}
}
