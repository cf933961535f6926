/*
 * Builds complete HTML pages for the app's contribution screens: a list of pending and sent
 * contributions, and a form for commenting on an entry or proposing a new word. Both public
 * methods call startDocument to write the head with inline CSS, append body markup through addLine
 * inherited from BaseWriter, add a small script, then close the page and return getHtml. Every
 * control calls a page-level JavaScript contributionAction function that sets window.location.href
 * to a string built from the ACTION_ constants. Labels come from string lookups through text and
 * textFormat, and values pass through the escape helpers before they are inserted.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;
import org.renvaren.app.lib.dictionary.contribution.Contributions;
import org.renvaren.app.lib.dictionary.contribution.HeadwordMatch;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * ContributionDisplayWriter generates the contribution screens used by app dictionary viewers.
 */
public class ContributionDisplayWriter extends BaseWriter {
	public static final String ACTION_RECORD = "contribution-record";
	public static final String ACTION_TAKE_PHOTO = "contribution-take-photo";
	public static final String ACTION_CHOOSE_PHOTO = "contribution-choose-photo";
	public static final String ACTION_PLAY = "contribution-play";
	public static final String ACTION_REMOVE_AUDIO = "contribution-remove-audio";
	public static final String ACTION_REMOVE_PHOTO = "contribution-remove-photo";
	public static final String ACTION_CANCEL = "contribution-cancel";
	public static final String ACTION_SEND = "contribution-send";
	/**
	 * The three constants ending in a hyphen are prefixes: the card code appends a contribution id
	 * to ACTION_DELETE and ACTION_OPEN, and writeMatches appends a main entry index to
	 * ACTION_VIEW_ENTRY.
	 */
	public static final String ACTION_DELETE = "contribution-delete-";
	public static final String ACTION_OPEN = "contribution-open-";
	public static final String ACTION_VIEW_ENTRY = "contribution-view-entry-";
	public static final String ACTION_DETAILS = "contribution-details";
	public static final String ACTION_PROPOSE = "contribution-propose";
	/**
	 * Used three ways: as the form element id, as the hidden "form" field value, and as the form
	 * query value the form page script adds to every action URL.
	 */
	public static final String FORM_ID = "contribution-form";

	/**
	 * The lexicon's config supplies the CSS colours and the configurable intro messages.
	 */
	private final Lexicon mLexicon;
	private final Locale mLocale;

	/**
	 * Set up the contribution screen writer.
	 * @param lexicon current lexicon
	 */
	public ContributionDisplayWriter(Lexicon lexicon) {
		super(ExportType.APP);
		this.mLexicon = lexicon;
		// The locale is read once here, so timestamps keep using the default locale in force when
		// this writer was built.
		this.mLocale = Locale.getDefault();
	}

	/**
	 * Generates the contribution queue/history screen.
	 * @param contributions contribution groups
	 * @param canPropose whether to show the propose word action
	 * @return HTML string
	 */
	public String getHtmlForContributions(Contributions contributions, boolean canPropose) {
		// startDocument writes the opening html and the whole head, so it has to come before
		// startBody.
		startDocument();
		startBody("contributions-screen");

		addLine("<div class=\"top-actions\">");
		addAction(ACTION_DETAILS, "secondary", text("Contributor_Title"), personIcon());
		addLine("</div>");

		// When the collection is not empty, both groups are still requested, but
		// writeContributionGroup writes nothing for an empty group. For example, zero pending and
		// three sent gives only the Sent section and no send button.
		if (contributions.isEmpty()) {
			addLine(div("empty-message", text("Contributions_None")));
		} else {
			// formatCount groups thousands, so 1234 pending items appear as "1,234" under an
			// English default locale.
			writeContributionGroup(textFormat("Contributions_Pending", formatCount(contributions.getPending().size())),
					contributions.getPending(), true);
			// The send button appears only when at least one pending contribution exists.
			if (!contributions.getPending().isEmpty()) {
				addLine("<div class=\"queue-action\">");
				addAction(ACTION_SEND, "primary", text("Contributions_Send"), "");
				addLine("</div>");
			}
			writeContributionGroup(textFormat("Contributions_Sent", formatCount(contributions.getSent().size())),
					contributions.getSent(), false);
		}

		addLine("<div class=\"screen-actions\">");
		// The screen-actions container is written even when proposing is not allowed, and then it
		// stays empty.
		if (canPropose) {
			addAction(ACTION_PROPOSE, "primary", text("Menu_Propose_Word"), addIcon());
		}
		addLine("</div>");

		addLine("<script type=\"text/javascript\">");
		// On this screen the script only navigates to the action string and attaches no form data.
		addLine("function contributionAction(action) { window.location.href = action; }");
		addLine("</script>");

		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Generates either the comment-on-entry form or the propose-new-word form.
	 * @param isComment true for comment on entry, false for propose new word
	 * @param entry selected entry for a comment, or null when none is known
	 * @param word current proposed word
	 * @param text current comment or meaning text
	 * @param canEdit whether the form is editable by the current user
	 * @param includeText whether to show the text section
	 * @param showAudio whether to show the recording section
	 * @param showPhoto whether to show the photo section
	 * @param hasAudio whether audio is currently available
	 * @param hasPhoto whether a photo is currently available
	 * @param isRecording whether recording is active
	 * @param recordingDuration current recording duration, or duration of recorded audio
	 * @param waveformValues values in the range 0 to 100 for the visual waveform preview
	 * @param photoSource image source for the current photo
	 * @param matches exact and alternative-candidate matches for a proposal
	 * @param vernacularLanguage display name/tag for the vernacular language
	 * @return HTML string
	 */
	public String getHtmlForContributionForm(boolean isComment, Entry entry, String word, String text,
			boolean canEdit, boolean includeText, boolean showAudio, boolean showPhoto, boolean hasAudio, boolean hasPhoto,
			boolean isRecording, String recordingDuration, Iterable<Integer> waveformValues, String photoSource,
			Iterable<HeadwordMatch> matches, String vernacularLanguage) {
		startDocument();
		startBody("contribution-form-screen");

		// The intro first looks for a configured message under the contribute-… key and falls back
		// to the built-in string only when that key gives nothing.
		String intro = getContributionMessage(isComment ? "contribute-comment-intro" : "contribute-propose-intro",
				isComment ? "Comment_Entry_Intro" : "Propose_Word_Intro");
		// escapePlainText keeps the message's line breaks as br tags after escaping it.
		addLine(div("intro", escapePlainText(intro)));

		addLine("<form id=\"" + FORM_ID + "\">");
		// A native submit from the Save button sends this field with the others.
		addLine("<input type=\"hidden\" name=\"form\" value=\"" + FORM_ID + "\">");

		if (isComment) {
			// A comment with no known entry shows the word argument as its headword.
			String headword = entry != null ? entry.getName() : word;
			addLine(div("entry-headword", escape(headword)));
		} else {
			String vernacularLabel = text("Propose_Word_Word");
			// The language name is appended in parentheses, for example "Word (Xyz)". label
			// escapes the combined text.
			if (StringUtils.isNotBlank(vernacularLanguage)) {
				vernacularLabel += " (" + vernacularLanguage + ")";
			}
			addLine(label("word", vernacularLabel));
			// The input is disabled in read-only mode, but the script still reads its value when
			// building action URLs.
			String disabled = canEdit ? "" : " disabled";
			addLine("<input class=\"text-input word-input\" type=\"text\" name=\"word\" id=\"word\" autocomplete=\"off\" " +
					"autocapitalize=\"none\" autocorrect=\"off\" spellcheck=\"false\" value=\"" +
					escapeAttribute(word) + "\"" + disabled + ">");
			// Possible duplicate headwords are shown only while the user can still edit the word.
			if (canEdit) {
				writeMatches(matches);
			}
		}

		if (includeText) {
			String textLabel = isComment ? text("Comment_Entry_Text") : text("Propose_Word_Meaning");
			String placeholder = isComment ? text("Comment_Entry_Text_Hint") : text("Propose_Word_Meaning_Hint");
			addLine(label("text", textLabel));
			String disabled = canEdit ? "" : " disabled";
			// escape turns a null or blank text into an empty string, so the textarea is then
			// empty and shows the placeholder.
			addLine("<textarea class=\"text-input contribution-text\" name=\"text\" id=\"text\" placeholder=\"" +
					escapeAttribute(placeholder) + "\"" + disabled + ">" + escape(text) + "</textarea>");
		}

		// The grid wrapper is written only when at least one media card will go inside it.
		if (showAudio || showPhoto) {
			addLine("<div class=\"media-grid\">");
			if (showAudio) {
				writeAudioCard(canEdit, hasAudio, isRecording, recordingDuration, waveformValues);
			}
			if (showPhoto) {
				writePhotoCard(canEdit, hasPhoto, photoSource);
			}
			addLine("</div>");
		}

		addLine("<div class=\"screen-actions form-actions\">");
		addAction(ACTION_CANCEL, "secondary", text("Button_Cancel"), "");
		// Cancel is always offered. Save appears only in editable mode.
		if (canEdit) {
			addLine("<button type=\"submit\" class=\"action primary\">" + escape(text("Contribute_Save")) + "</button>");
		}
		addLine("</div>");
		addLine("</form>");

		addLine("<script type=\"text/javascript\">");
		// Each action becomes a URL such as
		// contribution-record?form=contribution-form&word=a%20b&text= (for the word "a b" and no
		// text). A field missing from the page is sent as empty, so the current form contents
		// travel with every action.
		addLine("function contributionAction(action) {");
		addLine("  var form = document.getElementById('" + FORM_ID + "');");
		addLine("  var word = document.getElementById('word');");
		addLine("  var text = document.getElementById('text');");
		addLine("  window.location.href = action + '?form=" + FORM_ID + "&word=' + encodeURIComponent(word ? word.value : '') + " +
				"'&text=' + encodeURIComponent(text ? text.value : '');");
		addLine("}");
		// Replaces the timer text and the waveform bars in place. Each level is clamped to 1–100,
		// like writeWaveform, so updated bars match the bars written by the server.
		addLine("function updateRecordingPreview(duration, levels) {");
		addLine("  var time = document.getElementById('recording-time');");
		addLine("  var waveform = document.getElementById('recording-waveform');");
		addLine("  if (time) { time.textContent = duration; }");
		addLine("  if (waveform) {");
		addLine("    waveform.innerHTML = ''; ");
		addLine("    for (var i = 0; i < levels.length; i++) {");
		addLine("      var bar = document.createElement('span');");
		addLine("      bar.style.height = Math.max(1, Math.min(100, levels[i])) + '%';");
		addLine("      waveform.appendChild(bar);");
		addLine("    }");
		addLine("  }");
		addLine("}");
		addLine("</script>");

		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * Writes the head in order: charset and zoom meta tags, then the style block filled by
	 * writeCss.
	 */
	private void startDocument() {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCss();
		endStyle();
		endHead();
	}

	/**
	 * Iterable has no isEmpty, so the first loop only checks for one element. The collection is
	 * then iterated a second time, so it must be able to iterate again.
	 */
	private void writeContributionGroup(String title, Iterable<Contribution> contributions, boolean isPending) {
		boolean hasContents = false;
		for (Contribution contribution : contributions) {
			hasContents = true;
			break;
		}
		if (!hasContents) {
			return;
		}
		addLine("<section class=\"contribution-group\">");
		addLine("<h2>" + escape(title) + "</h2>");
		for (Contribution contribution : contributions) {
			writeContributionCard(contribution, isPending);
		}
		addLine("</section>");
	}

	private void writeContributionCard(Contribution contribution, boolean isPending) {
		String openAction = ACTION_OPEN + escapeAttribute(contribution.getId());
		// The whole card opens the contribution, by click or by the Enter key. With role and
		// tabindex it can also take keyboard focus.
		addLine("<article class=\"contribution-card\" tabindex=\"0\" role=\"button\" " +
				"onclick=\"contributionAction('" + openAction + "')\" onkeydown=\"if (event.key === 'Enter') { " +
				"contributionAction('" + openAction + "'); }\">");
		addLine("<div class=\"card-content\">");
		addLine(div("card-word", escape(contribution.getWord())));
		if (contribution.isNewWord()) {
			addLine(div("contribution-type", escape(text("Contributions_New_Word"))));
		}
		if (contribution.hasText()) {
			addLine(div("card-text", escape(contribution.getText())));
		}
		if (contribution.hasAudio() || contribution.hasPhoto()) {
			addLine("<div class=\"card-media\">");
			if (contribution.hasAudio()) {
				addLine(mediaIcon(microphoneIcon(), text("Contributions_Audio")));
			}
			if (contribution.hasPhoto()) {
				addLine(mediaIcon(cameraIcon(), text("Contributions_Photo")));
			}
			addLine("</div>");
		}
		// Pending cards show the creation time and sent cards show the sent time. If parsing gives
		// null, no date line is written.
		Date timestamp = ContributionJson.parseTimestamp(isPending ? contribution.getCreatedAt() : contribution.getSentAt());
		if (timestamp != null) {
			addLine(div("card-date", escape(formatTimestamp(timestamp))));
		}
		addLine("</div>");
		// Only pending cards can be deleted. The stopPropagation in addAction's onclick keeps the
		// card's open action from also firing.
		if (isPending) {
			String deleteAction = ACTION_DELETE + escapeAttribute(contribution.getId());
			addAction(deleteAction, "icon-action", text("Contributions_Delete"), deleteIcon());
		}
		addLine("</article>");
	}

	private String formatTimestamp(Date timestamp) {
		// A new formatter is made on each call. The pattern gives a two-digit day, the short month
		// name in mLocale, a four-digit year, a bar, then 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy | HH:mm", mLocale);
		return format.format(timestamp);
	}

	/**
	 * The title is chosen from the first match only: an exact first match gives "already exists",
	 * any other first match gives "similar exists". All matches are then listed as buttons.
	 */
	private void writeMatches(Iterable<HeadwordMatch> matches) {
		boolean hasContents = false;
		boolean exactMatch = false;
		for (HeadwordMatch match : matches) {
			hasContents = true;
			exactMatch = match.isExact();
			break;
		}
		if (!hasContents) {
			return;
		}
		addLine("<aside class=\"match-notice\">");
		addLine(div("match-title", escape(text(exactMatch ? "Propose_Word_Already_Exists" : "Propose_Word_Similar_Exists"))));
		for (HeadwordMatch match : matches) {
			// The action carries the match's main entry index, for example
			// contribution-view-entry-42 for index 42.
			String action = ACTION_VIEW_ENTRY + match.getMainEntryIndex();
			addLine("<button type=\"button\" class=\"match-link\" onclick=\"contributionAction('" + action + "')\">" +
					escape(match.getHeadword()) + "</button>");
		}
		addLine(div("match-note", escape(text("Propose_Word_Still_Possible"))));
		addLine("</aside>");
	}

	/**
	 * The audio card has three states. Editable with no audio shows a Record button, which reads
	 * Stop while recording. Recording shows that button and the summary. Finished audio shows the
	 * summary plus Play, and also Replace and Remove when editable.
	 */
	private void writeAudioCard(boolean canEdit, boolean hasAudio, boolean isRecording, String recordingDuration,
			Iterable<Integer> waveformValues) {
		addLine("<section class=\"media-card\">");
		addLine("<div class=\"media-heading\">" + microphoneIcon() + "<span>" + escape(text("Contribute_Recording")) + "</span></div>");
		if (canEdit && !hasAudio) {
			String recordLabel = isRecording ? text("Contribute_Stop") : text("Contribute_Record");
			// The recording-action id is given only to this button, so the button has a fixed
			// handle.
			addAction(ACTION_RECORD, "media-action", recordLabel, microphoneIcon(), "recording-action");
		}
		if (isRecording || hasAudio) {
			addLine("<div id=\"recording-summary\" class=\"recording-summary\">");
			// The recording-time and recording-waveform ids match the elements that
			// updateRecordingPreview looks up.
			addLine("<div id=\"recording-time\" class=\"recording-time\">" + escape(recordingDuration) + "</div>");
			writeWaveform(waveformValues);
			addLine("</div>");
		}
		if (hasAudio && !isRecording) {
			addLine("<div class=\"media-controls\">");
			addAction(ACTION_PLAY, "compact-action", text("Contribute_Play"), "");
			if (canEdit) {
				// Replace reuses ACTION_RECORD, so replacing audio starts the same action as the
				// first recording.
				addAction(ACTION_RECORD, "compact-action", text("Contribute_Replace"), microphoneIcon());
				addAction(ACTION_REMOVE_AUDIO, "compact-action", text("Contribute_Remove"), "");
			}
			addLine("</div>");
		}
		addLine("</section>");
	}

	/**
	 * Null values are skipped. Other values are clamped to 1–100, so 150 becomes 100, and 0 or -5
	 * become 1, which keeps every bar visible.
	 */
	private void writeWaveform(Iterable<Integer> waveformValues) {
		StringBuilder bars = new StringBuilder();
		for (Integer value : waveformValues) {
			if (value == null) {
				continue;
			}
			int height = Math.max(1, Math.min(100, value));
			bars.append("<span style=\"height: ").append(height).append("%\"></span>");
		}
		addLine("<div id=\"recording-waveform\" class=\"waveform\" aria-hidden=\"true\">" + bars + "</div>");
	}

	/**
	 * Without a photo, the card shows a heading and, when editable, take and choose actions. With
	 * a photo, it shows only the preview, plus Replace and Remove when editable.
	 */
	private void writePhotoCard(boolean canEdit, boolean hasPhoto, String photoSource) {
		addLine("<section class=\"media-card\">");
		if (!hasPhoto) {
			addLine("<div class=\"media-heading\">" + cameraIcon() + "<span>" + escape(text("Contribute_Photo")) + "</span></div>");
		}
		if (canEdit && !hasPhoto) {
			addAction(ACTION_TAKE_PHOTO, "media-action", text("Contribute_Take_Photo"), cameraIcon());
			addAction(ACTION_CHOOSE_PHOTO, "text-action", text("Contribute_Choose_Photo"), "");
		}
		if (hasPhoto) {
			// Because the heading is left out here, the image is the card's first child, and the
			// photo-preview:first-child rule removes its top margin.
			addLine("<img class=\"photo-preview\" src=\"" + escapeAttribute(photoSource) + "\" alt=\"" +
					escapeAttribute(text("Contribute_Photo")) + "\">");
			if (canEdit) {
				addLine("<div class=\"media-controls\">");
				addAction(ACTION_TAKE_PHOTO, "compact-action", text("Contribute_Replace"), cameraIcon());
				addAction(ACTION_REMOVE_PHOTO, "compact-action", text("Contribute_Remove"), "");
				addLine("</div>");
			}
		}
		addLine("</section>");
	}

	/**
	 * Shorthand for an action link with no id attribute.
	 */
	private void addAction(String action, String style, String caption, String icon) {
		addAction(action, style, caption, icon, "");
	}

	/**
	 * The action is escaped once and used in both href and onclick. return false cancels the
	 * link's own navigation, so only contributionAction navigates, and on the form page that adds
	 * the field values.
	 */
	private void addAction(String action, String style, String caption, String icon, String id) {
		String escapedAction = escapeAttribute(action);
		// A blank id leaves out the id attribute entirely, rather than writing an empty one.
		String idAttribute = StringUtils.isNotBlank(id) ? " id=\"" + escapeAttribute(id) + "\"" : "";
		addLine("<a" + idAttribute + " class=\"action " + style + "\" href=\"" + escapedAction + "\" title=\"" +
				escapeAttribute(caption) + "\" onclick=\"event.stopPropagation(); contributionAction('" +
				escapedAction + "'); return false;\">" + icon + "<span>" + escape(caption) + "</span></a>");
	}

	/**
	 * The id is inserted without escaping. Callers pass the fixed ids "word" and "text", which
	 * match the inputs.
	 */
	private String label(String id, String text) {
		return "<label class=\"field-label\" for=\"" + id + "\">" + escape(text) + "</label>";
	}

	private String mediaIcon(String icon, String title) {
		return "<span class=\"media-icon\" title=\"" + escapeAttribute(title) + "\">" + icon + "</span>";
	}

	private String text(String stringId) {
		return getString(stringId);
	}

	private String textFormat(String stringId, Object ...args) {
		return getStringFormat(stringId, args);
	}

	/**
	 * Lookup order: the configured translation for the mapping's language (or its default or first
	 * language), then a feature value stored under the same key, then the built-in string.
	 */
	private String getContributionMessage(String translationKey, String standardStringId) {
		Translations translations = mLexicon.getConfig().getTranslationMappings().getTranslations(translationKey);
		String message = translations != null ? translations.getStringForLanguageOrDefaultOrFirst(
				mLexicon.getConfig().getTranslationMappings().getLanguage()) : "";
		if (StringUtils.isBlank(message)) {
			message = mLexicon.getConfig().getFeatures().getValue(translationKey);
		}
		if (StringUtils.isBlank(message)) {
			message = text(standardStringId);
		}
		return message;
	}

	private String formatCount(int count) {
		return String.format("%,d", count);
	}

	/**
	 * Whitespace-only values count as blank here, so they are written as an empty string.
	 */
	private String escape(String value) {
		return StringUtils.encodeForXml(StringUtils.isNotBlank(value) ? value : "");
	}

	private String escapeAttribute(String value) {
		// Line breaks become spaces so that a value stays on one line inside an attribute.
		return escape(value).replace("\n", " ").replace("\r", " ");
	}

	private String escapePlainText(String value) {
		// The CRLF pair is normalised first, so "a\r\nb" becomes "a<br>b" with one break, not two.
		return escape(value).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>");
	}

	private void writeCss() {
		// Both colours come from the lexicon config and go into the CSS as they are.
		String backgroundColor = mLexicon.getConfig().getViewerBackgroundColor();
		String defaultTextColor = mLexicon.getConfig().getDefaultTextColor();
		addLine("* { box-sizing: border-box; }");
		addLine("body { margin: 0; padding: 16px; color: " + defaultTextColor + "; background: " + backgroundColor + "; font-family: sans-serif; }");
		addLine("h2 { margin: 12px 0 10px; font-size: 1.25em; }");
		addLine(".contribution-group { margin-bottom: 24px; }");
		// Cards, media cards and the match notice share one border-and-shadow look.
		addLine(".contribution-card, .media-card, .match-notice { border: 1px solid rgba(0,0,0,.12); border-radius: 10px; background: rgba(255,255,255,.72); box-shadow: 0 2px 5px rgba(0,0,0,.10); }");
		addLine(".contribution-card { display: flex; align-items: flex-start; gap: 12px; margin: 10px 0; padding: 14px; cursor: pointer; }");
		addLine(".contribution-card:focus { outline: 2px solid currentColor; outline-offset: 2px; }");
		addLine(".card-content { min-width: 0; flex: 1; }");
		addLine(".card-word { font-size: 1.2em; font-weight: bold; overflow-wrap: anywhere; }");
		addLine(".contribution-type { display: inline-block; margin-top: 6px; padding: 3px 7px; border-radius: 12px; background: rgba(0,0,0,.08); font-size: .78em; }");
		addLine(".card-text { margin-top: 5px; white-space: pre-wrap; overflow-wrap: anywhere; }");
		addLine(".card-date { margin-top: 8px; color: rgba(0,0,0,.60); font-size: .82em; }");
		addLine(".card-media { display: flex; gap: 9px; margin-top: 9px; }");
		addLine(".media-icon svg { width: 22px; height: 22px; fill: currentColor; }");
		addLine(".intro { margin: 4px 0 20px; line-height: 1.45; font-size: 1.06em; }");
		addLine(".entry-headword { margin: 8px 0 20px; font-size: 1.55em; font-weight: bold; }");
		addLine(".field-label { display: block; margin: 18px 0 6px; font-weight: bold; }");
		addLine(".text-input { width: 100%; border: 1px solid rgba(0,0,0,.32); border-radius: 7px; padding: 11px; color: inherit; background: rgba(255,255,255,.78); font: inherit; }");
		addLine(".contribution-text { min-height: 112px; resize: vertical; }");
		addLine(".match-notice { margin-top: 10px; padding: 12px; background: rgba(0,0,0,.05); }");
		addLine(".match-title { font-weight: bold; }");
		addLine(".match-link { display: block; margin: 4px 0; padding: 4px 0; border: 0; color: inherit; background: transparent; font: inherit; text-decoration: underline; text-align: start; }");
		addLine(".match-note { margin-top: 8px; font-size: .9em; }");
		addLine(".media-grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(210px, 1fr)); gap: 12px; margin-top: 20px; }");
		addLine(".media-card { padding: 14px; }");
		addLine(".media-heading { display: flex; align-items: center; gap: 8px; margin-bottom: 10px; font-weight: bold; }");
		addLine(".media-heading svg { width: 22px; height: 22px; fill: currentColor; }");
		addLine(".photo-preview { display: block; width: 100%; max-height: 240px; margin-top: 12px; border-radius: 6px; object-fit: contain; background: rgba(0,0,0,.06); }");
		addLine(".photo-preview:first-child { margin-top: 0; }");
		addLine(".recording-summary { display: flex; align-items: center; gap: 10px; min-height: 32px; margin-top: 10px; }");
		addLine(".recording-time { flex: 0 0 auto; font-variant-numeric: tabular-nums; }");
		addLine(".waveform { display: flex; flex: 1; min-width: 0; align-items: center; gap: 1px; height: 32px; }");
		addLine(".waveform span { flex: 1; min-width: 0; min-height: 3px; border-radius: 3px; background: currentColor; opacity: .70; }");
		addLine(".screen-actions { display: flex; flex-wrap: wrap; justify-content: flex-end; gap: 10px; margin-top: 20px; }");
		addLine(".top-actions { display: flex; justify-content: flex-end; margin: 0 0 12px; }");
		addLine(".queue-action { display: flex; justify-content: flex-end; margin: 14px 0 24px; }");
		addLine(".form-actions { margin-top: 26px; }");
		addLine(".action { display: inline-flex; align-items: center; justify-content: center; gap: 7px; min-height: 42px; border: 0; border-radius: 7px; padding: 9px 14px; color: inherit; background: rgba(0,0,0,.08); font: inherit; text-decoration: none; cursor: pointer; }");
		addLine(".action svg { width: 21px; height: 21px; fill: currentColor; }");
		addLine(".action.primary { background: rgba(0,0,0,.18); font-weight: bold; }");
		addLine(".action.media-action { width: 100%; background: rgba(0,0,0,.12); }");
		addLine(".action.text-action { min-height: 34px; margin-top: 8px; padding: 6px 10px; background: transparent; text-decoration: underline; }");
		addLine(".media-controls { display: flex; flex-wrap: wrap; gap: 6px; margin-top: 10px; }");
		addLine(".action.compact-action { min-height: 34px; padding: 6px 10px; background: transparent; text-decoration: underline; }");
		addLine(".action.compact-action svg { width: 18px; height: 18px; }");
		addLine(".action.icon-action { flex: 0 0 auto; min-width: 42px; padding: 9px; background: transparent; }");
		// Icon-only actions hide their caption span. The caption stays in the link's title
		// attribute.
		addLine(".action.icon-action span { display: none; }");
		addLine(".empty-message { margin: 18px 0; line-height: 1.45; }");
	}

	/**
	 * The icons are inline SVG marked aria-hidden, so assistive tools read the neighbouring
	 * caption or title text instead.
	 */
	private String microphoneIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M12 14a3 3 0 0 0 3-3V5a3 3 0 0 0-6 0v6a3 3 0 0 0 3 3zm5.3-3a5.3 5.3 0 0 1-10.6 0H5a7 7 0 0 0 6 6.92V21H8v2h8v-2h-3v-3.08A7 7 0 0 0 19 11h-1.7z\"/></svg>";
	}

	private String cameraIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M20 4h-3.17L15 2H9L7.17 4H4a2 2 0 0 0-2 2v12a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2zm-8 13a5 5 0 1 1 0-10 5 5 0 0 1 0 10zm0-2.2A2.8 2.8 0 1 0 12 9.2a2.8 2.8 0 0 0 0 5.6z\"/></svg>";
	}

	private String personIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M12 12a5 5 0 1 0 0-10 5 5 0 0 0 0 10zm0 2c-4.42 0-8 2.24-8 5v3h16v-3c0-2.76-3.58-5-8-5z\"/></svg>";
	}

	private String addIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z\"/></svg>";
	}

	private String deleteIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M6 19c0 1.1.9 2 2 2h8c1.1 0 2-.9 2-2V7H6v12zM8 9h8v10H8V9zm7.5-5-1-1h-5l-1 1H5v2h14V4z\"/></svg>";
	}
}
