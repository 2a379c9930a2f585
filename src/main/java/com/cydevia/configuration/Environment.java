package com.cydevia.configuration;

import com.cydevia.qcentreinteraction.audit.util.Utils;

import java.util.Date;

/**
 * The environment of one plan check run: the date the rules take as today.
 */
public class Environment
{
	private static Environment instance;

	private final Date currentDate;

	private Environment(Date aCurrentDate)
	{
		currentDate = aCurrentDate;
	}

	/**
	 * Start the run's environment.
	 * 
	 * @param aBaseDir
	 *          base directory of the checked project; nothing here reads it
	 * @param aCurrentDate
	 *          the build's start, which the rules take as today
	 */
	public static void init(String aBaseDir, Date aCurrentDate)
	{
		instance = new Environment(aCurrentDate);
	}

	public static Environment getInstance()
	{
		return instance;
	}

	public Date getCurrentDate()
	{
		return currentDate;
	}

	/**
	 * Return the current date as yyyy-MM-dd, which tags the factbase.
	 */
	public String getTag()
	{
		return Utils.getStrDate(currentDate);
	}
}
