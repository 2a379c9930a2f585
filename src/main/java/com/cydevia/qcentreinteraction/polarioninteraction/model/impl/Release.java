package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IRelease;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;

import java.util.List;

/**
 * A timepoint of the export taken as a release, with its iterations and work items.
 */
public class Release
	extends TimePoint
	implements IRelease
{
	private final List timepoints;
	private final List workitems;

	public Release(ITimePoint aTimePoint, List aTimepoints, List aWorkitems)
	{
		super(aTimePoint.getID(), aTimePoint.getName(), aTimePoint.getDate(), aTimePoint.isClosed());
		timepoints = aTimepoints;
		workitems = aWorkitems;
	}

	public List getTimepoints()
	{
		return timepoints;
	}

	public List getWorkitems()
	{
		return workitems;
	}
}
