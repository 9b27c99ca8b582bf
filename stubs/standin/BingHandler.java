/*
 * Stand-in for the Bing Maps imagery service: the imagery metadata of a map style
 * (GET /REST/v1/Imagery/Metadata/<style>?key=<key>), answered only for a key listed in
 * stubs/data/bing/imagery.properties, and the quadkey tiles that its imageUrl names
 * (GET /REST/v1/Imagery/Tiles/<subdomain>/<prefix><quadkey>.<format>), drawn in Web Mercator from
 * the outline of Finland.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public final class BingHandler implements HttpHandler {
	public static final String PATH = "/REST/v1/Imagery/";
	private static final double HALF = Math.PI * 6378137.0;

	private final Properties cfg = TileHandler.load(new File(StubServer.DATA, "bing/imagery.properties"));
	private final double[][] outline3857 = TileHandler.project(TileHandler.readOutline(), false);

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String rest = ex.getRequestURI().getPath().substring(PATH.length());
		if (rest.startsWith("Metadata/"))
			metadata(ex, rest.substring("Metadata/".length()));
		else if (rest.startsWith("Tiles/"))
			tile(ex, rest.substring(rest.lastIndexOf('/') + 1));
		else
			StubServer.send(ex, 404, "text/plain", "no such resource".getBytes());
	}

	private void metadata(HttpExchange ex, String style) throws IOException {
		String key = StubServer.params(ex).get("key");
		if (key == null || !Arrays.asList(cfg.getProperty("keys").split(",")).contains(key)) {
			StubServer.send(ex, 401, "application/json", ("{\"authenticationResultCode\":\"InvalidCredentials\","
					+ "\"resourceSets\":[],\"statusCode\":401,\"statusDescription\":\"Unauthorized\"}").getBytes());
			return;
		}
		String s = cfg.getProperty(style);
		if (s == null) {
			StubServer.send(ex, 400, "application/json", ("{\"authenticationResultCode\":\"ValidCredentials\","
					+ "\"errorDetails\":[\"Imagery set " + style + " is not valid.\"],\"resourceSets\":[],"
					+ "\"statusCode\":400,\"statusDescription\":\"Bad Request\"}").getBytes());
			return;
		}
		String[] f = s.split(",");
		String host = ex.getRequestHeaders().getFirst("Host");
		String size = cfg.getProperty("tileSize");
		StubServer.send(ex, "application/json", "{\"authenticationResultCode\":\"ValidCredentials\","
				+ "\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{\"imageHeight\":" + size
				+ ",\"imageWidth\":" + size + ",\"imageUrl\":\"http://" + host + PATH + "Tiles/{subdomain}/" + f[0]
				+ "{quadkey}." + f[1] + "?g=1\",\"imageUrlSubdomains\":[\""
				+ cfg.getProperty("subdomains").replace(",", "\",\"") + "\"],\"zoomMin\":"
				+ cfg.getProperty("zoomMin") + ",\"zoomMax\":" + cfg.getProperty("zoomMax")
				+ "}]}],\"statusCode\":200,\"statusDescription\":\"OK\"}");
	}

	/** A tile named by prefix, quadkey and format, e.g. a0313.jpeg. */
	private void tile(HttpExchange ex, String name) throws IOException {
		int dot = name.indexOf('.');
		String quadkey = dot < 1 ? "" : name.substring(1, dot);
		String prefix = dot < 1 ? "" : name.substring(0, 1);
		String format = name.substring(dot + 1);
		int level = quadkey.length(), col = 0, row = 0;
		boolean known = false;
		for (String style : cfg.stringPropertyNames())
			known |= cfg.getProperty(style).equals(prefix + "," + format);
		for (char c : quadkey.toCharArray()) {
			int d = c - '0';
			if (d < 0 || d > 3)
				known = false;
			col = col * 2 + (d & 1);
			row = row * 2 + (d >> 1);
		}
		if (!known || level < Integer.parseInt(cfg.getProperty("zoomMin"))
				|| level > Integer.parseInt(cfg.getProperty("zoomMax"))) {
			StubServer.send(ex, 404, "text/plain", "tile not found".getBytes());
			return;
		}
		int size = Integer.parseInt(cfg.getProperty("tileSize"));
		double res = 2 * HALF / size / (1 << level);
		int land = prefix.equals("r") ? 0xf2efe9 : 0x5b7a3a, sea = prefix.equals("r") ? 0xaad3df : 0x0d2b45;
		StubServer.send(ex, 200, "image/" + format,
				TileHandler.render(outline3857, -HALF + col * size * res, HALF - row * size * res, res, size, sea,
						land, format));
	}
}
