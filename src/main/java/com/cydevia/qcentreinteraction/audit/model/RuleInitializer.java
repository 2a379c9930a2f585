package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentreinteraction.audit.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Creates the rules that the rule configuration lists under <code>rules</code>, in that order, and
 * hands each its parameters and the factbase.
 */
public abstract class RuleInitializer
{
	protected static final String RULES = "rules";

	private final String configurationPath;
	private final IFactBase factBase;
	private final List rules = new ArrayList();

	/**
	 * @param aConfigurationPath
	 *          path to the rule configuration
	 * @param aFactBase
	 *          the factbase that receives the rules' facts
	 */
	public RuleInitializer(String aConfigurationPath, IFactBase aFactBase)
	{
		configurationPath = aConfigurationPath;
		factBase = aFactBase;
	}

	/**
	 * Return the rule for the instance ID, or null when the ID names no rule.
	 */
	protected abstract IRule createRule(String aInstanceID);

	/**
	 * Read the rule configuration and initialise a rule for each listed instance ID; IDs that give
	 * no rule are skipped.
	 * 
	 * @throws IOException
	 *           when the rule configuration cannot be read
	 */
	public void execute() throws IOException
	{
		Properties configuration = Utils.loadProperties(configurationPath);
		String[] instanceIDs = configuration.getProperty(RULES, "").split(",");
		for (int i = 0; i < instanceIDs.length; i++)
		{
			String instanceID = instanceIDs[i].trim();
			IRule rule = createRule(instanceID);
			if (rule != null)
			{
				rule.init(new ConfigurationHelper(instanceID, configuration), factBase);
				rules.add(rule);
			}
		}
	}

	/**
	 * Return the rules created by {@link #execute()}.
	 */
	public List getRules()
	{
		return rules;
	}
}
