package com.cydevia.qcentreinteraction.polarioninteraction.model.impl;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IEnumOption;

/**
 * An option read from the tracker export.
 */
public class Option
	implements IEnumOption
{
	private final String id;

	public Option(String aId)
	{
		id = aId;
	}

	public String getId()
	{
		return id;
	}
}
