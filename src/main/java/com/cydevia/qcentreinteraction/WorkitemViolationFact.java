package com.cydevia.qcentreinteraction;

import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

/**
 * A violation fact about one work item, recorded in the property <code>workitem</code>.
 */
public class WorkitemViolationFact
	extends BaseViolationFact
{
	public WorkitemViolationFact(IViolationFactElement aElement, IWorkitem aWorkitem, String aAuthor, String aRule)
	{
		super(aElement, aRule, aAuthor);
		setProperty("workitem", aWorkitem.getID());
	}
}
