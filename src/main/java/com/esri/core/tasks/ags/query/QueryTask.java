package com.esri.core.tasks.ags.query;

import com.esri.core.internal.tasks.ags.query.QueryParameters;
import com.esri.core.internal.tasks.ags.query.QueryServiceTask;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryParameters;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryServiceTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import java.util.Map;

/**
 * Task to execute query on ArcGIS Server REST service to select features
 * based on attributes and/or geometry.
 * 
 */
public class QueryTask {
    /**
     * Package-private fields. credentials stays null when the one-argument constructor is used.
     */
    String url;
    UserCredentials credentials;

    /**
     * Creates query task to execute query on ArcGIS Server REST service to
     * select features based on attributes and/or geometry.
     * 
     * @param url String. Map service or feature layer url.
     */
    public QueryTask(String url) {
		this.url = url;
    }

	/**
	 * Creates query task to execute query on ArcGIS Server REST service to
	 * select features based on attributes and/or geometry.
	 * 
	 * @param url
	 *            String. Map service or feature layer url.
	 * @param credentials
	 *            See {@link UserCredentials} for more information.
	 *            
	 * @throws EsriSecurityException if copying the credentials fails
	 */
	public QueryTask(String url, UserCredentials credentials)
			throws EsriSecurityException {
		this.url = url;
		// Keeps a copy, so later changes to the caller's credentials do not reach this task. A
		// null argument means no credentials. The copy can throw EsriSecurityException.
		this.credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Executes query to select features based on attributes. It will block the
	 * current thread.
	 * 
	 * @param query
	 *            query parameters.
	 * @return query result is a feature set.
	 */
	public FeatureSet execute(Query query) throws Exception {
		// A null query throws NullPointerException. Each call builds a fresh service task, so one
		// QueryTask can run many queries.
		QueryParameters params = query.getParams();
		return new QueryServiceTask(params, this.url, this.credentials).execute();
	}

	/**
	 * Executes query to select features based on attributes and/or geometry. It
	 * will block the current thread.
	 * 
	 * @param query
	 *            query parameters.
	 * @return query result is a map with (relationship id, feature set) pair.
	 */
	public Map<Integer, FeatureSet> executeRelationshipQuery(
			RelationshipQuery query) throws Exception {
		// Each call builds a fresh service task with the same URL and credentials. The result map
		// is keyed by relationship id.
		RelationshipQueryParameters params = query.getParams();
		return new RelationshipQueryServiceTask(params, this.url, this.credentials).execute();
	}

}
