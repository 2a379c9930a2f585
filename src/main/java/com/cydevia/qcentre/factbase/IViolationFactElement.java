package com.cydevia.qcentre.factbase;

/**
 * A fact that records one violation.
 */
public interface IViolationFactElement
	extends IValueFactElement
{
}
