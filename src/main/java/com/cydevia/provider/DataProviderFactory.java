/*
 * Bundles the tracker and SVN data providers of one run, so code holding the factory reaches both
 * through one object.
 */
package com.cydevia.provider;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaDataProvider;

/**
 * The providers of one run: the tracker project and the SVN repository.
 */
public class DataProviderFactory
{
	private final CydeviaDataProvider cydeviaDataProvider;
	private final SVNDataProvider svnDataProvider;

	/**
	 * Stores both providers as given, with no null check.
	 */
	public DataProviderFactory(CydeviaDataProvider aCydeviaDataProvider, SVNDataProvider aSvnDataProvider)
	{
		cydeviaDataProvider = aCydeviaDataProvider;
		svnDataProvider = aSvnDataProvider;
	}

	public CydeviaDataProvider getCydeviaDataProvider()
	{
		return cydeviaDataProvider;
	}

	public SVNDataProvider getSVNDataProvider()
	{
		return svnDataProvider;
	}
}
