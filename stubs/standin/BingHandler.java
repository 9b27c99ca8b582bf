/*
 * Stand-in for the Bing Maps imagery service: the imagery metadata of a map style
 * (GET /REST/v1/Imagery/Metadata/<style>?key=<key>), answered only for a key listed in
 * stubs/data/bing/imagery.properties, and the quadkey tiles that its imageUrl names
 * (GET /REST/v1/Imagery/Tiles/<subdomain>/<prefix><quadkey>.<format>), plain images.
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

	private final Properties cfg = TileHandler.load(new File(StubServer.DATA, "bing/imagery.properties"));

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
		String[] f = cfg.getProperty(style).split(",");
		String host = ex.getRequestHeaders().getFirst("Host");
		String size = cfg.getProperty("tileSize");
		// The imageUrl names this server, by the request's Host header over plain http, instead of
		// the real tile hosts.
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
		int level = quadkey.length();
		boolean known = false;
		for (String style : cfg.stringPropertyNames())
			known |= cfg.getProperty(style).equals(prefix + "," + format);
		for (char c : quadkey.toCharArray())
			known &= c >= '0' && c <= '3';
		if (!known || level < Integer.parseInt(cfg.getProperty("zoomMin"))
				|| level > Integer.parseInt(cfg.getProperty("zoomMax"))) {
			StubServer.send(ex, 404, "text/plain", "tile not found".getBytes());
			return;
		}
		// Every accepted tile is the same generated image of tileSize, whatever its quadkey or
		// subdomain, unlike the real service's map tiles.
		StubServer.send(ex, 200, "image/" + format,
				StubServer.image(Integer.parseInt(cfg.getProperty("tileSize")), format));
	}
}
