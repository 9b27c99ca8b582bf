/*
 * Holds the inputs of a geoprocessing request: a list of GPParameter objects, optional output and
 * processing spatial references, input and output name arrays, a timeout and a validity flag.
 * getParameters flattens the list and the spatial references into an ordered name-to-value map.
 * isSecure is the check the task constructors apply before accepting these parameters, and
 * GPParameterTask reads the name arrays to decide which job results to fetch.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The parameters to execute the geoprocessing task to ArcGIS server.
 * </p>
 */
final class GPTaskParams extends GeoprocessBaseTask {
	private static final long serialVersionUID = 1L;
	private List<GPParameter> parameters;
    private String[] inputNames;
    private String[] outputNames;
    private SpatialReference outSpatialReference;
    private SpatialReference processSpatialReference;
    /**
     * Starts at 1000 and changes only through setTimeout.
     */
    private long timeout = 1000;
    private GPTaskInfo taskInfo;
    private ServiceInfo serviceInfo;
    /**
     * Starts true; invalidate turns it false, and nothing here turns it back.
     */
    private boolean valid = true;

    /**
     * The constructor.
     * 
     * @param parameters
     *            geoprocessing parameters.
     */
    public GPTaskParams(List<GPParameter> parameters) {
        this.parameters = parameters;
    }

    private GPTaskParams(List<GPParameter> parameters, String[] inputNames) {
        this.parameters = parameters;
        this.inputNames = inputNames;
    }

    @Override
    public final Map<String, String> getParameters() throws Exception {
        // A LinkedHashMap keeps entries in the list's order, and the env: keys are added after
        // them; a null list makes the loop throw NullPointerException.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (GPParameter p : this.parameters) {
            // If value generation fails for a parameter, the failure is thrown and nothing is
            // sent. A repeated name keeps the last value at the first name's position.
            map.put(p.getParamName(), p.generateValueParams());
        }
        // Only the ID of each spatial reference is sent: an output reference with ID 10 adds
        // env:outSR=10, and an unset one adds no key.
        if (this.outSpatialReference != null) {
            map.put("env:outSR", String.valueOf(this.outSpatialReference.getID()));
        }
        if (this.processSpatialReference != null) {
            map.put("env:processSR", String.valueOf(this.processSpatialReference.getID()));
        }

        return map;
    }

    @Override
    public final boolean isSecure() {
        // True only with at least one parameter; GPBaseTask and GPServiceInfoTask use this to
        // reject or clear empty parameters.
        if (this.parameters == null || this.parameters.size() == 0) {
            return false;
        }
        return true;
    }

    private void setParameters(List<GPParameter> parameters) {
        this.parameters = parameters;
    }

    private List<GPParameter> getParameterList() {
        return parameters;
    }

    private SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    private SpatialReference getProcessSpatialReference() {
        return processSpatialReference;
    }

    /**
     * Sets the spatial reference out.
     * 
     * @param outSR
     *            the new spatial reference
     */
    public final void setOutSpatialReference(SpatialReference outSR) {
        this.outSpatialReference = outSR;
    }

    /**
     * Sets the spatial reference process.
     * 
     * @param processSR
     *            the new spatial reference
     */
    public final void setProcessSpatialReference(SpatialReference processSR) {
        this.processSpatialReference = processSR;
    }

    public final long getTimeout() {
        return timeout;
    }

    private void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    static GPTaskInfo getTaskInfo() {
        return null;
    }

    static ServiceInfo getServiceInfo() {
        return null;
    }

    private void setInputNames(String[] inNames) {
        this.inputNames = inNames;
    }

    public final String[] getInputNames() {
        return inputNames;
    }

    private void setOutputNames(String[] outNames) {
        this.outputNames = outNames;
    }

    public final String[] getOutputNames() {
        return outputNames;
    }

    public final void invalidate() {
        this.valid = false;

    }

    public final boolean isValid() {
        return valid;
    }
}
