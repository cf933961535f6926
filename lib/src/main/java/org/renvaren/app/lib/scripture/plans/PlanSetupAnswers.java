/*
 * Holds the answers to one setup question, with the question's answer kind and free answer text.
 * Answers are matched by string id, ignoring case. Selecting an answer under RADIO_BUTTONS clears
 * every other selection; other kinds let several stay selected.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;

public class PlanSetupAnswers extends ArrayList<PlanSetupAnswer>
{
	//region Private Member Variables
	private PlanSetupAnswerType mAnswerType;
	private String mAnswerText;
	//endregion
	
	//region Public Methods
	public PlanSetupAnswer add(String answerStringId, boolean selected)
	{
		PlanSetupAnswer answer = new PlanSetupAnswer();
		// The answer is added to the list first and filled in afterwards, and the same object is
		// returned for further setup.
		super.add(answer);
		answer.setAnswerStringId(answerStringId);
		answer.setSelected(selected);
		
		return answer;
	}
	
	public PlanSetupAnswer add(String answerStringId)
	{
		return add(answerStringId, false);
	}
	//endregion
	
	//region Accessors
	public PlanSetupAnswerType getAnswerType()
	{
		return mAnswerType;
	}
	
	public void setAnswerType(PlanSetupAnswerType answerType)
	{
		mAnswerType = answerType;
	}
	
	public String getAnswerText()
	{
		return mAnswerText;
	}
	
	public void setAnswerText(String text)
	{
		mAnswerText = text;
	}
	
	/**
	 * Returns the first answer whose id matches ignoring case, or null when none does.
	 */
	public PlanSetupAnswer getAnswer(String stringId)
	{
		PlanSetupAnswer result = null;
		
		for (PlanSetupAnswer answer : this)
		{
			if (answer.getAnswerStringId().equalsIgnoreCase(stringId))
			{
				result = answer;
				break;
			}
		}
		
		return result;
	}
	
	public void deselectAll()
	{
		for (PlanSetupAnswer answer : this)
		{
			answer.setSelected(false);
		}
	}
	
	/**
	 * An unknown id changes nothing, so an existing radio selection is not cleared by a failed
	 * match.
	 */
	public void selectAnswer(String stringId)
	{
		PlanSetupAnswer selectedAnswer = getAnswer(stringId);
		if (selectedAnswer != null)
		{
			if (getAnswerType() == PlanSetupAnswerType.RADIO_BUTTONS)
			{
				deselectAll();
			}
			selectedAnswer.setSelected(true);
		}
	}
	//endregion
}
