/*
 * Each test gives a PlanCheckRun a rule configuration and an export, runs check on the fixed day
 * TODAY, and reads the returned factbase. violations returns one column of a rule's violation
 * rows, and score returns one named score. Three tests cover rules that follow item types, links
 * and field values. The fourth checks for a guidelines file in a local SVN repository, before and
 * after the file is imported.
 */
package com.cydevia.plancheck.report.rule;

import static com.cydevia.plancheck.report.PlanCheckRun.score;
import static com.cydevia.plancheck.report.PlanCheckRun.tp;
import static com.cydevia.plancheck.report.PlanCheckRun.violations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydevia.plancheck.report.PlanCheckRun;
import com.cydevia.plancheck.report.PlanException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.w3c.dom.Document;

/**
 * The rules that follow links, fields and the SVN repository, run on 2026-06-15.
 */
class TraceabilityRulesTest
{
	/**
	 * Passing this fixed day to every check keeps the choice of current and next iterations off
	 * the clock.
	 */
	private static final String TODAY = "2026-06-15";

	/**
	 * All three iterations end after TODAY, so I-1 and I-2 are the next two and I-3 lies beyond
	 * them. The timepoint attribute matches the first tp argument, and violations report the
	 * second.
	 */
	private static final String ITERATIONS = tp("I-1", "Iteration 1", "2026-06-30") + tp("I-2", "Iteration 2", "2026-07-31") + tp("I-3", "Iteration 3", "2026-08-31");

	@TempDir
	File dir;

	@Test
	void spikeSolutionFlagsHighRiskStoriesWithoutALinkedSpike() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=SpikeSolution\nSpikeSolution.work-item-from=userstory\nSpikeSolution.work-item-to=spike\nSpikeSolution.work-item-relation=mitigated-by\n"
			+ "SpikeSolution.risk-field=risk\nSpikeSolution.risk-high-value=high";
		// W-1 is covered by its mitigated-by link to spike W-5. W-2 has no link, and W-4 links
		// only to a task. W-3 has low risk, so it is not checked.
		run.export = "<workitem id='W-1' type='userstory' resolved='false'><value field='risk' value='high'/><link role='mitigated-by' workitem='W-5'/></workitem>"
			+ "<workitem id='W-2' type='userstory' resolved='false' assignees='Jan, Eva'><value field='risk' value='high'/></workitem>"
			+ "<workitem id='W-3' type='userstory' resolved='false'><value field='risk' value='low'/></workitem>"
			+ "<workitem id='W-4' type='userstory' resolved='false'><value field='risk' value='high'/><link role='mitigated-by' workitem='W-6'/></workitem>"
			+ "<workitem id='W-5' type='spike' resolved='false'/><workitem id='W-6' type='task' resolved='false'/>";
		Document factbase = run.check(TODAY);
		assertEquals(Arrays.asList("W-2", "W-4"), violations(factbase, "SpikeSolution", "workitem"));
		// The author column copies the assignees attribute as written. It is empty for W-4, which
		// has none.
		assertEquals(Arrays.asList("Jan, Eva", ""), violations(factbase, "SpikeSolution", "author"));
		// 3 matches the high-risk stories W-1, W-2 and W-4.
		assertEquals("3", score(factbase, "SpikeSolution", "totalUserStories"));
	}

	@Test
	void failedAcceptanceTestsFlagsLinkedDefectsNotPlannedInTheNextTwoIterations() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=FailedAcceptanceTests\nFailedAcceptanceTests.work-item-from=defect\nFailedAcceptanceTests.work-item-to=testcase\nFailedAcceptanceTests.work-item-relation=verifies";
		// W-1 is planned in I-2, within the next two, while W-2 is planned in I-3. W-3 is
		// resolved, and W-4 verifies a task rather than a testcase.
		run.export = ITERATIONS + "<workitem id='W-9' type='testcase' resolved='true'/><workitem id='W-8' type='task' resolved='false'/>"
			+ "<workitem id='W-1' type='defect' timepoint='I-2' resolved='false'><link role='verifies' workitem='W-9'/></workitem>"
			+ "<workitem id='W-2' type='defect' timepoint='I-3' resolved='false'><link role='verifies' workitem='W-9'/></workitem>"
			+ "<workitem id='W-3' type='defect' timepoint='I-3' resolved='true'><link role='verifies' workitem='W-9'/></workitem>"
			+ "<workitem id='W-4' type='defect' resolved='false'><link role='verifies' workitem='W-8'/></workitem>";
		Document factbase = run.check(TODAY);
		assertEquals(Collections.singletonList("W-2"), violations(factbase, "FailedAcceptanceTests", "workitem"));
		assertEquals(Collections.singletonList("Iteration 3"), violations(factbase, "FailedAcceptanceTests", "iteration"));
		// 2 matches W-1 and W-2, the unresolved defects linked to a testcase.
		assertEquals("2", score(factbase, "FailedAcceptanceTests", "totalAcceptanceFailures"));
	}

	@Test
	void failedAutomaticTestsFlagsDefectsWithAUnitTestNotPlannedInTheNextTwoIterations() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=FailedAutomaticTests\nFailedAutomaticTests.work-item-type=defect\nFailedAutomaticTests.unit-test-field=unittest";
		// W-1 has a unit test and is planned in I-2. W-2 has one but no timepoint. W-3 lies in I-3
		// but has no unit test, so it is not flagged.
		run.export = ITERATIONS + "<workitem id='W-1' type='defect' timepoint='I-2' resolved='false'><value field='unittest' value='A'/></workitem>"
			+ "<workitem id='W-2' type='defect' resolved='false'><value field='unittest' value='B'/></workitem>"
			+ "<workitem id='W-3' type='defect' timepoint='I-3' resolved='false'/>";
		Document factbase = run.check(TODAY);
		assertEquals(Collections.singletonList("W-2"), violations(factbase, "FailedAutomaticTests", "workitem"));
		assertEquals(Collections.singletonList("B"), violations(factbase, "FailedAutomaticTests", "unit test"));
		// An item without a timepoint reports an empty iteration.
		assertEquals(Collections.singletonList(""), violations(factbase, "FailedAutomaticTests", "iteration"));
		assertEquals("2", score(factbase, "FailedAutomaticTests", "totalAutomaticFailures"));
	}

	@Test
	void codingGuidelinesFlagsAGuidelinesFileMissingFromTheRepository() throws Exception
	{
		FSRepositoryFactory.setup();
		SVNURL repository = SVNRepositoryFactory.createLocalRepository(new File(dir, "svn"), true, false);
		PlanCheckRun run = new PlanCheckRun(dir);
		// As the expected URL below shows, this backslash path becomes /doc/guide.txt under the
		// repository URL, and the trailing slash is not doubled.
		run.rules = "rules=CodingGuidelines\nCodingGuidelines.coding-file-path=\\\\doc\\\\guide.txt";
		run.url = repository + "/";
		Document factbase = run.check(TODAY);
		assertEquals(Collections.singletonList(repository + "/doc/guide.txt"), violations(factbase, "CodingGuidelines", "file coding url"));
		assertEquals("false", score(factbase, "CodingGuidelines", "isGuidelinesExist"));

		File tree = new File(dir, "tree/doc");
		tree.mkdirs();
		Files.write(new File(tree, "guide.txt").toPath(), "Indent with tabs.".getBytes());
		// Imports the tree folder, so doc/guide.txt appears at the repository root. The second
		// check reuses the same rules and URL.
		SVNClientManager.newInstance().getCommitClient().doImport(tree.getParentFile(), repository, "guidelines", null, false, false, SVNDepth.INFINITY);
		factbase = run.check(TODAY);
		assertEquals(0, violations(factbase, "CodingGuidelines").size());
		assertEquals("true", score(factbase, "CodingGuidelines", "isGuidelinesExist"));

		// A URL naming no repository makes check throw PlanException instead of reporting the file
		// as missing.
		run.url = repository + "-missing";
		assertThrows(PlanException.class, () -> run.check(TODAY));
	}
}
