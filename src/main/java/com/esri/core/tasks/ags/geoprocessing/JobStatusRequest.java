/*
 * Carries only a job id for a status lookup. It contributes no query parameters and reports itself
 * as secure, which JobStatusTask checks before storing it as its parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Map;

final class JobStatusRequest extends GeoprocessBaseTask
{

    private static final long serialVersionUID = 1L;

    private String jobId;

    public JobStatusRequest(String jobId)
    {
        this.jobId = jobId;
    }

    @Override
    public final Map<String, String> getParameters() throws Exception
    {
        return null;
    }

    @Override
    public final boolean isSecure()
    {

        return true;
    }

    public final String getJobId()
    {
        return jobId;
    }

    private void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

}
