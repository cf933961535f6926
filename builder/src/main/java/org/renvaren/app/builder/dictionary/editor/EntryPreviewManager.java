package org.renvaren.app.builder.dictionary.editor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.writer.HtmlFileWriter;
import org.renvaren.app.builder.dictionary.writer.phone.PhoneContributionFormHtml;
import org.renvaren.app.builder.dictionary.writer.phone.PhoneEntryViewerHtml;
import org.renvaren.app.builder.dictionary.writer.phone.PhoneLexiconListHtml;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Image;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Relation;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.parser.config.ConfigParser;
import org.renvaren.app.lib.dictionary.parser.lift.LiftParser;
import org.renvaren.app.lib.dictionary.writer.DictionaryConfigWriter;

/**
 * Writes entry and index previews into a temp folder specific to the app, and optionally renders
 * them in phone form.
 */
public class EntryPreviewManager {
	private static final String FOLDER_PREVIEW = "lexicon-preview";
	private static final String DEFAULT_FOLDER_NAME = "app";
	public static final String ENTRY_LINK_REGEX = "^E-\\d+$";
	private static final Pattern ENTRY_LINK_PATTERN = Pattern.compile("^E-(\\d+)$");

	private final Lexicon mLexicon;
	private final Settings mSettings;
	private final String mSubFolder;
	private Lexicon mPreviewLexicon;
	private boolean mCssAndFontsWritten;
	// Phone preview state. mPhoneContentMaxWidth > 0 means entry previews are rendered
	// in phone form; the remaining fields are only used when the phone size is set.
	private int mPhoneContentMaxWidth = 0;
	private int mPhoneScreenHeight = 0;
	private String mPhoneBackLink = null;
	private java.util.List<Entry> mPhoneArrowEntries = null;
	private String mPhoneEntryArrowLinkPrefix = null;
	private String mPhoneIndexItemArrowLinkPrefix = null;
	private String mPhoneCommentLinkPrefix = null;

	public EntryPreviewManager(Lexicon lexicon, Settings settings) {
		this(lexicon, settings, "");
	}

	public EntryPreviewManager(Lexicon lexicon, Settings settings, String subFolder) {
		mLexicon = lexicon;
		mSettings = settings;
		mSubFolder = StringUtils.nullToEmpty(subFolder);
	}

	public String writePreviewHtml(String entryXml) {
		return writePreviewHtml(entryXml, null);
	}

	/**
	 * Returns null when the XML is blank or yields no entries. The edited entry is placed first,
	 * so entries.get(0) is always that entry, with the related entries after it.
	 */
	public String writePreviewHtml(String entryXml, Function<String, String> relatedEntryXml) {
		String result = null;
		if (StringUtils.isNotBlank(entryXml)) {
			Lexicon lexicon = getPreviewLexicon();
			// Related entries are added only when a lookup is supplied; otherwise just the
			// edited entry is parsed.
			String relatedXml = relatedEntryXml != null ? getRelatedEntriesXml(lexicon, entryXml, relatedEntryXml) : "";
			if (parsePreviewEntries(lexicon, entryXml + relatedXml)) {
				Entry entry = lexicon.getEntries().get(0);
				copyPictures(entry);
				HtmlFileWriter writer = new HtmlFileWriter(lexicon, mSettings);
				writer.setLaunchViewer(false);
				// CSS and fonts are written only by the first preview after construction or after
				// refreshSettings.
				result = writer.exportEntryPreviewToHtml(entry, getPreviewDir(), !mCssAndFontsWritten);
				mCssAndFontsWritten = true;
			}
		}
		return result;
	}

	/** Maps an E-index link from a rendered preview back to the id of the entry it points at. */
	public String getEntryIdForLink(String link) {
		String result = null;
		Matcher m = ENTRY_LINK_PATTERN.matcher(StringUtils.nullToEmpty(link).trim());
		if (m.matches() && mPreviewLexicon != null) {
			Entry entry = mPreviewLexicon.getEntryByEntryIndex(StringUtils.getIntFromString(m.group(1)));
			result = entry != null ? entry.getId() : null;
		}
		return result;
	}

	// Parses an entry fragment into the preview lexicon, reporting only whether at least
	// one entry came through (the caller uses the first entry parsed, not any specific one).
	private boolean parsePreviewEntries(Lexicon lexicon, String entriesXml) {
		// The entries are cleared first, so each parse replaces the previous preview's entries
		// instead of adding to them.
		lexicon.clearEntries();
		LiftParser parser = new LiftParser();
		parser.setLexicon(lexicon);
		// Wraps the fragment in a LIFT root element so that several concatenated entries still
		// parse as one document.
		String lift = "<lift version=\"0.13\">" + entriesXml + "</lift>";
		parser.setInputStream(new ByteArrayInputStream(lift.getBytes(StandardCharsets.UTF_8)));
		boolean result = parser.parse() && !lexicon.getEntries().isEmpty();
		if (result)
			lexicon.initialiseIdsAndLookupTables();
		return result;
	}

	// The LIFT for every entry referenced by the edited entry's relations (supplied by the
	// caller's lookup), so those relations resolve.
	private String getRelatedEntriesXml(Lexicon lexicon, String entryXml, Function<String, String> relatedEntryXml) {
		StringBuilder sb = new StringBuilder();
		if (parsePreviewEntries(lexicon, entryXml)) {
			Entry entry = lexicon.getEntries().get(0);
			List<Field> fields = new ArrayList<>();
			addFields(fields, entry.getFieldsBeforeSenses());
			addFields(fields, entry.getFieldsAfterSenses());
			for (Sense sense : entry.getSenses())
				addFields(fields, sense.getFields());
			Set<String> refs = new LinkedHashSet<>();
			for (Field field : fields) {
				if (field instanceof Relation && StringUtils.isNotBlank(((Relation)field).getRefId()))
					refs.add(((Relation)field).getRefId());
			}
			Set<String> addedXml = new LinkedHashSet<>();
			for (String ref : refs) {
				String xml = relatedEntryXml.apply(ref);
				if (StringUtils.isNotBlank(xml) && !xml.equals(entryXml))
					addedXml.add(xml);
			}
			for (String xml : addedXml)
				sb.append(xml);
		}
		return sb.toString();
	}

	/**
	 * Renders a lexicon entry directly, with no XML parse; phone form is used only when a phone
	 * content width is set.
	 */
	public String writePreviewHtml(Entry entry) {
		copyPictures(entry);
		UnaryOperator<String> phone = null;
		if (mPhoneContentMaxWidth > 0)
			phone = html -> PhoneEntryViewerHtml.insertEntryIntoHtml(html, mLexicon, entry,
				mPhoneArrowEntries, mPhoneContentMaxWidth, mPhoneScreenHeight, mPhoneBackLink,
				mPhoneEntryArrowLinkPrefix, mPhoneCommentLinkPrefix);
		HtmlFileWriter writer = new HtmlFileWriter(mLexicon, mSettings);
		writer.setLaunchViewer(false);
		String result = writer.exportEntryPreviewToHtml(entry, getPreviewDir(), !mCssAndFontsWritten, phone);
		mCssAndFontsWritten = true;
		return result;
	}

	// Sets the content width and screen height used for phone previews,
	// or contentMaxWidth 0 to stop rendering entry previews in phone form.
	public void setPhoneSize(int contentMaxWidth, int screenHeight) {
		mPhoneContentMaxWidth = contentMaxWidth;
		mPhoneScreenHeight = screenHeight;
	}

	public Lexicon getLexicon() {
		return mLexicon;
	}

	// The back link used on phone previews.
	public void setPhoneBackLink(String backLink) {
		mPhoneBackLink = backLink;
	}

	// The listed entries the phone preview arrows page through, and the link prefixes used
	// to build the arrow links for entries and index items.
	public void setPhoneArrowLinks(java.util.List<Entry> entries, String entryLinkPrefix, String indexItemLinkPrefix) {
		mPhoneArrowEntries = entries;
		mPhoneEntryArrowLinkPrefix = entryLinkPrefix;
		mPhoneIndexItemArrowLinkPrefix = indexItemLinkPrefix;
	}

	// The link prefix used for comment links on phone entry previews.
	public void setPhoneCommentLinkPrefix(String commentLinkPrefix) {
		mPhoneCommentLinkPrefix = commentLinkPrefix;
	}

	// Writes the contribution-form view for a phone preview and returns its path.
	public String writeContributionFormPreviewHtml(Entry entry, String backLink) {
		String htmlFilename = FileUtils.fileSep(getPreviewDir(), "contribution-form.html");
		FileUtils.makeDirectories(getPreviewDir());
		FileUtils.writeToFile(PhoneContributionFormHtml.getHtml(mLexicon, entry, backLink,
			mPhoneContentMaxWidth, mPhoneScreenHeight), htmlFilename);
		return htmlFilename;
	}

	// Writes the phone lexicon-list view for the given entry order and returns its path.
	public String writeLexiconListPreviewHtml(java.util.List<Entry> entries, int selectedTab, int startPosition) {
		String destDir = getPreviewDir();
		if (!mCssAndFontsWritten) {
			HtmlFileWriter writer = new HtmlFileWriter(mLexicon, mSettings);
			writer.setLaunchViewer(false);
			writer.writePreviewCssAndFonts(destDir);
			mCssAndFontsWritten = true;
		}
		String htmlFilename = FileUtils.fileSep(destDir, "lexicon-list.html");
		FileUtils.writeToFile(PhoneLexiconListHtml.getHtml(mLexicon, entries, selectedTab,
			startPosition, "css/stylesheet.css", mPhoneContentMaxWidth, mPhoneScreenHeight),
			htmlFilename);
		return htmlFilename;
	}

	// Renders an index item for the preview. When a phone size is set and the index is known,
	// the page is rendered in phone form with links to the other items of that index.
	public String writePreviewHtml(Index index, IndexItem item, List<Entry> entries) {
		UnaryOperator<String> phone = null;
		if (mPhoneContentMaxWidth > 0 && index != null)
			phone = html -> PhoneEntryViewerHtml.insertIndexItemIntoHtml(html, mLexicon, index, item,
				mPhoneContentMaxWidth, mPhoneScreenHeight, mPhoneBackLink, mPhoneIndexItemArrowLinkPrefix);
		return writeIndexItemPreviewHtml(item, entries, phone);
	}

	// Renders an index item for the desktop (non-phone) preview.
	public String writePreviewHtml(IndexItem item, List<Entry> entries) {
		return writeIndexItemPreviewHtml(item, entries, null);
	}

	private String writeIndexItemPreviewHtml(IndexItem item, List<Entry> entries, UnaryOperator<String> changeHtml) {
		for (Entry entry : entries)
			copyPictures(entry); // copy into the preview directory
		HtmlFileWriter writer = new HtmlFileWriter(mLexicon, mSettings);
		writer.setLaunchViewer(false);
		String result = writer.exportIndexItemPreviewToHtml(item, getPreviewDir(), !mCssAndFontsWritten, changeHtml);
		mCssAndFontsWritten = true;
		return result;
	}

	// Copy the entry's pictures into the preview directory.
	private void copyPictures(Entry entry) {
		LexiconMediaManager media = new LexiconMediaManager(mLexicon);
		List<Field> fields = new ArrayList<>();
		addFields(fields, entry.getFieldsBeforeSenses());
		addFields(fields, entry.getFieldsAfterSenses());
		for (Sense sense : entry.getSenses())
			addFields(fields, sense.getFields());
		for (Field field : fields) {
			if (field instanceof Image) {
				String href = ((Image)field).getFilename();
				File source = media.getPictureFile(href);
				if (source != null) {
					String dest = FileUtils.fileSep(getPreviewDir(), href);
					FileUtils.makeDirectories(FileUtils.filePath(dest));
					FileUtils.copy(source.getPath(), dest);
				}
			}
		}
	}

	private static void addFields(List<Field> fields, List<Field> toAdd) {
		if (toAdd != null)
			fields.addAll(toAdd);
	}

	/**
	 * Clears the cached preview lexicon and forces CSS and fonts to be written again, so new
	 * settings show up in the next preview.
	 */
	public void refreshSettings() {
		mPreviewLexicon = null;
		mCssAndFontsWritten = false;
	}

	/**
	 * Built once from the app's config XML, so the previews share its writing systems and styles
	 * while holding none of its entries.
	 */
	private Lexicon getPreviewLexicon() {
		if (mPreviewLexicon == null) {
			DictionaryConfigWriter writer = new DictionaryConfigWriter(mLexicon, mSettings.getVersion(),
				(feature, isForApp) -> feature);
			String configXml = writer.getConfigXml(false, 0);
			Lexicon copy = new Lexicon();
			copy.setFilename(mLexicon.getFilename());
			copy.setIsAppBuilder(true);
			ConfigParser parser = new ConfigParser();
			parser.setLexicon(copy);
			parser.setInputStream(new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8)));
			parser.parse();
			DefaultStyles.addDefaultStylesForWritingSystems(copy);
			mPreviewLexicon = copy;
		}
		return mPreviewLexicon;
	}

	/**
	 * Folder is temp/lexicon-preview/<package or "app">/<UUID from the absolute app file
	 * path>/<subfolder>. The name-based UUID keeps the path stable for one file and separate for
	 * different files.
	 */
	private String getPreviewDir() {
		String name = StringUtils.isNotBlank(mLexicon.getPackageName()) ?
			mLexicon.getPackageName() : DEFAULT_FOLDER_NAME;
		String dir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), FOLDER_PREVIEW, name);
		if (mLexicon.hasFilename()) {
			Path appDefinitionPath = new File(mLexicon.getFilename()).toPath().toAbsolutePath().normalize();
			String appIdentity = UUID.nameUUIDFromBytes(
				appDefinitionPath.toString().getBytes(StandardCharsets.UTF_8)).toString();
			dir = FileUtils.fileSep(dir, appIdentity);
		}
		return mSubFolder.isEmpty() ? dir : FileUtils.fileSep(dir, mSubFolder);
	}
}
