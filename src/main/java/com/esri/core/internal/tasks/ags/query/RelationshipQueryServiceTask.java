/*
 * Sends the task's parameters to the service's queryRelatedRecords endpoint and turns each related
 * record group of the answer into its own feature set. Every group becomes a small JSON object
 * that borrows the answer's shared fields and spatial reference and takes the group's records as
 * its features. FeatureSet.fromJson then reads that object with each feature's symbol.
 */
package com.esri.core.internal.tasks.ags.query;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.node.ObjectNode;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

/**
 * Queries the records related to features ({url}/queryRelatedRecords): one feature set per
 * feature that has related records, keyed by that feature's object id.
 */
public class RelationshipQueryServiceTask extends ServiceTask<Map<Integer, FeatureSet>> {
	private static final long serialVersionUID = 1L;

	public RelationshipQueryServiceTask(RelationshipQueryParameters params, String url,
			UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public Map<Integer, FeatureSet> execute() throws Exception {
		JsonNode answer = JsonUtils.parseNode(JsonRequest.execute(serviceUrl + "/queryRelatedRecords",
				parameters.getParameters(), createSecurityHandler()));
		// Insertion order keeps the groups in the order the answer lists them; an answer without
		// relatedRecordGroups gives an empty map.
		Map<Integer, FeatureSet> result = new LinkedHashMap<Integer, FeatureSet>();
		for (JsonNode group : answer.path("relatedRecordGroups")) {
			// Each group is read as a feature set carrying the answer's fields and spatial reference.
			ObjectNode set = ((ObjectNode) answer).objectNode();
			for (String key : new String[] { "geometryType", "spatialReference", "fields" })
				if (answer.has(key))
					set.put(key, answer.get(key));
			set.put("features", group.path("relatedRecords"));
			// The tree is written out to text and parsed again because FeatureSet.fromJson reads
			// from a streaming parser, not from a tree.
			JsonParser parser = JsonUtils.parserFromString(set.toString());
			// A repeated objectId replaces the earlier group's set, and a group without an
			// objectId is stored under 0.
			result.put(group.path("objectId").asInt(), FeatureSet.fromJson(parser, true));
		}
		return result;
	}
}
