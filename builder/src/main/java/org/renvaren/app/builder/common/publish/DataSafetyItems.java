package org.renvaren.app.builder.common.publish;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a Play data safety CSV, in file order.
 */
public class DataSafetyItems extends ArrayList<DataSafetyItem> {

    /**
     * Reads "question,response,value,requirement,label" lines. The label is the rest of the line
     * as written (it may hold commas inside quotes), so writing the items back gives the same line.
     */
    public void loadFromCsvStringList(List<String> lines) {
        for (String line : lines) {
            // Blank lines are dropped, so they do not come back when the items are written out
            // again.
            if (line.trim().isEmpty()) {
                continue;
            }
            // The limit of 5 keeps any further commas in the label, e.g. "q,r,v,req,a, b" gives
            // the label "a, b"; a shorter line leaves the missing fields "".
            String[] parts = line.split(",", 5);
            DataSafetyItem item = new DataSafetyItem();
            item.setQuestionId(parts[0]);
            item.setResponseId(parts.length > 1 ? parts[1] : "");
            item.setResponseValue(parts.length > 2 ? parts[2] : "");
            item.setAnswerRequirement(parts.length > 3 ? parts[3] : "");
            item.setHumanFriendlyLabel(parts.length > 4 ? parts[4] : "");
            add(item);
        }
    }

    /**
     * The first match in file order wins; a later line with the same question and response is
     * never found.
     */
    private DataSafetyItem find(String questionId, String responseId) {
        for (DataSafetyItem item : this) {
            if (item.getQuestionId().equals(questionId) && item.getResponseId().equals(responseId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The value of a response, or null when the CSV has no such line.
     */
    public String getResponseValue(String questionId, String responseId) {
        DataSafetyItem item = find(questionId, responseId);
        return (item != null) ? item.getResponseValue() : null;
    }

    /**
     * Sets the value of a response; a response the CSV does not have is added.
     */
    public void setResponseValue(String questionId, String responseId, String value) {
        DataSafetyItem item = find(questionId, responseId);
        // A response the CSV lacks is added at the end, with its requirement and label left "".
        if (item == null) {
            item = new DataSafetyItem();
            item.setQuestionId(questionId);
            item.setResponseId(responseId);
            add(item);
        }
        item.setResponseValue(value);
    }

    /**
     * Sets the value of every response to the question.
     */
    public void setMultipleResponseValues(String questionId, String value) {
        // Unlike setResponseValue, a question with no lines adds nothing.
        for (DataSafetyItem item : this) {
            if (item.getQuestionId().equals(questionId)) {
                item.setResponseValue(value);
            }
        }
    }
}
