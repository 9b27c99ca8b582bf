/*
 * Fetches one named result of a geoprocessing job from serviceUrl plus "/jobs/{id}/results/{name}"
 * and parses it into a GPParameter. The four-argument constructor only forwards to the
 * three-argument one, and its byte argument is unused.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

final class ResultTask extends ServiceTask<GPParameter>
{

    private static final long serialVersionUID = 1L;

    public ResultTask(
            ResultRequest params,
            String url,
            UserCredentials userCredentials,
            byte unused)
    {
        this(params, url, userCredentials);
    }

    ResultTask(
            ResultRequest params,
            String url,
            UserCredentials userCredentials)
    {
        super(params, url, userCredentials, null);
        if (params == null)
        {
            throw new EsriServiceException(
                    "The geoprocess get result task requires input parameters");
        }
        // Clears the stored parameters only when the request is not secure. ResultRequest always
        // reports secure, so they are kept, and execute needs them because it casts them back to
        // ResultRequest.
        if (!params.isSecure())
        {
            setParameters((TaskParameters) null);
        }
    }

    @Override
    public final GPParameter execute() throws Exception
    {
        ResultRequest params = (ResultRequest) getParameters();
        // The query map from ResultRequest.getParameters supplies returnType and outSR for this
        // request.
        JsonParser jsonParser = JsonRequest.execute(serviceUrl + "/jobs/" + params.getJob().getJobID() + "/results/" +
        			params.getParamName(), params.getParameters() , createSecurityHandler());
        return GPParameter
                .createFromJson(jsonParser);

    }

}
