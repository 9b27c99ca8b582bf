/*
 * Stand-in for the station image service: a generated PNG per station code of
 * stubs/data/app/stations.json, its colour computed from the code. An unknown code gives 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class StationImageHandler implements HttpHandler {
	private static final int SIZE = 64;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String code = StubServer.params(ex).get("code");
		boolean known = false;
		for (JsonNode st : new ObjectMapper().readTree(new File(StubServer.DATA, "app/stations.json")))
			known |= st.get("code").asText().equals(code);
		if (!known) {
			StubServer.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour(code));
		g.fillRect(0, 0, SIZE, SIZE);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		StubServer.send(ex, 200, "image/png", out.toByteArray());
	}

	/** The image's colour: the code's hash as RGB. */
	public static Color colour(String code) {
		return new Color(code.hashCode() & 0xffffff);
	}
}
