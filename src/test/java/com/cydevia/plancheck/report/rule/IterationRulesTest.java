/*
 * Runs each iteration rule on a small export through PlanCheckRun and checks its violation facts
 * and score values. The current iteration is the first one dated on or after the build day; passed
 * iterations lie before it.
 */
package com.cydevia.plancheck.report.rule;

import static com.cydevia.plancheck.report.PlanCheckRun.score;
import static com.cydevia.plancheck.report.PlanCheckRun.tp;
import static com.cydevia.plancheck.report.PlanCheckRun.violations;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.plancheck.report.PlanCheckRun;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The rules about iterations, run on 2026-06-15.
 */
class IterationRulesTest
{
	private static final String TODAY = "2026-06-15";

	@TempDir
	File dir;

	@Test
	void iterationPlanningFlagsAMissingCurrentIteration() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=IterationPlanning";
		run.export = tp("I-1", "Iteration 1", "2026-06-01") + tp("R-1", "Release 1", "2026-09-30");
		Document factbase = run.check(TODAY);
		// Iteration 1 has passed and Release 1 is no iteration, so there is no current iteration;
		// the violation is authored by the project manager named in the export.
		assertEquals(Collections.singletonList("Maria"), violations(factbase, "IterationPlanning", "author"));

		run.export += tp("I-2", "Iteration 2", "2026-06-30");
		factbase = run.check(TODAY);
		// Iteration 2 is dated after the build day and becomes the current iteration.
		assertEquals(0, violations(factbase, "IterationPlanning").size());
		assertEquals("true", score(factbase, "IterationPlanning", "isCurrentIterationExist"));
	}

	@Test
	void specificWorkitemsCreatedOnTimepointsFlagsACurrentIterationWithoutTasks() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=SpecificWorkitemsCreatedOnTimepoints";
		run.export = tp("I-1", "Iteration 1", "2026-06-30") + tp("I-2", "Iteration 2", "2026-07-31")
			+ "<workitem id='W-1' type='userstory' timepoint='I-1' resolved='false'/><workitem id='W-2' type='task' timepoint='I-1' resolved='true'/>"
			+ "<workitem id='W-3' type='task' timepoint='I-2' resolved='false'/>";
		Document factbase = run.check(TODAY);
		// In the current Iteration 1 the only task is resolved, while the unresolved task lies in
		// Iteration 2; the rule flags Iteration 1 with a tasks violation.
		assertEquals(Collections.singletonList("tasks-violation"), violations(factbase, "SpecificWorkitemsCreatedOnTimepoints", "violation type"));
		assertEquals(Collections.singletonList("Iteration 1"), violations(factbase, "SpecificWorkitemsCreatedOnTimepoints", "timepoint"));
		// One user story is planned in Iteration 1.
		assertEquals("1", score(factbase, "SpecificWorkitemsCreatedOnTimepoints", "assignedUserStories"));
		assertEquals("true", score(factbase, "SpecificWorkitemsCreatedOnTimepoints", "isTaskExist"));
	}

	@Test
	void changeTimepointPlanFlagsItemsOfTheCurrentIterationEndedAfterTheirDueDate() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=ChangeTimepointPlan\nChangeTimepointPlan.work-item-resolved=true";
		run.export = tp("I-1", "Iteration 1", "2026-06-30")
			+ "<workitem id='W-1' type='task' timepoint='I-1' resolved='true' due='2026-06-10' end='2026-06-12'/>"
			+ "<workitem id='W-2' type='task' timepoint='I-1' resolved='true' due='2026-06-10' end='2026-06-10'/>"
			+ "<workitem id='W-3' type='task' timepoint='I-1' resolved='false' due='2026-06-10' end='2026-06-12'/>"
			+ "<workitem id='W-4' type='task' timepoint='I-1' resolved='true' end='2026-07-02'/>";
		Document factbase = run.check(TODAY);
		// With work-item-resolved=true, W-1 ended after its due date and W-4, with no due date,
		// ended after the iteration's date; W-2 ended on its due date and W-3 is unresolved.
		assertEquals(Arrays.asList("W-1", "W-4"), violations(factbase, "ChangeTimepointPlan", "workitem"));
		// The total counts all four items of the iteration, the unresolved one too.
		assertEquals("4", score(factbase, "ChangeTimepointPlan", "totalWorkitemsCount"));
	}

	@Test
	void keepVelocityFlagsACurrentEstimateFarFromThePreviousVelocity() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=KeepVelocity\nKeepVelocity.work-item-type=userstory, task\nKeepVelocity.work-item-resolved=true\nKeepVelocity.velocity-difference-threshold=20";
		// the previous iteration's resolved stories and tasks: 64 hours, 8 days
		String plan = tp("I-1", "Iteration 1", "2026-05-29") + tp("I-2", "Iteration 2", "2026-06-12") + tp("I-3", "Iteration 3", "2026-06-26")
			+ "<workitem id='W-0' type='userstory' timepoint='I-1' resolved='true' estimate='80'/>"
			+ "<workitem id='W-1' type='userstory' timepoint='I-2' resolved='true' estimate='40'/><workitem id='W-2' type='task' timepoint='I-2' resolved='true' estimate='24'/>"
			+ "<workitem id='W-3' type='task' timepoint='I-2' resolved='false' estimate='80'/><workitem id='W-4' type='defect' timepoint='I-2' resolved='true' estimate='80'/>";
		run.export = plan + "<workitem id='W-5' type='userstory' timepoint='I-3' resolved='false' estimate='24'/>";
		Document factbase = run.check(TODAY);
		// Iteration 2 is the previous iteration and Iteration 3 the current one; W-3 (unresolved),
		// W-4 (a defect) and W-0 (in Iteration 1) stay out of the 8-day velocity.
		assertEquals(Collections.singletonList("8.0"), violations(factbase, "KeepVelocity", "projectVelocity"));
		// Iteration 3's 24 hours are 3 days, far more than 20 percent below 8.
		assertEquals("3.0", score(factbase, "KeepVelocity", "totalIterationEstimation"));

		run.export = plan + "<workitem id='W-5' type='userstory' timepoint='I-3' resolved='false' estimate='56'/>";
		factbase = run.check(TODAY);
		// 56 hours are 7 days, 12.5 percent below 8, inside the threshold of 20.
		assertEquals(0, violations(factbase, "KeepVelocity").size());

		// before the first iteration has ended there is no previous iteration to take the velocity from
		run.export = plan;
		// On this earlier day Iteration 1 is the current iteration.
		factbase = run.check("2026-05-15");
		assertEquals(0, violations(factbase, "KeepVelocity").size());
		assertEquals("0.0", score(factbase, "KeepVelocity", "projectVelocity"));
	}

	@Test
	void unfinishedWorkitemsFlagsUnresolvedItemsOfPassedIterations() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=UnfinishedWorkitems\nUnfinishedWorkitems.work-item-exclude=testcase";
		run.export = tp("I-1", "Iteration 1", "2026-05-29") + tp("I-2", "Iteration 2", "2026-06-30")
			+ "<workitem id='W-1' type='task' timepoint='I-1' resolved='false'/><workitem id='W-2' type='testcase' timepoint='I-1' resolved='false'/>"
			+ "<workitem id='W-3' type='userstory' timepoint='I-1' resolved='true'/><workitem id='W-4' type='task' timepoint='I-2' resolved='false'/>";
		Document factbase = run.check(TODAY);
		// Only W-1 is flagged: W-2 is a testcase, which the rule excludes, W-3 is resolved, and
		// W-4 sits in Iteration 2, which has not passed.
		assertEquals(Collections.singletonList("W-1"), violations(factbase, "UnfinishedWorkitems", "workitem"));
		assertEquals(Collections.singletonList("Iteration 1"), violations(factbase, "UnfinishedWorkitems", "iteration-name"));
		// Only Iteration 1 lies before the build day.
		assertEquals("1", score(factbase, "UnfinishedWorkitems", "totalPassedIterationsCount"));
	}
}
