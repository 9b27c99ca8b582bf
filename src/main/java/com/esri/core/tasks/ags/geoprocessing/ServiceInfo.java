/*
 * Reads the description served at a geoprocessing service's base URL. fetch sends a JSON request
 * with a security handler built from that URL and the credentials. parse then walks the reply's
 * top-level object, copies the fields it knows into a new instance and skips every other value.
 * Task names come from the "tasks" array, and only its string entries are kept. All setters and
 * getters are private, so values are filled only during parse.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

final class ServiceInfo
{

    /*
     * ServiceInfo class represents the data returned
     * by the base url of the geoprocessing service.
     *
     */

	private String currentVersion;
    private String serviceDescription;
    /**
     * Stays 0 when the reply has no maximumRecords field.
     */
    private int maximumRecords;
    private String resultMapServerName;
    /**
     * Stays null when the field is absent. A value that matches no ExecutionType constant makes
     * valueOf throw IllegalArgumentException, which aborts the whole parse.
     */
    private GPTaskInfo.ExecutionType executionType;
    /**
     * Null when the reply has no "tasks" array; otherwise it holds the string entries in order,
     * possibly none.
     */
    private String[] tasks;

    /*
     * Creates a ServiceInfo instance by parsing json.
     *
     */
    private final static ServiceInfo parse(JsonParser jParser) throws Exception
    {
    	ServiceInfo sInfo = new ServiceInfo();

        // If JsonUtils.isObjectStart rejects the parser's position, parsing stops with an
        // EsriServiceException before any field is read.
        if (!JsonUtils.isObjectStart(jParser))
            throw new EsriServiceException(
                    "Unable to parse the Response for this GPTaskInfo.");

        while (true)
        {

        	// Each pass reads one field name and then moves to its value. Nested values are
        	// consumed by skipChildren or by the inner loop, so the next token is the next field
        	// name or the closing END_OBJECT.
        	JsonToken t = jParser.nextToken();
            if (t == JsonToken.END_OBJECT)
                break;

            String name = jParser.getCurrentName();
            // Moves onto the field's value, which getText or getIntValue then reads.
            jParser.nextToken();

            if ("currentVersion".equals(name))
                sInfo.setCurrentVersion(jParser.getText());

            else if("serviceDescription".equals(name))
            	sInfo.setServiceDescription(jParser.getText());

            else if ("maximumRecords".equals(name))
            	sInfo.setMaximumRecords(jParser.getIntValue());

            else if ("resultMapServerName".equals(name))
            	sInfo.setResultMapServerName(jParser.getText());

            else if ("executionType".equals(name))
            	sInfo.setExecutionType( GPTaskInfo.ExecutionType.valueOf(jParser.getText()));

            else if ("tasks".equals(name))
            {
                if (jParser.getCurrentToken() != JsonToken.START_ARRAY)
                    continue;

                String[] tasks;
                List<String> taskList = new ArrayList<String>();
                while (true)
                {
                    t = jParser.nextToken();

                    if (t == JsonToken.END_ARRAY)
                        break;
                    else
                    {
                    	   // skipChildren moves past a nested array or object and leaves a scalar
                    	   // where it is. For example, ["Buffer", 5, "Clip"] yields the tasks
                    	   // Buffer and Clip.
                    	   if (jParser.getCurrentToken() == JsonToken.VALUE_STRING)
                           {
                               taskList.add(jParser.getText());

                           } else
                        	   jParser.skipChildren();
                    }
                   }//end while (true)

                // An empty "tasks" array yields an empty, non-null array.
                tasks =  taskList.toArray(new String[0]);
                sInfo.setTasks(tasks);

            }
            else
                jParser.skipChildren();

        }
        return sInfo;
    }

    private final static ServiceInfo fetchAnonymous(String url) throws Exception
    {
    	// Works like fetch but passes no parameter map and no security handler. The casts pick a
    	// JsonRequest.execute overload for the null arguments.
    	return parse(JsonRequest.execute(url, (Map<String, String>)null, (SecurityHandler)null));
    }

    public final static ServiceInfo fetch(String url, UserCredentials userCredentials)
    throws Exception
	{
    	// The security handler is created for the same URL the request is sent to.
    	return parse(JsonRequest.execute(url, null,
				SecurityHandler.create(url, userCredentials)));
	}


    private String[] getTasks()
    {
        return tasks;
    }

    private void setTasks(String[] tasks)
    {
        this.tasks = tasks;
    }

    /**
     * Gets the ExecutionType of the service, either Synchronous or Asynchronous.
     */
    private GPTaskInfo.ExecutionType getExecutionType()
    {
        return executionType;
    }

    private void setExecutionType(GPTaskInfo.ExecutionType executionType)
    {
        this.executionType = executionType;
    }

    private String getResultMapServerName()
    {
        return resultMapServerName;
    }

    private void setResultMapServerName(String resultMapServerName)
    {
        this.resultMapServerName = resultMapServerName;
    }

    private int getMaximumRecords()
    {
        return maximumRecords;
    }

    private void setMaximumRecords(int maximumRecords)
    {
        this.maximumRecords = maximumRecords;
    }

    private String getServiceDescription()
    {
        return serviceDescription;
    }

    private void setServiceDescription(String serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    private String getCurrentVersion()
    {
        return currentVersion;
    }

    private void setCurrentVersion(String currentVersion)
    {
        this.currentVersion = currentVersion;
    }

}
