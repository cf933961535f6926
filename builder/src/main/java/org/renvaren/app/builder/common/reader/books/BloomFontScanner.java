package org.renvaren.app.builder.common.reader.books;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Scans Bloom output files for CSS font-family declarations. Font families declared only inside an
 * @font-face rule are not treated as used.
 */
public class BloomFontScanner
{
	private static final Pattern FONT_FAMILY_PATTERN = Pattern.compile("font-family\\s*:\\s*([^;{}<>]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Stops at the first closing brace, so a face rule's body cannot contain a nested brace.
	 */
	private static final Pattern FONT_FACE_PATTERN = Pattern.compile("@font-face\\s*\\{[^}]*\\}", Pattern.CASE_INSENSITIVE);
	private static final List<String> GENERIC_FAMILIES = Arrays.asList("inherit", "initial", "unset", "revert",
			"serif", "sans-serif", "monospace", "cursive", "fantasy", "system-ui");
	private static final String[] SCANNED_EXTENSIONS = new String[] {".css", ".htm", ".html"};

	private BloomFontScanner()
	{
	}

	/**
	 * Determines if any of the Bloom book output folders use the specified font family through a CSS
	 * font-family declaration.
	 */
	public static boolean usesFontFamily(List<String> bookDirs, String family)
	{
		boolean result = false;

		// look through each book to see if the font is used
		for (String bookDir : bookDirs) {
			if (usesFontFamily(bookDir, family)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Determines if the Bloom book output folder uses the specified font family through a CSS
	 * font-family declaration.
	 */
	public static boolean usesFontFamily(String bookDir, String family)
	{
		Set<String> families = getFontFamilies(bookDir);
		// Families are stored lower-cased, so the lookup is case-insensitive; a null family
		// throws.
		return families.contains(family.toLowerCase(Locale.ROOT));
	}

	/**
	 * Gets the normalized primary font families declared in CSS or HTML files under the book folder.
	 */
	public static Set<String> getFontFamilies(String bookDir)
	{
		Set<String> result = new LinkedHashSet<>();
		if (StringUtils.isNotBlank(bookDir))
			addFontFamiliesFromFolder(new File(bookDir), result);
		return result;
	}

	private static void addFontFamiliesFromFolder(File folder, Set<String> families)
	{
		// listFiles returns null for a missing or unreadable folder, which is simply skipped.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					addFontFamiliesFromFolder(file, families);
				else if (isScannedFile(file.getName())) {
					String text = FileUtils.readFileToString(file.getAbsolutePath());
					families.addAll(getFontFamiliesFromText(text));
				}
			}
		}
	}

	private static boolean isScannedFile(String filename)
	{
		boolean result = false;
		String name = filename.toLowerCase(Locale.ROOT);
		for (String ext : SCANNED_EXTENSIONS) {
			if (name.endsWith(ext)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Gets normalized primary CSS font families from raw text.
	 */
	public static Set<String> getFontFamiliesFromText(String text)
	{
		Set<String> result = new LinkedHashSet<>();
		if (StringUtils.isNotBlank(text)) {
			// Undoes HTML and URL escaping of quotes so quoted family names inside attributes
			// parse the same as in CSS.
			String decoded = text.replace("&quot;", "\"").replace("&#39;", "'").replace("%27", "'");
			// Face rules are stripped before matching, so families they declare are not reported
			// as used.
			String withoutFontFaces = FONT_FACE_PATTERN.matcher(decoded).replaceAll("");
			Matcher matcher = FONT_FAMILY_PATTERN.matcher(withoutFontFaces);
			while (matcher.find()) {
				String family = getFirstFamily(matcher.group(1));
				// Only the first family in each declaration counts; generic keywords are dropped,
				// so "serif, Andika" adds nothing.
				if (StringUtils.isNotBlank(family) && !GENERIC_FAMILIES.contains(family))
					result.add(family);
			}
		}
		return result;
	}

	private static String getFirstFamily(String value)
	{
		String result;
		String str = value.trim();
		if (str.startsWith("'") || str.startsWith("\"")) {
			char quote = str.charAt(0);
			int end = str.indexOf(quote, 1);
			// An unclosed quote takes the rest of the value as the name.
			result = (end > 0) ? str.substring(1, end) : str.substring(1);
		} else {
			int end = str.length();
			// Unquoted names end at the first comma, quote, "!important" or tag bracket, whichever
			// comes first.
			for (char ch : new char[] {',', '\'', '"', '!', '<', '>'}) {
				int pos = str.indexOf(ch);
				if (pos >= 0 && pos < end)
					end = pos;
			}
			result = str.substring(0, end);
		}
		return result.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}
}
