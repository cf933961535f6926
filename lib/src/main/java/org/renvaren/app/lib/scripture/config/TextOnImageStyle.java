/*
 * Copies the "ui.text-on-image" style into TextOnImageSettings. applyTo looks up the style, then
 * sets bold, italic, text colour and shadow on the settings. Each setting changes only when the
 * style has a value for it. If there is no style at all, the settings are left unchanged.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class TextOnImageStyle {

	private TextOnImageStyle() {
		// no instances of this class
	}

	/**
	 * Only the exact value "bold" sets bold and only "italic" sets italic; any other non-blank
	 * value turns them off, and a blank value leaves the setting as it was.
	 */
	public static void applyTo(TextOnImageSettings settings, Config config, BookCollection bc, Book book) {
		
		Style style = getStyle(config, bc, book);
		if (style != null) {
			String fontWeight = style.getPropertyValue("font-weight");
			if (StringUtils.isNotBlank(fontWeight))
				settings.setBold(fontWeight.equals("bold"));

			String fontStyle = style.getPropertyValue("font-style");
			if (StringUtils.isNotBlank(fontStyle))
				settings.setItalic(fontStyle.equals("italic"));
			
			String color = config.getStylePropertyColorValue(style, "color");
			if (StringUtils.isNotBlank(color)) {
				settings.setTextColor(color);
			}

			ShadowEffect shadowEffect = getShadowEffect(style);
			if (shadowEffect != null) {
				settings.setShadowEffect(shadowEffect);
			}
		}
		
	}

	/**
	 * With a book collection, the style is merged for that collection and book; without one, only
	 * the config-wide style is used.
	 */
	private static Style getStyle(Config config, BookCollection bc, Book book) {
		Style result;
		
		if (bc != null)
			result = config.getMergedStyle("ui.text-on-image", bc, book);
		else
			result = config.getStyles().getStyle("ui.text-on-image");

		return result;
	}

	private static ShadowEffect getShadowEffect(Style style) {
		String value = style.getPropertyValue("text-shadow");
		// The value is trimmed and lower-cased before parsing, so " Soft " is read as "soft".
		return StringUtils.isNotBlank(value) ? ShadowEffect.fromString(value.trim().toLowerCase()) : null;
	}


}
