package com.cydevia.plancheck.report;

/**
 * Signals that the plan check failed, wrapping the exception that stopped it.
 */
public class PlanException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param aCause
	 *          the exception that stopped the plan check
	 */
	public PlanException(Exception aCause)
	{
		super(aCause);
	}
}
