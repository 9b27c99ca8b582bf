package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/**
 * <p>
 * Abstract class of ArcGIS geoprocessing service , don't use it directly.
 * </p>
 */
abstract class GPBaseTask<T> extends ServiceTask<T> {
	
	private static final long serialVersionUID = 1L;
	protected GPMessage[] messages;

	/**
	 * Reads under this object's lock. The field itself is protected, so subclasses can reach it
	 * without this accessor.
	 */
	private synchronized GPMessage[] getMessages() {
		return messages;
	}

	/**
	 * constructor.
	 * 
	 * @param parameters
	 *            the parameters for task.
	 * @param serviceUrl
	 *            Geoprocessing service url.
	 * @param credentials
	 *            the credentials to access service.
	 */
	public GPBaseTask(GPTaskParams parameters, String serviceUrl,
			UserCredentials credentials) {
		this(parameters, serviceUrl, credentials, null);
	}

	/**
	 * constructor.
	 * 
	 * @param parameters
	 *            the parameters for task.
	 * @param serviceUrl
	 *            Geoprocessing service url.
	 * @param credentials
	 * 			  the credentials to access service.
	 * @param taskListener
	 *            the call back listener
	 */
	public GPBaseTask(GPTaskParams parameters, String serviceUrl,
			UserCredentials credentials, TaskListener<T> taskListener) {
		// The superclass is built before the checks, so bad parameters still fail construction
		// with an EsriServiceException.
		super(parameters, serviceUrl, credentials, taskListener);
		// Null parameters and an empty parameter list are both rejected, each with its own
		// message. isSecure is false only for a null or empty list.
		if (parameters == null) {
			throw new EsriServiceException(
					"The geoprocess task requires input parameters");
		} else if (!parameters.isSecure()) {
			throw new EsriServiceException(
					"The geoprocess task parameter validation fails");
		}

	}

	private GPTaskInfo getTaskInfo() {
		return null;
	}

	private ServiceInfo getServiceInfo() {
		return null;
	}

}
