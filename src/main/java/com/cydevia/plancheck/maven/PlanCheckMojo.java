package com.cydevia.plancheck.maven;

import com.cydevia.plancheck.report.PlanCheck;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Maven plugin goal for plan check execution
 */
@Mojo(name = "check")
public class PlanCheckMojo
	extends AbstractMojo
{
	/**
	 * Maven Project
	 */
	@Parameter(defaultValue = "${project}", readonly = true)
	protected MavenProject project;

	/**
	 * Maven Session
	 */
	@Parameter(defaultValue = "${session}", readonly = true)
	protected MavenSession session;

	/**
	 * Artifact repository
	 */
	@Parameter(defaultValue = "${localRepository}", readonly = true)
	protected ArtifactRepository localRepository;

	/**
	 * Configuration elements
	 */
	@Parameter(property = "plancheck.configurationPath", required = true)
	private String configurationPath;

	/**
	 * General configuration path
	 */
	@Parameter(property = "plancheck.generalConfigurationPath", required = true)
	private String generalConfigurationPath;

	/**
	 * The way how to interpret the exceptions during the executing of goal. In
	 * the build fail or just its interpreting in build log.
	 */
	@Parameter(defaultValue = "false")
	protected boolean buildFailureIgnore;

	/**
	 * Temporary storage path.
	 */
	@Parameter(defaultValue = "${project.build.directory}/plancheck")
	protected String temporaryStoragePath;

	/**
	 * Path for source configuration file specifying source configuration to be used for data collecting
	 * The file should contain key=value pairs in every line
	 */
	@Parameter(property = "plancheck.sourceSettingsPath", required = true)
	protected String sourceSettingsPath;

	/**
	 * The type of Cydevia provider to be used
	 */
	@Parameter(defaultValue = "xml")
	protected String cydeviaProviderMode;


	/**
	 * Initialize and execute the plan check
	 * 
	 * @throws MojoExecutionException
	 *           MavenExecution exception
	 * @throws MojoFailureException
	 *           Failure exception
	 */
	public void execute() throws MojoExecutionException, MojoFailureException
	{
		// Declared outside the try so the finally block can close it; it stays null if the
		// constructor throws.
		PlanCheck main = null;
		try
		{
			main = new PlanCheck(this.temporaryStoragePath, this.configurationPath, this.generalConfigurationPath, this.sourceSettingsPath, this.cydeviaProviderMode);

			// init Executor
			main.setMavenData(this.project, this.session, getLog(), session.getStartTime());
			// When canExecute() is false, init, execution and storing are all skipped and the goal
			// ends without error.
			if (main.canExecute())
			{
				main.init();

				// execute PlanCheck
				main.execute();

				// store the factbase
				main.storeFactbase();
			}
		}
		catch (Exception pe)
		{
			// Any exception, from construction through storing the factbase, is only logged here
			// and the build continues.
			if (this.buildFailureIgnore)
			{
				getLog().error(pe);
			}
			else
			{
				// Otherwise the build fails, and the original exception is kept as the cause.
				throw new MojoExecutionException(pe.getMessage(), pe);
			}
		}
		finally
		{
			// Null only when the PlanCheck constructor threw, so there is nothing to close.
			if (main != null)
			{
				main.close();
			}
		}
	}

	/**
	 * Return the base directory of the local repository
	 * 
	 * @return string with local repository path
	 */
	protected String getLocalRepository()
	{
		return this.localRepository.getBasedir();
	}
}
