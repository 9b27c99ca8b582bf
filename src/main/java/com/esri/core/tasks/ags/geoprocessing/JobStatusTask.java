/*
 * Fetches the current state of one job. It requests serviceUrl plus "/jobs/" plus the job id and
 * parses the reply into a GPJobResource. The public constructor delegates to a private one whose
 * byte argument only tells the two signatures apart.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

final class JobStatusTask extends ServiceTask<GPJobResource>
{

    private static final long serialVersionUID = 1L;

    private JobStatusTask(
            JobStatusRequest params,
            String url,
            UserCredentials userCredentials,
            byte unused)
    {
        super(params, url, userCredentials, null);
        if (params == null)
        {
            throw new EsriServiceException(
                    "The geoprocess task requires input parameters");
        }
        if (params.isSecure())
        {
            // Stores the request as the task's parameters only when it reports itself as secure,
            // which JobStatusRequest always does. execute later casts getParameters back to
            // JobStatusRequest to read the job id.
            setParameters(params);
        }

    }

    public JobStatusTask(
            JobStatusRequest params,
            String url,
            UserCredentials userCredentials)
    {
        this(params, url, userCredentials, (byte) 0);
    }

    @Override
    public final GPJobResource execute() throws Exception
    {
        JobStatusRequest params = (JobStatusRequest) getParameters();
        JsonParser jsonParser = JsonRequest.execute(serviceUrl + "/jobs/" + params.getJobId(), null, createSecurityHandler());
        return GPJobResource.fromJson(jsonParser);

    }

}
