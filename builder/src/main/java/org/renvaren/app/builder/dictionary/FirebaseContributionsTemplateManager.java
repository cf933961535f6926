/*
 * Builds a deployable Firebase project folder for an app by copying a fixed list of classpath
 * resources into it and writing a localized START-HERE page beside them. The page comes from an
 * HTML template whose {{key}} placeholders are filled with texts parsed from a strings resource.
 * The language used is the requested tag if it has a title text, else its main part before '-',
 * else English. openTerminal separately opens a shell window in a given folder, choosing the
 * command by operating system.
 */
package org.renvaren.app.builder.dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.parser.StringsParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Materializes the Firebase project template used to deploy the online
 * contributions server. The files live under the resources
 * (/firebase-contributions/) and are exported to a per-application folder
 * under the temporary App Builder directory.
 */
public class FirebaseContributionsTemplateManager
{
	public static final String START_HERE_FILENAME = "START-HERE.html";

	private static final String TEMP_FOLDER_NAME = "firebase-contributions";
	private static final String DEFAULT_APP_FOLDER_NAME = "app";
	private static final String RESOURCE_FOLDER = "/firebase-contributions/";
	private static final String[] RESOURCE_FILES = {
		"firebase.json",
		"README.md",
		"functions/package.json",
		"functions/index.js",
	};
	private static final String START_HERE_STRINGS_FILENAME = "start-here.txt";
	private static final String DEFAULT_LANGUAGE = "en";
	private static final String LANGUAGE_KEY = "lang";
	private static final String TITLE_KEY = "title";
	/**
	 * Keys may hold only lowercase letters, digits and underscores, so {{title}} yields group
	 * "title" while a placeholder such as {{Title}} is left in the page as written.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{([a-z0-9_]+)\\}\\}");
	private static final String[] LINUX_TERMINALS = {
		"x-terminal-emulator",
		"gnome-terminal",
		"konsole",
		"xterm",
	};

	/** Returns the (unchecked) temp folder in which the template is exported for the given app. */
	public static Path getFolder(AppDefinition app)
	{
		final String packageName = (app != null) ? app.getPackageName() : null;
		// A null app or a blank package name falls back to "app", so all such apps share one
		// export folder.
		final String appFolder = StringUtils.isNotBlank(packageName) ? packageName : DEFAULT_APP_FOLDER_NAME;
		return Paths.get(FileUtils.fileSep(FileManager.getTempAppBuilderDir(),
			TEMP_FOLDER_NAME, appFolder));
	}

	/** Exports (or re-exports) the template into the given folder, plus a localized setup guide. */
	public void export(Path folder, String language) throws IOException
	{
		Files.createDirectories(folder);
		// Each listed file overwrites any earlier copy, but files already in the folder that are
		// not listed are left in place.
		for (String filename: RESOURCE_FILES)
			copyResource(filename, folder.resolve(filename));
		final String guide = getSetupGuideHtml(language);
		Files.write(folder.resolve(START_HERE_FILENAME),
			guide.getBytes(StandardCharsets.UTF_8));
	}

	/** The setup guide template localized to the given language, where supported. */
	String getSetupGuideHtml(String language) throws IOException
	{
		final String template = readResource(START_HERE_FILENAME);
		final TranslationMappings mappings = new TranslationMappings();
		final StringsParser parser = new StringsParser();
		parser.setMappings(mappings);
		// Splitting on an optional \r lets the strings file use either CRLF or LF line endings.
		parser.readFromLines(Arrays.asList(readResource(START_HERE_STRINGS_FILENAME).split("\\r?\\n")));
		final String lang = getGuideLanguage(mappings, language);
		final StringBuffer html = new StringBuffer(template.length() * 2);
		final Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
		while (matcher.find())
		{
			final String key = matcher.group(1);
			// The "lang" key is replaced by the chosen language code itself. Any other key gets
			// its text in that language, falls back to English, and becomes empty if the key has
			// no translations at all.
			final String replacement = LANGUAGE_KEY.equals(key) ? lang : getGuideText(mappings, key, lang);
			// Quoting keeps any $ or \ in a translated text literal instead of being read as a
			// group reference.
			matcher.appendReplacement(html, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(html);
		return html.toString();
	}

	private static String getGuideLanguage(TranslationMappings mappings, String language)
	{
		String guideLanguage = DEFAULT_LANGUAGE;
		final String lang = StringUtils.nullToEmpty(language);
		// For example, "pt-BR" gives mainLang "pt", so the title is looked up for "pt-BR", then
		// "pt", before falling back to "en". A null or empty language fails both checks and yields
		// "en".
		final String mainLang = lang.contains("-") ? lang.substring(0, lang.indexOf('-')) : lang;
		if (hasGuideText(mappings, TITLE_KEY, lang))
			guideLanguage = lang;
		else if (hasGuideText(mappings, TITLE_KEY, mainLang))
			guideLanguage = mainLang;
		return guideLanguage;
	}

	private static boolean hasGuideText(TranslationMappings mappings, String key, String lang)
	{
		final Translations translations = mappings.getTranslations(key);
		// A blank language or a key with no translations counts as having no text, so callers fall
		// back.
		return StringUtils.isNotBlank(lang) && (translations != null) &&
			StringUtils.isNotBlank(translations.getString(lang));
	}

	private static String getGuideText(TranslationMappings mappings, String key, String lang)
	{
		final Translations translations = mappings.getTranslations(key);
		String value = "";
		if (translations != null)
		{
			// If the default language also has no text, the result is an empty string rather than
			// null.
			value = hasGuideText(mappings, key, lang) ? translations.getString(lang) :
				StringUtils.nullToEmpty(translations.getString(DEFAULT_LANGUAGE));
		}
		return value;
	}

	private static String readResource(String filename) throws IOException
	{
		try (InputStream in = FirebaseContributionsTemplateManager.class.getResourceAsStream(
			RESOURCE_FOLDER + filename))
		{
			if (in == null)
				throw new IOException("Missing Firebase contributions template: " + filename);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int length;
			// The loop stops when read returns -1 at end of stream, and the collected bytes are
			// decoded as UTF-8.
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	/** Opens a terminal (plain shell, no running process) at the given folder. */
	public static void openTerminal(Path folder) throws IOException
	{
		if (OsUtils.isWindows())
			new ProcessBuilder("cmd.exe", "/c", "start", "powershell.exe", "-NoExit")
				.directory(folder.toFile()).start();
		else if (OsUtils.isMac())
			new ProcessBuilder("open", "-a", "Terminal", folder.toString()).start();
		else
		{
			IOException ex = null;
			boolean started = false;
			// Candidates are tried in order and the loop stops at the first that launches. If none
			// does, the last launch failure is rethrown.
			for (int i = 0; i < LINUX_TERMINALS.length && !started; i++)
			{
				try
				{
					new ProcessBuilder(LINUX_TERMINALS[i]).directory(folder.toFile()).start();
					started = true;
				}
				catch (IOException e)
				{
					ex = e;
				}
			}
			if (!started)
				throw ex;
		}
	}

	private void copyResource(String filename, Path destination) throws IOException
	{
		final Path parent = destination.getParent();
		// Listed names such as "functions/index.js" need their subfolder created before the copy.
		if (parent != null)
			Files.createDirectories(parent);
		try (InputStream in = FirebaseContributionsTemplateManager.class.getResourceAsStream(
			RESOURCE_FOLDER + filename))
		{
			if (in == null)
				throw new IOException("Missing Firebase contributions template: " + filename);
			Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
