/*
 * Submits an asynchronous geoprocessing job through JobTask.submitTask, using the parameters'
 * isValid result as the stop flag. When that flag is true, submitTask polls until the job ends;
 * when false, it returns the job as first reported.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

final class SubmitJobTask extends JobTask<GPJobResource>
{

    private static final long serialVersionUID = 1L;

    private SubmitJobTask(GPTaskParams params, String url, UserCredentials
            userCredentials, TaskListener<GPJobResource> listener)
    {
        super(params, url, userCredentials, listener);
    }

    public SubmitJobTask(GPTaskParams params, String url, UserCredentials
            userCredentials)
    {
        super(params, url, userCredentials);
    }

    @Override
    public final GPJobResource execute() throws Exception
    {
        GPTaskParams params = (GPTaskParams) getParameters();
        return submitTask(params.isValid());

    }

}
