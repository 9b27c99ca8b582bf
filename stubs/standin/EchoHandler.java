/*
 * Stand-in for a plain REST service of the library's own requests (JsonRequest, SecurityHandler):
 * it answers with the parameters it received and the HTTP method.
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
		answer.put("method", ex.getRequestMethod());
		answer.put("params", StubServer.params(ex));
		StubServer.send(ex, "application/json", JSON.writeValueAsString(answer));
	}
}
