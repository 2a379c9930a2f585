package com.cydevia.qcentre.factbase;

import org.w3c.dom.Element;

/**
 * A factbase: an XML document whose root element holds the facts.
 */
public interface IFactBase
{
	Element getRootElement();
}
