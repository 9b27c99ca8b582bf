/*
 * Collects the values of a geoprocessing job's parameters as GPParameter objects. The inherited
 * submitTask(true) yields a job resource. For each name in the params' input and output name
 * arrays, a separate ResultTask is built over that job with this task's URL and credentials and
 * run on the calling thread. The false or true flag in each ResultRequest marks the name as an
 * input or an output, and all results come back in one array with the inputs first.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

final class GPParameterTask extends JobTask<GPParameter[]> {

	private static final long serialVersionUID = 1L;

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
	private GPParameterTask(GPTaskParams parameters, String serviceUrl,
			UserCredentials credentials) {
		super(parameters, serviceUrl, credentials);
	}

	private GPParameterTask(GPTaskParams parameters, String serviceUrl,
			UserCredentials credentials,
			TaskListener<GPParameter[]> taskListener) {
		super(parameters, serviceUrl, credentials, taskListener);
	}

	@Override
	public final GPParameter[] execute() throws Exception {
		// The job resource is obtained once and shared by every ResultTask below.
		GPJobResource gpJobResource = this.submitTask(true);
		GPTaskParams gpTaskParams = (GPTaskParams) this.getParameters();

		ArrayList<GPParameter> gpParams = new ArrayList<GPParameter>();
		String[] inNames = gpTaskParams.getInputNames();
		String[] outNames = gpTaskParams.getOutputNames();
		// A null name array is skipped, so if both are null the result is an empty array; if any
		// ResultTask throws, the exception propagates and the results gathered so far are dropped.
		if (inNames != null) {
			for (String inName : inNames) {
				ResultTask resultTask = new ResultTask(new ResultRequest(
						gpJobResource, inName, false), this.serviceUrl,
						this.credentials);
				gpParams.add(resultTask.execute());
			}
		}

		if (outNames != null) {
			for (String outName : outNames) {
				ResultTask resultTask = new ResultTask(new ResultRequest(
						gpJobResource, outName, true), this.serviceUrl,
						this.credentials);
				gpParams.add(resultTask.execute());
			}
		}
		// Order follows the arrays: inputs {"a"} and outputs {"b","c"} give results for a, b, c in
		// that sequence.
		return gpParams.toArray(new GPParameter[0]);
	}

	/**
	 * Builds the same input-then-output list as execute, through the same steps.
	 */
	private GPParameter[] loadParameters() throws Exception {
		GPJobResource gpJobResource = this.submitTask(true);
		GPTaskParams gpTaskParams = (GPTaskParams) this.getParameters();

		ArrayList<GPParameter> gpParams = new ArrayList<GPParameter>();
		String[] inNames = gpTaskParams.getInputNames();
		String[] outNames = gpTaskParams.getOutputNames();
		if (inNames != null) {
			for (String inName : inNames) {
				ResultTask resultTask = new ResultTask(new ResultRequest(
						gpJobResource, inName, false), this.serviceUrl,
						this.credentials);
				gpParams.add(resultTask.execute());
			}
		}

		if (outNames != null) {
			for (String outName : outNames) {
				ResultTask resultTask = new ResultTask(new ResultRequest(
						gpJobResource, outName, true), this.serviceUrl,
						this.credentials);
				gpParams.add(resultTask.execute());
			}
		}
		return gpParams.toArray(new GPParameter[0]);
	}

	/**
	 * Fetches one named output result of the given job; loadInputParameter below differs only in
	 * passing false.
	 */
	private GPParameter loadOutputParameter(GPJobResource job,
			String parameterName) throws Exception {
		ResultTask resultTask = new ResultTask(new ResultRequest(job,
				parameterName, true), this.serviceUrl, this.credentials);

		return resultTask.execute();
	}

	private GPParameter loadInputParameter(GPJobResource job,
			String parameterName) throws Exception {
		ResultTask resultTask = new ResultTask(new ResultRequest(job,
				parameterName, false), this.serviceUrl, this.credentials);

		return resultTask.execute();
	}

}
