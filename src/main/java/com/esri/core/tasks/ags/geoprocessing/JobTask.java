/*
 * Shared logic for asynchronous geoprocessing jobs. submitTask posts the task parameters to
 * "/submitJob" and records the returned job id. It then either returns the submitted job or keeps
 * fetching "/jobs/{id}" until the status is canceled, deleted, failed, succeeded or timed out. If
 * a status callback is set, notifyStatus passes it a job and that job's messages from
 * messageOffset onward. The job id and offset are set only in submitTask, so getJobStatus,
 * cancelJob and polling all rely on a submit having run first.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import java.util.Calendar;

import org.codehaus.jackson.JsonParser;

abstract class JobTask<T> extends GPBaseTask<T>
{

    private static final long serialVersionUID = 1L;

    private String jobId;

    /**
     * Index of the first message handed to the status callback. It is -1 before any submit, and
     * submitTask sets it to 0 after its first status notice.
     */
    private int messageOffset = -1;

    private GPJobStatusCallback statusCallback;

	private static final boolean debug = false;



	public JobTask(GPTaskParams params, String url, UserCredentials userCredentials)
	{
	    super(params, url, userCredentials);
	}

	public JobTask(GPTaskParams params, String url, UserCredentials
            userCredentials, TaskListener<T> listener)
    {
        super(params, url, userCredentials, listener);
    }


    /**
     * Set a callback to be notified of job status changes and new messages. The
     * callback will be invoked from the same background thread that does the
     * job polling.
     *
     * @param callback A callback which gets new status and new messages from
     * job.
     */
    private final void setStatusCallback(GPJobStatusCallback callback)
    {
        this.statusCallback = callback;
    }

    /**
     * Get the current job status.
     *
     * @return the current job status.
     */
    private final JobStatus getJobStatus()
    {
    	// Returns null when fetching the job throws; the exception is printed, not rethrown.
    	JobStatus status = null;
    	try
    	{
    	    status =  fetchJob(jobId).getJobStatus();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return status;

    }

    private void cancelJob() throws Exception
    {
        JsonRequest.execute(serviceUrl + "/jobs/" + jobId + "/cancel", null, createSecurityHandler());
    }

 	/**
 	 * stopTask chooses between returning the job as submitted and blocking in pollUntilDone until
 	 * a terminal status. The parameters' timeout is the gap between fetches. Assumes the
 	 * parameters are a GPTaskParams.
 	 */
 	protected final GPJobResource submitTask(boolean stopTask) throws Exception
    {
 	    GPTaskParams params = (GPTaskParams) this.getParameters();
 	    JsonParser jsonParser = JsonRequest.execute(serviceUrl + "/submitJob", params
 	            .getParameters(), createSecurityHandler());
 	    GPJobResource job = GPJobResource.fromJson(jsonParser);
        notifyStatus(job);

        // The id must be stored before polling, because pollUntilDone, getJobStatus and cancelJob
        // all build their URLs from this.jobId.
        this.jobId = job.getJobID();
        this.messageOffset = 0;

        if (stopTask)
        {
            return pollUntilDone(job, ((GPTaskParams) this.getParameters()).getTimeout());
        }
        else
        {
            return job;
        }

    }

 	private GPJobResource pollUntilDone(GPJobResource job, float timeout) throws Exception
    {
        // lastCheckDateMillis marks the last fetch, and a new fetch runs once at least timeout
        // milliseconds have passed. For example, with a timeout of 2000 the job is fetched again
        // roughly every two seconds.
        long lastCheckDateMillis = Calendar.getInstance().getTimeInMillis();
        long lastCheckTimeMillis = Calendar.getInstance().getTimeInMillis();
        long checkDelay = Calendar.getInstance().getTimeInMillis();
        GPJobResource newJob;
        // If this first fetch fails, the job returned by "/submitJob" is used instead, so polling
        // starts from its status.
        try
        {
            newJob = fetchJob(this.jobId);
        } catch (Exception e)
        {
            e.printStackTrace();
            newJob = job;
        }
        JobStatus status = newJob.getJobStatus();
        boolean processing = true;
        while (processing)
        {
            // Only these five statuses end the loop; any other status, including an unlisted one,
            // keeps it running.
            if (!JobStatus.canceled.equals(status) &&
                    !JobStatus.deleted.equals(status) &&
                    !JobStatus.failed.equals(status) &&
                    !JobStatus.succeeded.equals(status) &&
                    !JobStatus.timedOut.equals(status))
            {
                if (Calendar.getInstance().getTimeInMillis() -
                        lastCheckDateMillis >= timeout)
                {
                    // A failed poll is thrown, so the submit reports the failure.
                    newJob = fetchJob(this.jobId);
                    status = newJob.getJobStatus();
                    notifyStatus(job);
                    lastCheckDateMillis = Calendar.getInstance()
                            .getTimeInMillis();
                }

            }
            else
            {
                processing = false;
            }
        }
        // The last fetched job's messages are stored on the task before that job is returned.
        this.messages = newJob.getMessages();
        return newJob;
    }

    private void notifyStatus(GPJobResource job)
    {
        if (statusCallback == null)
        {
            return;

        }

        GPMessage[] updateMessages = null;
        int arrLen = 0;
        // With messageOffset 2 and five messages, the callback gets messages 2 to 4 as a
        // three-element array. With no messages at all it gets null.
        GPMessage[] messages = job.getMessages();
        if (messages != null)
        {
            arrLen = messages.length;
        }
        if (arrLen > 0)
        {
            updateMessages = new GPMessage[arrLen - messageOffset];
            int i = 0;
            for (int j = messageOffset; j < arrLen; j++)
            {
                updateMessages[i++] = messages[j];
            }
        }
        statusCallback.statusUpdated(job, updateMessages);
    }

    private GPJobResource requestSubmission() throws Exception
    {
        GPTaskParams params = (GPTaskParams) this.getParameters();
        JsonParser jsonParser = JsonRequest.execute(serviceUrl + "/submitJob", params
                .getParameters(), createSecurityHandler());
    	return GPJobResource.fromJson(jsonParser);

    }

    /**
     * Requests "/jobs/{id}" with no extra parameters; errors from the request or the parse
     * propagate to the caller.
     */
    private GPJobResource fetchJob(String id) throws Exception
    {
        JsonParser jsonParser = JsonRequest.execute(serviceUrl + "/jobs/" + id, null, createSecurityHandler());
    	return GPJobResource.fromJson(jsonParser);

    }

}
