/*
 * Reads a job's id, status and messages from the service's JSON and maps status strings onto
 * JobStatus.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A submitted geoprocessing job: <code>{"jobId":..,"jobStatus":..,"messages":[..]}</code>.
 */
public class GPJobResource {

	/**
	 * The status of a job; each constant names the service's status string.
	 */
	public static enum JobStatus {
		newJob("esriJobNew"), submitted("esriJobSubmitted"), waiting("esriJobWaiting"), executing(
				"esriJobExecuting"), succeeded("esriJobSucceeded"), failed("esriJobFailed"), timedOut(
				"esriJobTimedOut"), cancelling("esriJobCancelling"), canceled("esriJobCancelled"), deleting(
				"esriJobDeleting"), deleted("esriJobDeleted");

		private final String text;

		private JobStatus(String text) {
			this.text = text;
		}

		/**
		 * Matches the exact service string, so an unknown or missing status throws rather than
		 * giving null. The constant canceled is matched by "esriJobCancelled".
		 */
		static JobStatus fromString(String s) {
			for (JobStatus status : values())
				if (status.text.equals(s))
					return status;
			throw new IllegalArgumentException("Unknown job status " + s);
		}
	}

	private String jobID;
	private JobStatus jobStatus;
	private GPMessage[] messages;

	public String getJobID() {
		return jobID;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	/**
	 * The job's messages so far, or null.
	 */
	public GPMessage[] getMessages() {
		return messages;
	}

	/**
	 * Parses the whole object before reading any field. Each field is read with path, which never
	 * returns null.
	 */
	static GPJobResource fromJson(JsonParser parser) throws Exception {
		JsonNode node = JsonUtils.parseNode(parser);
		GPJobResource job = new GPJobResource();
		// A missing "jobId" reads as null, and a missing "messages" gives null rather than an
		// empty array.
		job.jobID = node.path("jobId").getTextValue();
		job.jobStatus = JobStatus.fromString(node.path("jobStatus").getTextValue());
		job.messages = GPMessage.fromJson(node.path("messages"));
		return job;
	}
}
