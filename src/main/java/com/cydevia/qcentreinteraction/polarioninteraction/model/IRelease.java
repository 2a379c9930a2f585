package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.List;

/**
 * A release with the iterations after the previous release up to its own date.
 */
public interface IRelease
	extends ITimePoint
{
	/**
	 * Return the release's iterations, in date order.
	 */
	List getTimepoints();

	/**
	 * Return the work items planned in the release or in its iterations.
	 */
	List getWorkitems();
}
