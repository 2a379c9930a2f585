/*
 * Holds one work item's fields as constructed; its type and any risk value are exposed as Option
 * objects, and links are added one by one after construction.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IEnumOption;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A work item read from the tracker export.
 */
public class Workitem
	implements IWorkitem
{
	private final String id;
	private final IEnumOption type;
	private final String timePointId;
	private final boolean resolved;
	private final Date dueDate;
	private final Date endDate;
	private final double estimate;
	private final List assignees;

	/**
	 * Field values by field ID.
	 */
	private final Map values;

	/**
	 * Starts empty and is filled only by addLink; the getter returns this same list, so links
	 * added later show through it.
	 */
	private final List links = new ArrayList();

	public Workitem(String aId, String aType, String aTimePointId, boolean aResolved, Date aDueDate, Date aEndDate, double aEstimate, List aAssignees, Map aValues)
	{
		id = aId;
		// The type string is wrapped once here, so getTypeOpt returns the same Option each time.
		type = new Option(aType);
		timePointId = aTimePointId;
		resolved = aResolved;
		dueDate = aDueDate;
		endDate = aEndDate;
		estimate = aEstimate;
		assignees = aAssignees;
		values = aValues;
	}

	/**
	 * Add a link to another work item.
	 */
	public void addLink(String aRole, IWorkitem aWorkitem)
	{
		links.add(new WorkitemRelation(aRole, aWorkitem));
	}

	public String getID()
	{
		return id;
	}

	public IEnumOption getTypeOpt()
	{
		return type;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	public String getTimePointId()
	{
		return timePointId;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public double getInitialEstimateAsTime()
	{
		return estimate;
	}

	public String getUnitTest(String aField)
	{
		// Values are expected to be strings; a field with no entry gives null.
		return (String) values.get(aField);
	}

	public IEnumOption getRisk(String aField)
	{
		String risk = (String) values.get(aField);
		// A new Option is built per call, and Option does not override equals, so compare risks by
		// getId.
		return risk == null ? null : new Option(risk);
	}

	public List getLinkedWorkitemsDirect()
	{
		return links;
	}

	public List getAssignees()
	{
		return assignees;
	}
}
