/*
 * Client entry point for one geoprocessing service URL, with optional credentials and spatial
 * references. A synchronous run builds GPTaskParams and goes through GeoExecuteTask. An
 * asynchronous run goes through SubmitJobTask, and the returned job id is then used to poll status
 * with JobStatusTask or to fetch a named result from "/jobs/{id}/results/{name}". The output and
 * process spatial references are read when each call builds its parameters, so a later setter call
 * affects only later requests.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class Geoprocessor
{

    private String url;
    private SpatialReference outSR;
    private SpatialReference processSR;

    private UserCredentials credentials;

    public Geoprocessor(String url)
    {
        this.url = url;
    }

    public Geoprocessor(String url, UserCredentials credentials)
    {
        this.url = url;
        // Keeps whatever getCopy returns rather than the caller's object; a null argument stays
        // null.
        this.credentials = credentials == null ? null : credentials.getCopy();
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public SpatialReference getOutSR()
    {
        return outSR;
    }

    public SpatialReference getProcessSR()
    {
        return processSR;
    }

    public void setOutSR(SpatialReference outSR)
    {
        this.outSR = outSR;
    }

    public void setProcessSR(SpatialReference processSR)
    {
        this.processSR = processSR;
    }

    public GPResultResource execute(List<GPParameter> params) throws Exception
    {
        GPTaskParams taskParams = new GPTaskParams(params);
        taskParams.setOutSpatialReference(outSR);
        taskParams.setProcessSpatialReference(processSR);

        GeoExecuteTask task = new GeoExecuteTask(taskParams, url, credentials);
        // Calls requestResult rather than execute, so the caller gets the full parsed result
        // resource instead of only the output parameters.
        return task.requestResult();
    }

    public GPJobResource submitJob(List<GPParameter> params) throws Exception
    {
        GPTaskParams taskParams = new GPTaskParams(params);
        taskParams.setOutSpatialReference(outSR);
        taskParams.setProcessSpatialReference(processSR);

        // SubmitJobTask.execute passes isValid() to submitTask as its stop flag. That flag decides
        // whether submitTask polls until the job ends or returns the submitted job at once.
        taskParams.invalidate();

        SubmitJobTask submitJobTask = new SubmitJobTask(taskParams, url, credentials);
        GPJobResource job = submitJobTask.execute();

        return job;
    }

    public GPJobResource checkJobStatus(String jobId) throws Exception
    {
        JobStatusRequest request = new JobStatusRequest(jobId);
        JobStatusTask job = new JobStatusTask(request, url, credentials);
        return job.execute();
    }

    public GPParameter getResultData(String jobId, String paramName)
            throws Exception
    {
        return fetchResultParameter(jobId, paramName, false);
    }

    public GPParameter getResultImage(String jobId, String paramName)
            throws Exception
    {
        return fetchResultParameter(jobId, paramName, true);
    }

    private GPParameter fetchResultParameter(String jobId, String paramName,
            boolean isImageRequest) throws Exception
    {
        Map<String, String> paramsMap = new HashMap<String, String>();

        // Data requests add returnType=data; image requests send no returnType at all.
        if (!isImageRequest)
        {
            paramsMap.put("returnType", "data");
        }

        // Only a non-negative id is sent as outSR. For example, an id of 3857 becomes the string
        // "3857", while a null outSR or a negative id leaves the parameter out.
        if (outSR != null && outSR.getID() >= 0)
        {
            paramsMap.put("outSR", String.valueOf(outSR.getID()));
        }

        // The path is built by plain concatenation, so jobId and paramName go into the URL exactly
        // as given.
        JsonParser jsonParser = JsonRequest.execute(url + "/jobs/" + jobId
                + "/results/" + paramName, paramsMap, SecurityHandler
                .create(url, credentials));
        return GPParameter
                .createFromJson(jsonParser);
    }

}
