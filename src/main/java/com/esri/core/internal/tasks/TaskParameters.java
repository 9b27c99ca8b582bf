package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * Parameters of a service task.
 */
public abstract class TaskParameters implements Serializable {

	/**
	 * Kept fixed so serialized parameters stay readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Gets a map of all sub-parameters.
	 */
	public abstract Map<String, String> getParameters() throws Exception;

	public abstract boolean isSecure();
}
