package com.cydevia.qcentreinteraction;

import com.cydevia.qcentre.factbase.IViolationFactElement;

/**
 * A violation fact naming the rule that found it and its author.
 */
public class BaseViolationFact
{
	private final IViolationFactElement element;

	public BaseViolationFact(IViolationFactElement aElement, String aRule, String aAuthor)
	{
		element = aElement;
		setProperty("rule", aRule);
		setProperty("author", aAuthor);
	}

	public void setProperty(String aName, String aValue)
	{
		element.setProperty(aName, aValue);
	}
}
