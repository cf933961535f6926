package org.renvaren.app.builder.dictionary.editor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxToLiftConverter;

/**
 * Converts the whole of an imported toolbox file to LIFT for the purposes of the marker
 * preview, and renders entries for the resulting list and detail panel. The converted LIFT
 * is written to a temporary file.
 */
public class ToolboxConversionPreview
{
	private static final String PREVIEW_FILENAME = "toolbox-markers-preview.lift";
	private static final String PREVIEW_FOLDER = "toolbox-markers";

	private final Lexicon mLexicon;
	private final LexiconEditManager mManager;
	private final EntryPreviewManager mPreviewManager;

	private LiftEditSession mSession;

	/**
	 * Creates a converter for the given toolbox lexicon.
	 */
	public ToolboxConversionPreview(Lexicon lexicon, Settings settings)
	{
		mLexicon = lexicon;
		mManager = new LexiconEditManager(lexicon, getPreviewFile());
		mPreviewManager = new EntryPreviewManager(lexicon, settings, PREVIEW_FOLDER);
	}

	/**
	 * Converts the toolbox file with the given options and loads the entry summaries.
	 */
	public List<LiftEntrySummary> convert(ToolboxImportOptions options) throws IOException
	{
		File previewFile = getPreviewFile();
		// Creates the temp folder on first use; failure to create it shows up as an IOException
		// when writing.
		previewFile.getParentFile().mkdirs();

		ToolboxToLiftConverter converter = new ToolboxToLiftConverter();
		// Each call converts the whole source file again and overwrites the same preview file.
		String lift = converter.convert(new File(mLexicon.getLexiconSourcePath()), options);
		FileUtils.writeToFile(lift, previewFile.getPath());

		LiftEditSession session = new LiftEditSession(previewFile);
		session.load();
		// The session is replaced only after a successful load, so a failed conversion leaves the
		// previous preview usable.
		mSession = session;
		return mManager.getEntrySummaries(session);
	}

	/**
	 * Writes the preview HTML for the given entry, returning null when nothing has been
	 * converted, no entry is given or writing fails.
	 */
	public String writePreviewHtml(String entryId)
	{
		String result = null;
		if (mSession != null && entryId != null)
		{
			try
			{
				result = mPreviewManager.writePreviewHtml(mSession.getEntryXml(entryId),
					this::getRelatedEntryXml);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Resolves an entry-link URL to the underlying entry id.
	 */
	public String getEntryIdForLink(String link)
	{
		return mPreviewManager.getEntryIdForLink(link);
	}

	/** Gets the lexicon's headword language. */
	public String getHeadwordLanguage()
	{
		return mManager.getHeadwordLanguage();
	}

	/** Gets the lexicon's gloss language. */
	public String getGlossLanguage()
	{
		return mManager.getGlossLanguage();
	}

	private String getRelatedEntryXml(String ref)
	{
		String result = null;
		// Used while rendering to pull in the XML of entries that relations point at; an
		// unresolved ref or read failure yields null for that entry.
		String entryId = mSession.findEntryIdForRef(ref);
		if (entryId != null)
		{
			try
			{
				result = mSession.getEntryXml(entryId);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private static File getPreviewFile()
	{
		// A fixed file name, so every instance shares and overwrites the same preview file.
		return new File(FileUtils.fileSep(DabFileManager.getTempLiftDir(), PREVIEW_FILENAME));
	}
}
