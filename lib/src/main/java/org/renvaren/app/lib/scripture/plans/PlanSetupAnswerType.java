package org.renvaren.app.lib.scripture.plans;

/**
 * How answers to a setup question are presented and selected.
 */
public enum PlanSetupAnswerType
{
	RADIO_BUTTONS,
	CHECKBOXES,
	DATE,
	TIME	
}
