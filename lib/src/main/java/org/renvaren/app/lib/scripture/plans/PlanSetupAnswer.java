package org.renvaren.app.lib.scripture.plans;

/**
 * One answer to a plan setup question: the id of its string and whether it is selected.
 */
public class PlanSetupAnswer
{
	/**
	 * Both fields stay at their defaults (null id, not selected) until set.
	 */
	private String mAnswerStringId;
	private boolean mSelected;

	public String getAnswerStringId()
	{
		return mAnswerStringId;
	}

	public void setAnswerStringId(String answerStringId)
	{
		mAnswerStringId = answerStringId;
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}
}
