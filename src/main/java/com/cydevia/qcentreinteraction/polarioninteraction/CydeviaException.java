package com.cydevia.qcentreinteraction.polarioninteraction;

/**
 * Signals that the tracker project cannot be read.
 */
public class CydeviaException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public CydeviaException(Exception aCause)
	{
		super(aCause);
	}
}
