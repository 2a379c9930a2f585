package com.cydevia.qcentre.factbase;

/**
 * A fact of a factbase, holding named properties.
 */
public interface IValueFactElement
{
	void setProperty(String aName, String aValue);
}
