package org.renvaren.app.builder.common.publish;

/**
 * One line of a Play data safety CSV: the question, the response, its value, whether an answer
 * is required, and the question's label.
 */
public class DataSafetyItem {
    /**
     * Every field starts as "" rather than null, so DataSafetyItems can call equals on the ids of
     * any item, even one it created without a requirement or label.
     */
    private String mQuestionId = "";
    private String mResponseId = "";
    private String mResponseValue = "";
    private String mAnswerRequirement = "";
    private String mHumanFriendlyLabel = "";

    public String getQuestionId() { return mQuestionId; }
    public void setQuestionId(String value) { mQuestionId = value; }

    public String getResponseId() { return mResponseId; }
    public void setResponseId(String value) { mResponseId = value; }

    public String getResponseValue() { return mResponseValue; }
    public void setResponseValue(String value) { mResponseValue = value; }

    public String getAnswerRequirement() { return mAnswerRequirement; }
    public void setAnswerRequirement(String value) { mAnswerRequirement = value; }

    public String getHumanFriendlyLabel() { return mHumanFriendlyLabel; }
    public void setHumanFriendlyLabel(String value) { mHumanFriendlyLabel = value; }
}
