package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.qcentre.factbase.IFactBase;

/**
 * A rule that the plan check runs and whose facts go into a factbase.
 */
public interface IRule
{
	/**
	 * Hands a created rule its parameters and the factbase that receives its facts.
	 * 
	 * @param aConfigurationHelper
	 *          the rule instance's parameters
	 * @param aFactBase
	 *          the factbase of the run
	 */
	void init(ConfigurationHelper aConfigurationHelper, IFactBase aFactBase);

	/**
	 * Runs the rule and adds its facts to the factbase.
	 * 
	 * @throws QCentreException
	 *           when the rule cannot be configured or executed
	 */
	void execute() throws QCentreException;
}
