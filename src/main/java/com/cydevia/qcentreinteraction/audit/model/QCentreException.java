package com.cydevia.qcentreinteraction.audit.model;

/**
 * Signals that a rule could not be configured or executed.
 */
public class QCentreException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param aCause
	 *          the exception that stopped the rule
	 */
	public QCentreException(Exception aCause)
	{
		super(aCause);
	}

	/**
	 * @param aMessage
	 *          what went wrong
	 */
	public QCentreException(String aMessage)
	{
		super(aMessage);
	}
}
