/*
 * Runs a geoprocessing task synchronously. The task's parameters are posted to the service's
 * "/execute" endpoint, and the JSON reply is parsed into a GPResultResource. execute stores the
 * reply's messages on the task and returns only the output parameters. requestResult returns the
 * whole resource, and Geoprocessor.execute uses that.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

final class GeoExecuteTask extends GPBaseTask<GPParameter[]>
{

    private static final long serialVersionUID = 1L;

    public GeoExecuteTask(GPTaskParams params, String url, UserCredentials
            userCredentials)
    {
        super(params, url, userCredentials);
    }

    private GeoExecuteTask(GPTaskParams params, String url, UserCredentials
            userCredentials, TaskListener<GPParameter[]> listener)
    {
        super(params, url, userCredentials, listener);
        if (params == null)
        {
            throw new EsriServiceException(
                    "The geoprocess execute task requires input parameters");
        }
    }

    @Override
    public final GPParameter[] execute() throws Exception
    {
    	 GPResultResource result =  requestResult();
    	 this.messages = result.getMessages();
    	 return result.getOutputParameters();

    }

    private GPParameter[] fetchOutputParameters() throws Exception
    {
        GPResultResource result = requestResult();
        this.messages = result.getMessages();
        return result.getOutputParameters();
    }

    /**
     * Assumes the base task holds a GPTaskParams, since the cast fails otherwise. Its map becomes
     * the request parameters for serviceUrl plus "/execute".
     */
    GPResultResource requestResult() throws Exception
    {
        GPTaskParams params = (GPTaskParams) getParameters();
        return GPResultResource.fromJson(JsonRequest.execute(serviceUrl + "/execute", params.getParameters(),
    			createSecurityHandler()));
    }

}
