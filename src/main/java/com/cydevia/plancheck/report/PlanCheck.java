package com.cydevia.plancheck.report;

import com.cydevia.configuration.Environment;
import com.cydevia.provider.FactBaseRepositoryProvider;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.Executor;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.model.RuleInitializer;

import java.util.Iterator;
import java.util.List;

/**
 * Main PlanCheck execution logic
 */
public class PlanCheck
	extends Executor
{
	protected String configurationPath; // path to configuration file
	protected IFactBase ruleFactbase; // factbase holding the rule facts

	/**
	 * Basic constructor of PlanCheck class.
	 * 
	 * @param aTempStoragePath
	 *          Temporary storage path.
	 * @param aConfigurationPath
	 *          path to configuration file containing rule definition
	 * @param aGeneralConfigurationPath
	 *          path to general configuration file containing general parameters
	 * @param aSourceSettingsPath
	 *          path to source settings containing key=value pairs for data source settings specifying
	 * @param aCydeviaProviderMode
	 *          Cydevia provider type to be used
	 */
	public PlanCheck(String aTempStoragePath, String aConfigurationPath, String aGeneralConfigurationPath, String aSourceSettingsPath, String aCydeviaProviderMode)
	{
		// Executor takes the general configuration path first and the temporary storage path
		// fourth, unlike this constructor's order. The rule configuration path is kept here
		// instead of being passed up.
		super(aGeneralConfigurationPath, false, aSourceSettingsPath, aTempStoragePath, aCydeviaProviderMode);
		configurationPath = aConfigurationPath;
	}

	/**
	 * Execute the main PlanCheck logic
	 * 
	 * @throws PlanException
	 *           Exception occurred during execution of main PlanCheck logic
	 */
	public void execute() throws PlanException
	{
		// Any failure, including one during rule creation, reaches the caller as a PlanException.
		try
		{
			// it is required to init environment before rule creation as rules use environment in their getters
			initPhase();

			// initialize rules
			String projectId = FactoryProvider.getDataProviderFactory().getCydeviaDataProvider().getProjectId();
			String tag = Environment.getInstance().getTag();
			// The factbase must exist before getRules(), because the RuleInitializer receives it.
			// Each call creates a new factbase and replaces the previous one.
			ruleFactbase = FactBaseFactory.getInstance().createFactBase("plan-check", projectId, tag);
			List rules = getRules();

			// execute rules
			executePhase(rules);
		}
		catch (Exception e)
		{
			throw new PlanException(e);
		}
	}

	/**
	 * Init the context before rules' creation. Init the environment.
	 */
	protected void initPhase()
	{
		// startTime is inherited from Executor. The environment must be initialised before the
		// current date, tag or other environment values are read.
		Environment.init(getProjectBaseDirectory(), startTime);
	}

	/**
	 * Return the factbase holding the rule facts for one project.
	 * 
	 * @return IFactBase
	 *         Factbase class.
	 */
	public IFactBase getFactBase()
	{
		// Null until execute() has created it, so storeFactbase() before execute() hands null to
		// the repository.
		return ruleFactbase;
	}

	/**
	 * Execute a list of rules and add rule facts into the factbase.
	 * 
	 * @param rules
	 *          a list of rules for execution
	 * @throws PlanException
	 *           thrown when a rule execution fails
	 */
	protected void executePhase(List rules) throws PlanException
	{
		try
		{
			// Rules run in list order. The first QCentreException stops the remaining rules, but
			// facts already added by earlier rules stay in the factbase. Other exceptions pass
			// through unwrapped.
			for (Iterator executeIter = rules.iterator(); executeIter.hasNext();)
			{
				IRule rule = (IRule) executeIter.next();
				rule.execute();
			}
		}
		catch (QCentreException e)
		{
			throw new PlanException(e);
		}
	}

	/**
	 * Return a list of rules initialized from the configuration file.
	 * 
	 * @throws Exception
	 *           Exception occurred during rules creation
	 */
	@SuppressWarnings("rawtypes")
	protected List getRules() throws Exception
	{
		RuleInitializer ruleInitializer = new RuleInitializer(configurationPath, ruleFactbase) {
			@Override
			protected IRule createRule(String aInstanceID)
			{
				// An ID the factory does not know yields null.
				return ViolationFactory.getRule(aInstanceID);
			}
		};
		// Reads the rule configuration and calls createRule for each configured instance ID.
		ruleInitializer.execute();
		return ruleInitializer.getRules();
	}

	/**
	 * Store the factbase in defined repository type.
	 * 
	 * @throws Exception
	 *           Exception occurred during factbase store
	 */
	public void storeFactbase() throws Exception
	{
		// get FactBase
		IFactBase factBase = getFactBase();
		// store factBase
		FactBaseRepositoryProvider.getFactBaseRepository(false).storeFactBase(factBase, false, false);
	}
}
