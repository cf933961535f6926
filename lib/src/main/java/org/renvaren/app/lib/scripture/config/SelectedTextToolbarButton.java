/*
 * Names the selected-text toolbar buttons and converts between a comma-separated text order and a
 * list; parseOrder reads an order and toCsv writes one with the same texts fromString looks up.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum SelectedTextToolbarButton {

	PLAY_AUDIO("play-audio"),
	REPEAT_AUDIO("repeat-audio"),
	IMAGE("image"),
	SHARE("share"),
	HIGHLIGHT("highlight"),
	NOTE("note"),
	BOOKMARK("bookmark"),
	COPY("copy"),
	COMPARE_VERSIONS("compare-versions"),
	ASK_ASSISTANT("ask-assistant");

	private static final Map<String, SelectedTextToolbarButton> mLookup = new HashMap<String, SelectedTextToolbarButton>();
	static {
		for (SelectedTextToolbarButton button : EnumSet.allOf(SelectedTextToolbarButton.class)) {
			mLookup.put(button.getText(), button);
		}
	}

	private final String mText;

	SelectedTextToolbarButton(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static SelectedTextToolbarButton fromString(String text) {
		return (text != null ? mLookup.get(text) : null);
	}

	/**
	 * Keeps the listed buttons in their given order, skipping unknown and repeated names, then
	 * appends every missing button in declaration order, so the list holds each button exactly
	 * once. For "share,foo,share" the result starts SHARE, then PLAY_AUDIO, REPEAT_AUDIO, IMAGE
	 * and the rest.
	 */
	public static List<SelectedTextToolbarButton> parseOrder(String order) {
		List<SelectedTextToolbarButton> buttons = new ArrayList<SelectedTextToolbarButton>();
		if (StringUtils.isNotBlank(order)) {
			List<String> rawButtons = StringUtils.split(order, ',', true);
			for (String rawButton : rawButtons) {
				SelectedTextToolbarButton button = SelectedTextToolbarButton.fromString(rawButton);
				if ((button != null) && !buttons.contains(button))
					buttons.add(button);
			}
		}
		for (SelectedTextToolbarButton button : SelectedTextToolbarButton.values()) {
			if (!buttons.contains(button))
				buttons.add(button);
		}
		return buttons;
	}

	/**
	 * Joins texts with commas and no spaces; an empty list gives an empty string.
	 */
	public static String toCsv(List<SelectedTextToolbarButton> buttons) {
		StringBuilder csv = new StringBuilder();
		for (SelectedTextToolbarButton button : buttons) {
			if (csv.length() > 0)
				csv.append(",");
			csv.append(button.getText());
		}
		return csv.toString();
	}
}
