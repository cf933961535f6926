/*
 * Maps notification style names to enum constants and back, using a text-keyed lookup table built
 * once when the enum loads.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NotificationStyle {
	DEFAULT("default"),
	PICTURE("picture"),
	PROGRESS("progress"),
	CUSTOM("custom");

	private final String mText;
	private static final Map<String, NotificationStyle> mlookup = new HashMap<String, NotificationStyle>();

	static {
		for (NotificationStyle t : EnumSet.allOf(NotificationStyle.class))
			mlookup.put(t.getText(), t);
	}

	private NotificationStyle(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	/**
	 * A null name yields DEFAULT, but an unrecognized name such as "banner" yields null, so
	 * callers must still handle null.
	 */
	public static NotificationStyle fromString(String text) {
		return text != null ? mlookup.get(text) : DEFAULT;
	}
}
