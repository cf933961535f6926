/*
 * Holds one notification button: its caption and the extras that CommonNotificationsManager copies
 * into the intent that opens the main activity.
 */
package org.renvaren.app.android.common.notification;

import java.util.Map;

public class NotificationAction
{
	private final String mCaption;
	private Map<String, String> mIntentArgs;

	public NotificationAction(String caption, Map<String, String> intentArgs)
	{
		mCaption = caption;
		mIntentArgs = intentArgs;
	}

	public Map<String, String> getIntentArgs() { return mIntentArgs; }

	public boolean hasIntentArgs() { return mIntentArgs != null; }

	public void setIntentArgs(Map<String, String> intentArgs) { mIntentArgs = intentArgs; }

	public String getCaption() { return mCaption;}
}
