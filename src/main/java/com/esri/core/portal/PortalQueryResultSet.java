package com.esri.core.portal;

import java.util.List;

/**
 * A data structure for storing the results of a query operation.
 * 
 * @param <T>
 *            The type of object contained in the result set.
 */
public class PortalQueryResultSet<T> {

	// members
	PortalQueryParams queryParams;
	/**
	 * May be null; withNextStart returns null when given a negative start.
	 */
	PortalQueryParams nextQueryParams;
	int totalResults;
	List<T> results;

	/**
	 * Constructs and initialized a new result set object containing information
	 * about paging into the result set, the total number of results, and the
	 * result set itself.
	 * 
	 * @param queryParams
	 *            the query params that were used in this request.
	 * @param nextQueryParams
	 *            the query params that should be used to fetch the next set of
	 *            items.
	 * @param totalResults
	 *            the total number of results from the query.
	 * @param results
	 *            a list of the resulting items.
	 */
	public PortalQueryResultSet(PortalQueryParams queryParams,
			PortalQueryParams nextQueryParams, int totalResults, List<T> results) {
		// No argument is validated; null values are accepted and handled by equals and hashCode.
		this.queryParams = queryParams;
		this.nextQueryParams = nextQueryParams;
		this.totalResults = totalResults;
		// The list reference is kept, not copied. Later changes to the caller's list show through
		// the getter, equals and hashCode.
		this.results = results;
	}

	/**
	 * Returns the query parameters that were used in this request.
	 * 
	 * @return the query parameters that were used in this request.
	 */
	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	private void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	/**
	 * Returns the query params that should be used to fetch the next set of
	 * items.
	 * 
	 * @return the next query param set to use to request another page of
	 *         results.
	 */
	public PortalQueryParams getNextQueryParams() {
		return nextQueryParams;
	}

	private void setNextQueryParams(PortalQueryParams nextQueryParams) {
		this.nextQueryParams = nextQueryParams;
	}

	/**
	 * Returns the total number of results in the search.
	 * 
	 * @return the total number of results in the search.
	 */
	public int getTotalResults() {
		return totalResults;
	}

	private void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * Returns a list of the resulting items.
	 * 
	 * @return a list of the resulting items.
	 */
	public List<T> getResults() {
		return results;
	}

	private void setResults(List<T> results) {
		this.results = results;
	}

	@Override
	public int hashCode() {
		// Covers the same four fields as equals and delegates to PortalQueryParams and List
		// hashing, so equal sets hash alike.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((nextQueryParams == null) ? 0 : nextQueryParams.hashCode());
		result = prime * result
				+ ((queryParams == null) ? 0 : queryParams.hashCode());
		result = prime * result + ((results != null) ? results.hashCode() : 0);
		result = prime * result + totalResults;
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
		// The type argument is erased, so sets with different element types but equal fields
		// compare equal.
		if (!(obj instanceof PortalQueryResultSet)) {
			return false;
		}
		PortalQueryResultSet<?> other = (PortalQueryResultSet<?>) obj;
		if (nextQueryParams == null) {
			if (other.nextQueryParams != null) {
				return false;
			}
		} else if (!nextQueryParams.equals(other.nextQueryParams)) {
			return false;
		}
		if (queryParams == null) {
			if (other.queryParams != null) {
				return false;
			}
		} else if (!queryParams.equals(other.queryParams)) {
			return false;
		}
		if (results == null) {
			if (other.results != null) {
				return false;
			}
		} else if (!results.equals(other.results)) {
			return false;
		}
		if (totalResults != other.totalResults) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PortalQueryResultSet [queryParams=" + queryParams
				+ ", nextQueryParams=" + nextQueryParams + ", totalResults="
				+ totalResults + ", results=" + results + "]";
	}
}
