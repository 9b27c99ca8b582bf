/*
 * Reads the items related to an item from the answer's "relatedItems" array, as PortalItems bound
 * to the request's portal. The relationship type and direction travel as request parameters set on
 * the PortalRequest.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches the items related to an item: sharing/rest/content/items/&lt;id&gt;/relatedItems.
 */
public class RelatedItemsTask extends PortalTask<List<PortalItem>> {

	private static final long serialVersionUID = 1L;

	public RelatedItemsTask(PortalRequest request, String url,
			UserCredentials credentials, TaskListener<List<PortalItem>> listener) {
		super(request, url, credentials, listener);
	}

	@Override
	public List<PortalItem> execute() throws Exception {
		JsonParser parser = request();
		List<PortalItem> items = new ArrayList<PortalItem>();
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("relatedItems".equals(name)
					&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					items.add(PortalItem.fromJson(parser, getPortal()));
			} else {
				// Any other field, or relatedItems not given as an array, is skipped; an answer
				// without that array yields an empty list, not null.
				parser.skipChildren();
			}
		}
		return items;
	}
}
