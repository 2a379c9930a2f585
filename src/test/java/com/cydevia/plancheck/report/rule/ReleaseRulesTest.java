/*
 * Runs each release rule on a small export through PlanCheckRun and checks its violation facts and
 * score values. Releases are the timepoints named "Release ...", the current release is the first
 * dated on or after the build day, and a release owns the iterations after the previous release up
 * to its own date, as Plan.getReleases builds them.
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
 * The rules about releases, run on 2026-06-15.
 */
class ReleaseRulesTest
{
	private static final String TODAY = "2026-06-15";

	@TempDir
	File dir;

	@Test
	void releasePlanningFlagsAMissingCurrentRelease() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=ReleasePlanning";
		run.export = tp("R-1", "Release 1", "2026-03-31") + tp("I-1", "Iteration 1", "2026-07-15");
		Document factbase = run.check(TODAY);
		// Release 1 has passed and Iteration 1 is no release, so no release is current and the
		// project manager is named as author.
		assertEquals(Collections.singletonList("Maria"), violations(factbase, "ReleasePlanning", "author"));
		assertEquals("false", score(factbase, "ReleasePlanning", "isCurrentReleaseExist"));

		run.export += tp("R-2", "Release 2", "2026-09-30");
		factbase = run.check(TODAY);
		assertEquals(0, violations(factbase, "ReleasePlanning").size());
		assertEquals("true", score(factbase, "ReleasePlanning", "isCurrentReleaseExist"));
	}

	@Test
	void splitReleasesFlagsACurrentReleaseWithoutIterations() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=SplitReleases";
		// an iteration dated on the previous release belongs to that release
		run.export = tp("I-1", "Iteration 1", "2026-03-31") + tp("R-1", "Release 1", "2026-03-31") + tp("R-2", "Release 2", "2026-09-30");
		Document factbase = run.check(TODAY);
		// Release 2 is current and has no iterations of its own.
		assertEquals(Collections.singletonList("Release 2"), violations(factbase, "SplitReleases", "release"));

		run.export += tp("I-2", "Iteration 2", "2026-09-30");
		factbase = run.check(TODAY);
		assertEquals(0, violations(factbase, "SplitReleases").size());
		// Iteration 2, on Release 2's own day, is not after it and so belongs to it.
		assertEquals("1", score(factbase, "SplitReleases", "iterations"));
	}

	@Test
	void releasePlanExistenceFlagsTooFewUnresolvedUserStories() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=ReleasePlanExistence\nReleasePlanExistence.work-item-type=userstory\nReleasePlanExistence.minimal-user-stories-number=2";
		run.export = tp("I-1", "Iteration 1", "2026-03-15") + tp("R-1", "Release 1", "2026-03-31") + tp("I-2", "Iteration 2", "2026-07-15") + tp("R-2", "Release 2", "2026-09-30")
			+ "<workitem id='W-1' type='userstory' timepoint='I-2' resolved='false'/><workitem id='W-2' type='userstory' timepoint='R-2' resolved='true'/>"
			+ "<workitem id='W-3' type='userstory' timepoint='I-1' resolved='false'/><workitem id='W-4' type='task' timepoint='I-2' resolved='false'/>";
		Document factbase = run.check(TODAY);
		// Release 2 owns Iteration 2 and its own items: W-1 is its one unresolved user story, W-2
		// is resolved and W-4 a task, while W-3 belongs to Release 1 through Iteration 1; one
		// story is below the minimum of 2.
		assertEquals(Collections.singletonList("ReleasePlanExistence"), violations(factbase, "ReleasePlanExistence", "rule"));
		assertEquals(Collections.singletonList("Maria"), violations(factbase, "ReleasePlanExistence", "author"));
		assertEquals("1", score(factbase, "ReleasePlanExistence", "assignedUserStories"));

		run.export += "<workitem id='W-5' type='userstory' timepoint='R-2' resolved='false'/>";
		factbase = run.check(TODAY);
		// W-5, planned on the release itself, makes two.
		assertEquals(0, violations(factbase, "ReleasePlanExistence").size());
	}

	@Test
	void enoughUserStoriesNumberComparesTheEstimateWithTheReleaseWorkingDays() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=EnoughUserStoriesNumber\nEnoughUserStoriesNumber.minimal-allowed-time=25";
		String plan = tp("R-1", "Release 1", "2026-05-31") + tp("I-1", "Iteration 1", "2026-06-20") + tp("R-2", "Release 2", "2026-06-30")
			+ "<workitem id='W-2' type='task' timepoint='I-1' resolved='false' estimate='200'/>";
		// 80 hours are 10 days against the 22 working days of June: 54 percent short
		run.export = plan + "<workitem id='W-1' type='userstory' timepoint='I-1' resolved='false' estimate='80'/>";
		Document factbase = run.check(TODAY);
		// (22 - 10) / 22 is 54.5 percent, reported as 54; the task W-2 stays out of the user story
		// estimate.
		assertEquals(Collections.singletonList("54"), violations(factbase, "EnoughUserStoriesNumber", "estimation-difference-percent"));
		assertEquals("22.0", score(factbase, "EnoughUserStoriesNumber", "releaseDuration"));
		assertEquals("10.0", score(factbase, "EnoughUserStoriesNumber", "userStoriesEstimate"));

		run.export = plan + "<workitem id='W-1' type='userstory' timepoint='I-1' resolved='false' estimate='136'/>";
		factbase = run.check(TODAY);
		// 136 hours are 17 days, about 23 percent short of 22, under the allowed 25.
		assertEquals(0, violations(factbase, "EnoughUserStoriesNumber").size());
	}

	@Test
	void releasesUnfinishedUserStoriesFlagsUnresolvedStoriesOfPassedReleases() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=ReleasesUnfinishedUserStories";
		run.export = tp("I-1", "Iteration 1", "2026-02-27") + tp("R-1", "Release 1", "2026-03-31") + tp("R-2", "Release 2", "2026-09-30")
			+ "<workitem id='W-1' type='userstory' timepoint='I-1' resolved='false'/><workitem id='W-2' type='userstory' timepoint='R-1' resolved='true'/>"
			+ "<workitem id='W-3' type='userstory' timepoint='R-2' resolved='false'/>";
		Document factbase = run.check(TODAY);
		// Release 1 has passed and owns Iteration 1, so its unresolved story W-1 is flagged; W-2
		// is resolved and W-3 belongs to the current Release 2.
		assertEquals(Collections.singletonList("W-1"), violations(factbase, "ReleasesUnfinishedUserStories", "workitem"));
		assertEquals(Collections.singletonList("Release 1"), violations(factbase, "ReleasesUnfinishedUserStories", "release"));
		assertEquals("1", score(factbase, "ReleasesUnfinishedUserStories", "totalPassedReleasesCount"));
	}

	@Test
	void consistentIterationDurationFlagsOpenIterationsOutOfBoundsOrOffTheCommonDuration() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=ConsistentIterationDuration\nConsistentIterationDuration.minimal-duration=10\nConsistentIterationDuration.maximal-duration=20";
		run.export = tp("I-0", "Iteration 0", "2026-05-20") + tp("R-1", "Release 1", "2026-05-31") + "<timepoint id='I-1' name='Iteration 1' date='2026-06-08' closed='true'/>"
			+ tp("I-2", "Iteration 2", "2026-06-22") + tp("I-3", "Iteration 3", "2026-07-06") + tp("I-4", "Iteration 4", "2026-07-27") + tp("I-5", "Iteration 5", "2026-08-12")
			+ tp("R-2", "Release 2", "2026-09-30");
		Document factbase = run.check(TODAY);
		// Durations count from the previous iteration with releases skipped: Iteration 1 gets 19,
		// Iterations 2 and 3 get 14 each, Iteration 4 gets 21 and Iteration 5 gets 16. Iteration 4
		// exceeds the maximum of 20, and Iteration 5, within bounds, differs from the 14 days that
		// Iterations 2 and 3 share.
		assertEquals(Arrays.asList("Iteration 4", "Iteration 5"), violations(factbase, "ConsistentIterationDuration", "timepoint"));
		assertEquals(Arrays.asList("bound violation", "constant duration violation"), violations(factbase, "ConsistentIterationDuration", "violation type"));
		assertEquals(Arrays.asList("21", "16"), violations(factbase, "ConsistentIterationDuration", "duration"));
		// Four matches the open iterations of Release 2, Iterations 2 to 5, since Iteration 1 is
		// closed.
		assertEquals("4", score(factbase, "ConsistentIterationDuration", "totalIterationCount"));
	}

	@Test
	void earlyPlanningFlagsUnresolvedItemsBeyondTheNextIteration() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=EarlyPlanning\nEarlyPlanning.work-item-release-exclude=spike";
		run.export = tp("R-1", "Release 1", "2026-05-31") + tp("I-1", "Iteration 1", "2026-06-10") + tp("I-2", "Iteration 2", "2026-06-30") + tp("I-3", "Iteration 3", "2026-07-31")
			+ tp("I-4", "Iteration 4", "2026-08-31") + tp("R-2", "Release 2", "2026-09-30")
			+ "<workitem id='W-1' type='task' timepoint='I-1' resolved='false'/><workitem id='W-2' type='task' timepoint='I-2' resolved='false'/>"
			+ "<workitem id='W-3' type='task' timepoint='I-3' resolved='false'/><workitem id='W-4' type='task' timepoint='I-4' resolved='true'/>";
		Document factbase = run.check(TODAY);
		// Iteration 1 has passed and Iteration 2 is current; the unresolved W-3 one iteration
		// later is flagged, while W-4 further out is resolved and not flagged.
		assertEquals(Collections.singletonList("W-3"), violations(factbase, "EarlyPlanning", "workitem"));
		assertEquals(Collections.singletonList("Iteration 3"), violations(factbase, "EarlyPlanning", "iteration"));
		assertEquals("1", score(factbase, "EarlyPlanning", "advanceScheduledIterations"));
	}
}
