/*
 * Describes one result fetch for a submitted job: the job, the output parameter name and whether
 * an image is wanted. ResultTask reads the job id and the name to build the URL, and uses
 * getParameters for the query string.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

final class ResultRequest extends GeoprocessBaseTask
{

    private static final long serialVersionUID = 1L;

    private GPJobResource job;

    private int[] objectIds;
    private int index;

    private String paramName;

    private boolean imageResult;

    public ResultRequest(GPJobResource job, String paramName, boolean imgResult)
    {
        this.job = job;
        // ResultTask appends paramName after /results/, while the job ID comes from job.
        this.paramName = paramName;
        this.imageResult = imgResult;

    }

    /**
     * Object-id variant. Here paramName stays null and imageResult false, so getParameters would
     * ask for data.
     */
    private ResultRequest(GPJobResource job, int[] objectIds)
    {
        this.job = job;
        this.objectIds = objectIds;

    }

    private int[] getObjectIds()
    {
        return objectIds;
    }

    private void setObjectIds(int[] objectIds)
    {
        this.objectIds = objectIds;
    }

    @Override
    public final Map<String, String> getParameters() throws Exception
    {
        Map<String, String> m = new HashMap<String, String>();
        // Data fetches add returnType=data, while image fetches send no returnType. This matches
        // Geoprocessor.fetchResultParameter.
        if (!imageResult)
        {
            m.put("returnType", "data");
        }
        // outSR is sent as the fixed string "0", and the map is built fresh on each call.
        m.put("outSR", String.valueOf(0));

        return m;

    }

    @Override
    public final boolean isSecure()
    {

        return true;

    }

    public final GPJobResource getJob()
    {
        return job;
    }

    private void setJob(GPJobResource job)
    {
        this.job = job;
    }

    public final String getParamName()
    {
        return paramName;
    }

    private void setParamName(String paramName)
    {
        this.paramName = paramName;
    }

    private void setImageResult(boolean imageResult)
    {
        this.imageResult = imageResult;
    }

    private boolean isImageResult()
    {
        return imageResult;
    }

}
