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
 * Serializes contributions to and from JSON: the persisted queue and the upload envelope.
 */
public class ContributionJson {

    /**
     * Identifies the upload envelope; readEnvelopeItems rejects any document whose format field
     * differs from this value.
     */
    public static final String FORMAT = "org.renvaren.dab.contributions";
    public static final int FORMAT_VERSION = 1;

    public static final String ENVELOPE_FILENAME = "contributions.json";
    public static final String MEDIA_FOLDER = "media";
    /**
     * Declares to the receiver that text in the envelope is in Unicode decomposed form; nothing in
     * this class normalizes the text itself.
     */
    public static final String NORMALIZATION = "NFD";

    /** Version of the queue's persisted on-disk format. */
    private static final int QUEUE_VERSION = 1;
    /**
     * Spaces per indent level for both the queue file and the envelope.
     */
    private static final int INDENT = 2;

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

    // ===== Timestamps =====

    /** Returns the current timestamp formatted for storage and upload. */
    public static String getTimestamp() {
        return getTimestamp(new Date());
    }

    /** Formats a date as a UTC ISO-8601 timestamp of the form "yyyy-MM-ddTHH:mm:ssZ". */
    public static String getTimestamp(Date date) {
        return getTimestampFormat().format(date);
    }

    /** Parses a timestamp written by {@link #getTimestamp()}; returns null if unparseable. */
    public static Date parseTimestamp(String timestamp) {
        Date result = null;

        if (StringUtils.isNotBlank(timestamp)) {
            try {
                // The pattern ends in a literal 'Z', so only text ending in "Z" parses; an offset
                // such as "+02:00" fails and yields null.
                result = getTimestampFormat().parse(timestamp);
            } catch (ParseException e) {
                // An unparseable timestamp is reported as null rather than thrown, so callers must
                // handle null.
                result = null;
            }
        }

        return result;
    }

    /** Returns a new (not thread-safe) timestamp formatter. */
    private static SimpleDateFormat getTimestampFormat() {
        // Locale.ROOT keeps ASCII digits whatever the device locale, so stored timestamps always
        // parse back. For example, noon on 1 March 2024 UTC is written as "2024-03-01T12:00:00Z".
        SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // Without UTC the formatter would use the device zone while still appending a literal 'Z',
        // shifting every timestamp.
        result.setTimeZone(TimeZone.getTimeZone("UTC"));
        return result;
    }

    /** Returns the envelope-relative media path for a filename, e.g. "media/audio.webm". */
    public static String getMediaPath(String filename) {
        // The filename is appended as given, so it should be a bare name; for example "a.webm"
        // becomes "media/a.webm".
        return MEDIA_FOLDER + "/" + filename;
    }

    // ===== Persisted queue =========================================================================

    /**
     * Serializes the queue to its on-disk JSON form: every contribution in full, including status
     * and sent timestamp. Unlike the upload envelope, this stores bare media filenames.
     *
     * @param contributions the queue to serialize
     * @return the queue JSON text
     */
    public static String toQueueJson(Contributions contributions) {
        JsonObject root = new JsonObject();
        root.add(KEY_VERSION, QUEUE_VERSION);

        JsonArray items = new JsonArray();
        for (Contribution contribution : contributions) {
            // Status and sentAt are added only here, so the upload envelope never carries them.
            JsonObject object = writeItem(contribution, false);
            object.add(KEY_STATUS, contribution.getStatus().getText());
            putIfNotBlank(object, KEY_SENT_AT, contribution.getSentAt());
            items.add(object);
        }
        root.add(KEY_CONTRIBUTIONS, items);

        return root.toJsonString(INDENT);
    }

    /**
     * Reads a queue saved by {@link #toQueueJson}. Unreadable or malformed input yields an empty
     * queue.
     *
     * @param json the queue JSON text
     * @return the queue (possibly empty)
     */
    public static Contributions fromQueueJson(String json) {
        Contributions result = new Contributions();

        JsonObject root = parseStrict(json);
        // A missing contributions array and an unparseable file both end in an empty queue.
        JsonArray items = (root != null ? root.getValueAsArray(KEY_CONTRIBUTIONS) : null);
        for (int i = 0; (items != null) && (i < items.size()); i++) {
            JsonObject object = items.getAsJsonObject(i);
            // Non-object elements and items of an unknown type are dropped silently, so one bad
            // item does not lose the rest of the queue.
            Contribution contribution = (object != null ? readItem(object) : null);
            if (contribution != null) {
                // A missing or unknown status reads back as PENDING, so such items are queued to
                // be sent again.
                contribution.setStatus(ContributionStatus.fromString(
                    object.getValueAsString(KEY_STATUS, "")));
                contribution.setSentAt(object.getValueAsString(KEY_SENT_AT, ""));
                result.add(contribution);
            }
        }

        return result;
    }

    /**
     * Reports whether saved queue JSON can be read as a queue.
     *
     * @param json the saved queue JSON text
     * @return true if the text parses without errors and contains a contributions array
     */
    public static boolean isReadableQueueJson(String json) {
        JsonObject root = parseStrict(json);
        // Unlike fromQueueJson, this separates a corrupt file from a valid empty queue, which also
        // yields an empty list.
        return ((root != null) && (root.getValueAsArray(KEY_CONTRIBUTIONS) != null));
    }

    // ===== Upload envelope =========================================================================

    /**
     * Serializes a batch of contributions to upload-envelope JSON. Entry references are written as
     * entry GUIDs; audio and photo are written as paths relative to the envelope (e.g.
     * "media/audio.webm") for every item type. New-word matches carry entry GUID, headword, and
     * match type only; the device-local entry index is not sent.
     *
     * @param contributions the contributions to include (possibly empty)
     * @param contributor   the identifying contributor
     * @param source        the app metadata
     * @param batchId       the id for this batch
     * @param createdAt     the timestamp for this batch
     * @return the envelope JSON text
     */
    public static String toEnvelopeJson(List<Contribution> contributions, Contributor contributor,
            ContributionSource source, String batchId, String createdAt) {
        JsonObject root = new JsonObject();
        root.add(KEY_FORMAT, FORMAT);
        root.add(KEY_VERSION, FORMAT_VERSION);
        root.add(KEY_BATCH_ID, batchId);
        root.add(KEY_CREATED_AT, createdAt);
        root.add(KEY_NORMALIZATION, NORMALIZATION);

        JsonObject sourceObject = new JsonObject();
        sourceObject.add(KEY_APP_NAME, source.getAppName());
        sourceObject.add(KEY_PACKAGE_NAME, source.getPackageName());
        sourceObject.add(KEY_APP_VERSION, source.getAppVersion());
        sourceObject.add(KEY_PLATFORM, source.getPlatform());
        sourceObject.add(KEY_FINGERPRINT, source.getLexiconFingerprint());
        sourceObject.add(KEY_ENTRY_COUNT, source.getLexiconEntryCount());
        sourceObject.add(KEY_VERNACULAR, source.getVernacularLang());
        sourceObject.add(KEY_INTERFACE, source.getInterfaceLang());
        root.add(KEY_SOURCE, sourceObject);

        JsonObject contributorObject = new JsonObject();
        contributorObject.add(KEY_DEVICE_ID, contributor.getDeviceId());
        JsonObject detailsObject = new JsonObject();
        // Details with a blank field code are skipped because they would produce an empty JSON
        // key; a duplicate code adds the same key twice.
        for (UserDetail detail : contributor.getDetails()) {
            if (StringUtils.isNotBlank(detail.getFieldCode())) {
                detailsObject.add(detail.getFieldCode(), detail.getValue());
            }
        }
        contributorObject.add(KEY_DETAILS, detailsObject);
        root.add(KEY_CONTRIBUTOR, contributorObject);

        JsonArray items = new JsonArray();
        for (Contribution contribution : contributions) {
            // Envelope items omit status, sentAt, audio duration and waveform, and give media as
            // "media/..." paths.
            items.add(writeItem(contribution, true));
        }
        root.add(KEY_ITEMS, items);

        return root.toJsonString(INDENT);
    }

    // ===== Shared reading ==========================================================================

    /** Reads a whole shared contributions.json document — shared info plus items — or null. */
    public static ContributionEnvelope readEnvelope(String json) {
        ContributionEnvelope result = null;
        JsonObject root = parseStrict(json);
        // The document is only accepted when its format key matches FORMAT exactly. The version
        // number is not compared.
        if ((root != null) && FORMAT.equals(root.getValueAsString(KEY_FORMAT, ""))) {
            result = new ContributionEnvelope();
            result.setBatchId(root.getValueAsString(KEY_BATCH_ID, ""));
            result.setCreatedAt(root.getValueAsString(KEY_CREATED_AT, ""));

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
                    for (String code : details.getKeyValuePairs().keySet()) {
                        // A value that is not a string falls back to "".
                        result.getContributorDetails().put(code, details.getValueAsString(code, ""));
                    }
                }
            }

            JsonArray items = root.getValueAsArray(KEY_ITEMS);
            for (int i = 0; (items != null) && (i < items.size()); i++) {
                JsonObject item = items.getAsJsonObject(i);
                Contribution c = (item != null) ? readItem(item) : null;
                if (c != null) {
                    result.getContributions().add(c);
                }
            }
        }
        return result;
    }

    /**
     * Reads the contributions from upload-envelope JSON. Items of an unknown type are skipped;
     * malformed input yields an empty list.
     *
     * @param json the envelope JSON text
     * @return the contributions (possibly empty)
     */
    public static List<Contribution> readEnvelopeItems(String json) {
        List<Contribution> result = new ArrayList<>();

        JsonObject root = parseStrict(json);
        // Input that lacks the expected format marker yields an empty list even if it holds items;
        // the version is not checked.
        if ((root != null) && FORMAT.equals(root.getValueAsString(KEY_FORMAT, ""))) {
            JsonArray items = root.getValueAsArray(KEY_ITEMS);
            for (int i = 0; (items != null) && (i < items.size()); i++) {
                JsonObject object = items.getAsJsonObject(i);
                Contribution contribution = (object != null ? readItem(object) : null);
                if (contribution != null) {
                    result.add(contribution);
                }
            }
        }

        return result;
    }

    /**
     * Parses JSON text, rejecting input that contains errors.
     *
     * @param json the JSON text
     * @return the parsed tree, or null if the input is blank or contains errors
     */
    private static JsonObject parseStrict(String json) {
        JsonObject result = null;

        if (StringUtils.isNotBlank(json)) {
            JsonParser parser = new JsonParser();
            result = parser.parse(json);

            // Partial parse results are discarded, so any syntax error rejects the whole document.
            if (parser.hasError()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Writes one contribution. Persisted form stores bare audio/photo filenames; the upload
     * envelope gives both an envelope-relative path, and only the persisted form carries the audio
     * duration and waveform.
     */
    private static JsonObject writeItem(Contribution contribution, boolean forEnvelope) {
        JsonObject result = new JsonObject();
        result.add(KEY_ID, contribution.getId());
        result.add(KEY_TYPE, contribution.getType().getText());
        result.add(KEY_CREATED_AT, contribution.getCreatedAt());

        // Entry comments nest the GUID and headword under "entry"; new words write them flat,
        // along with their matches.
        if (contribution.isEntryComment()) {
            JsonObject entry = new JsonObject();
            entry.add(KEY_GUID, contribution.getEntryGuid());
            entry.add(KEY_HEADWORD, contribution.getWord());
            result.add(KEY_ENTRY, entry);
            putIfNotBlank(result, KEY_COMMENT, contribution.getText());
            putIfNotBlank(result, KEY_COMMENT_LANG, contribution.getTextLang());
        } else {
            result.add(KEY_WORD, contribution.getWord());
            putIfNotBlank(result, KEY_MEANING, contribution.getText());
            putIfNotBlank(result, KEY_MEANING_LANG, contribution.getTextLang());

            JsonArray matches = new JsonArray();
            for (HeadwordMatch match : contribution.getExistingMatches()) {
                JsonObject matchObject = new JsonObject();
                matchObject.add(KEY_ENTRY_GUID, match.getEntryGuid());
                matchObject.add(KEY_HEADWORD, match.getHeadword());
                matchObject.add(KEY_MATCH, match.getMatchType());
                matches.add(matchObject);
            }
            // The matches array is always written, even when empty; the device-local entry index
            // is left out.
            result.add(KEY_MATCHES, matches);
        }

        if (contribution.hasAudio()) {
            String audio = contribution.getAudioFilename();
            // The same audio name is written bare in the queue and as "media/<name>" in the
            // envelope.
            result.add(KEY_AUDIO, (forEnvelope ? getMediaPath(audio) : audio));

            if (!forEnvelope) {
                result.add(KEY_AUDIO_DURATION, contribution.getAudioDurationMs());
                JsonArray waveform = new JsonArray();
                // Duration and waveform are written only when audio is present; without audio,
                // readItem defaults them to 0 and an empty list.
                waveform.addAll(contribution.getAudioWaveform());
                result.add(KEY_AUDIO_WAVEFORM, waveform);
            }
        }

        if (contribution.hasPhoto()) {
            String photo = contribution.getPhotoFilename();
            result.add(KEY_PHOTO, (forEnvelope ? getMediaPath(photo) : photo));
        }

        return result;
    }

    /**
     * Reads one contribution. Accepts both persisted (bare) and envelope (relative path)
     * audio/photo. Returns null for an unknown type.
     */
    private static Contribution readItem(JsonObject object) {
        Contribution result = null;

        ContributionType type = ContributionType.fromString(object.getValueAsString(KEY_TYPE, ""));
        if (type != null) {
            result = new Contribution(type);
            // Falls back to the id created by the constructor when the JSON lacks one.
            result.setId(object.getValueAsString(KEY_ID, result.getId()));
            result.setCreatedAt(object.getValueAsString(KEY_CREATED_AT, ""));

            if (type == ContributionType.ENTRY_COMMENT) {
                JsonObject entry = object.getValueAsObject(KEY_ENTRY);
                if (entry != null) {
                    result.setEntryGuid(entry.getValueAsString(KEY_GUID, ""));
                    result.setWord(entry.getValueAsString(KEY_HEADWORD, ""));
                }
                result.setText(object.getValueAsString(KEY_COMMENT, ""));
                result.setTextLang(object.getValueAsString(KEY_COMMENT_LANG, ""));
            } else {
                result.setWord(object.getValueAsString(KEY_WORD, ""));
                result.setText(object.getValueAsString(KEY_MEANING, ""));
                result.setTextLang(object.getValueAsString(KEY_MEANING_LANG, ""));
                result.setExistingMatches(readMatches(object.getValueAsArray(KEY_MATCHES)));
            }

            // Media values are stored exactly as read, so an envelope item keeps its "media/"
            // prefix in the filename.
            result.setAudioFilename(object.getValueAsString(KEY_AUDIO, ""));
            // Read regardless of type or of whether audio exists, so these values default to 0 and
            // an empty list when absent.
            result.setAudioDurationMs(object.getValueAsLong(KEY_AUDIO_DURATION, 0L));
            result.setAudioWaveform(readWaveform(object.getValueAsArray(KEY_AUDIO_WAVEFORM)));

            result.setPhotoFilename(object.getValueAsString(KEY_PHOTO, ""));
        }

        return result;
    }

    /**
     * Reads existingMatches. Entry indexes are not part of the JSON, so every match read here
     * gets an index of -1.
     */
    private static List<HeadwordMatch> readMatches(JsonArray array) {
        List<HeadwordMatch> result = new ArrayList<>();

        for (int i = 0; (array != null) && (i < array.size()); i++) {
            JsonObject object = array.getAsJsonObject(i);
            if (object != null) {
                result.add(new HeadwordMatch(object.getValueAsString(KEY_ENTRY_GUID, ""),
                    object.getValueAsString(KEY_HEADWORD, ""),
                    object.getValueAsString(KEY_MATCH, ""),
                    -1));
            }
        }

        return result;
    }

    /** Reads an audioWaveform array, clamping each peak to the expected 0 to 100 range. */
    private static List<Integer> readWaveform(JsonArray array) {
        List<Integer> result = new ArrayList<>();

        for (int i = 0; (array != null) && (i < array.size()); i++) {
            // Non-numeric elements become 0; every value is clamped into 0..100, so for example
            // 150 becomes 100 and -5 becomes 0.
            result.add(Math.max(0, Math.min(100, array.getAsInteger(i, 0))));
        }

        return result;
    }

    /** Adds a string property only when it has content, keeping empty optional fields out of the JSON. */
    private static void putIfNotBlank(JsonObject object, String key, String value) {
        // Blank values are treated the same as absent ones; the readers default missing keys to
        // "".
        if (StringUtils.isNotBlank(value)) {
            object.add(key, value);
        }
    }
}
