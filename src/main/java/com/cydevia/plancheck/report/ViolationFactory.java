/*
 * Turns a rule ID from the rule configuration into a new instance of the matching plan rule class,
 * passing that same ID to the rule's constructor. PlanCheck.getRules calls getRule from the
 * RuleInitializer's createRule override, once for each configured rule instance ID. The factory
 * has no state, so each call is independent.
 */
package com.cydevia.plancheck.report;

import com.cydevia.plancheck.report.rule.ChangeTimepointPlan;
import com.cydevia.plancheck.report.rule.CodingGuidelines;
import com.cydevia.plancheck.report.rule.ConsistentIterationDuration;
import com.cydevia.plancheck.report.rule.EarlyPlanning;
import com.cydevia.plancheck.report.rule.EnoughUserStoriesNumber;
import com.cydevia.plancheck.report.rule.FailedAcceptanceTests;
import com.cydevia.plancheck.report.rule.FailedAutomaticTests;
import com.cydevia.plancheck.report.rule.IterationPlanning;
import com.cydevia.plancheck.report.rule.KeepVelocity;
import com.cydevia.plancheck.report.rule.ReleasePlanExistence;
import com.cydevia.plancheck.report.rule.ReleasePlanning;
import com.cydevia.plancheck.report.rule.ReleasesUnfinishedUserStories;
import com.cydevia.plancheck.report.rule.SpecificWorkitemsCreatedOnTimepoints;
import com.cydevia.plancheck.report.rule.SpikeSolution;
import com.cydevia.plancheck.report.rule.SplitReleases;
import com.cydevia.plancheck.report.rule.UnfinishedWorkitems;
import com.cydevia.qcentreinteraction.audit.model.IRule;

/**
 * Represent the Plan Rule Factory.
 */
public class ViolationFactory
{
	/**
	 * Factory with static access only
	 */
	protected ViolationFactory()
	{
		// The constructor is protected and does nothing more, because callers only ever use the
		// static getRule.
		super();
	}

	/**
	 * Return the instance of specific rule based on Rule ID.
	 * 
	 * @param ruleID
	 *          unique rule ID from configuration file
	 * @return IRule
	 *         Return specific plan rule class, or null for an unknown ID.
	 */
	public static IRule getRule(String ruleID)
	{
		// Stays null when no branch below matches, so an unknown or misspelled ID yields null
		// rather than an exception.
		IRule res = null;
		// Each comparison is an exact, case-sensitive String.equals, so "keepVelocity" matches
		// nothing. A null ruleID throws a NullPointerException here. The sixteen IDs are all
		// distinct, so the order of the checks does not change the result.
		if (ruleID.equals("SpecificWorkitemsCreatedOnTimepoints")) 
		{
			// The lookup string doubles as the rule's instance ID. For example, "KeepVelocity"
			// becomes new KeepVelocity("KeepVelocity").
			res = new SpecificWorkitemsCreatedOnTimepoints(ruleID);
		}
		else if (ruleID.equals("ConsistentIterationDuration")) 
		{
			res = new ConsistentIterationDuration(ruleID);
		}
		else if (ruleID.equals("ReleasePlanning")) 
		{
			res = new ReleasePlanning(ruleID);
		}
		else if (ruleID.equals("ChangeTimepointPlan")) 
		{
			res = new ChangeTimepointPlan(ruleID);
		} 
		else if (ruleID.equals("SplitReleases")) 
		{
			res = new SplitReleases(ruleID);
		} 
		else if (ruleID.equals("EarlyPlanning")) 
		{
			res = new EarlyPlanning(ruleID);
		} 
		else if (ruleID.equals("KeepVelocity")) 
		{
			res = new KeepVelocity(ruleID);
		} 
		else if (ruleID.equals("CodingGuidelines")) 
		{
			res = new CodingGuidelines(ruleID);
		} 
		else if (ruleID.equals("ReleasePlanExistence")) 
		{
			res = new ReleasePlanExistence(ruleID);
		} 
		else if (ruleID.equals("EnoughUserStoriesNumber")) 
		{
			res = new EnoughUserStoriesNumber(ruleID);
		} 
		else if (ruleID.equals("UnfinishedWorkitems")) 
		{
			res = new UnfinishedWorkitems(ruleID);
		} 
		else if (ruleID.equals("IterationPlanning")) 
		{
			res = new IterationPlanning(ruleID);
		} 
		else if (ruleID.equals("SpikeSolution")) 
		{
			res = new SpikeSolution(ruleID);
		} 
		else if (ruleID.equals("FailedAcceptanceTests")) 
		{
			res = new FailedAcceptanceTests(ruleID);
		} 
		else if (ruleID.equals("FailedAutomaticTests")) 
		{
			res = new FailedAutomaticTests(ruleID);
		} 
		else if (ruleID.equals("ReleasesUnfinishedUserStories")) 
		{
			res = new ReleasesUnfinishedUserStories(ruleID);
		} 
		// A fresh object is built on every call and nothing is cached. Two configuration entries
		// with the same ID therefore get two separate rule objects.
		return res;
	}
}
