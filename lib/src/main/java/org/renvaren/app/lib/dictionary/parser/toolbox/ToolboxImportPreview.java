/*
 * Reads a Toolbox source file once to summarise what an import would produce: the number of
 * entries, how often each marker occurs, which markers have no mapping, and which referenced media
 * files cannot be found. create parses each line and passes marker lines to addField. Only after
 * the whole file is read does it count included and ignored markers over the distinct markers
 * seen.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

	public class ToolboxImportPreview
	{
		// ------------------------------------------------------------------------------------
		// Member variables
		// ------------------------------------------------------------------------------------

		private int mRecordCount;
		/**
		 * Counted per distinct marker, not per occurrence; filled by countMarkerChoices.
		 */
		private int mIncludedMarkerCount;
		private int mIgnoredMarkerCount;
		/**
		 * Occurrences per marker, with the case as written, in first-seen order.
		 */
		private final Map<String, Integer> mMarkerCounts = new LinkedHashMap<>();
		private final List<String> mCustomMarkers = new ArrayList<>();
		private final List<String> mMissingMedia = new ArrayList<>();

		// ------------------------------------------------------------------------------------
		// Member functions
		// ------------------------------------------------------------------------------------

		public int getRecordCount()
		{
			return mRecordCount;
		}

		public int getIncludedMarkerCount()
		{
			return mIncludedMarkerCount;
		}

		public int getIgnoredMarkerCount()
		{
			return mIgnoredMarkerCount;
		}

		public Map<String, Integer> getMarkerCounts()
		{
			return Collections.unmodifiableMap(mMarkerCounts);
		}

		public List<String> getCustomMarkers()
		{
			return Collections.unmodifiableList(mCustomMarkers);
		}

		public List<String> getMissingMedia()
		{
			return Collections.unmodifiableList(mMissingMedia);
		}

		private void addField(File sourceFile, ToolboxImportOptions options, ToolboxLine field)
		{
			String sMarker = field.getMarker();
			String sText = field.getText();
			// Example: three "\ge" lines leave a count of 3 under "ge".
			mMarkerCounts.put(sMarker, mMarkerCounts.getOrDefault(sMarker, 0) + 1);
			ToolboxImportField importField = getImportField(options, sMarker);
			// Only lexeme lines with text count as records; an empty "\lx" adds nothing.
			if (importField == ToolboxImportField.LEXEME && !sText.isEmpty())
				mRecordCount++;
			if (importField == ToolboxImportField.CUSTOM && !mCustomMarkers.contains(sMarker))
				mCustomMarkers.add(sMarker);
			// Each missing name is added once per occurrence, so a file referenced twice appears
			// twice.
			if ((importField == ToolboxImportField.PICTURE || importField ==
				ToolboxImportField.PRONUNCIATION_AUDIO) && !sText.isEmpty() &&
				!mediaFileExists(sourceFile, sText))
			{
				mMissingMedia.add(sText);
			}
		}

		private void countMarkerChoices(ToolboxImportOptions options)
		{
			for (String sMarker: mMarkerCounts.keySet())
			{
				// Markers absent from the options count as CUSTOM, and so count as included.
				if (getImportField(options, sMarker) == ToolboxImportField.IGNORE)
					mIgnoredMarkerCount++;
				else
					mIncludedMarkerCount++;
			}
		}

		private boolean mediaFileExists(File sourceFile, String sFilename)
		{
			File mediaFile = new File(sFilename);
			// Relative names resolve against the folder holding the source file. If that file has
			// no parent, File treats the null parent as absent and resolves the name against the
			// working directory.
			if (!mediaFile.isAbsolute())
				mediaFile = new File(sourceFile.getParentFile(), sFilename);
			return mediaFile.isFile();
		}

		private ToolboxImportField getImportField(ToolboxImportOptions options, String sMarker)
		{
			ToolboxImportField field = options.getMarkerFields().get(sMarker);
			// The lookup is case-sensitive on the marker as written in the file.
			return (field != null) ? field : ToolboxImportField.CUSTOM;
		}

		// ------------------------------------------------------------------------------------
		// Static functions
		// ------------------------------------------------------------------------------------

		public static ToolboxImportPreview create(File sourceFile, ToolboxImportOptions options)
			throws IOException
		{
			ToolboxImportPreview preview = new ToolboxImportPreview();
			try (ToolboxLineReader reader = new ToolboxLineReader(sourceFile,
				options.getCharset()))
			{
				String sLine;
				while ((sLine = reader.readLine()) != null)
				{
					ToolboxLine field = ToolboxLine.fromText(sLine);
					// Lines that are not markers, such as continuation text or blank lines, yield
					// null and are skipped.
					if (field != null)
						preview.addField(sourceFile, options, field);
				}
			}
			// Must run after the whole file is read, since it walks the finished marker counts.
			preview.countMarkerChoices(options);
			return preview;
		}
	}
