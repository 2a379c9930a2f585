package com.cydevia.plancheck.report.rule;

import com.cydevia.qcentreinteraction.audit.model.impl.AbstractTrackerRule;

/**
 * Base class for every plan check rule.
 */
public abstract class BasePlanCheck
	extends AbstractTrackerRule
{	
	/**
	 * Every plan rule reports this provider and the PlanViolation fact type unless a subclass
	 * overrides these getters.
	 */
	private static final String PLAN_PROVIDER = "Plan";
	public static final String PLAN_VIOLATION_FACT_TYPE = "PlanViolation";
	/**
	 * Return the main group of violations, which are found by this rules.
	 */
	public String getProvider()
	{		
		return PLAN_PROVIDER;
	}
	public String getViolationType()
	{
		return PLAN_VIOLATION_FACT_TYPE;
	}

	
}
