/*
 * Stand-in for the tiled basemap map service (the app's logica_basemap_url): the service
 * description (GET <service>?f=json) with World Mercator (3395) tiling over Finland's extent and
 * levels 0..17, and one plain image per tile (GET <service>/tile/<level>/<row>/<col>).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TileHandler implements HttpHandler {
	/** The path of the basemap service, as the app's string logica_basemap_url names it. */
	public static final String PATH = "/vr/basemap/MapServer";
	/** "level/row/col" of every tile asked for, in order (for tests). */
	public static final List<String> REQUESTED = new CopyOnWriteArrayList<String>();

	private final Properties svc = load(new File(StubServer.DATA, "basemap/service.properties"));

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String rest = ex.getRequestURI().getPath().substring(PATH.length());
		// The f parameter is not read, so the JSON description comes back for any query, whereas
		// an ArcGIS REST map service answers without f=json with an HTML page.
		if (rest.isEmpty() || rest.equals("/")) {
			StubServer.send(ex, "application/json", serviceJson());
			return;
		}
		String[] p = rest.split("/");
		if (p.length != 5 || !p[1].equals("tile")) {
			StubServer.send(ex, 404, "text/plain", "no such resource".getBytes());
			return;
		}
		int level = Integer.parseInt(p[2]), row = Integer.parseInt(p[3]), col = Integer.parseInt(p[4]);
		REQUESTED.add(level + "/" + row + "/" + col);
		int n = 1 << Math.min(level, 30);
		if (level < 0 || level >= num("lods") || row < 0 || col < 0 || row >= n || col >= n) {
			StubServer.send(ex, 404, "text/plain", "tile not found".getBytes());
			return;
		}
		// Every tile inside the levels and the 2^level grid is the same plain image of tileSize
		// pixels, not the map imagery that a cached ArcGIS map service serves.
		StubServer.send(ex, 200, "image/png", StubServer.image((int) num("tileSize"), "png"));
	}

	private String serviceJson() {
		String[] b = svc.getProperty("extent").split(",");
		String extent = String.format(
				"{\"xmin\":%s,\"ymin\":%s,\"xmax\":%s,\"ymax\":%s,\"spatialReference\":{\"wkid\":%s}}",
				b[0], b[1], b[2], b[3], svc.getProperty("wkid"));
		StringBuilder lods = new StringBuilder();
		double dpi = num("dpi");
		for (int l = 0; l < num("lods"); l++) {
			double res = num("resolution0") / (1 << l);
			lods.append(l == 0 ? "" : ",").append(String.format(Locale.ROOT,
					"{\"level\":%d,\"resolution\":%s,\"scale\":%s}", l, res, res * dpi / 0.0254));
		}
		StringBuilder layers = new StringBuilder();
		for (int i = 0; svc.getProperty("layer." + i) != null; i++) {
			String[] f = svc.getProperty("layer." + i).split(",");
			StringBuilder subs = new StringBuilder();
			for (int j = 0; svc.getProperty("layer." + j) != null; j++)
				if (svc.getProperty("layer." + j).split(",")[2].equals(f[0]))
					subs.append(subs.length() == 0 ? "" : ",").append(j);
			layers.append(i == 0 ? "" : ",").append(String.format(
					"{\"id\":%s,\"name\":\"%s\",\"parentLayerId\":%s,\"defaultVisibility\":%s,\"subLayerIds\":%s}",
					f[0], f[1], f[2], f[3], subs.length() == 0 ? "null" : "[" + subs + "]"));
		}
		return String.format(Locale.ROOT, "{\"mapName\":\"%s\",\"capabilities\":\"%s\",\"singleFusedMapCache\":true,"
				+ "\"spatialReference\":{\"wkid\":%s},\"layers\":[%s],"
				+ "\"tileInfo\":{\"rows\":%d,\"cols\":%d,\"dpi\":%d,\"format\":\"PNG\","
				+ "\"origin\":{\"x\":%s,\"y\":%s},\"spatialReference\":{\"wkid\":%s},\"lods\":[%s]},"
				+ "\"initialExtent\":%s,\"fullExtent\":%s,\"units\":\"esriMeters\"}",
				svc.getProperty("mapName"), svc.getProperty("capabilities"), svc.getProperty("wkid"), layers,
				(int) num("tileSize"), (int) num("tileSize"), (int) dpi, svc.getProperty("originX"),
				svc.getProperty("originY"), svc.getProperty("wkid"), lods, extent, extent);
	}

	private double num(String key) {
		return Double.parseDouble(svc.getProperty(key));
	}

	static Properties load(File f) {
		Properties p = new Properties();
		try (Reader r = new FileReader(f)) {
			p.load(r);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}
}
