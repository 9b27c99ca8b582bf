/*
 * Stand-in for the tiled basemap map service (the app's logica_basemap_url): the service
 * description (GET <service>?f=json) with World Mercator (3395) tiling over Finland's extent and
 * levels 0..17, and one generated image per tile (GET <service>/tile/<level>/<row>/<col>). Each
 * tile is drawn from the outline of Finland in stubs/data/basemap, land over sea.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class TileHandler implements HttpHandler {
	/** The path of the basemap service, as the app's string logica_basemap_url names it. */
	public static final String PATH = "/vr/basemap/MapServer";
	/** "level/row/col" of every tile asked for, in order (for tests). */
	public static final List<String> REQUESTED = new CopyOnWriteArrayList<String>();

	private static final double A = 6378137.0;
	private static final double E = 0.0818191908426215;

	private final Properties svc = load(new File(StubServer.DATA, "basemap/service.properties"));
	private final double[][] outline = readOutline();
	private final double[][] outline3395 = project(outline, true);

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String rest = ex.getRequestURI().getPath().substring(PATH.length());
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
		double res = num("resolution0") / n;
		int size = (int) num("tileSize");
		double x0 = num("originX") + col * size * res, y0 = num("originY") - row * size * res;
		StubServer.send(ex, 200, "image/png", render(outline3395, x0, y0, res, size, 0x9ec9e2, 0xe8e0c8, "png"));
	}

	private String serviceJson() {
		double[] b = bounds(outline3395);
		String extent = String.format(Locale.ROOT,
				"{\"xmin\":%.3f,\"ymin\":%.3f,\"xmax\":%.3f,\"ymax\":%.3f,\"spatialReference\":{\"wkid\":%s}}",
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

	/** The outline of Finland as lon/lat pairs. */
	static double[][] readOutline() {
		List<double[]> pts = new ArrayList<double[]>();
		try {
			for (String line : Files.readAllLines(new File(StubServer.DATA, "basemap/finland.txt").toPath())) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.trim().split("\\s+");
				pts.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) });
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return pts.toArray(new double[0][]);
	}

	/** Lon/lat to World Mercator on the ellipsoid (3395) or on the sphere (3857). */
	static double[][] project(double[][] lonLat, boolean ellipsoid) {
		double[][] out = new double[lonLat.length][];
		for (int i = 0; i < lonLat.length; i++) {
			double phi = Math.toRadians(lonLat[i][1]);
			double y = Math.log(Math.tan(Math.PI / 4 + phi / 2));
			if (ellipsoid) {
				double es = E * Math.sin(phi);
				y += E / 2 * Math.log((1 - es) / (1 + es));
			}
			out[i] = new double[] { A * Math.toRadians(lonLat[i][0]), A * y };
		}
		return out;
	}

	static double[] bounds(double[][] ring) {
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] p : ring) {
			b[0] = Math.min(b[0], p[0]);
			b[1] = Math.min(b[1], p[1]);
			b[2] = Math.max(b[2], p[0]);
			b[3] = Math.max(b[3], p[1]);
		}
		return b;
	}

	/**
	 * Draws the tile whose upper left corner is (x0, y0) at res map units per pixel: land inside
	 * the ring, sea outside, a darker frame on the tile's edges.
	 */
	static byte[] render(double[][] ring, double x0, double y0, double res, int size, int sea, int land,
			String format) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int py = 0; py < size; py++) {
			double y = y0 - (py + 0.5) * res;
			for (int px = 0; px < size; px++) {
				double x = x0 + (px + 0.5) * res;
				int c = inside(ring, x, y) ? land : sea;
				if (px == 0 || py == 0)
					c = (c >> 1) & 0x7f7f7f;
				img.setRGB(px, py, c);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static boolean inside(double[][] ring, double x, double y) {
		boolean in = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			if ((ring[i][1] > y) != (ring[j][1] > y)
					&& x < (ring[j][0] - ring[i][0]) * (y - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0])
				in = !in;
		}
		return in;
	}
}
