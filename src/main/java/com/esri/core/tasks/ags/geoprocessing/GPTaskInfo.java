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

final class GPTaskInfo
{

    public static enum ParamType
    {
		   esriGPParameterTypeRequired,
		   esriGPParameterTypeOptional,
		   esriGPParameterTypeDerived,
    }

    public static enum ParamDirection
    {
    	   esriGPParameterDirectionInput,
    	   esriGPParameterDirectionOutput,
    }

    public static enum ExecutionType
    {
    	  esriExecutionTypeAsynchronous,
    	  esriExecutionTypeSynchronous,
    }

    private String name;

    private String displayName;

    private String category;

    private String helpUrl;

    private ExecutionType executionType;

    private GPParameterInfo[] parameters;

    /**
     * Parses JSON response for GPTaskInfo.
     * @param jParser The jackson parser used to traverse json.
     * @return Parsed GPTaskInfo.
     * @throws Exception If the json is invalid for GPTaskInfo an exception
     * is generated.
     */
    private final static GPTaskInfo parse(JsonParser jParser) throws Exception
    {
        // The parser must sit on the opening brace of the task object; anything else is rejected
        // before any field is read.
        if (!JsonUtils.isObjectStart(jParser))
            throw new EsriServiceException(
                    "Unable to parse the Response for this GPTaskInfo.");

        GPTaskInfo taskInfo = new GPTaskInfo();;
        while (true)
        {

        	// Each pass reads one field name and then moves to its value. The loop ends on the
        	// END_OBJECT that closes the task, so nested objects must be fully consumed by their
        	// own branches.
        	JsonToken t = jParser.nextToken();
            if (t == JsonToken.END_OBJECT)
                break;

            String name = jParser.getCurrentName();
            // Moves from the field name to its value, so getText() and the token checks below see
            // the value.
            jParser.nextToken();

            if ("name".equals(name))
                taskInfo.setName(jParser.getText());

            else if("displayName".equals(name))
            	taskInfo.setDisplayName(jParser.getText());

            else if ("category".equals(name))
            	taskInfo.setCategory(jParser.getText());

            else if ("helpUrl".equals(name))
            	taskInfo.setHelpUrl(jParser.getText());

            else if ("executionType".equals(name))
            	taskInfo.setExecutionType( ExecutionType.valueOf(jParser.getText()));

            else if ("parameters".equals(name))
            {
                // Only an array value is read here; otherwise the parameters stay unset.
                if (jParser.getCurrentToken() != JsonToken.START_ARRAY)
                    continue;

                GPParameterInfo[] pinfos;
                List<GPParameterInfo> parameterInfoList = new ArrayList<GPParameterInfo>();
                while (true)
                {
                    t = jParser.nextToken();

                    // An empty array yields a zero-length array, not null.
                    if (t == JsonToken.END_ARRAY)
                        break;
                    else
                    {
                    	   if (jParser.getCurrentToken() == JsonToken.START_OBJECT)
                           {
                               // fromJson consumes the element through its closing brace, so the
                               // next nextToken() lands on the following element or END_ARRAY.
                               parameterInfoList.add(GPParameterInfo.fromJson(jParser));
                           }
                    	   else
                    		   	   jParser.skipChildren();
                    }
                   }//end while (true)

               pinfos =  parameterInfoList.toArray(new GPParameterInfo[0]);
               taskInfo.setParameters(pinfos);
                } //end if parameters
                else
                    jParser.skipChildren();



        }
        return taskInfo;
    }

    private final static GPTaskInfo fetchAnonymous(String url) throws Exception
    {

    	// Sends no query parameters and no security handler.
    	return parse(JsonRequest.execute(url, (Map<String, String>)null, (SecurityHandler)null));
    }

    public final static GPTaskInfo fetch(String url, UserCredentials userCredentials)
    throws Exception
	{
    	// Builds the security handler from the same url that is requested.
    	return parse(JsonRequest.execute(url, null,
				SecurityHandler.create(url, userCredentials)));
	}

    /**
     * Sets the name of geoprocessing task.
     * @param name
     */
    private void setName(String name)
    {
        this.name = name;
    }

    private String getName()
    {
        return name;
    }

    /**
     * Sets the displayname of the geoprocessing task.
     * @param displayName The display name.
     */
    private void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    private String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets the category of the geoprocessing task.
     * @param category
     */
    private void setCategory(String category)
    {
        this.category = category;
    }

    private String getCategory()
    {
        return category;
    }

    /**
     * Sets the url of the help file if specified of the
     * geoprocessing task.
     * @param helpUrl
     */
    private void setHelpUrl(String helpUrl)
    {
        this.helpUrl = helpUrl;
    }

    private String getHelpUrl()
    {
        return helpUrl;
    }


    /**
     * Sets the execution type.
     * @param execType The execution type.
     */
    private void setExecutionType(ExecutionType execType)
    {
        this.executionType = execType;
    }

    /**
     * Gets the execution type.
     */
    private ExecutionType getExecutionType()
    {
        return executionType;
    }

    /**
     * Sets the parameters.
     * @param parameters
     */
    private void setParameters(GPParameterInfo[] parameters)
    {
        this.parameters = parameters;
    }

    private GPParameterInfo[] getParameters()
    {
        return parameters;
    }




    /**
     * Describes a GP parameter.
     */
    public static class GPParameterInfo
    {
        private String name;
        private Class<?> dataType;
        private String displayName;
        private ParamDirection direction;
        private GPParameter defaultValue;
        private ParamType parameterType;
        private String category;
        private String[] choiceList;

        /**
         * Parses JSON and creates a GPParameterInfo
         * @param jParser The jackson parser used to traverse JSON.
         * @return The parsed GPParameterInfo instance.
         * @throws Exception Thrown if JSON is invalid or parsing fails.
         */
        public static GPParameterInfo fromJson(JsonParser jParser) throws Exception
        {
            // Must start on the parameter object's opening brace. The caller has already advanced
            // to it.
            if (!JsonUtils.isObjectStart(jParser))
                throw new EsriServiceException(
                        "Unable to parse the Response for this GPParameterInfo.");

            GPParameterInfo paramInfo = new GPParameterInfo();

            while(true)
            {
                JsonToken t = jParser.nextToken();
                if (t == JsonToken.END_OBJECT)
                    break;

                String name = jParser.getCurrentName();
                jParser.nextToken();

                if ("name".equals(name))
            		paramInfo.setName(jParser.getText().trim());

            	else if ("dataType".equals(name))
            		paramInfo.setDataType(jParser.getText());

            	else if ("displayName".equals(name))
            		paramInfo.setDisplayName(jParser.getText().trim());

            	else if ("direction".equals(name))
            		paramInfo.setDirection(ParamDirection.valueOf(jParser.getText()));

            	else if ("defaultValue".equals(name))
            	{
            		// Only an object default is parsed into a GPParameter; scalar or array
            		// defaults are skipped and leave defaultValue null.
            		if (jParser.getCurrentToken() == JsonToken.START_OBJECT)
            			paramInfo.setDefaultValue(GPParameter.createFromJson(jParser));
            		else
            			jParser.skipChildren();
            	}
            	else if ("parameterType".equals(name))
            		paramInfo.setParameterType(ParamType.valueOf(jParser.getText()));

            	else if ("category".equals(name))
            		paramInfo.setCategory(jParser.getText());

            	else if ("choiceList".equals(name))
            	{
            		if (jParser.getCurrentToken() != JsonToken.START_ARRAY)
                        continue;

            		String[] choiceList;
                    List<String> stringList = new ArrayList<String>();
                    while (true)
                    {
                    	t = jParser.nextToken();
                    	if (t == JsonToken.END_ARRAY)
                    		break;

                	    // Only string entries are kept, so the result may be shorter than the JSON
                	    // array; an empty array gives a zero-length array.
                	    if (jParser.getCurrentToken() != JsonToken.VALUE_STRING)
                            jParser.skipChildren();
                	    else
                	    {

                	    	stringList.add(jParser.getText());

                	    }
                    } //end while


                    choiceList = stringList.toArray(new String[0]);
                    paramInfo.setChoiceList(choiceList);

            	} //end if choiceList
            	else
            		jParser.skipChildren();

            }
            return paramInfo;

        }


        /**
         * Sets the name.
         * @param name
         */
        protected void setName(String name)
        {
            this.name = name;
        }

        /**
         * The name of the parameter.
         */
        public String getName()
        {
            return name;
        }

        protected void setDisplayName(String name)
        {
            this.displayName = name;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Sets the category of the parameter. The category can be used to
         * categorize parameters into groups.
         * @param category
         */
        protected void setCategory(String category)
        {
            this.category = category;
        }

        /**
         * Gets the category of the parameter. The category can be used to
         * categorize parameters into groups.
         */
        public String getCategory()
        {
            return category;
        }

        /**
         * Sets the data type from the service's data type name. The matching
         * {@link GPParameter} subclass is stored (for example {@link GPLong}
         * if the type contains "GPLong"); unknown types leave it unchanged.
         * @param type The parameter data type.
         */
        protected void setDataType(String type)
        {
        	  // The first matching branch wins, so a name containing two of these markers gets the
        	  // earlier type.
        	  if (type.contains("GPBoolean"))
              {
        		  this.dataType = GPBoolean.class;
              }
        	  else if (type.contains("GPDataFile"))
              {
        		  this.dataType = GPDataFile.class;
              }
        	  else if (type.contains("GPDate"))
              {
        		  this.dataType = GPDate.class;
              }
        	  else if (type.contains("GPDouble"))
              {
        		  this.dataType = GPDouble.class;
              }
        	  else if (type.contains("GPFeatureRecordSetLayer"))
              {
        		  this.dataType = GPFeatureRecordSetLayer.class;
              }
        	  else if (type.contains("GPLinearUnit"))
              {
        		  this.dataType = GPLinearUnit.class;
              }
        	  else if (type.contains("GPLong"))
              {
        		  this.dataType = GPLong.class;
              }
        	  else if (type.contains("GPMapImage"))
              {
        		  this.dataType = GPMapImage.class;
              }
        	  else if (type.contains("GPRasterData") && !type.contains("GPRasterDataLayer"))
              {
        		  this.dataType = GPRasterData.class;
              }
        	  else if (type.contains("GPRasterDataLayer"))
              {
        		  this.dataType = GPRasterDataLayer.class;
              }
        	  else if (type.contains("GPRecordSet"))
              {
        		  this.dataType = GPRecordSet.class;
              }
        	  else if (type.contains("GPString"))
              {
        		  this.dataType = GPString.class;
              }
        }

        /**
         * Gets the data type of the parameter.
         */
        public Class<?> getDataType()
        {
            return dataType;
        }

        /**
         * Sets the direction. The direction of a geoprocessing parameter
         * controls whether the parameter is expected to be an input to a task
         * or is an output from a task.
         * @param direction Direction of the parameter.
         */
        protected void setDirection(ParamDirection direction)
        {
            this.direction = direction;
        }

        /**
         * Gets the direction of the parameter. The direction of a geoprocessing
         * parameter controls whether the parameter is expected to be an input
         * to a task or is an output from a task.
         */
        public ParamDirection getDirection()
        {
            return direction;
        }

        /**
         * Sets the parameterType.
         * @param pType The ParamType.
         */
        protected void setParameterType(ParamType pType)
        {
            this.parameterType = pType;
        }

        /**
         * Gets the parameterType. Determines if an input parameter is
         * optional or required.
         * @return The ParamType.
         */
        public ParamType getParameterType()
        {
            return parameterType;
        }

        /**
         * Sets an array of strings listing all available choices for the
         * parameter.
         * @param values Array of available choices for the parameter.
         */
        protected void setChoiceList(String[] values)
        {
            this.choiceList = values;
        }

        /**
         * Gets of array of strings listing all available choices for the
         * parameter.
         */
        public String[] getChoiceList()
        {
            return choiceList;
        }

        /**
         * Sets the default value.
         * @param defaultValue Default value.
         */
        protected void setDefaultValue(GPParameter defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        /**
         * Returns an the parameter object for the default value.
         */
        public GPParameter getDefaultValue()
        {
            return defaultValue;
        }
    }
}
