/*
 * Holds one setup question, identified by a string id. It owns its answers and an optional
 * listener that decides, per plan, whether the question appears.
 */
package org.renvaren.app.lib.scripture.plans;

public class PlanSetupQuestion
{
	//region Member Variables
	private String mQuestion;
	private final PlanSetupAnswers mAnswers;
	private PlanSetupQuestionListener mListener;
	//endregion
	
	//region Constructors
	public PlanSetupQuestion()
	{
		mAnswers = new PlanSetupAnswers();
	}
	//endregion
	
	//region Accessors
	public String getQuestionStringId()
	{
		return mQuestion;
	}
	
	public void setQuestion(String questionStringId)
	{
		mQuestion = questionStringId;
	}
	
	public PlanSetupAnswers getAnswers()
	{
		return mAnswers;
	}
	
	public PlanSetupQuestionListener getListener()
	{
		return mListener;
	}

	public void setListener(PlanSetupQuestionListener listener)
	{
		mListener = listener;
	}
	
	private boolean hasListener()
	{
		return (mListener != null);
	}

	public boolean isQuestionShown(Plan plan)
	{
		// With no listener set the question is always shown.
		return !hasListener() || getListener().isQuestionShown(plan);
	}
	
	/**
	 * Returns the first selected answer in list order, or null when nothing is selected.
	 */
	public PlanSetupAnswer getSelectedAnswer()
	{
		PlanSetupAnswer result = null;
		
		for (PlanSetupAnswer answer : getAnswers())
		{
			if (answer.isSelected())
			{
				result = answer;
				break;
			}
		}
		
		return result;
	}
	//endregion
}
