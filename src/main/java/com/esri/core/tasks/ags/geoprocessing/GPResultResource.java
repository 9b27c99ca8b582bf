/*
 * Reads the output parameters and messages of a synchronous execution from the service's JSON.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The outcome of a synchronous execution: <code>{"results":[..],"messages":[..]}</code>.
 */
public class GPResultResource {

	private GPParameter[] outputParameters;
	private GPMessage[] messages;

	public GPParameter[] getOutputParameters() {
		return outputParameters;
	}

	/**
	 * The task's messages, or null.
	 */
	public GPMessage[] getMessages() {
		return messages;
	}

	static GPResultResource fromJson(JsonParser parser) throws Exception {
		JsonNode node = JsonUtils.parseNode(parser);
		GPResultResource result = new GPResultResource();
		JsonNode results = node.path("results");
		// A missing "results" gives an empty array. Each entry goes through createFromJson, so a
		// non-object entry leaves a null slot.
		result.outputParameters = new GPParameter[results.size()];
		for (int i = 0; i < results.size(); i++)
			result.outputParameters[i] = GPParameter.createFromJson(results.get(i).traverse());
		// Messages stay null when the field is missing.
		result.messages = GPMessage.fromJson(node.path("messages"));
		return result;
	}
}
