/*
 * Builds complete HTML pages for the contribution screens: a list of pending and sent
 * contributions, and a form for proposing a new word or commenting on an existing entry. Each
 * public method writes the head with inline CSS, then the body markup, then a small script, and
 * returns the result of getHtml. Everything is appended through the inherited addLine, so a page
 * must be written in that order. User actions are links or buttons whose action string is passed
 * to an inline contributionAction function, which sets window.location.href to it. All user-facing
 * text comes from text() and goes through the escape helpers before it is inserted.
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

public class ContributionDisplayWriter extends BaseWriter {

	/**
	 * Action strings are used as link hrefs and as arguments to contributionAction. Those ending
	 * in a hyphen are prefixes: a contribution id or an entry index is appended to them.
	 */
	public static final String ACTION_CANCEL = "contribution-cancel";
	public static final String ACTION_DELETE = "contribution-delete-";
	public static final String ACTION_DETAILS = "contribution-details";
	public static final String ACTION_OPEN = "contribution-open-";
	public static final String ACTION_PLAY = "contribution-play";
	public static final String ACTION_RECORD = "contribution-record";
	public static final String ACTION_REMOVE_AUDIO = "contribution-remove-audio";
	public static final String ACTION_REMOVE_PHOTO = "contribution-remove-photo";
	public static final String ACTION_SEND = "contribution-send";
	/**
	 * Element id of the send link, which the setSending script looks up by this exact value.
	 */
	public static final String SEND_ACTION_ID = "send-action";
	public static final String ACTION_TAKE_PHOTO = "contribution-take-photo";
	public static final String ACTION_CHOOSE_PHOTO = "contribution-choose-photo";
	public static final String ACTION_VIEW_ENTRY = "contribution-view-entry-";
	/**
	 * Used as the form element's id, as a hidden field value and as the form= query value that the
	 * form page's contributionAction appends.
	 */
	public static final String FORM_ID = "contribution-form";

	private final Lexicon mLexicon;
	private final Locale mLocale;

	public ContributionDisplayWriter(Lexicon lexicon) {
		super(lexicon, ExportType.APP);
		mLexicon = lexicon;
		// The default locale is read once, at construction, and is used only for card dates.
		mLocale = Locale.getDefault();
	}

	/**
	 * With isSending true, the body gets the uploading class, which the CSS uses to hide each
	 * card's delete icon. The script's sending flag also starts true, so the send action is
	 * ignored.
	 */
	public String getHtmlForContributions(Contributions contributions, boolean isSending) {
		startDocument();
		startBody(isSending ? "contributions-screen uploading" : "contributions-screen");
		addLine("<div class=\"top-actions\">");
		addAction(ACTION_DETAILS, "secondary", text("Contributor_Title"), personIcon());
		addLine("</div>");

		if (contributions.isEmpty()) {
			addLine(div("empty-message", text("Contributions_None")));
		} else {
			// Titles carry the list size formatted by formatCount. An empty group is skipped
			// entirely by writeContributionGroup, so a zero count never shows.
			writeContributionGroup(textFormat("Contributions_Pending", formatCount(contributions.getPending().size())),
					contributions.getPending(), true);
			// The send button is placed between the two groups and only when something is pending.
			if (!contributions.getPending().isEmpty()) {
				writeSendAction(isSending);
			}
			writeContributionGroup(textFormat("Contributions_Sent", formatCount(contributions.getSent().size())),
					contributions.getSent(), false);
		}

		addLine("<script type=\"text/javascript\">");
		// The flag is seeded from the server-side state. contributionAction drops only the send
		// action while sending; other actions still navigate.
		addLine("var sending = " + isSending + ";");
		addLine("function contributionAction(action) {");
		addLine("  if (!(sending && (action === '" + ACTION_SEND + "'))) { window.location.href = action; }");
		addLine("}");
		// setSending puts an already-rendered page into the same state that isSending true
		// produces on render, without reloading it.
		addLine("function setSending() {");
		addLine("  var button = document.getElementById('" + SEND_ACTION_ID + "');");
		addLine("  sending = true;");
		addLine("  document.body.classList.add('uploading');");
		addLine("  if (button) {");
		addLine("    button.classList.add('sending');");
		addLine("    button.setAttribute('aria-disabled', 'true');");
		// lastElementChild is the caption span because writeSendAction emits the spinner span
		// first and the caption span last.
		addLine("    button.lastElementChild.textContent = button.getAttribute('data-sending-caption');");
		addLine("  }");
		addLine("}");
		addLine("</script>");
		endBody();
		endHtml();
		return getHtml();
	}

	/**
	 * The sending caption is stored in data-sending-caption so that setSending can swap it in
	 * client-side. The spinner is always emitted; CSS shows it only when the link has the sending
	 * class.
	 */
	private void writeSendAction(boolean isSending) {
		String caption = text(isSending ? "Contributions_Sending" : "Contributions_Send");
		String classValue = isSending ? "primary sending" : "primary";
		String spinner = "<span class=\"spinner\" aria-hidden=\"true\"></span>";
		addLine("<div class=\"queue-action\">");
		addLine("<a id=\"" + SEND_ACTION_ID + "\" class=\"action " + classValue + "\" href=\"" + ACTION_SEND + "\""
				+ (isSending ? " aria-disabled=\"true\"" : "") + " data-sending-caption=\""
				+ escapeAttribute(text("Contributions_Sending")) + "\" onclick=\"event.stopPropagation(); "
				+ "contributionAction('" + ACTION_SEND + "'); return false;\">" + spinner + "<span>"
				+ escape(caption) + "</span></a>");
		addLine("</div>");
	}

	/**
	 * isCommentEntry selects the comment layout (fixed headword) or the propose layout (editable
	 * word field). With canEdit false the page is read-only: inputs are disabled, matches are
	 * hidden, media cards appear only for media that exists, Cancel becomes Close and there is no
	 * Save button.
	 */
	public String getHtmlForContributionForm(boolean isCommentEntry, Entry entry, String word, String text,
			boolean canEdit, boolean includeText, boolean includeAudio, boolean includePhoto, boolean hasAudio,
			boolean hasPhoto, boolean isRecording, String duration, Iterable<Integer> waveform, String photoUrl,
			Iterable<HeadwordMatch> matches, String language) {
		startDocument();
		startBody("contribution-form-screen");

		// The intro comes from the feature configuration first and falls back to a standard
		// string; see getContributionMessage.
		String intro = getContributionMessage(
				isCommentEntry ? "contribute-comment-intro" : "contribute-propose-intro",
				isCommentEntry ? "Comment_Entry_Intro" : "Propose_Word_Intro");
		// escapePlainText keeps the message's line breaks as br elements.
		addLine(div("intro", escapePlainText(intro)));
		addLine("<form id=\"" + FORM_ID + "\">");
		addLine("<input type=\"hidden\" name=\"form\" value=\"" + FORM_ID + "\">");

		if (isCommentEntry) {
			// When there is no entry, the passed word is shown as the headword instead.
			String headword = entry != null ? entry.getName() : word;
			addLine(div("entry-headword", escape(headword)));
		} else {
			String label = text("Propose_Word_Word");
			if (StringUtils.isNotBlank(language)) {
				// The language suffix is escaped together with the rest of the label inside
				// label().
				label = label + " (" + language + ")";
			}
			addLine(label("word", label));
			String disabled = canEdit ? "" : " disabled";
			addLine("<input class=\"text-input word-input\" type=\"text\" name=\"word\" id=\"word\" "
					+ "autocomplete=\"off\" autocapitalize=\"none\" autocorrect=\"off\" spellcheck=\"false\" value=\""
					+ escapeAttribute(word) + "\"" + disabled + ">");
			// Matches are only useful while the word can still be changed, so a read-only form
			// omits them.
			if (canEdit) {
				writeMatches(matches);
			}
		}

		if (includeText) {
			String label = isCommentEntry ? text("Comment_Entry_Text") : text("Propose_Word_Meaning");
			String placeholder = isCommentEntry ? text("Comment_Entry_Text_Hint") : text("Propose_Word_Meaning_Hint");
			addLine(label("text", label));
			String disabled = canEdit ? "" : " disabled";
			addLine("<textarea class=\"text-input contribution-text\" name=\"text\" id=\"text\" placeholder=\""
					+ escapeAttribute(placeholder) + "\"" + disabled + ">" + escape(text) + "</textarea>");
		}

		// A media card shows when its kind is included and it is either editable or already
		// present. For example, includeAudio true, canEdit false and hasAudio false gives no audio
		// card.
		boolean showAudio = includeAudio && (canEdit || hasAudio);
		boolean showPhoto = includePhoto && (canEdit || hasPhoto);
		if (showAudio || showPhoto) {
			addLine("<div class=\"media-grid\">");
			if (showAudio) {
				writeAudioCard(canEdit, hasAudio, isRecording, duration, waveform);
			}
			if (showPhoto) {
				writePhotoCard(canEdit, hasPhoto, photoUrl);
			}
			addLine("</div>");
		}

		addLine("<div class=\"screen-actions form-actions\">");
		String cancelCaption = canEdit ? text("Button_Cancel") : text("Button_Close");
		addAction(ACTION_CANCEL, "secondary", cancelCaption, "");
		if (canEdit) {
			// A submit button posts the form with its fields, including the hidden form field,
			// while Cancel or Close goes through contributionAction.
			addLine("<button type=\"submit\" class=\"action primary\">" + escape(text("Contribute_Save"))
					+ "</button>");
		}
		addLine("</div>");
		addLine("</form>");
		addLine("<script type=\"text/javascript\">");
		addLine("function contributionAction(action) {");
		addLine("  var form = document.getElementById('" + FORM_ID + "');");
		addLine("  var word = document.getElementById('word');");
		addLine("  var text = document.getElementById('text');");
		// Every action carries the word and text typed so far as query parameters, so they survive
		// the navigation that record or photo actions cause. A field that is absent, as the word
		// field is in comment mode, is sent as an empty string.
		addLine("  window.location.href = action + '?form=" + FORM_ID + "&word=' + encodeURIComponent(word ? word.value : '') + '&text=' + encodeURIComponent(text ? text.value : '');");
		addLine("}");
		// Rebuilds the waveform bars client-side with the same 1 to 100 percent clamp as
		// writeWaveform. It finds its targets by the recording-time and recording-waveform ids
		// that writeAudioCard and writeWaveform emit.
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
	 * Writes the whole head, including the CSS, so callers only add body content before endBody
	 * and endHtml.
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
	 * The iterable is walked twice, once only to test for any element and once to write the cards.
	 * It must therefore support repeated iteration.
	 */
	private void writeContributionGroup(String title, Iterable<Contribution> contributions, boolean pending) {
		boolean hasContributions = false;
		for (@SuppressWarnings("unused") Contribution contribution : contributions) {
			hasContributions = true;
			break;
		}
		if (hasContributions) {
			addLine("<section class=\"contribution-group\">");
			addLine("<h2>" + escape(title) + "</h2>");
			for (Contribution contribution : contributions) {
				writeContributionCard(contribution, pending);
			}
			addLine("</section>");
		}
	}

	private void writeContributionCard(Contribution contribution, boolean pending) {
		// The id is escaped because it ends up inside a JavaScript string within an HTML
		// attribute.
		String openAction = ACTION_OPEN + escapeAttribute(contribution.getId());
		// The card acts as a button: a click or the Enter key opens the contribution. The delete
		// link inside it stops propagation so that deleting does not also open the card.
		addLine("<article class=\"contribution-card\" tabindex=\"0\" role=\"button\" onclick=\"contributionAction('"
				+ openAction + "')\" onkeydown=\"if (event.key === 'Enter') { contributionAction('" + openAction
				+ "'); }\">");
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
		// Pending cards show the creation time and sent cards show the send time. When parsing
		// yields null, the date line is left out.
		Date timestamp = ContributionJson.parseTimestamp(pending ? contribution.getCreatedAt() : contribution.getSentAt());
		if (timestamp != null) {
			addLine(div("card-date", escape(formatTimestamp(timestamp))));
		}
		addLine("</div>");
		if (pending) {
			String deleteAction = ACTION_DELETE + escapeAttribute(contribution.getId());
			addAction(deleteAction, "icon-action", text("Contributions_Delete"), deleteIcon());
		}
		addLine("</article>");
	}

	private String formatTimestamp(Date value) {
		// The pattern gives a two-digit day, the month abbreviation in mLocale, a four-digit year,
		// a bar, then 24-hour time. A new formatter per call means no formatter instance is
		// shared.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy | HH:mm", mLocale);
		return format.format(value);
	}

	private void writeMatches(Iterable<HeadwordMatch> matches) {
		boolean hasMatches = false;
		boolean exactMatch = false;
		// Only the first match decides whether the title reports an exact or a similar headword
		for (HeadwordMatch match : matches) {
			hasMatches = true;
			exactMatch = match.isExact();
			break;
		}
		if (hasMatches) {
			addLine("<aside class=\"match-notice\">");
			addLine(div("match-title", escape(text(exactMatch ? "Propose_Word_Already_Exists"
					: "Propose_Word_Similar_Exists"))));
			// Every match becomes a button whose action carries that match's main entry index. The
			// second loop means matches must be iterable twice.
			for (HeadwordMatch match : matches) {
				String action = ACTION_VIEW_ENTRY + match.getMainEntryIndex();
				addLine("<button type=\"button\" class=\"match-link\" onclick=\"contributionAction('" + action
						+ "')\">" + escape(match.getHeadword()) + "</button>");
			}
			addLine(div("match-note", escape(text("Propose_Word_Still_Possible"))));
			addLine("</aside>");
		}
	}

	/**
	 * Three independent blocks cover the states. With no recording yet, the record/stop button
	 * shows. While recording or once recorded, the time and waveform show. Once recorded and
	 * stopped, the controls show. For example, canRecord true, hasRecording false and isRecording
	 * true gives a Stop button plus a live summary and no controls.
	 */
	private void writeAudioCard(boolean canRecord, boolean hasRecording, boolean isRecording, String duration,
			Iterable<Integer> waveform) {
		addLine("<section class=\"media-card\">");
		addLine("<div class=\"media-heading\">" + microphoneIcon() + "<span>"
				+ escape(text("Contribute_Recording")) + "</span></div>");
		if (canRecord && !hasRecording) {
			String caption = isRecording ? text("Contribute_Stop") : text("Contribute_Record");
			// The recording-action id is passed only here, giving this record/stop button an id
			// attribute.
			addAction(ACTION_RECORD, "media-action", caption, microphoneIcon(), "recording-action");
		}
		if (isRecording || hasRecording) {
			addLine("<div id=\"recording-summary\" class=\"recording-summary\">");
			addLine("<div id=\"recording-time\" class=\"recording-time\">" + escape(duration) + "</div>");
			writeWaveform(waveform);
			addLine("</div>");
		}
		if (hasRecording && !isRecording) {
			addLine("<div class=\"media-controls\">");
			addAction(ACTION_PLAY, "compact-action", text("Contribute_Play"), "");
			if (canRecord) {
				// Replace reuses the record action, so re-recording follows the same path as the
				// first recording.
				addAction(ACTION_RECORD, "compact-action", text("Contribute_Replace"), microphoneIcon());
				addAction(ACTION_REMOVE_AUDIO, "compact-action", text("Contribute_Remove"), "");
			}
			addLine("</div>");
		}
		addLine("</section>");
	}

	/**
	 * Null levels are skipped and the rest are clamped to 1 to 100 percent. For example, 150
	 * becomes 100, and 0 or -5 becomes 1, so every bar stays visible.
	 */
	private void writeWaveform(Iterable<Integer> levels) {
		StringBuilder bars = new StringBuilder();
		for (Integer level : levels) {
			if (level == null) {
				continue;
			}
			int height = Math.max(1, Math.min(100, level));
			bars.append("<span style=\"height: ").append(height).append("%\"></span>");
		}
		addLine("<div id=\"recording-waveform\" class=\"waveform\" aria-hidden=\"true\">" + bars + "</div>");
	}

	/**
	 * With a photo the heading is left out, which makes the image the card's first child, so the
	 * .photo-preview:first-child rule removes its top margin.
	 */
	private void writePhotoCard(boolean canEdit, boolean hasPhoto, String photoUrl) {
		addLine("<section class=\"media-card\">");
		if (!hasPhoto) {
			addLine("<div class=\"media-heading\">" + cameraIcon() + "<span>" + escape(text("Contribute_Photo"))
					+ "</span></div>");
		}
		if (canEdit && !hasPhoto) {
			addAction(ACTION_TAKE_PHOTO, "media-action", text("Contribute_Take_Photo"), cameraIcon());
			addAction(ACTION_CHOOSE_PHOTO, "text-action", text("Contribute_Choose_Photo"), "");
		}
		if (hasPhoto) {
			addLine("<img class=\"photo-preview\" src=\"" + escapeAttribute(photoUrl) + "\" alt=\""
					+ escapeAttribute(text("Contribute_Photo")) + "\">");
			if (canEdit) {
				addLine("<div class=\"media-controls\">");
				// Replace reuses the take-photo action. Choosing from the library is offered only
				// before a photo exists.
				addAction(ACTION_TAKE_PHOTO, "compact-action", text("Contribute_Replace"), cameraIcon());
				addAction(ACTION_REMOVE_PHOTO, "compact-action", text("Contribute_Remove"), "");
				addLine("</div>");
			}
		}
		addLine("</section>");
	}

	/**
	 * An empty id makes the full overload leave out the id attribute.
	 */
	private void addAction(String action, String classValue, String caption, String icon) {
		addAction(action, classValue, caption, icon, "");
	}

	/**
	 * The escaped action goes both into href and into the onclick call. stopPropagation keeps a
	 * nested action from firing an enclosing card's handler, and return false stops the browser
	 * from following href, so contributionAction decides what happens. The icon markup is inserted
	 * as given, and the caption fills both the title and the visible span.
	 */
	private void addAction(String action, String classValue, String caption, String icon, String id) {
		String actionText = escapeAttribute(action);
		String idAttribute = StringUtils.isNotBlank(id) ? " id=\"" + escapeAttribute(id) + "\"" : "";
		addLine("<a" + idAttribute + " class=\"action " + classValue + "\" href=\"" + actionText + "\" title=\""
				+ escapeAttribute(caption) + "\" onclick=\"event.stopPropagation(); contributionAction('"
				+ actionText + "'); return false;\">" + icon + "<span>" + escape(caption) + "</span></a>");
	}

	private String label(String id, String text) {
		return "<label class=\"field-label\" for=\"" + id + "\">" + escape(text) + "</label>";
	}

	private String mediaIcon(String icon, String label) {
		return "<span class=\"media-icon\" title=\"" + escapeAttribute(label) + "\">" + icon + "</span>";
	}

	/**
	 * App-builder projects read app strings and turn each literal backslash-n pair into a real
	 * newline. For example, the six characters Line, backslash, n, Two become two lines. Other
	 * projects use getString unchanged.
	 */
	private String text(String key) {
		return mLexicon.isAppBuilder() ? getAppString(key).replace("\\n", "\n") : getString(key);
	}

	private String textFormat(String key, Object... args) {
		return StringUtils.format(text(key), args);
	}

	// Uses the translated feature text, then the plain feature value, then the standard string
	private String getContributionMessage(String featureName, String standardStringKey) {
		Translations translations = mLexicon.getConfig().getTranslationMappings().getTranslations(featureName);
		// Without a translation mapping for the feature, the message starts empty and falls
		// through to the next source.
		String message = translations != null ? translations.getStringForLanguageOrDefaultOrFirst(
				mLexicon.getConfig().getTranslationMappings().getLanguage()) : "";
		if (StringUtils.isBlank(message)) {
			message = mLexicon.getConfig().getFeatures().getValue(featureName);
		}
		if (StringUtils.isBlank(message)) {
			message = text(standardStringKey);
		}
		return message;
	}

	/**
	 * Uses String.format's default format locale rather than mLocale. In an English locale, 1234
	 * gives "1,234".
	 */
	private String formatCount(int count) {
		return String.format("%,d", count);
	}

	/**
	 * Blank input, whether null, empty or whitespace-only, becomes an empty string before XML
	 * encoding, so whitespace-only text renders as nothing.
	 */
	private String escape(String value) {
		return StringUtils.encodeForXml(StringUtils.isNotBlank(value) ? value : "");
	}

	/**
	 * Line breaks become spaces so that an attribute value stays on one line. For example,
	 * "a\r\nb" becomes "a  b" with two spaces.
	 */
	private String escapeAttribute(String value) {
		return escape(value).replace("\n", " ").replace("\r", " ");
	}

	private String escapePlainText(String value) {
		// CRLF is folded first so that it yields one br and not two. For example, "a\r\nb" and
		// "a\rb" both become "a<br>b".
		return escape(value).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>");
	}

	private void writeCss() {
		// The configured colours are inserted into the CSS as they are.
		String background = mLexicon.getConfig().getViewerBackgroundColor();
		String foreground = mLexicon.getConfig().getDefaultTextColor();
		addLine("* { box-sizing: border-box; }");
		addLine("body { margin: 0; padding: 16px; color: " + foreground + "; background: " + background
				+ "; font-family: sans-serif; }");
		addLine("h2 { margin: 12px 0 10px; font-size: 1.25em; }");
		addLine(".contribution-group { margin-bottom: 24px; }");
		addLine(".contribution-card, .media-card, .match-notice { border: 1px solid rgba(0,0,0,.12); "
				+ "border-radius: 10px; background: rgba(255,255,255,.72); box-shadow: 0 2px 5px rgba(0,0,0,.10); }");
		addLine(".contribution-card { display: flex; align-items: flex-start; gap: 12px; margin: 10px 0; "
				+ "padding: 14px; cursor: pointer; }");
		addLine(".contribution-card:focus { outline: 2px solid currentColor; outline-offset: 2px; }");
		addLine(".card-content { min-width: 0; flex: 1; }");
		addLine(".card-word { font-size: 1.2em; font-weight: bold; overflow-wrap: anywhere; }");
		addLine(".contribution-type { display: inline-block; margin-top: 6px; padding: 3px 7px; "
				+ "border-radius: 12px; background: rgba(0,0,0,.08); font-size: .78em; }");
		addLine(".card-text { margin-top: 5px; white-space: pre-wrap; overflow-wrap: anywhere; }");
		addLine(".card-date { margin-top: 8px; color: rgba(0,0,0,.60); font-size: .82em; }");
		addLine(".card-media { display: flex; gap: 9px; margin-top: 9px; }");
		addLine(".media-icon svg { width: 22px; height: 22px; fill: currentColor; }");
		addLine(".intro { margin: 4px 0 20px; line-height: 1.45; font-size: 1.06em; }");
		addLine(".entry-headword { margin: 8px 0 20px; font-size: 1.55em; font-weight: bold; }");
		addLine(".field-label { display: block; margin: 18px 0 6px; font-weight: bold; }");
		addLine(".text-input { width: 100%; border: 1px solid rgba(0,0,0,.32); border-radius: 7px; "
				+ "padding: 11px; color: inherit; background: rgba(255,255,255,.78); font: inherit; }");
		addLine(".contribution-text { min-height: 112px; resize: vertical; }");
		addLine(".match-notice { margin-top: 10px; padding: 12px; background: rgba(0,0,0,.05); }");
		addLine(".match-title { font-weight: bold; }");
		addLine(".match-link { display: block; margin: 4px 0; padding: 4px 0; border: 0; color: inherit; "
				+ "background: transparent; font: inherit; text-decoration: underline; text-align: start; }");
		addLine(".match-note { margin-top: 8px; font-size: .9em; }");
		addLine(".media-grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(210px, 1fr)); "
				+ "gap: 12px; margin-top: 20px; }");
		addLine(".media-card { padding: 14px; }");
		addLine(".media-heading { display: flex; align-items: center; gap: 8px; margin-bottom: 10px; "
				+ "font-weight: bold; }");
		addLine(".media-heading svg { width: 22px; height: 22px; fill: currentColor; }");
		addLine(".photo-preview { display: block; width: 100%; max-height: 240px; margin-top: 12px; "
				+ "border-radius: 6px; object-fit: contain; background: rgba(0,0,0,.06); }");
		addLine(".photo-preview:first-child { margin-top: 0; }");
			addLine(".recording-summary { display: flex; align-items: center; gap: 10px; min-height: 32px; "
					+ "margin-top: 10px; }");
			addLine(".recording-time { flex: 0 0 auto; font-variant-numeric: tabular-nums; }");
			addLine(".waveform { display: flex; flex: 1; min-width: 0; align-items: center; gap: 1px; height: 32px; }");
			addLine(".waveform span { flex: 1; min-width: 0; min-height: 3px; border-radius: 3px; "
					+ "background: currentColor; opacity: .70; }");
			addLine(".screen-actions { display: flex; flex-wrap: wrap; justify-content: flex-end; gap: 10px; "
					+ "margin-top: 20px; }");
			addLine(".top-actions { display: flex; justify-content: flex-end; margin: 0 0 12px; }");
		addLine(".queue-action { display: flex; justify-content: flex-end; margin: 14px 0 24px; }");
			addLine(".form-actions { margin-top: 26px; }");
			addLine(".action { display: inline-flex; align-items: center; justify-content: center; gap: 7px; "
					+ "min-height: 42px; border: 0; border-radius: 7px; padding: 9px 14px; color: inherit; "
					+ "background: rgba(0,0,0,.08); font: inherit; text-decoration: none; cursor: pointer; }");
			addLine(".action svg { width: 21px; height: 21px; fill: currentColor; }");
			addLine(".action.primary { background: rgba(0,0,0,.18); font-weight: bold; }");
			addLine(".action .spinner { display: none; width: 18px; height: 18px; border: 2px solid currentColor; "
					+ "border-right-color: transparent; border-radius: 50%; animation: spin .8s linear infinite; }");
			addLine(".action.sending { cursor: default; opacity: .75; }");
			addLine(".action.sending .spinner { display: inline-block; }");
			// Hides delete icons on cards while uploading. The body gets the uploading class
			// either at render time or through setSending.
			addLine(".uploading .contribution-card .icon-action { display: none; }");
			addLine("@keyframes spin { to { transform: rotate(360deg); } }");
			addLine(".action.media-action { width: 100%; background: rgba(0,0,0,.12); }");
			addLine(".action.text-action { min-height: 34px; margin-top: 8px; padding: 6px 10px; "
					+ "background: transparent; text-decoration: underline; }");
		addLine(".media-controls { display: flex; flex-wrap: wrap; gap: 6px; margin-top: 10px; }");
		addLine(".action.compact-action { min-height: 34px; padding: 6px 10px; background: transparent; "
				+ "text-decoration: underline; }");
		addLine(".action.compact-action svg { width: 18px; height: 18px; }");
		addLine(".action.icon-action { flex: 0 0 auto; min-width: 42px; padding: 9px; background: transparent; }");
		// Icon-only actions hide their caption span; the caption still appears in the link's title
		// attribute.
		addLine(".action.icon-action span { display: none; }");
		addLine(".empty-message { margin: 18px 0; line-height: 1.45; }");
	}

	/**
	 * The icons are inline SVG marked aria-hidden. Their colour comes from fill: currentColor in
	 * the CSS.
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

	private String deleteIcon() {
		return "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M6 19c0 1.1.9 2 2 2h8c1.1 0 2-.9 2-2V7H6v12zM8 9h8v10H8V9zm7.5-5-1-1h-5l-1 1H5v2h14V4z\"/></svg>";
	}
}
