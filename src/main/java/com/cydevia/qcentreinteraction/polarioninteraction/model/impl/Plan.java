/*
 * Answers plan questions from two lists held as given: timepoints, expected in date order, and
 * work items. A timepoint whose whole name matches the release pattern regex is a release and any
 * other is an iteration, and each public method redoes this split on every call. Releases are
 * rebuilt on demand with their iterations and planned items, and the lookups search these derived
 * lists by ID.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IRelease;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The plan read from the tracker export: its timepoints, in date order, and its work items.
 */
public class Plan
	implements IPlan
{
	/**
	 * Not copied or sorted; the date-based lookups walk it in stored order and take the first hit.
	 */
	private final List timepoints;
	private final List workitems;

	public Plan(List aTimepoints, List aWorkitems)
	{
		timepoints = aTimepoints;
		workitems = aWorkitems;
	}

	/**
	 * "previous" is the date of the last release seen. An iteration joins a release when it is
	 * dated strictly after the previous release and not after this one, so an iteration on Release
	 * 1's day goes to Release 1, and iterations after the last release join none.
	 */
	public List getReleases(String aReleasePattern)
	{
		List res = new ArrayList();
		List allIterations = getTimePoints(aReleasePattern);
		Date previous = null;
		for (Iterator iter = timepoints.iterator(); iter.hasNext();)
		{
			ITimePoint tmp = (ITimePoint) iter.next();
			if (tmp.getName().matches(aReleasePattern))
			{
				List iterations = new ArrayList();
				List ids = new ArrayList();
				// The release's own ID lets items planned directly on the release count along with
				// those of its iterations.
				ids.add(tmp.getID());
				for (Iterator tmpIter = allIterations.iterator(); tmpIter.hasNext();)
				{
					ITimePoint iteration = (ITimePoint) tmpIter.next();
					if ((previous == null || iteration.getDate().after(previous)) && !iteration.getDate().after(tmp.getDate()))
					{
						iterations.add(iteration);
						ids.add(iteration.getID());
					}
				}
				res.add(new Release(tmp, iterations, getPlannedWorkitems(ids)));
				previous = tmp.getDate();
			}
		}
		return res;
	}

	public List getTimePoints(String aReleasePattern)
	{
		List res = new ArrayList();
		for (Iterator iter = timepoints.iterator(); iter.hasNext();)
		{
			ITimePoint tmp = (ITimePoint) iter.next();
			if (!tmp.getName().matches(aReleasePattern))
			{
				res.add(tmp);
			}
		}
		return res;
	}

	public IRelease getCurrentRelease(Date aDate, String aReleasePattern)
	{
		// The cast holds because getReleases builds only Release objects.
		return (IRelease) getFirstFrom(getReleases(aReleasePattern), aDate);
	}

	public ITimePoint getCurrentTimepoint(Date aDate, String aReleasePattern)
	{
		return getFirstFrom(getTimePoints(aReleasePattern), aDate);
	}

	public ITimePoint getTimepoint(String aId, String aReleasePattern)
	{
		int index = indexOf(timepoints, aId);
		return index < 0 ? null : (ITimePoint) timepoints.get(index);
	}

	public List getWorkitems(String aId, String aReleasePattern)
	{
		List releases = getReleases(aReleasePattern);
		int index = indexOf(releases, aId);
		// Any ID that is not a release, an unknown one included, gets only the items planned
		// directly on it.
		if (index >= 0)
		{
			return ((IRelease) releases.get(index)).getWorkitems();
		}
		List ids = new ArrayList();
		ids.add(aId);
		return getPlannedWorkitems(ids);
	}

	public int getTimepointDurationInDays(String aId, String aReleasePattern)
	{
		List iterations = getTimePoints(aReleasePattern);
		int index = indexOf(iterations, aId);
		// Covers an unknown ID (-1) and the first iteration (0). Releases are not in the list, so
		// the gap spans any release in between: iterations three weeks apart give 21.
		if (index <= 0)
		{
			return 0;
		}
		return (int) ChronoUnit.DAYS.between(getDay(iterations, index - 1), getDay(iterations, index));
	}

	public int getReleaseDurationInDays(String aId, String aReleasePattern)
	{
		List releases = getReleases(aReleasePattern);
		int index = indexOf(releases, aId);
		int res = 0;
		if (index > 0)
		{
			LocalDate end = getDay(releases, index);
			// Counts Monday to Friday from the day after the previous release through this
			// release's day: a 30-day month starting on a Monday gives 22.
			for (LocalDate day = getDay(releases, index - 1).plusDays(1); !day.isAfter(end); day = day.plusDays(1))
			{
				if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY)
				{
					res++;
				}
			}
		}
		return res;
	}

	/**
	 * Return the work items planned in one of the timepoints.
	 */
	private List getPlannedWorkitems(List aTimepointIds)
	{
		List res = new ArrayList();
		for (Iterator iter = workitems.iterator(); iter.hasNext();)
		{
			IWorkitem wi = (IWorkitem) iter.next();
			// An item with a null timepoint ID matches no timepoint that has an ID.
			if (aTimepointIds.contains(wi.getTimePointId()))
			{
				res.add(wi);
			}
		}
		return res;
	}

	/**
	 * Return the first timepoint dated on or after the date, or null.
	 */
	private static ITimePoint getFirstFrom(List aTimepoints, Date aDate)
	{
		for (Iterator iter = aTimepoints.iterator(); iter.hasNext();)
		{
			ITimePoint tmp = (ITimePoint) iter.next();
			// Compares full instants, so a timepoint earlier on the same day as aDate already
			// counts as past.
			if (!tmp.getDate().before(aDate))
			{
				return tmp;
			}
		}
		return null;
	}

	/**
	 * Return the position of the timepoint with the ID, or -1.
	 */
	private static int indexOf(List aTimepoints, String aId)
	{
		for (int i = 0; i < aTimepoints.size(); i++)
		{
			if (((ITimePoint) aTimepoints.get(i)).getID().equals(aId))
			{
				return i;
			}
		}
		return -1;
	}

	private static LocalDate getDay(List aTimepoints, int aIndex)
	{
		// Converts in the JVM's default time zone, so the resulting day can shift with that
		// setting.
		return ((ITimePoint) aTimepoints.get(aIndex)).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
