package com.esri.core.internal.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTest {
	private static final String ECHO = StubServer.URL + "/echo/params";

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	private static JsonNode echo(Map<String, String> params, SecurityHandler handler) throws Exception {
		return JsonUtils.parseNode(JsonRequest.execute(ECHO, params, handler));
	}

	@Test
	public void sendsJsonFormatAndTheCredentialsToken() throws Exception {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserToken("t0k", "http://localhost/app");
		JsonNode answer = echo(Map.of("where", "name = 'Utrecht'"), SecurityHandler.create(ECHO, credentials));
		assertEquals("GET", answer.get("method").getTextValue());
		assertEquals("json", answer.path("params").path("f").getTextValue());
		assertEquals("t0k", answer.path("params").path("token").getTextValue());
		assertEquals("name = 'Utrecht'", answer.path("params").path("where").getTextValue());

		assertNull(SecurityHandler.create(ECHO, null));
		assertFalse(echo(null, null).path("params").has("token"));
	}

	@Test
	public void longRequestsGoAsPostedForm() throws Exception {
		String ids = "1" + ",1".repeat(1500);
		JsonNode answer = echo(Map.of("objectIds", ids), null);
		assertEquals("POST", answer.get("method").getTextValue());
		assertEquals(ids, answer.path("params").path("objectIds").getTextValue());
	}
}
