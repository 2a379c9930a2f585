package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A link from a work item, in a role, to another work item.
 */
public interface IWorkitemRelation
{
	IEnumOption getRoleOpt();

	IWorkitem getWorkitem();
}
