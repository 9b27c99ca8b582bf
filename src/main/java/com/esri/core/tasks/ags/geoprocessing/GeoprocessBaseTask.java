/*
 * Base request parameters for job calls: it reports itself as secure and supplies no request
 * parameter map.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.Map;

class GeoprocessBaseTask extends TaskParameters
{

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isSecure()
    {
        return true;
    }

    @Override
    public Map<String, String> getParameters() throws Exception
    {
        return null;
    }

}
