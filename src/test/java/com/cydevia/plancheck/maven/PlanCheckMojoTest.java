/*
 * Builds a PlanCheckMojo by hand the way Maven would fill it: a project, a session whose request
 * start time is the build day, paths to the files PlanCheckRun writes, a provider mode, and a log
 * that records info messages and errors in a list. The tests check that only the execution root
 * stores a factbase, that other modules log a skip and write nothing, and that an unknown provider
 * mode fails the build unless failures are ignored, when the error is logged instead.
 */
package com.cydevia.plancheck.maven;

import static com.cydevia.plancheck.report.PlanCheckRun.date;
import static com.cydevia.plancheck.report.PlanCheckRun.project;
import static com.cydevia.plancheck.report.PlanCheckRun.score;
import static com.cydevia.plancheck.report.PlanCheckRun.tp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.plancheck.report.PlanCheckRun;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The goal, configured as Maven configures it, in a build started on 2026-06-15.
 */
class PlanCheckMojoTest
{
	@TempDir
	File dir;

	/**
	 * What the goal logs.
	 */
	private final List log = new ArrayList();

	/**
	 * Writes the files first, so each test only picks whether the module is the execution root and
	 * which provider mode to use.
	 */
	private PlanCheckMojo mojo(boolean aExecutionRoot, String aProviderMode) throws Exception
	{
		PlanCheckRun files = new PlanCheckRun(dir);
		files.rules = "rules=ReleasePlanning";
		files.export = tp("R-1", "Release 1", "2026-09-30");
		files.write();
		PlanCheckMojo mojo = new PlanCheckMojo();
		mojo.project = project(dir, aExecutionRoot);
		mojo.session = new MavenSession(null, null, new DefaultMavenExecutionRequest().setStartTime(date("2026-06-15")), null);
		// Set through setPrivate by reflection, unlike the fields assigned directly below.
		setPrivate(mojo, "configurationPath", files.file("rules.properties").getPath());
		setPrivate(mojo, "generalConfigurationPath", files.file("general.properties").getPath());
		mojo.sourceSettingsPath = files.file("source.properties").getPath();
		mojo.temporaryStoragePath = files.file("plancheck").getPath();
		mojo.cydeviaProviderMode = aProviderMode;
		// Only info(CharSequence) and error(Throwable) are captured; other log calls still print.
		mojo.setLog(new SystemStreamLog()
		{
			public void info(CharSequence aContent)
			{
				log.add(aContent.toString());
			}

			public void error(Throwable aError)
			{
				log.add(aError.getMessage());
			}
		});
		return mojo;
	}

	private static void setPrivate(PlanCheckMojo aMojo, String aField, String aValue) throws Exception
	{
		Field field = PlanCheckMojo.class.getDeclaredField(aField);
		field.setAccessible(true);
		field.set(aMojo, aValue);
	}

	@Test
	void executionRootStoresTheFactbase() throws Exception
	{
		mojo(true, "xml").execute();
		assertEquals("true", score(new PlanCheckRun(dir).factbase("2026-06-15"), "ReleasePlanning", "isCurrentReleaseExist"));
	}

	@Test
	void moduleOtherThanTheExecutionRootIsSkipped() throws Exception
	{
		mojo(false, "xml").execute();
		assertFalse(new File(dir, "plancheck").exists());
		assertTrue(log.get(0).toString().contains("skipped"), log.toString());
	}

	@Test
	void failingRunFailsTheBuildUnlessFailuresAreIgnored() throws Exception
	{
		PlanCheckMojo mojo = mojo(true, "jira");
		// "jira" is no known mode, so execute throws and the message names that mode.
		assertTrue(assertThrows(MojoExecutionException.class, mojo::execute).getMessage().contains("Unknown Cydevia provider mode: jira"));

		mojo.buildFailureIgnore = true;
		mojo.execute();
		assertTrue(log.get(0).toString().contains("jira"), log.toString());
	}
}
