package com.cydevia.provider;

/**
 * Hands out the factbase repository that {@link com.cydevia.qcentreinteraction.audit.model.Executor}
 * sets up.
 */
public class FactBaseRepositoryProvider
{
	private static FactBaseRepository repository;

	private FactBaseRepositoryProvider()
	{
	}

	public static void setFactBaseRepository(FactBaseRepository aRepository)
	{
		repository = aRepository;
	}

	/**
	 * Return the repository; nothing reads the flag.
	 */
	public static FactBaseRepository getFactBaseRepository(boolean aFlag)
	{
		return repository;
	}
}
