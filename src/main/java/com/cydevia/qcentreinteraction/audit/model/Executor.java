package com.cydevia.qcentreinteraction.audit.model;

import com.cydevia.provider.DataProviderFactory;
import com.cydevia.provider.FactBaseRepository;
import com.cydevia.provider.FactBaseRepositoryProvider;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.provider.SVNDataProvider;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaDataProvider;

import java.util.Date;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/**
 * Runs a check inside a Maven build: decides whether the module runs it, loads the general
 * configuration and source settings, and sets up the providers that the rules read.
 */
public class Executor
{
	/**
	 * The provider mode that reads the tracker project's XML export.
	 */
	public static final String PROVIDER_MODE_XML = "xml";

	protected static final String TRACKER_URL = "tracker-url";

	/**
	 * Start of the build, which the rules take as today.
	 */
	protected Date startTime;

	private final String generalConfigurationPath;
	private final boolean isEveryModule;
	private final String sourceSettingsPath;
	private final String temporaryStoragePath;
	private final String providerMode;
	private MavenProject project;
	private Log log;

	/**
	 * @param aGeneralConfigurationPath
	 *          path to the general configuration
	 * @param aEveryModule
	 *          true to check in every module, false at the execution root only
	 * @param aSourceSettingsPath
	 *          path to the source settings
	 * @param aTemporaryStoragePath
	 *          folder that receives the factbase
	 * @param aProviderMode
	 *          the tracker provider to use
	 */
	public Executor(String aGeneralConfigurationPath, boolean aEveryModule, String aSourceSettingsPath, String aTemporaryStoragePath, String aProviderMode)
	{
		generalConfigurationPath = aGeneralConfigurationPath;
		isEveryModule = aEveryModule;
		sourceSettingsPath = aSourceSettingsPath;
		temporaryStoragePath = aTemporaryStoragePath;
		providerMode = aProviderMode;
	}

	/**
	 * Hand over the build's data; the date becomes {@link #startTime}.
	 */
	public void setMavenData(MavenProject aProject, MavenSession aSession, Log aLog, Date aStartTime)
	{
		project = aProject;
		log = aLog;
		startTime = aStartTime;
	}

	/**
	 * Return whether this module runs the check: the execution root does, other modules only when
	 * every module checks.
	 */
	public boolean canExecute()
	{
		if (isEveryModule || project.isExecutionRoot())
		{
			return true;
		}
		log.info("Plan check skipped in " + project.getArtifactId() + ": the plan is checked at the execution root");
		return false;
	}

	/**
	 * Load the general configuration and the source settings and set up the providers.
	 * 
	 * @throws Exception
	 *           when the provider mode is unknown or a file cannot be read
	 */
	public void init() throws Exception
	{
		if (!PROVIDER_MODE_XML.equals(providerMode))
		{
			throw new QCentreException("Unknown Cydevia provider mode: " + providerMode);
		}
		ConfigurationHelper.generalConfiguration = Utils.loadProperties(generalConfigurationPath);
		Properties sourceSettings = Utils.loadProperties(sourceSettingsPath);
		FactoryProvider.setDataProviderFactory(new DataProviderFactory(new CydeviaDataProvider(sourceSettings.getProperty(TRACKER_URL)), new SVNDataProvider()));
		FactBaseRepositoryProvider.setFactBaseRepository(new FactBaseRepository(temporaryStoragePath));
	}

	/**
	 * Release the configuration and providers that {@link #init()} set up.
	 */
	public void close()
	{
		ConfigurationHelper.generalConfiguration = new Properties();
		FactoryProvider.setDataProviderFactory(null);
		FactBaseRepositoryProvider.setFactBaseRepository(null);
	}

	public String getProjectBaseDirectory()
	{
		return project.getBasedir().getAbsolutePath();
	}
}
