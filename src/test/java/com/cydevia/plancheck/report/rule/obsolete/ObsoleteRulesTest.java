/*
 * Both tests run obsolete rules through a PlanCheckRun whose PlanCheck builds its rules with a
 * RuleInitializer that maps instance ids to the two obsolete classes. Violations and scores are
 * then read from the factbase that check returns for TODAY. One test counts items of a type in the
 * current iteration. The other walks finished iterations in groups of a fixed size.
 */
package com.cydevia.plancheck.report.rule.obsolete;

import static com.cydevia.plancheck.report.PlanCheckRun.score;
import static com.cydevia.plancheck.report.PlanCheckRun.tp;
import static com.cydevia.plancheck.report.PlanCheckRun.violations;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.plancheck.report.PlanCheck;
import com.cydevia.plancheck.report.PlanCheckRun;
import com.cydevia.qcentreinteraction.audit.model.IRule;
import com.cydevia.qcentreinteraction.audit.model.RuleInitializer;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The obsolete rules, which ViolationFactory does not create: a PlanCheck whose rule initializer
 * creates them runs them, on 2026-06-15.
 */
class ObsoleteRulesTest
{
	private static final String TODAY = "2026-06-15";

	@TempDir
	File dir;

	/**
	 * Overrides create so every check builds this PlanCheck. Its getRules runs execute on an
	 * initializer built from the enclosing PlanCheck's configurationPath and ruleFactbase, then
	 * returns that initializer's rules.
	 */
	private PlanCheckRun run()
	{
		return new PlanCheckRun(dir)
		{
			protected PlanCheck create(String aStorage, String aRules, String aGeneral, String aSource, String aMode)
			{
				return new PlanCheck(aStorage, aRules, aGeneral, aSource, aMode)
				{
					protected List getRules() throws Exception
					{
						RuleInitializer initializer = new RuleInitializer(configurationPath, ruleFactbase)
						{
							protected IRule createRule(String aInstanceID)
							{
								// Any other id gets a WorkitemInTimepointIntervalObsolete, so each
								// test configures only the one rule it checks.
								return aInstanceID.equals("TimepointAssignedWorkitemsObsolete") ? new TimepointAssignedWorkitemsObsolete(aInstanceID) : new WorkitemInTimepointIntervalObsolete(aInstanceID);
							}
						};
						initializer.execute();
						return initializer.getRules();
					}
				};
			}
		};
	}

	@Test
	void timepointAssignedWorkitemsFlagsACurrentIterationWithTooFewItemsOfTheType() throws Exception
	{
		PlanCheckRun run = run();
		run.rules = "rules=TimepointAssignedWorkitemsObsolete\nTimepointAssignedWorkitemsObsolete.work-item-type=userstory\nTimepointAssignedWorkitemsObsolete.minimal-user-stories-number=2";
		// I-1 ended before TODAY and I-2 is current. I-2 holds one user story, W-1, which is below
		// the minimum of 2. The task W-2 does not count.
		run.export = tp("I-1", "Iteration 1", "2026-05-29") + tp("I-2", "Iteration 2", "2026-06-30") + "<workitem id='W-0' type='userstory' timepoint='I-1' resolved='false'/>"
			+ "<workitem id='W-1' type='userstory' timepoint='I-2' resolved='false'/><workitem id='W-2' type='task' timepoint='I-2' resolved='false'/>";
		Document factbase = run.check(TODAY);
		assertEquals(Collections.singletonList("Iteration 2"), violations(factbase, "TimepointAssignedWorkitemsObsolete", "iteration-name"));
		assertEquals("1", score(factbase, "TimepointAssignedWorkitemsObsolete", "user-stories-number"));

		// A resolved user story still counts, which brings I-2 to 2 and clears the violation.
		run.export += "<workitem id='W-3' type='userstory' timepoint='I-2' resolved='true'/>";
		factbase = run.check(TODAY);
		assertEquals(0, violations(factbase, "TimepointAssignedWorkitemsObsolete").size());
	}

	@Test
	void workitemInTimepointIntervalFlagsEachFullGroupOfIterationsWithoutAnItemOfTheType() throws Exception
	{
		PlanCheckRun run = run();
		run.rules = "rules=WorkitemInTimepointIntervalObsolete\nWorkitemInTimepointIntervalObsolete.work-item-type=userstory\nWorkitemInTimepointIntervalObsolete.interval=2";
		// All five iterations ended before TODAY. With interval 2 they form the groups I-1 and I-2
		// and I-3 and I-4, plus a lone I-5 that is not flagged. W-1 covers the first group, while
		// the second holds only a task.
		run.export = tp("I-1", "Iteration 1", "2026-01-30") + tp("I-2", "Iteration 2", "2026-02-27") + tp("I-3", "Iteration 3", "2026-03-31") + tp("I-4", "Iteration 4", "2026-04-30")
			+ tp("I-5", "Iteration 5", "2026-05-29") + "<workitem id='W-1' type='userstory' timepoint='I-1' resolved='true'/><workitem id='W-2' type='task' timepoint='I-3' resolved='true'/>";
		Document factbase = run.check(TODAY);
		assertEquals(Collections.singletonList("Iteration 3, Iteration 4"), violations(factbase, "WorkitemInTimepointIntervalObsolete", "iterations"));
		// 2 matches the two full groups.
		assertEquals("2", score(factbase, "WorkitemInTimepointIntervalObsolete", "total"));
	}
}
