package com.cydevia.qcentreinteraction.polarioninteraction.model;

import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;

import java.util.Date;
import java.util.List;

/**
 * The plan of the tracker project. A timepoint whose name matches the release pattern is a
 * release; the others are iterations. Lists are in date order.
 */
public interface IPlan
{
	List getReleases(String aReleasePattern) throws CydeviaException;

	/**
	 * Return the iterations.
	 */
	List getTimePoints(String aReleasePattern) throws CydeviaException;

	/**
	 * Return the first release dated on or after the date, or null.
	 */
	IRelease getCurrentRelease(Date aDate, String aReleasePattern) throws CydeviaException;

	/**
	 * Return the first iteration dated on or after the date, or null.
	 */
	ITimePoint getCurrentTimepoint(Date aDate, String aReleasePattern) throws CydeviaException;

	/**
	 * Return the release or iteration with the ID, or null.
	 */
	ITimePoint getTimepoint(String aId, String aReleasePattern) throws CydeviaException;

	/**
	 * Return the work items planned in the timepoint; for a release, also those in its iterations.
	 */
	List getWorkitems(String aId, String aReleasePattern) throws CydeviaException;

	/**
	 * Return the calendar days since the previous iteration, 0 for the first.
	 */
	int getTimepointDurationInDays(String aId, String aReleasePattern) throws CydeviaException;

	/**
	 * Return the working days (Monday to Friday) after the previous release up to this one, 0 for
	 * the first.
	 */
	int getReleaseDurationInDays(String aId, String aReleasePattern) throws CydeviaException;
}
