/*
 * Stand-in for a plain REST service of the library's own requests (JsonRequest, SecurityHandler):
 * /echo/params answers with the parameters it received and the HTTP method; any other path
 * answers, as such services do, with a JSON error object naming the path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;

public final class EchoHandler implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String path = ex.getRequestURI().getPath();
		if (path.equals("/echo/params")) {
			answer.put("method", ex.getRequestMethod());
			answer.put("params", StubServer.params(ex));
		} else {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", 404);
			error.put("message", "No service at " + path);
			answer.put("error", error);
		}
		StubServer.send(ex, "application/json", JSON.writeValueAsString(answer));
	}
}
