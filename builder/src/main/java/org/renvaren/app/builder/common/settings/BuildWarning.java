package org.renvaren.app.builder.common.settings;

/**
 * One thing to put right before an app can be built: the id of the check and its message.
 */
public class BuildWarning {
    /**
     * The id starts at 0 and the message at null until the setters are called.
     */
    private int mId;
    private String mMessage;

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }

    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }
}
