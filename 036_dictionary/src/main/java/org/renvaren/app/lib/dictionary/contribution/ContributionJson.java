/*
 * Converts contributions to and from two JSON documents: the local queue, which is a version plus
 * a contributions array whose items keep status, sentAt, bare media filenames and audio playback
 * data, and the shared envelope, which carries a format tag, batch, source and contributor blocks
 * and items with media/ paths and no internal state. writeItem builds the item shape for both
 * writers, and readItem reverses it for both readers. Every read goes through parseStrict first.
 * The timestamp helpers produce and parse the UTC strings stored in createdAt and sentAt, and
 * Contributions relies on parseTimestamp to sort sent items.
 */
package org.renvaren.app.lib.dictionary.contribution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.users.UserDetail;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Reads and writes contribution documents as JSON.
 *
 * <p>Two documents are produced:
 * <ul>
 *   <li>the <em>queue file</em> — a contribution list plus per-item internal state
 *       ({@code status}/{@code sentAt});</li>
 *   <li>the <em>shared document</em> — the clean {@code org.renvaren.dab.contributions}
 *       envelope (contributions minus internal state).</li>
 * </ul>
 * Reading is strict: any parse error yields no document.
 */
public class ContributionJson {
	/**
	 * readEnvelope requires exactly this tag in the format key; a document with any other value,
	 * or none, reads as null.
	 */
	public static final String FORMAT = "org.renvaren.dab.contributions";
	public static final int FORMAT_VERSION = 1;
	public static final String ENVELOPE_FILENAME = "contributions.json";
	public static final String MEDIA_FOLDER = "media";
	/**
	 * Only written into the envelope as a label; nothing in this class normalizes the text it
	 * serializes.
	 */
	public static final String NORMALIZATION = "NFD";

	/**
	 * Written into every queue document but never checked by fromQueueJson.
	 */
	private static final int QUEUE_VERSION = 1;
	/**
	 * Spaces per nesting level, passed to toJsonString by both writers.
	 */
	private static final int INDENT = 2;

	// JSON keys
	private static final String KEY_VERSION = "version";
	private static final String KEY_CONTRIBUTIONS = "contributions";
	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CREATED_AT = "createdAt";
	private static final String KEY_SENT_AT = "sentAt";
	private static final String KEY_AUDIO = "audio";
	private static final String KEY_AUDIO_DURATION = "audioDurationMs";
	private static final String KEY_AUDIO_WAVEFORM = "audioWaveform";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_WORD = "word";
	private static final String KEY_MEANING = "meaning";
	private static final String KEY_MEANING_LANG = "meaningLang";
	private static final String KEY_MATCHES = "existingMatches";
	private static final String KEY_ENTRY_GUID = "entryGuid";
	private static final String KEY_MATCH = "match";
	private static final String KEY_ENTRY = "entry";
	private static final String KEY_GUID = "guid";
	private static final String KEY_HEADWORD = "headword";
	private static final String KEY_COMMENT = "comment";
	private static final String KEY_COMMENT_LANG = "commentLang";
	private static final String KEY_FORMAT = "format";
	private static final String KEY_BATCH_ID = "batchId";
	private static final String KEY_NORMALIZATION = "normalization";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_PACKAGE_NAME = "packageName";
	private static final String KEY_APP_VERSION = "appVersion";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_FINGERPRINT = "lexiconFingerprint";
	private static final String KEY_ENTRY_COUNT = "lexiconEntryCount";
	private static final String KEY_VERNACULAR = "vernacularLang";
	private static final String KEY_INTERFACE = "interfaceLang";
	private static final String KEY_CONTRIBUTOR = "contributor";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_DETAILS = "details";
	private static final String KEY_ITEMS = "items";

	/** Returns the current time as a UTC-Z date/time string. */
	public static String getTimestamp() {
		return getTimestamp(new Date());
	}

	/** Formats a date/time as a UTC-Z date/time string. */
	public static String getTimestamp(Date d) {
		return getTimestampFormat().format(d);
	}

	/**
	 * Parses a UTC-Z date/time string into a date, or null if it doesn't
	 * parse. Paired with getTimestamp().
	 */
	public static Date parseTimestamp(String timestamp) {
		// Blank input returns null without parsing, and a ParseException is also mapped to null,
		// so callers get null rather than an exception.
		Date result = null;
		if (StringUtils.isNotBlank(timestamp)) {
			try {
				result = getTimestampFormat().parse(timestamp);
			} catch (ParseException e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * A new formatter is built on each call, so concurrent callers never share a SimpleDateFormat
	 * instance. The pattern stops at seconds, so a date 1500 ms past a whole second formats as
	 * that second and parses back 500 ms earlier. The Z is a literal, and the UTC zone makes it
	 * true.
	 */
	private static SimpleDateFormat getTimestampFormat() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt;
	}

	/** The media/ path under which a filename appears inside a shared document. */
	public static String getMediaPath(String filename) {
		// For example, "a.m4a" becomes "media/a.m4a". writeItem uses this only in envelope form.
		return MEDIA_FOLDER + "/" + filename;
	}

	/** Serializes a contribution list to the contribution-queue document. */
	public static String toQueueJson(Contributions contributions) {
		JsonObject root = new JsonObject();
		root.add(KEY_VERSION, QUEUE_VERSION);
		JsonArray items = new JsonArray();
		for (Contribution c : contributions) {
			// Queue form keeps bare filenames and the audio duration and waveform. Status is
			// always written, and sentAt only when it is not blank.
			JsonObject item = writeItem(c, false);
			item.add(KEY_STATUS, c.getStatus().getText());
			putIfNotBlank(item, KEY_SENT_AT, c.getSentAt());
			items.add(item);
		}
		root.add(KEY_CONTRIBUTIONS, items);
		return root.toJsonString(INDENT);
	}

	/** Deserializes a contribution-queue document, preserving internal state. */
	public static Contributions fromQueueJson(String json) {
		Contributions result = new Contributions();
		JsonObject root = parseStrict(json);
		// A null root or a missing array yields an empty list, so an unreadable queue looks the
		// same as an empty one here; isReadableQueueJson tells the two apart.
		JsonArray items = (root != null) ? root.getValueAsArray(KEY_CONTRIBUTIONS) : null;
		for (int i = 0; (items != null) && (i < items.size()); i++) {
			JsonObject item = items.getAsJsonObject(i);
			Contribution c = (item != null) ? readItem(item) : null;
			if (c != null) {
				c.setStatus(ContributionStatus.fromString(item.getValueAsString(KEY_STATUS, "")));
				c.setSentAt(item.getValueAsString(KEY_SENT_AT, ""));
				result.add(c);
			}
		}
		return result;
	}

	/** Tells whether the text is a readable contribution-queue document. */
	public static boolean isReadableQueueJson(String json) {
		JsonObject root = parseStrict(json);
		// The array must be present, but its items are not checked, so an array whose items all
		// fail readItem still counts as readable.
		return ((root != null) && (root.getValueAsArray(KEY_CONTRIBUTIONS) != null));
	}

	/** Serializes contributions to the shared contributions.json document, no internal state. */
	public static String toEnvelopeJson(List<Contribution> contributions, Contributor contributor,
			ContributionSource source, String batchId, String createdAt) {
		// Header fields come straight from the arguments; batchId and createdAt are not checked or
		// generated here.
		JsonObject root = new JsonObject();
		root.add(KEY_FORMAT, FORMAT);
		root.add(KEY_VERSION, FORMAT_VERSION);
		root.add(KEY_BATCH_ID, batchId);
		root.add(KEY_CREATED_AT, createdAt);
		root.add(KEY_NORMALIZATION, NORMALIZATION);

		JsonObject src = new JsonObject();
		src.add(KEY_APP_NAME, source.getAppName());
		src.add(KEY_PACKAGE_NAME, source.getPackageName());
		src.add(KEY_APP_VERSION, source.getAppVersion());
		src.add(KEY_PLATFORM, source.getPlatform());
		src.add(KEY_FINGERPRINT, source.getLexiconFingerprint());
		src.add(KEY_ENTRY_COUNT, source.getLexiconEntryCount());
		src.add(KEY_VERNACULAR, source.getVernacularLang());
		src.add(KEY_INTERFACE, source.getInterfaceLang());
		root.add(KEY_SOURCE, src);

		JsonObject person = new JsonObject();
		person.add(KEY_DEVICE_ID, contributor.getDeviceId());
		JsonObject details = new JsonObject();
		for (UserDetail d : contributor.getDetails()) {
			// Details whose field code is blank are skipped, since the code becomes the JSON key.
			if (StringUtils.isNotBlank(d.getFieldCode())) {
				details.add(d.getFieldCode(), d.getValue());
			}
		}
		person.add(KEY_DETAILS, details);
		root.add(KEY_CONTRIBUTOR, person);

		JsonArray items = new JsonArray();
		for (Contribution c : contributions) {
			// Envelope form prefixes media paths and omits status, sentAt, duration and waveform.
			items.add(writeItem(c, true));
		}
		root.add(KEY_ITEMS, items);
		return root.toJsonString(INDENT);
	}

	/** Reads the contribution items of a shared contributions.json document. */
	public static List<Contribution> readEnvelopeItems(String json) {
		ContributionEnvelope env = readEnvelope(json);
		return (env != null) ? env.getContributions() : new ArrayList<Contribution>();
	}

	/** Reads a whole shared contributions.json document — shared info plus items — or null. */
	public static ContributionEnvelope readEnvelope(String json) {
		ContributionEnvelope result = null;
		JsonObject root = parseStrict(json);
		// A document that parses but lacks the FORMAT tag returns null. readEnvelopeItems turns
		// that null into an empty list.
		if ((root != null) && FORMAT.equals(root.getValueAsString(KEY_FORMAT, ""))) {
			result = new ContributionEnvelope();
			result.setBatchId(root.getValueAsString(KEY_BATCH_ID, ""));
			result.setCreatedAt(root.getValueAsString(KEY_CREATED_AT, ""));

			// Only five source fields are read back. The lexicon fingerprint, entry count and
			// vernacular language that toEnvelopeJson writes are not restored.
			JsonObject src = root.getValueAsObject(KEY_SOURCE);
			if (src != null) {
				result.setAppName(src.getValueAsString(KEY_APP_NAME, ""));
				result.setPackageName(src.getValueAsString(KEY_PACKAGE_NAME, ""));
				result.setAppVersion(src.getValueAsString(KEY_APP_VERSION, ""));
				result.setPlatform(src.getValueAsString(KEY_PLATFORM, ""));
				result.setInterfaceLang(src.getValueAsString(KEY_INTERFACE, ""));
			}

			JsonObject person = root.getValueAsObject(KEY_CONTRIBUTOR);
			if (person != null) {
				result.setDeviceId(person.getValueAsString(KEY_DEVICE_ID, ""));
				JsonObject details = person.getValueAsObject(KEY_DETAILS);
				if (details != null) {
					// Every key of the details object is copied, with each value read as a string,
					// defaulting to "".
					for (String code : details.getKeyValuePairs().keySet()) {
						result.getContributorDetails().put(code, details.getValueAsString(code, ""));
					}
				}
			}

			JsonArray items = root.getValueAsArray(KEY_ITEMS);
			for (int i = 0; (items != null) && (i < items.size()); i++) {
				JsonObject item = items.getAsJsonObject(i);
				// Items whose type readItem does not recognise are dropped silently, so the result
				// can be shorter than the JSON array.
				Contribution c = (item != null) ? readItem(item) : null;
				if (c != null) {
					result.getContributions().add(c);
				}
			}
		}
		return result;
	}

	/** Parses JSON strictly; returns null on any parse error. */
	private static JsonObject parseStrict(String json) {
		JsonObject result = null;
		if (StringUtils.isNotBlank(json)) {
			JsonParser parser = new JsonParser();
			result = parser.parse(json);
			// Any reported parse error discards whatever object the parser returned, so partial
			// documents are never used.
			if (parser.hasError()) {
				result = null;
			}
		}
		return result;
	}

	/** Writes one contribution. In envelope form, media paths are media/<filename>. */
	private static JsonObject writeItem(Contribution c, boolean forEnvelope) {
		JsonObject item = new JsonObject();
		item.add(KEY_ID, c.getId());
		item.add(KEY_TYPE, c.getType().getText());
		item.add(KEY_CREATED_AT, c.getCreatedAt());
		// Entry comments nest guid and headword under entry and use the comment keys, while other
		// types use word, meaning and existingMatches. readItem picks its branch by comparing the
		// type to ENTRY_COMMENT, so isEntryComment must agree with that check.
		if (c.isEntryComment()) {
			JsonObject entry = new JsonObject();
			entry.add(KEY_GUID, c.getEntryGuid());
			entry.add(KEY_HEADWORD, c.getWord());
			item.add(KEY_ENTRY, entry);
			putIfNotBlank(item, KEY_COMMENT, c.getText());
			putIfNotBlank(item, KEY_COMMENT_LANG, c.getTextLang());
		} else {
			item.add(KEY_WORD, c.getWord());
			putIfNotBlank(item, KEY_MEANING, c.getText());
			putIfNotBlank(item, KEY_MEANING_LANG, c.getTextLang());
			JsonArray matches = new JsonArray();
			for (HeadwordMatch hw : c.getExistingMatches()) {
				JsonObject m = new JsonObject();
				m.add(KEY_ENTRY_GUID, hw.getEntryGuid());
				m.add(KEY_HEADWORD, hw.getHeadword());
				m.add(KEY_MATCH, hw.getMatchType());
				matches.add(m);
			}
			item.add(KEY_MATCHES, matches);
		}
		if (c.hasAudio()) {
			String audio = c.getAudioFilename();
			// In the queue the stored filename is written as is, and in the envelope it becomes
			// media/<filename>.
			item.add(KEY_AUDIO, forEnvelope ? getMediaPath(audio) : audio);
			if (!forEnvelope) {
				// playback data lives with the queue item; the shared file carries the audio only
				item.add(KEY_AUDIO_DURATION, c.getAudioDurationMs());
				JsonArray waveform = new JsonArray();
				waveform.addAll(c.getAudioWaveform());
				item.add(KEY_AUDIO_WAVEFORM, waveform);
			}
		}
		if (c.hasPhoto()) {
			String photo = c.getPhotoFilename();
			item.add(KEY_PHOTO, forEnvelope ? getMediaPath(photo) : photo);
		}
		return item;
	}

	/** Reads one contribution item, or null if its type is unknown. */
	private static Contribution readItem(JsonObject item) {
		Contribution result = null;
		// An unrecognised or missing type makes the whole item read as null, and both callers then
		// skip it.
		ContributionType type = ContributionType.fromString(item.getValueAsString(KEY_TYPE, ""));
		if (type != null) {
			result = new Contribution(type);
			// When the id key is absent, the id the constructor assigned is kept rather than
			// replaced with an empty string.
			result.setId(item.getValueAsString(KEY_ID, result.getId()));
			result.setCreatedAt(item.getValueAsString(KEY_CREATED_AT, ""));
			if (type == ContributionType.ENTRY_COMMENT) {
				JsonObject entry = item.getValueAsObject(KEY_ENTRY);
				if (entry != null) {
					result.setEntryGuid(entry.getValueAsString(KEY_GUID, ""));
					result.setWord(entry.getValueAsString(KEY_HEADWORD, ""));
				}
				result.setText(item.getValueAsString(KEY_COMMENT, ""));
				result.setTextLang(item.getValueAsString(KEY_COMMENT_LANG, ""));
			} else {
				result.setWord(item.getValueAsString(KEY_WORD, ""));
				result.setText(item.getValueAsString(KEY_MEANING, ""));
				result.setTextLang(item.getValueAsString(KEY_MEANING_LANG, ""));
				result.setExistingMatches(readMatches(item.getValueAsArray(KEY_MATCHES)));
			}
			// The audio and photo values are taken as written, so items read from an envelope keep
			// the media/ prefix in their filenames. Envelope items also lack duration and
			// waveform, so they read as 0 and an empty list.
			result.setAudioFilename(item.getValueAsString(KEY_AUDIO, ""));
			result.setAudioDurationMs(item.getValueAsLong(KEY_AUDIO_DURATION, 0L));
			result.setAudioWaveform(readWaveform(item.getValueAsArray(KEY_AUDIO_WAVEFORM)));
			result.setPhotoFilename(item.getValueAsString(KEY_PHOTO, ""));
		}
		return result;
	}

	private static List<HeadwordMatch> readMatches(JsonArray array) {
		List<HeadwordMatch> matches = new ArrayList<>();
		for (int i = 0; (array != null) && (i < array.size()); i++) {
			JsonObject m = array.getAsJsonObject(i);
			if (m != null) {
				// The JSON carries only guid, headword and match type, so every match read back
				// gets -1 as its fourth constructor argument. Array entries that are not objects
				// are skipped.
				matches.add(new HeadwordMatch(m.getValueAsString(KEY_ENTRY_GUID, ""),
						m.getValueAsString(KEY_HEADWORD, ""),
						m.getValueAsString(KEY_MATCH, ""), -1));
			}
		}
		return matches;
	}

	/** Reads the per-bar values back, clamped to the 0..100 range. */
	private static List<Integer> readWaveform(JsonArray array) {
		List<Integer> waveform = new ArrayList<>();
		for (int i = 0; (array != null) && (i < array.size()); i++) {
			// Each value is clamped: 150 reads as 100, and -5 reads as 0. Zero is the fallback
			// handed to getAsInteger for that position.
			waveform.add(Integer.valueOf(Math.max(0, Math.min(100, array.getAsInteger(i, 0)))));
		}
		return waveform;
	}

	private static void putIfNotBlank(JsonObject object, String key, String value) {
		// Omitting blank values pairs with the readers defaulting missing keys to "", so an empty
		// string and an absent key read back the same.
		if (StringUtils.isNotBlank(value)) {
			object.add(key, value);
		}
	}
}
