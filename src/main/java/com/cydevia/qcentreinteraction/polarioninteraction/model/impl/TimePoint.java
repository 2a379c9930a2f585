/*
 * Holds one timepoint's ID, name, date and closed flag exactly as constructed, with no validation.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;

import java.util.Date;

/**
 * A timepoint read from the tracker export.
 */
public class TimePoint
	implements ITimePoint
{
	private final String id;
	private final String name;
	private final Date date;
	private final boolean closed;

	public TimePoint(String aId, String aName, Date aDate, boolean aClosed)
	{
		id = aId;
		name = aName;
		date = aDate;
		closed = aClosed;
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the stored Date object itself, not a copy.
	 */
	public Date getDate()
	{
		return date;
	}

	public boolean isClosed()
	{
		return closed;
	}
}
