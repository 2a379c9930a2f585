package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A value chosen from the tracker's options, such as a work item type.
 */
public interface IOption
{
	String getId();
}
