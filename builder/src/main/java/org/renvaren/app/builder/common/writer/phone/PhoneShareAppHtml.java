/*
 * Builds a self-contained HTML page that offers ways to share the app: a head with font rules and
 * button styles taken from the "ui.share.button" style, an image embedded as a base64 data URI,
 * then up to three buttons, one for each enabled share feature. The action bar background hue
 * chooses between a coloured and a grey image, and for the coloured one a CSS hue-rotate filter
 * turns the image's hue toward the bar's. A button tap calls window.appBuilderViewer.onAppLink
 * with a fixed value, but only when that object exists. isShareAppShown is static and answers
 * whether any button would appear, without building the page.
 */
package org.renvaren.app.builder.common.writer.phone;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

public class PhoneShareAppHtml {
	public final static String LINK_SHARE_APP = "DRAWER-SHARE-APP";

	/**
	 * Classpath resources; the coloured image is used only when the app bar hue is above zero, the
	 * grey one otherwise.
	 */
	private final static String IMAGE_RESOURCE = "/res/images/app_sharing.png";
	private final static String GREY_IMAGE_RESOURCE = "/res/images/app_sharing_grey.png";
	/**
	 * Reference colour whose hue is subtracted from the app bar hue to get the filter rotation.
	 */
	private final static Color IMAGE_COLOR = new Color(45, 78, 107);
	private final static String IMAGE_MARGIN = "6%";
	/**
	 * Pixel values written into the .share-button rule by getCss.
	 */
	private final static int BUTTON_MARGIN = 4;
	private final static int BUTTON_PADDING_SIDE = 16;
	private final static int BUTTON_PADDING_TOP = 4;
	private final static int BUTTON_TEXT_SIZE = 16;
	private final static int BUTTON_MIN_WIDTH = 88;
	private final static int BUTTON_MIN_HEIGHT = 48;
	private final static int BUTTON_RADIUS = 2;

	private final AppConfig mConfig;

	public PhoneShareAppHtml(AppConfig config) {
		mConfig = config;
	}

	/**
	 * True if any share feature is on; the download-link feature counts only when
	 * includeDownloadLink is true, though getHtml adds its button whenever the feature is on.
	 */
	public static boolean isShareAppShown(AppConfig config, boolean includeDownloadLink) {
		return config.hasFeature("share-app-link") ||
				config.hasFeature("share-apk-file") ||
				(includeDownloadLink && config.hasFeature("share-download-app-link"));
	}

	public String getHtml(String fontDir) {
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<!DOCTYPE html>");
		addLine(sb, "<html>");

		addLine(sb, "<head>");
		addLine(sb, "<meta charset=\"utf-8\" />");
		addLine(sb, "<style type=\"text/css\">");
		(new BaseWriter()).writeFontsToCss(mConfig.getFonts(), fontDir, sb);
		addLine(sb, getCss());
		addLine(sb, "</style>");
		addLine(sb, "</head>");
		
		addLine(sb, "<body class=\"share\">");

		// src is an empty string if the image resource is missing, and the style is empty when no
		// rotation applies.
		addLine(sb, "<div class=\"share-image\"><img src=\"" + getImageDataUri() + "\" style=\"" + getImageFilterCss() + "\" alt=\"\" /></div>");

		// Share App Link
		if (mConfig.hasFeature("share-app-link")) {
			addButton(sb, "Share_App_Link", "Share Link to App on Google Play");
		}

		// Share Download Link
		if (mConfig.hasFeature("share-download-app-link")) {
			addButton(sb, "Share_Apk_Link", "Share Link to App Installer File");
		}

		// Share App
		if (mConfig.hasFeature("share-apk-file")) {
			addButton(sb, "Share_Apk_File", "Share App Installer File");
		}

		addLine(sb, "</body>");

		addLine(sb, "</html>");
		return sb.toString();
	}

	private String getCss() {
		// Falls back to a white background and black text when the style gives no colour.
		String background = PhonePreviewHtml.getColor(mConfig, "ui.share.button", "background-color", "#FFFFFF");
		String color = PhonePreviewHtml.getColor(mConfig, "ui.share.button", "color", "#000000");

		Style style = mConfig.getCopyOfStyleWithInterfaceFont("ui.share.button");
		String fontCss = PhonePreviewHtml.getFontCss(mConfig, style);
		// Without a family from the style, the button gets a sans-serif family at weight 500,
		// placed before the style's own font CSS.
		if (!fontCss.contains("font-family")) {
			fontCss = "font-family: sans-serif; font-weight: 500; " + fontCss;
		}

		// The button is a CSS table and its span a table cell, so the label stays vertically
		// centred within the fixed 48px height.
		return "body.share { margin: 0; -webkit-user-select: none; user-select: none; }\n" +
				".share-image { padding: " + IMAGE_MARGIN + "; text-align: center; }\n" +
				".share-image img { display: block; max-width: 100%; height: auto; margin: 0 auto; }\n" +
				".share-button { display: table; box-sizing: border-box; " +
					"margin: "+ BUTTON_MARGIN + "px auto; " +
					"padding: " + BUTTON_PADDING_TOP + "px " + BUTTON_PADDING_SIDE + "px; " +
					"min-width: " + BUTTON_MIN_WIDTH + "px; height: " + BUTTON_MIN_HEIGHT + "px; " +
					"border-radius: " + BUTTON_RADIUS + "px; box-shadow: 0 1px 3px rgba(0,0,0,0.3); " +
					"cursor: pointer; text-align: center; " + fontCss + " " +
					"font-size: " + BUTTON_TEXT_SIZE + "px; " +
					"background: " + background + "; " +
					"color: " + color + "; }\n" +
				".share-button span { display: table-cell; vertical-align: middle; }\n" +
				".share-button:active { filter: brightness(0.9); }";
	}

	private void addButton(StringBuilder sb, String stringId, String defaultText) {
		// A blank translation falls back to the English default text.
		String text = getAppString(stringId, defaultText);
		String transform = mConfig.getStylePropertyValue("ui.share.button", "text-transform");
		// text-transform is applied to the text here rather than in CSS; only "uppercase" and
		// "lowercase" are recognised, and any other value leaves the text unchanged.
		if ("uppercase".equalsIgnoreCase(transform)) {
			text = text.toUpperCase();
		} else if ("lowercase".equalsIgnoreCase(transform)) {
			text = text.toLowerCase();
		}
		// Every button passes the same constant; the guard keeps the click harmless when no viewer
		// object exists.
		addLine(sb, "<div class=\"share-button\" onclick=\"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" +
				"APP-BUILDER-NO-PREVIEW" + "'); }\"><span>" + encodeForHtml(text) + "</span></div>");
	}
	
	private boolean isColoredImage() {
		// Hue is 0 for a pure red, for any grey, black or white (saturation 0), and for a missing
		// or unparsable colour, so all of these get the grey image.
		return getAppBarHue() > 0;
	}
	
	private int getAppBarHue() {
		String colorStr = mConfig.getStylePropertyColorValue("ui.bar.action", "background-color");
		Color color = StringUtils.isNotBlank(colorStr) ? ColorStringUtils.getColorFromString(colorStr, null) : null;
		return color != null ? getHue(color) : 0;
	}
	private static int getHue(Color color) {
		// RGBtoHSB returns hue as a fraction below 1; scaling by 360 and truncating gives whole
		// degrees, e.g. (45,78,107) gives 208.
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		return (int) (hsb[0] * 360);
	}
	
	private String getImageFilterCss() {
		String result = "";
		if (isColoredImage()) {
			// IMAGE_COLOR has hue 208; with a bar hue of 30 the rotation is ((30-208+540)%360)-180
			// = -178. Adding 540 keeps the left operand positive, because Java's % keeps the sign
			// of a negative dividend.
			int imageHue = getHue(IMAGE_COLOR);
			// Rotation is wrapped to -180..179 degrees; the hue difference between two values in
			// 0..359 can reach up to ±359, so larger turns are taken the shorter way round.
			int rotation = ((getAppBarHue() - imageHue + 540) % 360) - 180;
			// A bar hue of 208 gives rotation 0, so no filter is written.
			if (rotation != 0) {
				result = "filter: hue-rotate(" + rotation + "deg);";
			}
		}
		return result;
	}

	private String getImageDataUri() {
		String result = "";
		String resource = isColoredImage() ? IMAGE_RESOURCE : GREY_IMAGE_RESOURCE;
		// try-with-resources closes the stream; a missing resource or an IOException leaves the
		// result empty, and the exception's stack trace is printed.
		try (InputStream input = PhoneShareAppHtml.class.getResourceAsStream(resource)) {
			if (input != null) {
				result = "data:image/png;base64," + Base64.getEncoder().encodeToString(input.readAllBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getAppString(String id, String defaultText) {
		String text = mConfig.getTranslationMappings().getTranslatedString(id);
		return StringUtils.isNotBlank(text) ? text : defaultText;
	}

	/**
	 * A null text becomes empty; the ampersand is replaced first so the entities added by the
	 * later replacements are not escaped again.
	 */
	private static String encodeForHtml(String text) {
		// Encode just enough for HTML text content
		return StringUtils.nullToEmpty(text)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	private static void addLine(StringBuilder sb, String line) {
		sb.append(line).append("\n");
	}
}
