/*
 * Collects the parameters that every portal task sends, and carries the Portal that parsed answers
 * are bound to through PortalTask.getPortal(). getParameters builds a fresh ordered map on each
 * call, so the setters can change the request between calls.
 */
package com.esri.core.internal.service.portal;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request to a portal: f=json, and a search's query and paging or an item
 * relationship when set. It keeps the portal that the answer's objects belong to.
 */
public class PortalRequest extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is transient, like queryParams, so only the relationship settings survive Java
	 * serialization; a deserialized request has a null portal and null query parameters.
	 */
	private final transient Portal portal;
	private transient PortalQueryParams queryParams;
	private PortalRelationshipType relationshipType;
	private PortalRelationshipDirection relationshipDirection;

	public PortalRequest(Portal portal) {
		this.portal = portal;
	}

	public Portal getPortal() {
		return portal;
	}

	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	public void setRelationshipType(PortalRelationshipType relationshipType) {
		this.relationshipType = relationshipType;
	}

	public void setRelationshipDirection(
			PortalRelationshipDirection relationshipDirection) {
		this.relationshipDirection = relationshipDirection;
	}

	@Override
	public Map<String, String> getParameters() {
		// The LinkedHashMap keeps insertion order: "f" comes first, then the query's own
		// parameters, then the relationship settings. A later key with the same name replaces the
		// earlier value.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		if (queryParams != null)
			params.putAll(queryParams.generateRequestParams());
		// Enum values are sent by toString; for example, a set direction becomes "direction"
		// mapped to that string. Unset values are left out.
		if (relationshipType != null)
			params.put("relationshipType", relationshipType.toString());
		if (relationshipDirection != null)
			params.put("direction", relationshipDirection.toString());
		return params;
	}

	@Override
	public boolean isSecure() {
		return true;
	}
}
