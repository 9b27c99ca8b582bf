/*
 * Reads a user's content answer into items and folders. It walks the top-level object field by
 * field, starting after PortalTask.request() has left the parser on its opening brace. Only the
 * "items" and "folders" arrays are kept and every other field is skipped.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches the items and folders of a user's content: sharing/rest/content/users/&lt;name&gt;[/&lt;folder&gt;].
 */
public class FetchUserContentTask extends PortalTask<PortalUserContent> {

	private static final long serialVersionUID = 1L;

	public FetchUserContentTask(PortalRequest request, String url,
			UserCredentials credentials,
			TaskListener<PortalUserContent> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public PortalUserContent execute() throws Exception {
		JsonParser parser = request();
		List<PortalItem> items = new ArrayList<PortalItem>();
		List<PortalFolder> folders = new ArrayList<PortalFolder>();
		// The loop ends at the first token that is not a field name, which is the closing brace of
		// the top-level object.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("items".equals(name)
					&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					items.add(PortalItem.fromJson(parser, getPortal()));
			} else if ("folders".equals(name)
					&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					folders.add(PortalFolder.fromJson(parser));
			} else {
				// Any other field, or items or folders not given as an array, is skipped whole:
				// skipChildren passes over a nested object or array and leaves a scalar where it
				// is.
				parser.skipChildren();
			}
		}
		return new PortalUserContent(items, folders);
	}
}
