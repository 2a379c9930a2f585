package com.cydevia.qcentreinteraction.audit.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The parameters of one rule instance: a parameter is read from the rule configuration as
 * <code>&lt;instanceID&gt;.&lt;parameter&gt;</code>, else from the general configuration as
 * <code>&lt;parameter&gt;</code>.
 */
public class ConfigurationHelper
{
	/**
	 * The general configuration of the run, loaded by {@link Executor#init()}.
	 */
	static Properties generalConfiguration = new Properties();

	private final String instanceID;
	private final Properties ruleConfiguration;

	/**
	 * @param aInstanceID
	 *          the rule instance whose parameters are read
	 * @param aRuleConfiguration
	 *          the rule configuration
	 */
	public ConfigurationHelper(String aInstanceID, Properties aRuleConfiguration)
	{
		instanceID = aInstanceID;
		ruleConfiguration = aRuleConfiguration;
	}

	/**
	 * Return the parameter's value, trimmed.
	 * 
	 * @throws QCentreException
	 *           when neither configuration sets the parameter
	 */
	public String getConfigurationParameterValue(String aParameter) throws QCentreException
	{
		String value = ruleConfiguration.getProperty(instanceID + "." + aParameter, generalConfiguration.getProperty(aParameter));
		if (value == null)
		{
			throw new QCentreException("Rule " + instanceID + ": parameter " + aParameter + " is set in neither the rule nor the general configuration");
		}
		return value.trim();
	}

	/**
	 * Return the comma separated values of the parameter, each trimmed.
	 */
	public List getConfigurationParameterValues(String aParameter) throws QCentreException
	{
		List res = new ArrayList();
		String[] values = getConfigurationParameterValue(aParameter).split(",");
		for (int i = 0; i < values.length; i++)
		{
			res.add(values[i].trim());
		}
		return res;
	}

	public int getIntConfigurationParameterValue(String aParameter) throws QCentreException
	{
		return Integer.parseInt(getConfigurationParameterValue(aParameter));
	}

	/**
	 * Return the regular expression that a release's name matches; the other timepoints are
	 * iterations.
	 */
	public String getReleasePattern() throws QCentreException
	{
		return getConfigurationParameterValue("release-pattern");
	}

	public boolean isWorkItemResolved() throws QCentreException
	{
		return Boolean.valueOf(getConfigurationParameterValue("work-item-resolved")).booleanValue();
	}

	public String getWorkitemTypeUserStory() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-type-user-story");
	}

	public String getWorkitemTypeTask() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-type-task");
	}

	public String getWorkItemType() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-type");
	}

	public List getWorkItemTypes() throws QCentreException
	{
		return getConfigurationParameterValues("work-item-type");
	}

	public String getWorkItemFrom() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-from");
	}

	public String getWorkItemTo() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-to");
	}

	public String getRelation() throws QCentreException
	{
		return getConfigurationParameterValue("work-item-relation");
	}

	public String getUnitTestField() throws QCentreException
	{
		return getConfigurationParameterValue("unit-test-field");
	}

	public String getRiskType() throws QCentreException
	{
		return getConfigurationParameterValue("risk-field");
	}

	public String getRiskHighValue() throws QCentreException
	{
		return getConfigurationParameterValue("risk-high-value");
	}
}
