package com.cydevia.qcentreinteraction.polarioninteraction.model;

import java.util.Date;
import java.util.List;

/**
 * A work item of the tracker project.
 */
public interface IWorkitem
	extends ILabeledItem
{
	IEnumOption getTypeOpt();

	boolean isResolved();

	/**
	 * Return the ID of the timepoint the item is planned in, or null.
	 */
	String getTimePointId();

	Date getDueDate();

	Date getEndDate();

	/**
	 * Return the initial estimate in hours.
	 */
	double getInitialEstimateAsTime();

	/**
	 * Return the value of the unit test field, or null.
	 */
	String getUnitTest(String aField);

	/**
	 * Return the value of the risk field, or null.
	 */
	IEnumOption getRisk(String aField);

	/**
	 * Return the item's own links, as {@link IWorkitemRelation}s.
	 */
	List getLinkedWorkitemsDirect();

	List getAssignees();
}
