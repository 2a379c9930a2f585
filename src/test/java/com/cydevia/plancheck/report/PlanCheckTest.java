/*
 * Runs PlanCheck through PlanCheckRun to check how rule lists, rule parameters and an unreadable
 * export are handled: unknown rule IDs are skipped, a parameter set on the rule wins over the
 * general configuration, a parameter set nowhere stops the run, and a missing export stops it with
 * the tracker exception as cause.
 */
package com.cydevia.plancheck.report;

import static com.cydevia.plancheck.report.PlanCheckRun.score;
import static com.cydevia.plancheck.report.PlanCheckRun.tp;
import static com.cydevia.plancheck.report.PlanCheckRun.violations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * How PlanCheck reads the configuration and the tracker export, run on 2026-06-15.
 */
class PlanCheckTest
{
	private static final String TODAY = "2026-06-15";

	@TempDir
	File dir;

	@Test
	void unknownRuleIdIsSkipped() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=NoSuchRule, ReleasePlanning";
		run.export = tp("R-1", "Release 1", "2026-09-30");
		Document factbase = run.check(TODAY);
		// NoSuchRule leaves no value fact, so only ReleasePlanning's one remains.
		assertEquals(1, factbase.getElementsByTagName("value").getLength());
		assertEquals("true", score(factbase, "ReleasePlanning", "isCurrentReleaseExist"));
	}

	@Test
	void parameterIsReadFromTheRuleThenFromTheGeneralConfiguration() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.general += "work-item-type=userstory\nminimal-user-stories-number=3\n";
		run.rules = "rules=ReleasePlanExistence";
		run.export = tp("R-1", "Release 1", "2026-09-30") + "<workitem id='W-1' type='userstory' timepoint='R-1' resolved='false'/>";
		Document factbase = run.check(TODAY);
		// With only the general minimum of 3 and a single unresolved story, the violation reports
		// that minimum.
		assertEquals(Collections.singletonList("3"), violations(factbase, "ReleasePlanExistence", "minimal-user-stories-number"));

		run.rules += "\nReleasePlanExistence.minimal-user-stories-number=1";
		factbase = run.check(TODAY);
		assertEquals(0, violations(factbase, "ReleasePlanExistence").size());
	}

	@Test
	void parameterSetNowhereStopsTheRunNamingRuleAndParameter() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir);
		run.rules = "rules=KeepVelocity";
		PlanException e = assertThrows(PlanException.class, () -> run.check(TODAY));
		// KeepVelocity needs work-item-type, which the default general configuration does not set.
		assertTrue(e.getMessage().contains("Rule KeepVelocity: parameter work-item-type is set in neither"), e.getMessage());
	}

	@Test
	void unreadableExportStopsTheRun() throws Exception
	{
		PlanCheckRun run = new PlanCheckRun(dir)
		{
			public void write() throws java.io.IOException
			{
				super.write();
				// Deleting the export after writing leaves the source settings pointing at a file
				// that does not exist.
				file("export.xml").delete();
			}
		};
		run.rules = "rules=ReleasePlanning";
		// The PlanException wraps the exception that signals the tracker project cannot be read.
		assertInstanceOf(CydeviaException.class, assertThrows(PlanException.class, () -> run.check(TODAY)).getCause());
	}
}
