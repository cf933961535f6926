/*
 * Holds ordered setup questions for one setup type, walked one at a time through a current index.
 * Clearing the list also resets the index to the first question. Reminder state is read from and
 * written to the question with id Plans_Setup_Question_Reminder. Only START and REMINDERS setups
 * are treated as having that question.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;

public class PlanSetupQuestions extends ArrayList<PlanSetupQuestion>
{
	//region Member Variables
	private int mCurrentQuestionIndex = 0;
	private PlanSetupType mSetupType;
	//endregion
	
	//region Public Methods
	public PlanSetupQuestion add()
	{
		PlanSetupQuestion question = new PlanSetupQuestion();
		super.add(question);
		return question;
	}

	@Override
	public void clear()
	{
		super.clear();
		mCurrentQuestionIndex = 0;
	}

	public PlanSetupQuestion getQuestion(String stringId)
	{
		PlanSetupQuestion result = null;

		for (PlanSetupQuestion question : this)
		{
			if (question.getQuestionStringId().equalsIgnoreCase(stringId))
			{
				result = question;
				break;
			}
		}

		return result;
	}

	public PlanSetupQuestion getCurrentQuestion()
	{
		// The index is only checked against the upper end, so moving past the last question yields
		// null here.
		return (mCurrentQuestionIndex < size()) ? get(mCurrentQuestionIndex) : null;
	}

	public int getCurrentQuestionIndex()
	{
		return mCurrentQuestionIndex;
	}
	
	public void setCurrentQuestionIndex(int index)
	{
		mCurrentQuestionIndex = index;
	}
	
	public void moveToNextQuestion()
	{
		mCurrentQuestionIndex++;
	}

	public PlanSetupType getSetupType()
	{
		return mSetupType;
	}
	
	public void setSetupType(PlanSetupType setupType)
	{
		mSetupType = setupType;
	}
	
	public boolean hasPlanReminderQuestions()
	{
		return (mSetupType != null)
			&& ((mSetupType == PlanSetupType.START) || (mSetupType == PlanSetupType.REMINDERS));
	}

	public boolean isPlanReminderEnabled()
	{
		boolean result = false;
		
		if (hasPlanReminderQuestions())
		{
			PlanSetupQuestion question = getQuestion("Plans_Setup_Question_Reminder");
			if (question != null)
			{
				PlanSetupAnswer selectedAnswer = question.getSelectedAnswer();
				// Any selected answer other than Button_No counts as enabled; with nothing
				// selected, reminders count as disabled.
				if ((selectedAnswer != null) && !selectedAnswer.getAnswerStringId().equals("Button_No"))
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public void disablePlanReminders()
	{
		// Does not check the setup type. Under RADIO_BUTTONS, choosing Button_No clears the other
		// answers, and if that answer is missing nothing changes.
		PlanSetupQuestion question = getQuestion("Plans_Setup_Question_Reminder");
		if (question != null)
		{
			question.getAnswers().selectAnswer("Button_No");
		}
	}
	//endregion
}
