package org.renvaren.app.builder.dictionary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftDocument;

/**
 * Determines whether the Builder's stored lexicon database is in sync with
 * its source file, and reports that state.
 */
public class LexiconSourceManager
{
	/** The states possible between the Builder's stored lexicon database and its source. */
	public enum SourceStatus
	{
		/** A lexicon the Builder itself created, with no source file. */
		CREATED_IN_BUILDER,
		/** No source file is referenced. */
		NO_SOURCE,
		/** The project references a source file that is missing. */
		SOURCE_MISSING,
		/** The lexicon has been edited in the Builder. */
		EDITED_IN_BUILDER,
		/** The source file differs from what was imported. */
		SOURCE_CHANGED,
		/** Source and database are in sync. */
		UP_TO_DATE,
	}

	// Cache of last-modified time and entry count of each LIFT file, so entries aren't recounted every time.
	private static final Map<String, long[]> ENTRY_COUNTS = new HashMap<>();

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private LexiconSourceManager()
	{

	}

	/** Loads the lexicon from the Builder's stored database if not yet loaded; returns whether it was loaded now. */
	public static boolean ensureLexiconLoaded(Lexicon lexicon)
	{
		boolean loaded = false;
		// Returns false both when loading fails and when the lexicon was already loaded.
		if (!lexicon.isLoaded())
			loaded = new DabFileManager().loadLexicon(lexicon);
		return loaded;
	}

	/**
	 * The state of the Builder's stored lexicon database relative to its source.
	 */
	public static SourceStatus getSourceStatus(Lexicon lexicon, String programName)
	{
		final SourceStatus result;
		final String sourceFilename = lexicon.getLexiconSourcePath();
		// Order sets precedence. A missing file is reported before Builder edits, and Builder
		// edits before any checksum comparison.
		if (!lexicon.hasLexiconSourcePath())
			result = isCreatedInBuilder(lexicon, programName) ? SourceStatus.CREATED_IN_BUILDER : SourceStatus.NO_SOURCE;
		else if (!FileUtils.fileExists(sourceFilename))
			result = SourceStatus.SOURCE_MISSING;
		else if (LexiconEditManager.isEditedInBuilder(lexicon))
			result = SourceStatus.EDITED_IN_BUILDER;
		else if (DabFileManager.isToolboxSource(lexicon))
		{
			final String sourceChecksum = FileUtils.generateMD5ChecksumForFile(sourceFilename);
			final String importedChecksum = DabFileManager.getToolboxSourceChecksum(lexicon);
			// A null source checksum, as for an unreadable file, always counts as SOURCE_CHANGED.
			result = ((sourceChecksum != null) && sourceChecksum.equals(importedChecksum)) ?
				SourceStatus.UP_TO_DATE : SourceStatus.SOURCE_CHANGED;
		}
		else if (DabFileManager.isFwDataSource(lexicon))
		{
			// Compare with the stored source checksum, recording the current one
			// if none has been stored yet.
			final String sourceChecksum = FileUtils.generateMD5ChecksumForFile(sourceFilename);
			// On the first check no checksum is stored, so the current one is recorded on the
			// lexicon and the status is UP_TO_DATE. Later source edits then show as
			// SOURCE_CHANGED.
			String importedChecksum = lexicon.getLexiconSourceChecksum();
			if ((importedChecksum == null) || importedChecksum.isEmpty())
			{
				importedChecksum = sourceChecksum;
				lexicon.setLexiconSourceChecksum(importedChecksum);
			}
			result = ((sourceChecksum != null) && sourceChecksum.equals(importedChecksum)) ?
				SourceStatus.UP_TO_DATE : SourceStatus.SOURCE_CHANGED;
		}
		else
		{
			// Compare the source file with the project's lexicon database file.
			final String dbFilename = DabFileManager.getFullLexiconDbFilename(lexicon);
			final String sourceChecksum = FileUtils.generateMD5ChecksumForFile(sourceFilename);
			final String dbChecksum = FileUtils.generateMD5ChecksumForFile(dbFilename);
			final boolean isSame = (sourceChecksum != null) && sourceChecksum.equals(dbChecksum);
			result = isSame ? SourceStatus.UP_TO_DATE : SourceStatus.SOURCE_CHANGED;
		}
		return result;
	}

	/**
	 * Whether this lexicon has no source file and was created by this program
	 * (recognized by the producer tag).
	 */
	public static boolean isCreatedInBuilder(Lexicon lexicon, String programName)
	{
		return !lexicon.hasLexiconSourcePath() && isCreatedBy(lexicon, programName);
	}

	// Whether this lexicon's database was created by this program (recognized by the producer tag).
	private static boolean isCreatedBy(Lexicon lexicon, String programName)
	{
		boolean result = false;
		// Only LIFT databases carry a producer tag that can be checked. A null programName never
		// matches.
		if (lexicon.isLift() && (programName != null))
		{
			final String filename = DabFileManager.getFullLexiconDbFilename(lexicon);
			result = programName.equals(LiftDocument.readProducer(new File(filename)));
		}
		return result;
	}

	/**
	 * The lexicon's entry count. For a LIFT lexicon the entries in the database
	 * file are counted and cached against the file's last-modified time.
	 * Returns -1 if it can't be determined.
	 */
	public static int countEntries(Lexicon lexicon)
	{
		int result = -1;
		if (lexicon.isLift())
		{
			final String filename = DabFileManager.getFullLexiconDbFilename(lexicon);
			final long lastModified = FileUtils.getFileLastModified(filename);
			// Entries are [lastModified, count], keyed by database filename. A changed timestamp
			// forces a recount.
			final long[] cached = ENTRY_COUNTS.get(filename);
			if ((cached != null) && (cached[0] == lastModified))
				result = (int)cached[1];
			else if (lastModified > 0)
			{
				result = LiftDocument.countEntries(new File(filename));
				ENTRY_COUNTS.put(filename, new long[] { lastModified, result });
			}
		}
		else if (lexicon.isLoaded())
		{
			// The entry count of other loaded databases is readily available.
			result = lexicon.getMainEntries().size();
		}
		return result;
	}

}
