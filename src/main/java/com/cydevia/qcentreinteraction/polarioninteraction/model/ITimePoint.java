package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.Date;

/**
 * A dated point of the plan: a release or an iteration.
 */
public interface ITimePoint
	extends ILabeledItem
{
	String getName();

	Date getDate();

	boolean isClosed();
}
