package com.esri.core.portal;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Parameters used to run a query operation.
 * 
 */
public class PortalQueryParams {

	/**
	 * A set of constants for the sort order of the query.
	 * 
	 */
	public enum PortalQuerySortOrder {
		/**
		 * Sorts the results in ascending order.
		 */
		ASCENDING {
			// The string form is sent as the sortOrder request value by generateRequestParams, so
			// it must stay "asc"; name() still returns ASCENDING.
			@Override
			public final String toString() {
				return "asc";
			}
		},
		/**
		 * Sorts the results in descending order.
		 */
		DESCENDING {
			// Sent as "desc" in the request; changing this string changes what the server
			// receives.
			@Override
			public final String toString() {
				return "desc";
			}
		};
	}

	// members
	String query;
	String sortField;
	/**
	 * Defaults are ascending order, start index 1 and limit 10. A default-constructed object has a
	 * null query, so generateRequestParams omits "q".
	 */
	PortalQuerySortOrder sortOrder = PortalQuerySortOrder.ASCENDING;
	int startIndex = 1;
	int limit = 10;

	/**
	 * Constructs a default query parameters object.
	 */
	public PortalQueryParams() {
	}

	/**
	 * Constructs and initialized a new query parameters object with the
	 * specified query.
	 * 
	 * @param query
	 *            the query to be executed.
	 */
	public PortalQueryParams(String query) {
		// Runs setQuery, so a null or empty query is replaced by the default catch-all query
		// rather than left null.
		this();
		setQuery(query);
	}

	/**
	 * Constructs and initialized a new query parameters object with the
	 * specified query and limit.
	 * 
	 * @param query
	 *            the query to be executed.
	 * @param limit
	 *            the maximum number of entities to return per request.
	 */
	public PortalQueryParams(String query, int limit) {
		this(query);
		// Set after this(query) so it is kept. The value is not checked, so a zero or negative
		// limit goes into the request unchanged.
		this.limit = limit;
	}

	/**
	 * Calculates and returns {@link PortalQueryParams} for the next page based
	 * on the provided next start value. If the next start value is less than
	 * zero, no more pages are available and <code>null</code> is returned.
	 * 
	 * @param nextStart
	 *            the start index for the next page.
	 * @return the query params for fetching the next page.
	 */
	public PortalQueryParams withNextStart(int nextStart) {
		// Returns a new object with query, limit and sort settings copied and only the start
		// changed; this object is not modified. A nextStart of 0 is accepted, while -1 yields null
		// and ends paging.
		PortalQueryParams params = null;
		if (nextStart >= 0) {
			params = new PortalQueryParams();
			params.query = query;
			params.limit = limit;
			params.sortField = sortField;
			params.sortOrder = sortOrder;
			params.startIndex = nextStart;
		}
		return params;
	}

	/**
	 * Sets a query which will return items that are in the specified
	 * {@link PortalGroup}.
	 * 
	 * @param groupId
	 *            the unique id of the {@link PortalGroup}.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setQueryForItemsInGroup(String groupId) {
		// Passes no item type and no search text, so the result is group:<id>. A null or empty id
		// falls through to the default query.
		return setQuery(null, groupId, null);
	}

	/**
	 * Sets a query which will return groups filtered by owner and title.
	 * 
	 * @param owner
	 *            the owner to filter by. May be empty string or null.
	 * @param title
	 *            the title to filter by. May be empty string or null.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setQueryForGroups(String owner, String title) {
		// Values are wrapped in double quotes without escaping. With both given the result is
		// owner:"x" AND title:"y". With neither, the existing query is left as it was, not
		// cleared.
		StringBuilder b = new StringBuilder();

		if (owner != null && !"".equals(owner))
			b.append("owner:\"").append(owner).append("\"");
		if (title != null && !"".equals(title)) {
			if (b.length() > 0)
				b.append(" AND ");
			b.append("title:\"").append(title).append("\"");
		}
		if (b.length() > 0)
			this.query = b.toString();

		return this;
	}

	/**
	 * Sets a query which can be used to search for portal items and consists of
	 * a {@link PortalItemType}, {@link PortalGroup} id, and/or search query.
	 * 
	 * @param itemType
	 *            the {@link PortalItemType} for the query.
	 * @param groupId
	 *            the unique id of the {@link PortalGroup}.
	 * @param searchQuery
	 *            the search string.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setQuery(PortalItemType itemType, String groupId,
			String searchQuery) {
		// Clauses are joined with AND in the fixed order type, group, search. For example, no
		// type, group "g1" and search "parks" give group:g1 AND parks; the group id is not quoted.
		StringBuilder b = new StringBuilder();

		if (itemType != null) {
			// For these two types the type is required (+) and the named related type is excluded
			// (-). Every other type becomes a plain type clause.
			if (itemType.equals(PortalItemType.WebMap)) {
				b.append("+type:\"").append(itemType.toString())
						.append("\" -type:\"")
						.append(PortalItemType.WebMappingApplication)
						.append("\"");
			} else if (itemType.equals(PortalItemType.FeatureCollection)) {
				b.append("+type:\"").append(itemType.toString())
						.append("\" -type:\"")
						.append(PortalItemType.FeatureCollectionTemplate)
						.append("\"");
			} else {
				b.append("type:\"").append(itemType.toString()).append("\"");
			}
		}
		if (groupId != null && !"".equals(groupId)) {
			if (b.length() > 0)
				b.append(" AND ");
			b.append("group:").append(groupId);
		}
		if (searchQuery != null && !"".equals(searchQuery)) {
			if (b.length() > 0)
				b.append(" AND ");
			b.append(searchQuery);
		}
		// With no filter at all, a default query is built from the current clock. Two otherwise
		// identical calls therefore usually produce different query strings and unequal params.
		if (b.length() <= 0) {
			b.append("uploaded: [0000000000000000000 TO 000000"
					+ System.currentTimeMillis()
					+ "000] -type:\"Code Attachment\" -type:\"Service Definition\" "
					+ "-type:\"Featured Items\" -type:\"Symbol Set\" -type:\"Color Set\" -type:\"Feature Collection\"");
		}

		// Every backslash-quote pair in the whole string is turned into a plain quote, including
		// any in caller search text.
		if (b.length() > 0)
			this.query = b.toString().replace("\\\"", "\"");

		return this;
	}

	/**
	 * Sets a query which will return the specific portal item.
	 * 
	 * @param id
	 *            the unique id of the portal item.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setQueryForItemWithId(String id) {
		// A null or empty id leaves any previous query in place.
		StringBuilder b = new StringBuilder();

		if (id != null && !"".equals(id))
			b.append("id:").append(id);

		if (b.length() > 0)
			this.query = b.toString();

		return this;
	}

	/**
	 * Generates and returns a parameter collection ready to be used in a
	 * request.
	 * 
	 * @return a key/value parameter pair collection.
	 */
	public HashMap<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so parameters come out as q, sortOrder, num, start,
		// sortField. "q" is dropped when null or empty. sortField is dropped only when null, so an
		// empty one is still sent.
		HashMap<String, String> params = new LinkedHashMap<String, String>();

		if (query != null && !"".equals(query))
			params.put("q", query);
		params.put("sortOrder", sortOrder.toString());
		params.put("num", String.valueOf(limit));
		params.put("start", String.valueOf(startIndex));
		if (sortField != null) {
			params.put("sortField", sortField);
		}

		return params;
	}

	/**
	 * Returns the query string.
	 * 
	 * @return the query string.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets the query string.
	 * 
	 * @param query
	 *            the query string.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setQuery(String query) {
		// This is not a plain setter. Null or empty input produces the default query, and escaped
		// quotes are unescaped.
		return setQuery(null, null, query);
	}

	/**
	 * Returns the sort field to use for sorting results.
	 * 
	 * @return the sort field string.
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * Sets the item field to use for sorting results.
	 * 
	 * @param sortField
	 *            the sort field for the query
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setSortField(String sortField) {
		this.sortField = sortField;

		return this;
	}

	/**
	 * Returns the sort order for the results.
	 * 
	 * @return the sort order
	 */
	public PortalQuerySortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sets the order to sort the results by - ascending or descending.
	 * 
	 * @param sortOrder
	 *            ascending or descending
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setSortOrder(PortalQuerySortOrder sortOrder) {
		this.sortOrder = sortOrder;

		return this;
	}

	/**
	 * Returns the index at which to start the next set of results.
	 * 
	 * @return the index at which to start the next set of results.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Sets the index at which to start the next set of results (paging).
	 * 
	 * @param startIndex
	 *            the index at which to start the next set of results.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setStartIndex(int startIndex) {
		this.startIndex = startIndex;

		return this;
	}

	/**
	 * Returns the maximum number of entities the next set of results can
	 * contain.
	 * 
	 * @return the maximum number of entities the next set of results can
	 *         contain.
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the maximum number of entities the next set of results can contain.
	 * 
	 * @param limit
	 *            the maximum number of entities the next set of results can
	 *            contain.
	 * @return the query parameters instance.
	 */
	public PortalQueryParams setLimit(int limit) {
		this.limit = limit;

		return this;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals. The object is mutable, so changing a field after
		// using it as a hash key strands the entry.
		final int prime = 31;
		int result = 1;
		result = prime * result + limit;
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortOrder != null) ? sortOrder.hashCode() : 0);
		result = prime * result + startIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PortalQueryParams)) {
			return false;
		}
		PortalQueryParams other = (PortalQueryParams) obj;
		if (limit != other.limit) {
			return false;
		}
		if (query == null) {
			if (other.query != null) {
				return false;
			}
		} else if (!query.equals(other.query)) {
			return false;
		}
		if (sortField == null) {
			if (other.sortField != null) {
				return false;
			}
		} else if (!sortField.equals(other.sortField)) {
			return false;
		}
		// Enum constants are singletons, so reference comparison is enough here.
		if (sortOrder != other.sortOrder) {
			return false;
		}
		if (startIndex != other.startIndex) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PortalQueryParams [query=" + query + ", sortField="
				+ sortField + ", sortOrder=" + sortOrder + ", startIndex="
				+ startIndex + ", limit=" + limit + "]";
	}
}
