package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a Lexique Pro lexicon configuration (an INI-style text file, UTF-8) beside a Toolbox
 * lexicon file:
 * <pre>
 * [Lexicon]
 * LanguageCode=abc
 * LanguageName=Abc
 * [GlossLanguages]
 * en=English
 * [FieldMarkers]
 * lx=LEXEME
 * ge=GLOSS,en
 * </pre>
 * A field marker's value is an import field name or an MDF marker, optionally followed by a comma
 * and the gloss language code.
 */
public class LexiqueProSettingsReader
{
	private static final String CONFIG_EXTENSION = "cfg";

	public LexiqueProSettings read(File file) throws IOException
	{
		LexiqueProSettings settings = new LexiqueProSettings();
		String section = "";
		int lineNumber = 0;
		// The whole file is read at once, so a missing or unreadable file, or text that is not
		// valid UTF-8, ends here as an IOException.
		for (String rawLine : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			lineNumber++;
			// Byte order marks are removed wherever they occur, so a mark at the start of the file
			// does not hide the first section header.
			String line = rawLine.replace("\uFEFF", "").trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]"))
			{
				// Section names are lower-cased, so [Lexicon] and [LEXICON] reach the same case
				// below, and unknown sections are skipped.
				section = line.substring(1, line.length() - 1).trim().toLowerCase();
				continue;
			}
			int equals = line.indexOf('=');
			// A line without '=' gives -1 and a line such as "=value" gives 0, so both are
			// rejected rather than skipped.
			if (equals <= 0)
				throw new IOException("Invalid line " + lineNumber + " in " + file.getName() + ": " + line);
			String key = line.substring(0, equals).trim();
			String value = line.substring(equals + 1).trim();
			// Lines before any section header fall to the default case and are ignored.
			switch (section)
			{
				case "lexicon":
					if (key.equalsIgnoreCase("LanguageCode"))
						settings.setMainLanguageCode(value);
					else if (key.equalsIgnoreCase("LanguageName"))
						settings.setMainLanguageName(value);
					break;
				case "glosslanguages":
					// Codes keep their case, and a repeated code replaces the earlier name.
					settings.getGlossLanguages().put(key, value);
					break;
				case "fieldmarkers":
					addFieldMapping(settings, key, value, file, lineNumber);
					break;
				default:
					break;
			}
		}
		return settings;
	}

	private static void addFieldMapping(LexiqueProSettings settings, String marker, String value,
			File file, int lineNumber) throws IOException
	{
		String fieldName = value;
		String language = "";
		// Only the first comma splits, so "GLOSS,en,x" gives field GLOSS and language "en,x".
		int comma = value.indexOf(',');
		if (comma >= 0)
		{
			fieldName = value.substring(0, comma).trim();
			language = value.substring(comma + 1).trim();
		}
		ToolboxImportField field = null;
		try
		{
			// Upper-casing lets exact enum names match in any case. Other names go to
			// ToolboxMarkerGuesser, and a null result from it is reported as an unknown field.
			field = ToolboxImportField.valueOf(fieldName.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			field = ToolboxMarkerGuesser.getSuggestedField(fieldName);
		}
		if (field == null)
			throw new IOException("Unknown field '" + fieldName + "' on line " + lineNumber + " in " + file.getName());
		// A leading backslash is dropped so the map is keyed by the bare marker, as the lookups
		// expect.
		settings.getFieldMappings().put(marker.startsWith("\\") ? marker.substring(1) : marker,
				new LexiqueProSettings.FieldMapping(field, language));
	}

	/**
	 * Finds the file with the given extension beside the source file: the one with the same base
	 * name, or, when anyOtherName is true and there is none, the only such file in the folder.
	 * Returns null when there is none.
	 */
	public static File findCompanionFile(File source, String extension, boolean anyOtherName)
	{
		File result = null;
		File folder = source.getAbsoluteFile().getParentFile();
		String suffix = "." + extension.toLowerCase();
		// The extension match ignores case. listFiles gives null when the folder cannot be listed,
		// and that leaves the result null.
		File[] files = (folder != null) ? folder.listFiles((dir, name) -> name.toLowerCase().endsWith(suffix)) : null;
		if (files != null)
		{
			String baseName = source.getName();
			int dot = baseName.lastIndexOf('.');
			// Requiring dot > 0 keeps a name that starts with a dot, such as ".lex", whole as its
			// base name.
			if (dot > 0)
				baseName = baseName.substring(0, dot);
			for (File file : files)
			{
				// Names are compared without the extension and ignoring case. With several
				// matches, the last one listed wins.
				if (file.isFile() && file.getName().substring(0, file.getName().length() - suffix.length())
						.equalsIgnoreCase(baseName))
					result = file;
			}
			// The fallback applies only when the folder holds exactly one file with that
			// extension.
			if (result == null && anyOtherName && files.length == 1 && files[0].isFile())
				result = files[0];
		}
		return result;
	}

	/** Finds the Lexique Pro configuration beside the Toolbox file, or null. */
	public static File findCompanionConfiguration(File source)
	{
		return findCompanionFile(source, CONFIG_EXTENSION, true);
	}
}
