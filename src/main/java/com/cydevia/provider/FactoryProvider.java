package com.cydevia.provider;

/**
 * Hands out the data provider factory that
 * {@link com.cydevia.qcentreinteraction.audit.model.Executor} sets up.
 */
public class FactoryProvider
{
	private static DataProviderFactory factory;

	private FactoryProvider()
	{
	}

	public static void setDataProviderFactory(DataProviderFactory aFactory)
	{
		factory = aFactory;
	}

	public static DataProviderFactory getDataProviderFactory()
	{
		return factory;
	}
}
