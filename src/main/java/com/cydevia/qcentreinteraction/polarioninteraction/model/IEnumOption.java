package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * An option of an enumeration: a work item type, a link role or a field value.
 */
public interface IEnumOption
	extends IOption
{
}
