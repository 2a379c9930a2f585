package com.cydevia.qcentreinteraction.polarioninteraction.model;

/**
 * A tracker item with an ID.
 */
public interface ILabeledItem
{
	String getID();
}
