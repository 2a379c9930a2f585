package com.cydevia.qcentreinteraction.audit.model.impl;

import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.ConfigurationHelper;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaDataProvider;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the rules that read a tracker project. A run stores one value fact for the rule; when
 * the tracker holds what the rule needs, the rule executes and stores its scores there, else it
 * stores what is missing.
 */
public abstract class AbstractTrackerRule
	implements IRule
{
	/**
	 * Set by the rule's constructor.
	 */
	protected String instanceID;

	/**
	 * The instance ID, set when the rule is initialised; it identifies the rule's facts.
	 */
	protected String ruleID;

	protected CydeviaDataProvider dataProvider;
	protected ConfigurationHelper configurationHelper;
	protected IFactBase ruleFactbase;
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	public void init(ConfigurationHelper aConfigurationHelper, IFactBase aFactBase)
	{
		ruleID = instanceID;
		configurationHelper = aConfigurationHelper;
		ruleFactbase = aFactBase;
		dataProvider = FactoryProvider.getDataProviderFactory().getCydeviaDataProvider();
	}

	public void execute() throws QCentreException
	{
		IValueFactElement fact = FactBaseFactory.getInstance().createValueFactElement(ruleID, getProvider(), ruleFactbase.getRootElement());
		if (checkCydeviaItemsExistence())
		{
			doExecuteRule();
			doStoreScoreData(fact);
		}
		else
		{
			scoreExistenceData(fact);
		}
	}

	/**
	 * Return the assignees joined with ", ".
	 */
	protected String getAssigneesAsString(List aAssignees)
	{
		StringBuffer res = new StringBuffer();
		for (Iterator iter = aAssignees.iterator(); iter.hasNext();)
		{
			res.append(iter.next());
			if (iter.hasNext())
			{
				res.append(", ");
			}
		}
		return res.toString();
	}

	/**
	 * Return the main group of the rule's facts.
	 */
	public abstract String getProvider();

	/**
	 * Return whether the tracker holds the types, fields and relations that the rule needs.
	 */
	protected abstract boolean checkCydeviaItemsExistence() throws QCentreException;

	/**
	 * Find the rule's violations.
	 */
	protected abstract void doExecuteRule() throws QCentreException;

	/**
	 * Store the rule's scores in its value fact.
	 */
	protected abstract void doStoreScoreData(IValueFactElement aFact);

	/**
	 * Store in the rule's value fact what the tracker lacks.
	 */
	protected abstract void scoreExistenceData(IValueFactElement aFact);
}
