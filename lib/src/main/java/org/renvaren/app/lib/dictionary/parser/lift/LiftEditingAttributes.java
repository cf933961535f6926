/*
 * Rewrites LIFT text one tag at a time, removing attributes inside each tag and leaving text
 * between tags unchanged; copyWithout does the same for a whole UTF-8 file.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strip FieldWorks editing attributes (fw-*) from the tags of a LIFT document.
 */
public final class LiftEditingAttributes {
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	/**
	 * Matches the leading whitespace, an fw- name and a double- or single-quoted value, so <sense
	 * fw-x="1" id="a"> becomes <sense id="a">.
	 */
	private static final Pattern EDITING_ATTRIBUTE = Pattern.compile("\\s+fw-[\\w-]+\\s*=\\s*(\"[^\"]*\"|'[^']*')");

	private LiftEditingAttributes() {
	}

	public static String strip(String lift) {
		Matcher tags = TAG.matcher(lift);
		StringBuilder result = new StringBuilder(lift.length());
		while (tags.find()) {
			// quoteReplacement keeps any $ or backslash in the tag as literal text.
			tags.appendReplacement(result,
				Matcher.quoteReplacement(EDITING_ATTRIBUTE.matcher(tags.group()).replaceAll("")));
		}
		tags.appendTail(result);
		return result.toString();
	}

	public static void copyWithout(File source, File destination) throws IOException {
		String lift = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
		Files.write(destination.toPath(), strip(lift).getBytes(StandardCharsets.UTF_8));
	}
}
