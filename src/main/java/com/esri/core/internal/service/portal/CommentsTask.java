/*
 * Fetches an item's comments by walking the answer's top-level members. It collects each element
 * of the comments array into a list and skips every other member whole.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches an item's comments: sharing/rest/content/items/&lt;id&gt;/comments.
 */
public class CommentsTask extends PortalTask<List<PortalItemComment>> {

	private static final long serialVersionUID = 1L;

	public CommentsTask(PortalRequest request, String url,
			UserCredentials credentials,
			TaskListener<List<PortalItemComment>> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public List<PortalItemComment> execute() throws Exception {
		JsonParser parser = request();
		List<PortalItemComment> comments = new ArrayList<PortalItemComment>();
		// The loop expects the parser to stand on the object's opening brace. It ends at the first
		// token that is not a field name, so an answer not shaped that way gives an empty list.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("comments".equals(name)
					&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// Each element is handed to fromJson on its first token. fromJson must consume
				// exactly one element, so that the next token is the next element or the array's
				// end.
				while (parser.nextToken() != JsonToken.END_ARRAY)
					comments.add(PortalItemComment.fromJson(parser));
			} else {
				// skipChildren passes over a nested object or array; on a scalar value it does
				// nothing.
				parser.skipChildren();
			}
		}
		return comments;
	}
}
