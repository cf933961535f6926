/*
 * Callback a setup question asks whether to show itself for a given plan.
 */
package org.renvaren.app.lib.scripture.plans;

public interface PlanSetupQuestionListener
{
	boolean isQuestionShown(Plan plan);
}
