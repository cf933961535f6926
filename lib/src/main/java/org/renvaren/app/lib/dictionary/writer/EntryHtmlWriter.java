/*
 * Builds HTML for dictionary entries, a CSS stylesheet for them, and an about-box page, all from a
 * Lexicon and its Config. Each public render call first resets the shared mHtml buffer and sets a
 * single-entry or multiple-entry mode through initialise. It then walks entry name, fields,
 * traits, senses and later fields, appending divs and spans as it goes. The mode decides whether
 * most paragraph divs are written at all: in multiple-entry mode nearly everything runs inline,
 * with added spaces and final punctuation. setLexicon must be called before any entry or
 * stylesheet call, because the config and writing systems are read from mLexicon.
 * setHighlightedPhrase compiles a pattern whose matches are wrapped in highlight tags, and
 * format() later turns those tags into spans.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.DefaultColors;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.config.StyleName;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;
import org.renvaren.app.lib.dictionary.lexicon.CustomField;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Image;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.MediaItem;
import org.renvaren.app.lib.dictionary.lexicon.MultiText;
import org.renvaren.app.lib.dictionary.lexicon.MultiTextItem;
import org.renvaren.app.lib.dictionary.lexicon.Note;
import org.renvaren.app.lib.dictionary.lexicon.PartOfSpeech;
import org.renvaren.app.lib.dictionary.lexicon.PartOfSpeechSenseNumberMode;
import org.renvaren.app.lib.dictionary.lexicon.Pronunciation;
import org.renvaren.app.lib.dictionary.lexicon.Relation;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.SubEntryRelation;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.renvaren.app.lib.dictionary.lexicon.Variant;

public class EntryHtmlWriter extends BaseWriter {
	/**
	 * Set only by initialise, so getStylesheetCss and getHtmlForAboutBox run with the mode the
	 * previous entry render left, or with null before any render.
	 */
	private EntryWriterMode mMode;
	/**
	 * Read only by getHtmlForEntry, and only for HTML export.
	 */
	private boolean mNavigationShown = true;
	private Lexicon mLexicon;
	/**
	 * Reset at the start of every writeEntry call, sub-entries included. It stops writeSenses from
	 * writing the first part of speech a second time.
	 */
	private boolean mIsPartOfSpeechAlreadyWritten;
	/**
	 * Set after the entry names when the lexicon has an alternative writing system. It is consumed
	 * and cleared by the next part-of-speech line, which then gets the top-padding class.
	 */
	private boolean mNeedTopPaddingNext = false;
	private String mHighlightedPhrase;
	/**
	 * Null when no phrase is set, which turns highlightIfRequired into a pass-through.
	 */
	private Pattern mPattern;
	private final String mLanguage;
	/**
	 * Targets for the four navigation buttons. A blank value hides its pair of buttons (see
	 * writeNavigationBar).
	 */
	private String mFirstEntryPage = "";
	private String mPrevEntryPage = "";
	private String mNextEntryPage = "";
	private String mLastEntryPage = "";
	/**
	 * Used only when rewriting image names in about-box text. While it is null, every image
	 * reference found there is replaced with an empty string.
	 */
	private List<String> mIllustrationFilenames = null;
	/**
	 * Passed to startPara/endPara to force a div even in multiple-entry mode. !ALWAYS emits the
	 * div only in single-entry mode.
	 */
	private final static boolean ALWAYS = true;
	private final static String BULLET = "&bull;";
	private final static String NBSPACE = "&nbsp;";
	private final static boolean SUB_ENTRY = true;
	private final static boolean NOT_SUB_ENTRY = false;
	/**
	 * Div class names. Several of them are suffixed with "-main", "-alt" or "-" plus a
	 * writing-system code where they are used.
	 */
	private final static String P_ENTRY_BLOCK_SINGLE = "entry-block-single";
	private final static String P_ENTRY_BLOCK_MULTIPLE = "entry-block-multiple";
	private final static String P_ENTRY_NAME_LINE = "entry-name-line";
	private final static String P_SENSE_BLOCK_SINGLE = "sense-block-single";
	private final static String P_SENSE_BLOCK_MULTIPLE = "sense-block-multiple";
	private final static String P_GLOSS_BLOCK = "gloss-block";
	private final static String P_GLOSS_BLOCK_INDENT = "gloss-block-indent";
	private final static String P_GLOSS_BLOCK_INDENT_MORE = "gloss-block-indent-more";
	private final static String P_GLOSS_LINE = "gloss-line";
	private final static String P_FIELDS_BLOCK = "fields-block";
	private final static String P_FIELDS_BLOCK_INDENT = "fields-block-indent";
	private final static String P_EXAMPLE_BLOCK = "example-block";
	private final static String P_EXAMPLE_TEXT = "example-text";
	private final static String P_EXAMPLE_TRANSLATION_BLOCK = "example-translation-block";
	private final static String P_EXAMPLE_TRANSLATION_LINE = "example-translation-line";
	private final static String P_SUBENTRY_BLOCK = "subentry-block";
	private final static String P_PRONUNCIATION_BLOCK = "pronunciation-block";
	private final static String P_IMAGE_BLOCK = "image-block";
	private final static String P_PART_OF_SPEECH = "part-of-speech-block";
	private final static String P_NOTE_BLOCK = "note-block";
	private final static String P_NOTE_LINE = "note-line";
	private final static String P_RELATION_BLOCK = "relation-block";
	private final static String P_RELATION_LINE = "relation-line";
	private final static String P_LABEL_LINE = "label-line";
	private final static String P_FIELD_BLOCK = "field-block";
	private final static String P_FIELD_LINE = "field-line";

	/**
	 * Span class names. span(className, ws, text) appends "-" plus the writing-system code when a
	 * writing system is given.
	 */
	private final static String S_ENTRY_NAME = "entry-name";
	private final static String S_ENTRY_HOMONYM_INDEX = "entry-homonym-index";
	private final static String S_SUBENTRY_NAME = "subentry-name";
	private final static String S_PART_OF_SPEECH = "part-of-speech";
	private final static String S_PRONUNCIATION = "prononciation";
	private final static String S_FIELD = "field";
	private final static String S_GLOSS = "gloss";
	private final static String S_EXAMPLE_TEXT = "example-text";
	private final static String S_EXAMPLE_TRANSLATION = "example-translation";
	private final static String S_NOTE = "note";
	private final static String S_RELATION_TEXT = "relation-text";
	private final static String S_SCIENTIFIC_NAME = "scientific-name";
	private final static String S_VARIANT = "variant";
	private final static String S_SENSE_NUMBER = "sense-number";
	private final static String S_BULLET = "bullet";
	private final static String S_LABEL = "label";
	private final static String S_TRAIT = "trait";
	private final static String S_AUDIO_LINK = "audio";

	/**
	 * lang selects which label each FieldConfig returns for fields, notes, traits, relations and
	 * variants.
	 */
	public EntryHtmlWriter(ExportType exportType, String lang) {
		super(exportType);
		mLanguage = lang;
	}

	/**
	 * Writes for the APP export type.
	 */
	public EntryHtmlWriter(String lang) {
		super(ExportType.APP);
		mLanguage = lang;
	}
	
	/**
	 * Clearing the inherited buffer makes each render return only its own page rather than adding
	 * to the previous one.
	 */
	private void initialise(EntryWriterMode mode) {
		mMode = mode;
		mHtml.setLength(0);
	}
	
	private Config getConfig() {
		return mLexicon.getConfig();
	}


	/**
	 * Navigation appears only for HTML export with navigation shown. The entry is then wrapped in
	 * a div with id "content", which matches the #content rule from addStylesForHtmlExport.
	 */
	public String getHtmlForEntry(Entry entry) {
		initialise(EntryWriterMode.SINGLE_ENTRY);
		startHtml();
		writeHead();
		startBody();
		boolean hasNavigation = (getExportType() == ExportType.HTML && mNavigationShown);
		
		if (hasNavigation) {
			writeNavigationBar(entry);
			addLine("<div id=\"content\">");
		}
		writeEntry(entry);
		if (hasNavigation)
			addLine(endDiv());
		
		endBody();
		endHtml();
		return mHtml.toString();
	}

	/**
	 * isIncludeStylesInHead, from the base writer, chooses between inline CSS and a link to
	 * css/stylesheet.css. Inline styles always have their colors resolved.
	 */
	private void writeHead() {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		if (isIncludeStylesInHead()) {
			writeStyles();
		}
		else {
			addLine("<link rel=\"stylesheet\" href=\"css/stylesheet.css\" type=\"text/css\" />");
		}
		endHead();
	}

	/**
	 * Every entry is written in multiple-entry mode into one page. An empty list gives a page with
	 * an empty body.
	 */
	public String getHtmlForEntries(List<Entry> entries) {
		initialise(EntryWriterMode.MULTIPLE_ENTRY);
		startHtml();
		writeHead();
		startBody();
		
		for (Entry entry : entries) {
			writeEntry(entry);
		}
		
		endBody();
		endHtml();
		return mHtml.toString();
	}

	/**
	 * Senses take precedence over entries. More than one sense, or more than one entry, selects
	 * multiple-entry mode. Two senses of the same entry, for example, select multiple mode, yet
	 * that entry is written only once.
	 */
	public String getHtmlForIndexItem(IndexItem item) {
		boolean isMultiple = false;
		if (item.hasSenses()) {
			isMultiple = (item.getSenses().size() > 1);
		}
		else if (item.hasEntries()) {
			isMultiple = (item.getEntries().size() > 1);
		}
		
		initialise(isMultiple ? EntryWriterMode.MULTIPLE_ENTRY : EntryWriterMode.SINGLE_ENTRY);
		startHtml();
		writeHead();
		startBody();

		// Duplicates are found through Entry's equals and hashCode. Output order follows the
		// item's list, not the set.
		Set<Entry> entries = new HashSet<>();
		
		if (item.hasSenses()) {
			for (Sense sense : item.getSenses()) {
				Entry entry = sense.getEntry();
				if (!(entries.contains(entry))) {
					writeEntry(entry);
					entries.add(entry);
				}
			}
		}
		else if (item.hasEntries()) {
			for (Entry entry : item.getEntries()) {
				if (!(entries.contains(entry))) {
					writeEntry(entry);
					entries.add(entry);
				}
			}
		}
		
		endBody();
		endHtml();
		return mHtml.toString();
	}

	/**
	 * Only the buffer and font directory are reset here, and mMode is left as it was. When
	 * resolveColors is false, the theme definitions are appended after the rules.
	 */
	public String getStylesheetCss(String fontDir, boolean resolveColors) {
		mHtml.setLength(0);
		setFontDir(fontDir);
		writeCssElements(resolveColors);
		return getHtml();
	}


	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
	}

	public void setNavigationShown(boolean value) {
		mNavigationShown = value;
	}

	private void writeStyles() {
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
	}
	
	private void writeCssElements() {
		writeCssElements(true);
	}

	/**
	 * The body style gets the configured font size in px, plus "rtl" or "ltr" direction taken from
	 * the font named by its font-family. If no font is found, no direction is set. Every other
	 * style that has a name and is not a user-interface style becomes one CSS rule.
	 */
	private void writeCssElements(boolean resolveColors) {
		Config config = getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);
		
		Style bodyStyle = config.getStyles().getStyle("body");
		if (bodyStyle != null) {
			bodyStyle.addOrModifyDeclaration("font-size", config.getFontSize() + "px");
			
			String fontFamily = bodyStyle.getPropertyValue("font-family");
			// The two empty strings are passed through to the font lookup as they stand. A null
			// result leaves the body direction untouched.
			Font font = config.getFonts().getFont(fontFamily, "", "");
			if (font != null) {
				String dir = (font.isRtl() ? "rtl" : "ltr");
				bodyStyle.addOrModifyDeclaration("direction", dir);
			}
		}
		
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		
		// HTML export gets rules spread over several lines; any other export type gets one rule
		// per line.
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);
		boolean isModifySingleEntryStyles = false;
		// Single-entry overrides apply only to XHTML lexicons with the
		// "modify-single-entry-styles" feature, and only while in single-entry mode. There, a
		// style with the same name is merged over the base style.
		if (mLexicon.isXhtml() && config.getFeatures().hasFeature("modify-single-entry-styles")) {
			isModifySingleEntryStyles = true;
		}
		
		for (Style style : config.getStyles()) {
			if (!(StyleName.isUserInterfaceStyle(style.getName()))) {
				if (StringUtils.isNotBlank(style.getName())) {
					Style styleToUse = style;
					if (isModifySingleEntryStyles) {
						if (isSingleEntry()) {
							Style singleEntryModStyle = config.getSingleEntryStyles().getStyle(style.getName());
							if (singleEntryModStyle != null)
								styleToUse = Styles.mergeStyles(style, singleEntryModStyle);
						}
					}
					String cssRule = styleToUse.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
					addLine(cssRule);
				}
			}
		}
		
		// Caps every image at the width of its container.
		addLine("img { max-width: 100%; }");

		if (getExportType() == ExportType.HTML) {
			addStylesForHtmlExport(mHtml);
		}
		
		// With unresolved colors, the theme definitions go into a separate builder that is
		// appended as one block.
		if (! resolveColors) {
			StringBuilder sbCss = new StringBuilder();
			writeThemesToCss(getConfig(), sbCss);
			addLine(sbCss.toString());
		}
	}


	/**
	 * A top-level entry has no label and uses the main entry-name span class.
	 */
	private void writeEntry(Entry entry) {
		writeEntry(entry, NOT_SUB_ENTRY, null);
	}

	/**
	 * The outer entry div is forced even in multiple-entry mode, so each entry stays its own
	 * block. An entry that carries its own HTML is written from that markup instead of from its
	 * structured fields.
	 */
	private void writeEntry(Entry entry, boolean isSubEntry, String labelText) {
		// Reset per entry so the first sense of this entry can write its part of speech.
		mIsPartOfSpeechAlreadyWritten = false;
		
		if (isMultipleEntry())
			addLine(startPara(P_ENTRY_BLOCK_MULTIPLE, ALWAYS));
		else
			addLine(startPara(P_ENTRY_BLOCK_SINGLE, ALWAYS));
		
		if (entry.hasHtml()) {
			addXhtmlEntry(entry);
		}
		else {
			writeEntryName(entry, isSubEntry, labelText);
			
			// Links are resolved before fields are written, so writeRelation can find the target
			// entry through Relation.getLink.
			mLexicon.resolveRelationLinks(entry);
	
			if (entry.hasFieldsBeforeSenses())
				writeFields(entry.getFieldsBeforeSenses(), P_FIELDS_BLOCK);
	
			if (entry.hasTraits())
				writeTraits(entry.getTraits(), P_FIELDS_BLOCK);
	
			if (entry.hasSenses())
				writeSenses(entry.getSenses(), entry);
	
			if (entry.hasFieldsAfterSenses())
				writeFields(entry.getFieldsAfterSenses(), P_FIELDS_BLOCK);
		}
		
		addLine(endPara(ALWAYS));
	}

	/**
	 * Each <audio-link src="..."/> element becomes the icon link built by getAudioLink.
	 * quoteReplacement keeps any $ or \ in the link literal. The stored homonym offset is then
	 * swapped to match the configured format: SUPERSCRIPT turns "top:0.3em;" into "top:-0.6em;",
	 * and every other format does the reverse.
	 */
	private void addXhtmlEntry(Entry entry) {
		String html = entry.getHtml();
		if (html.contains("audio-link")) {
			// The lazy group stops at the first closing quote, so several audio links in one
			// string are matched separately.
			Pattern pattern = Pattern.compile("<audio-link src=\"(.*?)\"/>");
			Matcher m = pattern.matcher(html);
			StringBuffer sb = new StringBuffer(html.length());
			while (m.find()) {
				String audioFilename = m.group(1); 
				String aLink = getAudioLink(audioFilename);
				m.appendReplacement(sb, Matcher.quoteReplacement(aLink));
			}
			m.appendTail(sb);
			html = sb.toString();
		}

		SubscriptSuperscript format = getConfig().getHomonymNumberFormat();
		switch (format) {
		case SUPERSCRIPT:
			html = html.replace("top:0.3em;", "top:-0.6em;");
			break;
		default:
			html = html.replace("top:-0.6em;", "top:0.3em;");
			break;
		}
		addLine(html);
	}

	/**
	 * One name line is written per enabled, vernacular, non-audio writing system, preferring the
	 * citation form over the lexical name. In multiple-entry mode the name becomes an E- link. In
	 * single-entry mode it gets an audio icon when one is found. labelText is written only once,
	 * before the first name.
	 */
	private void writeEntryName(Entry entry, boolean isSubEntry, String labelText) {
		boolean labelWritten = false;
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (ws.isEnabled() && ws.isVernacular() && (! ws.isAudio())) {
				String lexicalName = entry.getLexicalName().getByWritingSystem(ws);
				String citationForm = (entry.hasCitationForm() ? entry.getCitationForm().getByWritingSystem(ws) : null);
				String entryName = (StringUtils.isNotBlank(citationForm) ? citationForm : lexicalName);
				if (StringUtils.isNotBlank(entryName)) {
					entryName = highlightIfRequired(entryName);
		
					String audioLink = "";
					if (isMultipleEntry()) {
						int entryIndex;
						// A sub-entry links to its main entry's index when it has a main entry,
						// and falls back to its own index otherwise.
						if (entry.isSubEntry()) {
							entryIndex = (entry.getMainEntry() != null ? 
									((Entry) entry.getMainEntry()).getEntryIndex() : entry.getEntryIndex());
						}
						else 
							entryIndex = entry.getEntryIndex();
						// The "E-" href prefix plus an entry index is the link form also used in
						// writeRelation.
						entryName = "<a href='" + "E-" + entryIndex + "'>" + entryName + "</a>";
					}
					else {
						// The audio comes from the same MultiText the displayed name was taken
						// from. If it finds none, the first pronunciation is used, but only when
						// that pronunciation is audio-only.
						MultiText names = StringUtils.isNotBlank(citationForm) ? 
								entry.getCitationForm() : entry.getLexicalName();
						audioLink = getAudioLink(ws, names);
						if (StringUtils.isBlank(audioLink)) {
							Pronunciation p = entry.getFirstPronunciation();
							if (p != null && p.isAudioOnly()) {
								audioLink = getAudioLink(p.getFirstAudioFilename());
							}
						}
					}
		
					String paraStyle = ws.isVernacular() ? P_ENTRY_NAME_LINE + "-main" : P_ENTRY_NAME_LINE + "-alt";
					addLine(startPara(paraStyle));
		
					String entrySpanStyle = isSubEntry ? S_SUBENTRY_NAME : S_ENTRY_NAME;
					// A one-row table keeps the name and the icon side by side. In this branch the
					// homonym index is not appended.
					if (StringUtils.isNotBlank(audioLink)) {
						mHtml.append("<table style=\"font-size:100%\">");
						mHtml.append("<tr>");
						
						mHtml.append("<td style=\"padding:0; margin:0;\">");
						if (StringUtils.isNotBlank(labelText) && ! labelWritten) {
							mHtml.append(span(S_LABEL, labelText)).append(" ");
							labelWritten = true;
						}
						mHtml.append(span(entrySpanStyle, ws, entryName));
						mHtml.append("</td>");

						mHtml.append("<td style=\"padding:0; margin:0;\">");
						mHtml.append(span(S_AUDIO_LINK, audioLink));
						mHtml.append("</td>");
						mHtml.append("</tr>");
						mHtml.append("</table>");
					}
					else {
						if (StringUtils.isNotBlank(labelText) && ! labelWritten) {
							mHtml.append(span(S_LABEL, labelText)).append(" ");
							labelWritten = true;
						}
						mHtml.append(span(entrySpanStyle, ws, entryName));
						
						if (ws.isVernacular() && entry.hasHomonymIndex())
							appendHomonymIndex(entry);
					}
					addLine(endPara());
				}
			}
		}
		// Set after all the name lines, so the next part-of-speech line in writePartOfSpeech gets
		// top padding.
		mNeedTopPaddingNext = mLexicon.hasAltWritingSystem();
	}

	/**
	 * Every format other than SUPERSCRIPT, including any later enum value, falls to the <sub>
	 * form.
	 */
	private void appendHomonymIndex(Entry entry) {
		if (entry != null) {
			int homonymIndex = entry.getHomonymIndex();
			SubscriptSuperscript format = getConfig().getHomonymNumberFormat();
			switch (format) {
			case SUPERSCRIPT:
				mHtml.append(span(S_ENTRY_HOMONYM_INDEX, "<sup>" + homonymIndex + "</sup>"));
				break;
			default:
				mHtml.append(span(S_ENTRY_HOMONYM_INDEX, "<sub>" + homonymIndex + "</sub>"));
				break;
			}
		}
	}
	
	/**
	 * Returns "" when no matching audio writing system yields a filename.
	 */
	private String getAudioLink(WritingSystem textWs, MultiText names) {
		String audioFilename = getAudioFilename(textWs, names);
		return getAudioLink(audioFilename);
	}

	/**
	 * A blank filename gives "". Otherwise the icon depends on the theme: white for dark themes,
	 * sepia for "Sepia", black for the rest. For example, "cat.mp3" under a light theme from a
	 * non-FLEX_XHTML source gives &nbsp; followed by an A-cat.mp3 link with the black icon.
	 */
	private String getAudioLink(String audioFilename) {
		String audioLink = "";
		if (StringUtils.isNotBlank(audioFilename)) {
			String audioIcon = null;
			String colorTheme = getConfig().getCurrentColorTheme();
			if (DefaultColors.isDarkColorTheme(colorTheme))
				audioIcon = "audio_white_72x72.png";
			else if (colorTheme.equals("Sepia"))
				audioIcon = "audio_sepia_72x72.png";
			else
				audioIcon = "audio_black_72x72.png";
			if (mLexicon.getSourceType() != SourceType.FLEX_XHTML) {
				audioLink = NBSPACE;
			}
			audioLink += "<a href='" + "A-" + StringUtils.encodeForXml(audioFilename) + "'><img src=\"" + audioIcon + "\" class=\"audio\" /></a>";
		}
		return audioLink;
	}
	
	/**
	 * Picks the first enabled audio writing system whose code starts with
	 * textWs.getFirstPartOfCode(), then reads that system's text from names. The result is null
	 * when no such system exists.
	 */
	private String getAudioFilename(WritingSystem textWs, MultiText names) {
		String result = null;
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (ws.isEnabled() && ws.isAudio() && ws.getCode().startsWith(textWs.getFirstPartOfCode())) {
				result = names.getByWritingSystem(ws);
				break;
			}
		}
		return result;
	}

	/**
	 * Does nothing unless the pronunciation field config is shown. Audio comes from the first
	 * media item, or else from the first audio writing-system text. Every non-audio text is shown
	 * in square brackets.
	 */
	private void writePronunciation(Pronunciation p) {
		FieldConfig fc = getFieldConfig(FieldType.PRONUNCIATION);
		if (isShown(fc)) {
			String audioLink = null;
			String text = "";
			boolean hasAudio = (p.hasMedia() || p.getText().hasAudioWritingSystem());
			boolean hasText = p.hasText();
			if (hasAudio || hasText) {
				addLine(startPara(P_PRONUNCIATION_BLOCK));
	
				if (hasAudio) {
					if (! p.hasMedia()) {
						for (MultiTextItem item : p.getText()) {
							WritingSystem ws = item.getWritingSystem();
							if (ws != null && ws.isAudio()) {
								audioLink = getAudioLink(item.getText());
								break;
							}
						}
					}
					else {
						MediaItem mi = p.getMedia().get(0);
						audioLink = getAudioLink(mi.getFilename());
					}
				}
				
				if (hasText) {
					for (MultiTextItem item : p.getText()) {
						WritingSystem ws = item.getWritingSystem();
						if (! ws.isAudio()) {
							// Texts are concatenated, and in multiple-entry mode two &nbsp; are
							// put in front of the whole accumulated string for each text. With
							// texts "a" and "b" this gives four &nbsp; then "[a][b]".
							text += "[" + item.getText() + "]";
							if (isMultipleEntry()) {
								text = NBSPACE + NBSPACE + text;
							}
						}
					}
				}
	
				if (StringUtils.isNotBlank(audioLink)) {
					mHtml.append("<table style=\"font-size:100%\">");
					mHtml.append("<tr>");
					
					mHtml.append("<td style=\"padding:0; margin:0;\">");
					mHtml.append(span(S_PRONUNCIATION, text));
					mHtml.append("</td>");

					mHtml.append("<td style=\"padding:0; margin:0;\">");
					mHtml.append(span(S_AUDIO_LINK, audioLink));
					mHtml.append("</td>");
					mHtml.append("</tr>");
					mHtml.append("</table>");
				}
				else {
					mHtml.append(span(S_PRONUNCIATION, text));
				}
				addLine(endPara());
			}
		}
	}

	/**
	 * Each sense gets a forced div. The part of speech is written before it according to the
	 * entry's mode, then one gloss line per writing system follows, then its fields and traits.
	 * fieldsBlockStyle is declared outside the loop, so once it switches to the indented style it
	 * stays indented for all later senses.
	 */
	private void writeSenses(List<Sense> senses, Entry entry) {
		String fieldsBlockStyle = P_FIELDS_BLOCK;
		PartOfSpeechSenseNumberMode partOfSpeechSenseNumberMode = entry.getPartOfSpeechSenseNumberMode();
		
		for (int i=0; i<senses.size(); i++) {
			Sense sense = senses.get(i);
			
			if (isMultipleEntry())
				addLine(startPara(P_SENSE_BLOCK_MULTIPLE, ALWAYS));
			else
				addLine(startPara(P_SENSE_BLOCK_SINGLE, ALWAYS));
						
			String senseNumber;
			// A lone sense gets no number, only a bullet.
			if (senses.size() > 1) 
				senseNumber = sense.getSenseNumber();
			else 
				senseNumber = "";
			
			// In these two modes a part-of-speech line precedes only senses numbered "" or "1".
			// The first sense writes it unless it is already written. Later senses write it only
			// when their value differs from the previous sense's value.
			if ((partOfSpeechSenseNumberMode == PartOfSpeechSenseNumberMode.NO_SENSE_NUMBER || 
					partOfSpeechSenseNumberMode == PartOfSpeechSenseNumberMode.ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS) && 
					(senseNumber.equals("") || senseNumber.equals("1"))) {
				if (i == 0) {
					if (! mIsPartOfSpeechAlreadyWritten) {
						writePartOfSpeech(sense.getPartOfSpeech(), entry);
					}
				}
				else {
					Sense prevSense = senses.get(i-1);
					if (sense.getPartOfSpeech().hasValue() && 
							!(sense.getPartOfSpeech().getValue().equals(prevSense.getPartOfSpeech().getValue()))) {
						writePartOfSpeech(sense.getPartOfSpeech(), entry);
					}
				}
			}
			// For sense "2" this is a sense-number span, &nbsp;, a bullet span and &nbsp;. It is
			// cleared after the first gloss line, so only that line carries it.
			String introGloss;
			if (!senseNumber.equals(""))
				introGloss = span(S_SENSE_NUMBER, senseNumber) + NBSPACE + span(S_BULLET, BULLET) + NBSPACE;
			else
				introGloss = span(S_BULLET, BULLET) + NBSPACE;
			
			String partOfSpeechText = "";
			// In this mode the part of speech sits inline before the first gloss with a final
			// period: "n" becomes "n.&nbsp;".
			if (partOfSpeechSenseNumberMode == PartOfSpeechSenseNumberMode.PART_OF_SPEECH_PER_SENSE_NUMBER) { 
				if (sense.getPartOfSpeech().hasValue()) {
					String str = sense.getPartOfSpeech().getValue();
					if (! str.endsWith(".")) 
						str += ".";
					str = str + NBSPACE;
					partOfSpeechText = span(S_PART_OF_SPEECH, str);
				}
			}
			
			if (sense.hasFieldsBeforeDef())
				writeFields(sense.getFieldsBeforeDef(), fieldsBlockStyle);

			addLine(startPara(P_GLOSS_BLOCK));
			String glossBlock = "";
			WritingSystem prevWs = null;
			int numIndentedLines = 0;
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.isEnabled() && (! ws.isAudio())) {
					String glossOrDef = highlightIfRequired(sense.getDefinitionOrGloss(ws));
					if (StringUtils.isNotBlank(glossOrDef)) {
						// Every gloss after the first is separated by ";" in multiple-entry mode,
						// unless the previous one already ends in . ? or !. The first extra gloss
						// also opens one indent div, which is closed after the loop.
						if (StringUtils.isNotBlank(glossBlock)) {
							if (isMultipleEntry()) {
								if (! (glossBlock.endsWith(".</span>") || glossBlock.endsWith("?</span>") || glossBlock.endsWith("!</span>")))
									glossBlock += span(S_GLOSS, prevWs, ";");
								glossOrDef = " " + glossOrDef;
							}
							// Opens the indent div only once per sense. In multiple-entry mode
							// startPara returns "", so nothing is opened.
							if (numIndentedLines == 0) {
								if (partOfSpeechSenseNumberMode == PartOfSpeechSenseNumberMode.NO_SENSE_NUMBER)
									glossBlock += startPara(P_GLOSS_BLOCK_INDENT);
								else {
									glossBlock += startPara(P_GLOSS_BLOCK_INDENT_MORE);
									fieldsBlockStyle = P_FIELDS_BLOCK_INDENT;
								}
							}
							numIndentedLines++;
						}
						glossBlock += startPara(P_GLOSS_LINE, ws);
						glossBlock += introGloss + partOfSpeechText + span(S_GLOSS, ws, glossOrDef);
						glossBlock += endPara();
						introGloss = "";
						partOfSpeechText = "";
						prevWs = ws;
					}
				}
			}
			// In multiple-entry mode, glosses "dog" (en) and "chien" (fr) give "dog", a ";" span,
			// " chien" and a "." span, each span classed gloss-en or gloss-fr. The endsWith checks
			// look for punctuation just inside the closing </span>.
			if (isMultipleEntry()) {
				if (! (glossBlock.endsWith(".</span>") || glossBlock.endsWith("?</span>") || glossBlock.endsWith("!</span>")))
					glossBlock += span(S_GLOSS, prevWs, ".");
			}
			mHtml.append(glossBlock);
			// Closes the indent div only when a second gloss opened it.
			if (numIndentedLines > 0)
				mHtml.append(endPara());

			addLine(endPara());
			
			if (sense.hasFields())
				writeFields(sense.getFields(), fieldsBlockStyle);

			if (sense.hasTraits())
				writeTraits(sense.getTraits(), fieldsBlockStyle);


			addLine(endPara(ALWAYS));
		}
	}

	/**
	 * The top-padding class is added when the entry has fields before senses, or when
	 * mNeedTopPaddingNext is set, and that flag is then cleared. The already-written flag is set
	 * even when the part of speech has no value.
	 */
	private void writePartOfSpeech(PartOfSpeech partOfSpeech, Entry entry) {
		if (partOfSpeech.hasValue()) {
			String paraStyle = P_PART_OF_SPEECH;
			if (entry.hasFieldsBeforeSenses() || mNeedTopPaddingNext) {
				paraStyle += " top-padding";
				mNeedTopPaddingNext = false;
			}
			addLine(startPara(paraStyle));
			String text = partOfSpeech.getValue();
			text = addInitialSpaceIfRequired(text);
			text = addFinalPunctuationIfRequired(text, ".");
			mHtml.append(span(S_PART_OF_SPEECH, text));
			addLine(endPara());
		}

		mIsPartOfSpeechAlreadyWritten = true;
	}

	/**
	 * Fields are written in list order, dispatched by their runtime type. Fields of any other type
	 * are skipped. Relations and variants also receive their neighbours, so that a run of the same
	 * kind can share one block.
	 */
	private void writeFields(List<Field> fields, String blockStyle) {
		addLine(startPara(blockStyle));
		for (int i=0; i<fields.size(); i++) {
			Field field = fields.get(i);
			if (field instanceof Example) {
				writeExample((Example) field);
			}
			else if (field instanceof Image) {
				writeImage((Image) field);
			}
			else if (field instanceof Note) {
				writeNote((Note) field);
			}
			else if (field instanceof CustomField) {
				writeCustomField((CustomField) field);
			}
			else if (field instanceof SubEntryRelation) {
				writeSubEntryField((SubEntryRelation) field);
			}
			else if (field instanceof Pronunciation) {
				writePronunciation((Pronunciation) field);
			}
			else if (field instanceof Relation) {
				Field previousField = getPreviousField(fields, i);
				Field nextField = getNextField(fields, i);
				writeRelation((Relation) field, previousField, nextField);
			}
			else if (field instanceof Variant) {
				Field previousField = getPreviousField(fields, i);
				Field nextField = getNextField(fields, i);
				writeVariant((Variant)field, previousField, nextField);
			}
		}
		mHtml.append(endPara());
	}

	/**
	 * Returns null for the last index. getPreviousField returns null for index 0.
	 */
	private Field getNextField(List<Field> fields, int i) {
		return (i == fields.size()-1 ? null : fields.get(i+1));
	}

	private Field getPreviousField(List<Field> fields, int i) {
		return (i == 0 ? null : fields.get(i-1));
	}

	/**
	 * The vernacular texts come first, each with audio from the first media item or else from a
	 * matching audio writing system. Translations follow for every enabled, non-audio writing
	 * system that has one. The translation-block div opens even when there are no translations.
	 */
	private void writeExample(Example example) {
		
		addLine(startPara(P_EXAMPLE_BLOCK));
		
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (ws.isEnabled() && ws.isVernacular() && (! ws.isAudio())) {
				String text = example.getText().getByWritingSystem(ws);
				if (StringUtils.isNotBlank(text)) {
					mHtml.append(startPara(P_EXAMPLE_TEXT));
					text = highlightIfRequired(text);
					text = addInitialSpaceIfRequired(text);
					text = addFinalPunctuationIfRequired(text, ".");
					String audioLink;
					if (example.hasMedia()) {
						MediaItem mi = example.getMedia().get(0);
						audioLink = getAudioLink(mi.getFilename());
					}
					else
						audioLink = getAudioLink(ws, example.getText());
					if (StringUtils.isNotBlank(audioLink)) {
						mHtml.append("<table style=\"font-size:100%\">");
						mHtml.append("<tr>");
						
						mHtml.append("<td style=\"padding:0; margin:0;\">");
						mHtml.append(span(S_EXAMPLE_TEXT, ws, text));
						mHtml.append("</td>");

						mHtml.append("<td style=\"padding:0; margin:0;\">");
						mHtml.append(span(S_AUDIO_LINK, audioLink));
						mHtml.append("</td>");
						mHtml.append("</tr>");
						mHtml.append("</table>");
					}
					else {
						mHtml.append(span(S_EXAMPLE_TEXT, ws, text));
					}
					
					mHtml.append(endPara());
				}
			}
		}
		
		addLine(startPara(P_EXAMPLE_TRANSLATION_BLOCK));
		for (WritingSystem ws : mLexicon.getWritingSystems()) {
			if (ws.isEnabled() && example.getTranslations().hasWritingSystem(ws) && (! ws.isAudio())) {
				mHtml.append(startPara(P_EXAMPLE_TRANSLATION_LINE, ws));
				String text = highlightIfRequired(example.getTranslations().getByWritingSystem(ws));
				text = addInitialSpaceIfRequired(text);
				text = addFinalPunctuationIfRequired(text, ".");
				mHtml.append(span(S_EXAMPLE_TRANSLATION, ws, text));
				mHtml.append(endPara());
			}
		}
		addLine(endPara());
		
		addLine(endPara());
	}
	
	/**
	 * Images are written only when the "show-illustrations" feature is on and the mode is
	 * single-entry, with a fixed width of 200px.
	 */
	private void writeImage(Image image) {
		boolean illustrationsOn = getConfig().hasFeature("show-illustrations");
		if (illustrationsOn ) {
			String filename = image.getFilename();
			if (isSingleEntry()) {
				mHtml.append(startPara(P_IMAGE_BLOCK));
				mHtml.append("<img src='").append(filename).append("' width='200px' />");
				mHtml.append(endPara());
			}
		}
	}
	
	/**
	 * A label positioned beside goes in front of the first text line. Any other position puts it
	 * on its own label line. Each text is wrapped in the config's before-item and after-item
	 * values before punctuation is added. In multiple-entry mode, "x" with "(" and ")" becomes "(
	 * x)".
	 */
	private void writeCustomField(CustomField cf) {
		FieldConfig fc = getFieldConfig(FieldType.CUSTOM_FIELD, cf.getType());
		if (isShown(fc)) {
			String labelText = fc.getLabel(mLanguage);
			boolean hasLabel = StringUtils.isNotBlank(labelText);
			boolean isOneLine = fc.isLabelPositionBeside();

			addLine(startPara(P_FIELD_BLOCK));
			if (hasLabel && ! isOneLine) {
				labelText = addInitialSpaceIfRequired(labelText);
				mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
				hasLabel = false;
			}
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.isEnabled() && cf.getText().hasWritingSystem(ws) && (! ws.isAudio())) {
					mHtml.append(startPara(P_FIELD_LINE));
					if (hasLabel && isOneLine) {
						labelText = labelText + " ";
						mHtml.append(span(S_LABEL, labelText));
						hasLabel = false;
					}
		
					String text = highlightIfRequired(cf.getText().getByWritingSystem(ws));
					text = addInitialSpaceIfRequired(text);
					text = fc.getFeatures().getValue("before-item") + text + fc.getFeatures().getValue("after-item");
					text = addFinalPunctuationIfRequired(text, ".");
					mHtml.append(span(getCustomFieldSpanClass(cf.getType(), ws), text));
					
					mHtml.append(endPara());
				}
			}
			addLine(endPara());
		}
	}

	/**
	 * Shown traits that have values are grouped by their config name, in first-seen order. Two
	 * traits under the same config therefore print as one line, "x, y". Hidden or empty traits are
	 * dropped, and no block is written if none remain.
	 */
	private void writeTraits(List<Trait> traits, String blockStyle) {
		Map<String, List<String>> valuesByName = new LinkedHashMap<>();
		
		for (Trait trait : traits) { 
			FieldConfig fc = getFieldConfig(FieldType.TRAIT, trait.getName());
			if (isShown(fc) && trait.hasValue()) {
				String key = fc.getName();
				if (! valuesByName.containsKey(key))
					valuesByName.put(key, new ArrayList<String>());
				valuesByName.get(key).add(trait.getValue());
			}
		}
		
		if (! valuesByName.isEmpty()) {
			addLine(startPara(blockStyle));
			for (Map.Entry<String, List<String>> item : valuesByName.entrySet())
				writeTrait(getFieldConfig(FieldType.TRAIT, item.getKey()), item.getValue());
			mHtml.append(endPara());
		}
	}
	
	/**
	 * The values are joined with ", " and XML-encoded before being wrapped and punctuated.
	 * Highlighting runs last, on the encoded and wrapped text.
	 */
	private void writeTrait(FieldConfig fc, List<String> values) {
		String labelText = fc.getLabel(mLanguage);
		boolean hasLabel = StringUtils.isNotBlank(labelText);

		addLine(startPara(P_FIELD_BLOCK));
		if (hasLabel && (! fc.isLabelPositionBeside())) {
			labelText = addInitialSpaceIfRequired(labelText);
			mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
			hasLabel = false;
		}

		mHtml.append(startPara(P_FIELD_LINE));
		if (hasLabel) {
			mHtml.append(span(S_LABEL, labelText + " "));
		}
		
		String text = StringUtils.encodeForXml(StringUtils.joinStrings(values, ", "));
		text = fc.getFeatures().getValue("before-item") + text + fc.getFeatures().getValue("after-item");
		text = addFinalPunctuationIfRequired(text, ".");
		mHtml.append(span(S_TRAIT, highlightIfRequired(text)));
			
		mHtml.append(endPara());
		addLine(endPara());
	}
	
	/**
	 * Notes of type scientific-name get a span class without a writing-system code (see
	 * getNoteSpanClass). Other notes get note-<code>.
	 */
	private void writeNote(Note note) {
		FieldConfig fc = getFieldConfig(FieldType.NOTE, note.getType());
		if (isShown(fc)) {
			String labelText = fc.getLabel(mLanguage);
			boolean hasLabel = StringUtils.isNotBlank(labelText);
			boolean isOneLine = fc.isLabelPositionBeside();

			addLine(startPara(P_NOTE_BLOCK));
			if (hasLabel && ! isOneLine) {
				labelText = addInitialSpaceIfRequired(labelText);
				mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
			}
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.isEnabled() && note.getNotes().hasWritingSystem(ws) && (! ws.isAudio())) {
					mHtml.append(startPara(P_NOTE_LINE));
					if (hasLabel && isOneLine) {
						labelText = labelText + " ";
						mHtml.append(span(S_LABEL, labelText));
						hasLabel = false;
					}

					String text = highlightIfRequired(note.getNotes().getByWritingSystem(ws));
					text = addInitialSpaceIfRequired(text);
					text = fc.getFeatures().getValue("before-item") + text + fc.getFeatures().getValue("after-item");
					text = addFinalPunctuationIfRequired(text, ".");
					mHtml.append(span(getNoteSpanClass(note.getType(), ws), text));
					mHtml.append(endPara());
				}
			}
			addLine(endPara());
		}
	}

	/**
	 * Neighbouring linked relations of the same type merge into one block. In single-entry mode
	 * with a label beside, the first relation opens the block and line and writes the label and
	 * link. The second writes ", " and its link, then closes the line and block. In multiple-entry
	 * mode the result is " a, b.".
	 */
	private void writeRelation(Relation relation, Field previousField, Field nextField) {
		String name = "";
		// -1 means no E- anchor is written around the name, for example when the link is neither
		// an Entry nor a Sense.
		int entryIndex = -1;
		Object link = relation.getLink();
		if (link != null) {
			FieldConfig fc = getFieldConfig(FieldType.RELATION, relation.getType());
			if (isShown(fc)) {
				Entry entry = null;
				String labelText = fc.getLabel(mLanguage);
				boolean hasLabel = StringUtils.isNotBlank(labelText);
				boolean isOneLine = fc.isLabelPositionBeside();
				
				if (link instanceof Entry) {
					entry = (Entry) link;
				}
				else if (link instanceof Sense) {
					Sense sense = (Sense) link;
					entry = sense.getEntry();
				}
				if (entry != null) {
					// Uses the name in the main writing system, falling back to entry.getName()
					// when that name is blank.
					name = entry.getName(mLexicon.getMainWritingSystem());
					if (StringUtils.isBlank(name)) name = entry.getName();
					entryIndex = entry.getEntryIndex();
				}
				
				boolean isSameRelationAsPrevious = false;
				if (previousField instanceof Relation) {
					// A neighbour counts as the same relation only if it also has a link, because
					// a relation without a link writes nothing and cannot continue a block.
					isSameRelationAsPrevious = ((Relation)previousField).getType().equals(relation.getType()) && ((Relation)previousField).hasLink();
				}
				boolean isSameRelationAsNext = false;
				if (nextField instanceof Relation) {
					isSameRelationAsNext = ((Relation)nextField).getType().equals(relation.getType()) && ((Relation)nextField).hasLink();
				}
				
				if (! isSameRelationAsPrevious) {
					mHtml.append(startPara(P_RELATION_BLOCK));
					if (hasLabel && ! isOneLine) {
						labelText = addInitialSpaceIfRequired(labelText);
						mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
						hasLabel = false;
					}
				}
				if (isMultipleEntry()) {
					if (isSameRelationAsPrevious)
						mHtml.append(", ");
					else
						mHtml.append(" ");
				}
				else if (isSameRelationAsPrevious && isOneLine) {
					mHtml.append(", ");
				}
				
				// In one-line mode a continuation stays on the open line. Otherwise every relation
				// gets its own line div.
				if (! isSameRelationAsPrevious || ! isOneLine)
					mHtml.append(startPara(P_RELATION_LINE));
				
				if (! isSameRelationAsPrevious && hasLabel && isOneLine) {
					labelText = labelText + " ";
					mHtml.append(span(S_LABEL, labelText));
				}
				
				if (entryIndex >= 0)
					mHtml.append("<a href='" + "E-").append(entryIndex).append("'>");
				mHtml.append(span(S_RELATION_TEXT, mLexicon.getMainWritingSystem(), name));
				if (entry != null && entry.hasHomonymIndex())
					appendHomonymIndex(entry);
				if (entryIndex >= 0)
					mHtml.append("</a>");
				
				// The last relation in a run ends with "." in multiple-entry mode, or closes both
				// the line and the block divs. Earlier relations close only their own line, and
				// only when the layout is not one-line.
				if (! isSameRelationAsNext) {
					if (isMultipleEntry())
						mHtml.append(".");
					else {
						mHtml.append(endPara());
						mHtml.append(endPara());
					}
				}
				else {
					if (! isOneLine)
						mHtml.append(endPara());
				}
			}
		}		
	}

	/**
	 * Sub-entries are written only in single-entry mode, for link direction 1, and only when a
	 * sub-entry exists. The config comes from the complex-form-type trait, or else from
	 * variant-type. With no config the sub-entry is shown without a label. A label positioned
	 * above gets its own line; otherwise writeEntry puts it in front of the sub-entry's name.
	 */
	private void writeSubEntryField(SubEntryRelation subEntryRelation) {
		if (isSingleEntry() && subEntryRelation.getLinkDirection() == 1 && subEntryRelation.hasSubEntry()) {
			FieldConfig fc = null;
			String complexFormType = subEntryRelation.getTraits().getValue("complex-form-type");
			if (StringUtils.isNotBlank(complexFormType)) {
				fc = getFieldConfig(FieldType.COMPLEX, complexFormType);
			}
			else {
				String variantType = subEntryRelation.getTraits().getValue("variant-type");
				if (StringUtils.isNotBlank(variantType))
					fc = getFieldConfig(FieldType.VARIANT, variantType);
			}
			boolean showSubEntry = (fc == null || fc.isShown());
			if (showSubEntry) {
				mHtml.append(startPara(P_SUBENTRY_BLOCK));
				String labelText = null;
				if (fc != null) {
					labelText = fc.getLabel(mLanguage);
					if (fc.isLabelPositionAbove() && StringUtils.isNotBlank(labelText)) {
						labelText = addInitialSpaceIfRequired(labelText);
						mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
						labelText = null;
					}
				}
				writeEntry(subEntryRelation.getSubEntry(), SUB_ENTRY, labelText);
				mHtml.append(endPara());
			}
		}
	}

	/**
	 * The config is chosen by the paradigm trait. Neighbours count as the same variant only when
	 * they resolve to the very same config object, compared with ==. Dialect traits are joined and
	 * shown once, in parentheses after the first text.
	 */
	private void writeVariant(Variant variant, Field previousField, Field nextField) {
		FieldConfig fc = getFieldConfigForVariant(variant);
		if (isShown(fc)) {
			boolean isSameVariantAsPrevious = false;
			if (previousField instanceof Variant) {
				isSameVariantAsPrevious = fc == getFieldConfigForVariant((Variant)previousField);
			}
			boolean isSameVariantAsNext = false;
			if (nextField instanceof Variant) {
				isSameVariantAsNext = fc == getFieldConfigForVariant((Variant)nextField);
			}
	
			// Only the first variant of a run carries a label.
			String labelText = (isSameVariantAsPrevious ? "" : fc.getLabel(mLanguage));
			boolean hasLabel = StringUtils.isNotBlank(labelText);
			boolean isOneLine = fc.isLabelPositionBeside();
	
			if (! isSameVariantAsPrevious) {
				addLine(startPara(P_FIELD_BLOCK));
				if (hasLabel && ! isOneLine) {
					labelText = addInitialSpaceIfRequired(labelText);
					mHtml.append(startPara(P_LABEL_LINE)).append(span(S_LABEL, labelText)).append(endPara());
					hasLabel = false;
				}
			}
	
			String dialects = "";
			for (Trait trait : variant.getTraits()) {
				if (trait.getName().equalsIgnoreCase("dialect") || trait.getName().equalsIgnoreCase("dialects")) {
					if (! dialects.isEmpty())
						dialects += ", ";
					dialects += trait.getValue();
				}
			}
			
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.isEnabled() && variant.getText().hasWritingSystem(ws) && (! ws.isAudio())) {
					// In one-line runs a continuation adds ", " instead of opening a new line div.
					if (isSameVariantAsPrevious && isOneLine)
						mHtml.append(", ");
					else
						mHtml.append(startPara(P_FIELD_LINE));
					if (hasLabel && isOneLine) {
						labelText = labelText + " ";
						mHtml.append(span(S_LABEL, labelText));
						hasLabel = false;
					}
					
					String text = highlightIfRequired(variant.getText().getByWritingSystem(ws));
					text = addInitialSpaceIfRequired(text);
					text = fc.getFeatures().getValue("before-item") + text + fc.getFeatures().getValue("after-item");
					text = addFinalPunctuationIfRequired(text, ".");
					mHtml.append(span(getVariantSpanClass(ws), text));
					if (StringUtils.isNotBlank(dialects)) {
						mHtml.append(" (").append(dialects).append(")");
						dialects = "";
					}
					
					// Leaves the line open when the next variant continues on the same line.
					if (! (isSameVariantAsNext && isOneLine)) 
						mHtml.append(endPara());
				}
			}
			// The end of a run adds "." in multiple-entry mode, or closes the field block in
			// single-entry mode.
			if (! isSameVariantAsNext) {
				if (isMultipleEntry())
					mHtml.append(".");
				else
					mHtml.append(endPara());
			}
		}
	}

	/**
	 * A missing config counts as hidden.
	 */
	private boolean isShown(FieldConfig fc) {
		return fc != null && fc.isShown();
	}
	
	private FieldConfig getFieldConfig(FieldType type, String name) {
		return getConfig().getFieldConfigList().get(type, name);
	}
	
	private FieldConfig getFieldConfig(FieldType type) {
		return getConfig().getFieldConfigList().get(type);
	}
	
	/**
	 * Variants without a non-blank paradigm trait use the "(Default)" variant config.
	 */
	private FieldConfig getFieldConfigForVariant(Variant variant) {
		FieldConfig fc;
		String paradigm = variant.getTraits().getValue("paradigm");
		if (StringUtils.isNotBlank(paradigm))
			fc = getFieldConfig(FieldType.VARIANT, paradigm);
		else {
			fc = getFieldConfig(FieldType.VARIANT, "(Default)");
		}
		return fc;
	}
	
	/**
	 * The type is compared case-insensitively. "Scientific-Name", for example, also gets the
	 * scientific-name class.
	 */
	private String getNoteSpanClass(String noteType, WritingSystem ws) {
		String result;
		if (noteType.equalsIgnoreCase("scientific-name"))
			result = S_SCIENTIFIC_NAME;
		else {
			result = S_NOTE + "-" + ws.getCode();
		}
		return result;
	}

	private String getCustomFieldSpanClass(String type, WritingSystem ws) {
		return S_FIELD + "-" + ws.getCode();
	}

	private String getVariantSpanClass(WritingSystem ws) {
		return S_VARIANT + "-" + ws.getCode();
	}

	

	/**
	 * The text always passes through format, so the highlight and nowrap handling applies to every
	 * span built here.
	 */
	private String span(String className, WritingSystem ws, String text) {
		String classStr = (ws != null) ? className + "-" + ws.getCode() : className;
		return "<span class='" + classStr + "'>" + format(text) + "</span>";
	}

	private String startPara(String className) {
		return startPara(className, !ALWAYS);
	}
	
	/**
	 * In multiple-entry mode only forced divs are written. Every other call returns "", which
	 * makes that output inline text inside the entry and sense divs.
	 */
	private String startPara(String className, boolean always) {
		if (!isSingleEntry() && !always)
			return "";
		else
			return "<div class='" + className + "'>";
	}

	/**
	 * Emits a div only in single-entry mode, with no way to force it. The class gets a
	 * writing-system code suffix, for example gloss-line-en.
	 */
	private String startPara(String className, WritingSystem ws) {
		if (isSingleEntry())
			return "<div class='" + className + "-" + ws.getCode() + "'>";
		else
			return "";
	}

	private String endPara() {
		return endPara(!ALWAYS);
	}
	
	/**
	 * Callers must pass the same flag as the matching startPara. Otherwise the opening and closing
	 * divs no longer pair up in multiple-entry mode.
	 */
	private String endPara(boolean always) {
		if (!isSingleEntry() && !always)
			return "";
		else
			return "</div>";
	}

	
	public String getBaseFolder() {
		return "file:///android_asset/";
	}

	/**
	 * A space before ? or ! becomes &nbsp;, so the mark cannot wrap onto a line of its own.
	 * Highlight tags become spans only when both the opening and closing tags are present.
	 */
	private String format(String input) {
		String result = input;
		result = result.replace(" ?", "&nbsp;?");
		result = result.replace(" !", "&nbsp;!");
		result = addHtmlFormat(result, "highlight", "<span class='highlight'>", "</span>");
		
		// Text starting with '-' keeps its first word on one line. The nowrap span ends at the
		// first space outside a tag or '<', whichever comes later when both exist, so "-ka word"
		// keeps "-ka" unbroken.
		if (result.startsWith("-")) {
			int spPos = indexOfSpaceOutsideTags(result);
			int bkPos = result.indexOf("<");
			if (spPos < 0 && bkPos < 0) {
				result = "<span style=\"white-space: nowrap;\">" + result + "</span>";
			}
			else {
				// For "-ka<b>x</b> y", the space is at 11 and '<' at 3, so the first 11 characters
				// ("-ka<b>x</b>") go into the nowrap span.
				int pos = Math.max(spPos, bkPos);
				result = "<span style=\"white-space: nowrap;\">" + result.substring(0, pos) + "</span>" + result.substring(pos);
			}
		}
		
		return result;
	}

	/**
	 * Characters between '<' and '>' count as inside a tag. Returns -1 when no space lies outside
	 * tags.
	 */
	private int indexOfSpaceOutsideTags(String text) {
		boolean inTag = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<')
				inTag = true;
			else if (c == '>')
				inTag = false;
			else if (c == ' ' && ! inTag)
				return i;
		}
		return -1;
	}

	private String addHtmlFormat(String input, String htmlCode, String startTag, String endTag) {
		String result = input;
		String openTag = "<" + htmlCode + ">";
		String closeTag = "</" + htmlCode + ">";
		if (input.contains(openTag) && input.contains(closeTag)) {
			result = result.replace(openTag, startTag);
			result = result.replace(closeTag, endTag);
		}
		return result;
	}

	/**
	 * Each match is wrapped in highlight tags, with any leading or trailing space kept outside. A
	 * trailing comma, period or closing parenthesis is also moved outside. For example, a match "
	 * cat," becomes " <highlight>cat</highlight>,".
	 */
	private String highlightIfRequired(String input) {
		if (StringUtils.isNotBlank(input) && mPattern != null) {
			Matcher m = mPattern.matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find()) {
				String text = m.group(0);
				String before = text.startsWith(" ") ? " " : "";
				String after = text.endsWith(" ") ? " " : "";
				if (text.endsWith(",")) {
					after = ",";
					text = StringUtils.left(text, text.length()-1);
				}
				else if (text.endsWith(".")) {
					after = ".";
					text = StringUtils.left(text, text.length()-1);
				}
				else if (text.endsWith(")")) {
					after = ")";
					text = StringUtils.left(text, text.length()-1);
				}
				text = before + "<highlight>" + text.trim() + "</highlight>" + after;
				m.appendReplacement(sb, Matcher.quoteReplacement(text));
			}
			m.appendTail(sb);
			return sb.toString();
		}
		return input;
	}
	
	public String getHighlightedPhrase() {
		return mHighlightedPhrase;
	}

	/**
	 * The value is compiled as a regular expression with the given Pattern flags, so a malformed
	 * phrase makes Pattern.compile throw. A blank value disables highlighting.
	 */
	public void setHighlightedPhrase(String value, int flags) {
		mHighlightedPhrase = value;
		if (StringUtils.isNotBlank(value)) {
			mPattern = Pattern.compile(value, flags);
		}
		else
			mPattern = null;
	}

	/**
	 * Adds a leading space only in multiple-entry mode, so inline pieces do not run into each
	 * other.
	 */
	private String addInitialSpaceIfRequired(String text) {
		if (isMultipleEntry())
			return " " + text;
		else
			return text;
	}

	/**
	 * In multiple-entry mode "a dog" becomes "a dog.", while "really?" and "x.</span>" stay
	 * unchanged. Single-entry text is never changed.
	 */
	private String addFinalPunctuationIfRequired(String text, String punct) {
		if (isMultipleEntry()) {
			if (!(text.endsWith(".") || text.endsWith("!") || text.endsWith("?") || 
					text.endsWith(".</span>") || text.endsWith("!</span>") || text.endsWith("?</span>")))
				return text + punct;
			else
				return text;
		}
		else 
			return text;
	}
	
	private boolean isSingleEntry() {
		return mMode == EntryWriterMode.SINGLE_ENTRY;
	}
	
	private boolean isMultipleEntry() {
		return mMode == EntryWriterMode.MULTIPLE_ENTRY;
	}
	

	/**
	 * Markdown links and image names are rewritten first. The text is then split on \n with
	 * optional preceding \r. Blank lines become half-height spacer divs, and every other line
	 * becomes its own div. The writer mode is not changed here.
	 */
	public String getHtmlForAboutBox(String aboutText) {
		String about = (processMarkdownLinks(aboutText, "about"));
		about = processImagesInAboutText(about);
		String[] lines = about.split("[\r]*\n");
		
		mHtml.setLength(0);
		startHtml();
		writeHead();
		addLine("<body class=\"about\">");
		
		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				addLine("<div style='line-height:50%'>&nbsp;</div>");
			}
			else
				addLine("<div>" + line + "</div>");
		}
		
		endBody();
		endHtml();
		return mHtml.toString();
	}
	
	private String processImagesInAboutText(String text) {
		// Matches a filename-like run, then any single character (the dot is unescaped), then one
		// of the listed extensions. Each match is replaced with a path in the illustrations
		// folder, or removed when no illustration matches.
		Pattern pattern = Pattern.compile("([\\w-/]+).(jpg|jpeg|JPG|png|PNG)");
		StringBuffer sb = new StringBuffer(text.length());
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			String imgFilename = m.group(0);
			String filenameToUse = getIllustrationFilenameIgnoringExt(StringUtils.filenameWithoutPath(imgFilename));
			String replace = StringUtils.isNotBlank(filenameToUse) ? filenameToUse : "";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * The path is stripped from the filename, and names are compared without their extension and
	 * case-insensitively. The first match wins: "Logo.png" finds "logo.jpg" and returns the
	 * illustrations folder name, "/", then "logo.jpg".
	 */
	private String getIllustrationFilenameIgnoringExt(String filename) {
		String result = null;
		if (mIllustrationFilenames != null && StringUtils.isNotBlank(filename)) {
			String fnameWithoutExt = StringUtils.filenameWithoutExt(filename);
			for (String imageFilename : mIllustrationFilenames) {
				String imageFilenameWithoutExt = StringUtils.filenameWithoutExt(imageFilename);
				if (imageFilenameWithoutExt.equalsIgnoreCase(fnameWithoutExt)) {
					result = getIllustrationsFolderName() + "/" + imageFilename;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * The first/last buttons appear when either of those pages is non-blank, and the same rule
	 * applies to prev/next. Buttons are laid out around the entry name in the order first,
	 * previous, name, next, last.
	 */
	private void writeNavigationBar(Entry entry) {
		final String sp = "  ";
		final boolean showFirstAndLast = StringUtils.isNotBlank(mFirstEntryPage)|| StringUtils.isNotBlank(mLastEntryPage);
		final boolean showPrevAndNext = StringUtils.isNotBlank(mPrevEntryPage) || StringUtils.isNotBlank(mNextEntryPage);
		addLine("<div id=\"toolbar-top\">");
		addLine("<div class=\"navigation-top\">");

		if (showFirstAndLast) {
			mHtml.append(sp);
			addSpan(mHtml, "button", "<a href='" + mFirstEntryPage + "' title='" + getString("Navigation_First_Entry") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
			mHtml.append(NEWLINE);
		}
		if (showPrevAndNext) {
			mHtml.append(sp);
			addSpan(mHtml, "button", "<a href='" + mPrevEntryPage + "' title='" + getString("Navigation_Previous_Entry") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
			mHtml.append(NEWLINE);
		}
		mHtml.append(sp);
		addLine("<span id=\"title\">" + entry.getName() + "</span>");
		if (showPrevAndNext) {
			mHtml.append(sp);
			addSpan(mHtml, "button", "<a href='" + mNextEntryPage + "' title='" + getString("Navigation_Next_Entry") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
			mHtml.append(NEWLINE);
		}
		if (showFirstAndLast) {
			mHtml.append(sp);
			addSpan(mHtml, "button", "<a href='" + mLastEntryPage + "' title='" + getString("Navigation_Last_Entry") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
			mHtml.append(NEWLINE);
		}
		addLine("</div>");
		addLine("</div>");
	}

	/**
	 * #toolbar-top is fixed at the top with a high z-index. The 80px top margin on #content pushes
	 * the entry text below it.
	 */
	private void addStylesForHtmlExport(StringBuilder html) {
		addLine(html, "");
		addLine(html, "#toolbar-top {");
		addLine(html, "    background: #FAFAFA;");
		addLine(html, "    border-bottom: 1px solid #DDD;");
		addLine(html, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
		addLine(html, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
		addLine(html, "    box-shadow: 0 5px 5px -5px #CCC;");
		addLine(html, "    top: 0px;");
		addLine(html, "    width: 100%;");
		addLine(html, "    position: fixed;");
		addLine(html, "    z-index: 2000;");
		addLine(html, "    text-align: center;");
		addLine(html, "}");
		addLine(html, "#content {");
		addLine(html, "    max-width: 800px;");
		addLine(html, "    height: auto;");
		addLine(html, "    padding-left: 5%;");
		addLine(html, "    padding-right: 5%;");
		addLine(html, "    margin: 80px auto 150px;");
		addLine(html, "}");
		addLine(html, ".navigation-top {");
		addLine(html, "    text-align: center;");
		addLine(html, "    padding-top: 16px;");
		addLine(html, "    padding-bottom: 10px;");
		addLine(html, "}");
		addLine(html, ".button {");
		addLine(html, "    -webkit-border-radius: 4px;");
		addLine(html, "    -moz-border-radius: 4px;");
		addLine(html, "    border-radius: 4px;");
		addLine(html, "    border: solid 1px #CCCCCC;");
		addLine(html, "    background: #F0F0F0;");
		addLine(html, "    padding: 2px;");
		addLine(html, "    margin-left: 2px;");
		addLine(html, "    margin-right: 2px;");
		addLine(html, "    text-decoration: none;");
		addLine(html, "    color: #808080;");
		addLine(html, "    font-family: Arial, Helvetica, sans-serif;");
		addLine(html, "    font-weight: bold;");
		addLine(html, "    cursor: pointer;");
		addLine(html, "}");
		addLine(html, ".button:hover {");
		addLine(html, "    background: #DDDDDD;");
		addLine(html, "}");
		addLine(html, ".button a:link, .button a:visited {");
		addLine(html, "    text-decoration: none;");
		addLine(html, "    color: #808080;");
		addLine(html, "\t font-weight: bold;");
		addLine(html, "}");
		addLine(html, ".selectable {");
		addLine(html, "    cursor: pointer;");
		addLine(html, "}");
	}

	public String getFirstEntryPage() {
		return mFirstEntryPage;
	}
	
	public void setFirstEntryPage(String page) {
		mFirstEntryPage = page;
	}
	
	public String getPrevEntryPage() {
		return mPrevEntryPage;
	}
	
	public void setPrevEntryPage(String page) {
		mPrevEntryPage = page;
	}
	
	public String getNextEntryPage() {
		return mNextEntryPage;
	}
	
	public void setNextEntryPage(String page) {
		mNextEntryPage = page;
	}
	
	public String getLastEntryPage() {
		return mLastEntryPage;
	}
	
	public void setLastEntryPage(String page) {
		mLastEntryPage = page;
	}
	
	public List<String> getIllustrationFilenames() {
		return mIllustrationFilenames;
	}

	/**
	 * Read by the about-box image rewriting. Leaving it null drops every image name found in the
	 * about text.
	 */
	public void setIllustrationFilenames(List<String> illustrationFilenames) {
		mIllustrationFilenames = illustrationFilenames;
	}
	
}
