/*
 * Fetches a geoprocessing task description as a GPTaskInfo from the task URL and credentials, once
 * non-null parameters are supplied.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

final class GPTaskInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	private GPTaskInfoTask(GeoprocessBaseTask taskParameters,
			String serviceUrl, UserCredentials credentials) {
		super(taskParameters, serviceUrl, credentials, null);
		if (taskParameters == null) {
			throw new EsriServiceException(
					"The get GP task info task requires input parameters");
		} else if (taskParameters.isSecure()) {
			// Only secure parameters are set here again; otherwise the value given to the
			// superclass stays, and fetchTaskInfo does not read it.
			this.setParameters(taskParameters);
		}
	}

	private GPTaskInfo fetchTaskInfo() throws Exception {
		return GPTaskInfo.fetch(this.serviceUrl, this.credentials);
	}

	@Override
	public final Object execute() throws Exception {
		return this.fetchTaskInfo();
	}
}
