/*
 * Pairs a role ID, wrapped once in an Option at construction, with the linked work item as given;
 * Workitem.addLink creates one per link.
 */
package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IEnumOption;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitemRelation;

/**
 * A link read from the tracker export.
 */
public class WorkitemRelation
	implements IWorkitemRelation
{
	private final IEnumOption role;
	private final IWorkitem workitem;

	public WorkitemRelation(String aRole, IWorkitem aWorkitem)
	{
		role = new Option(aRole);
		workitem = aWorkitem;
	}

	public IEnumOption getRoleOpt()
	{
		return role;
	}

	public IWorkitem getWorkitem()
	{
		return workitem;
	}
}
