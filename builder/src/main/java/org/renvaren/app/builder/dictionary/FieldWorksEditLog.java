/*
 * Keeps an append-only log of FLEx edit batches in one folder. Each batch becomes a numbered
 * save-NNNNN.json file. Two record files, sent.json and exported.json, hold arrays of {saves,
 * time, optional file} marks, each giving how many saves existed at a send or export. Save order
 * comes from sorting the file names, and the sent count is the saves value of the last sent mark,
 * so readUnsent, the time lists and removeLastSent all depend on marks being appended after the
 * saves they cover. toJson and fromJson define the batch format and must use the same member
 * names.
 */
package org.renvaren.app.builder.dictionary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.dictionary.parser.flex.FlexCrossReferenceChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditBatch;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEntryCreation;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEntryLinkChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexMorphTypeUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexNoteRemoval;
import org.renvaren.app.lib.dictionary.parser.flex.FlexPartOfSpeechUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexReversalChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSemanticDomainUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSenseCreation;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSenseListChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexTextUpdate;
import org.renvaren.app.lib.dictionary.parser.lift.LiftExampleChange;

/** Stores FLEx edit batches and records when they were sent or exported. */
public final class FieldWorksEditLog {
	private static final String SAVE_PREFIX = "save-";
	private static final String SAVE_EXTENSION = ".json";
	private static final String SENT_FILE = "sent.json";
	private static final String EXPORTED_FILE = "exported.json";

	/**
	 * Holds every save and record file; it is created on the first write, and a missing folder
	 * lists as having no saves.
	 */
	private final File mFolder;
	/**
	 * Pretty printing keeps the files readable, and disabled HTML escaping writes characters such
	 * as < and & literally instead of as Unicode escapes.
	 */
	private final Gson mGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	public FieldWorksEditLog(File folder) {
		mFolder = folder;
	}

	/** Appends a batch as a new numbered save file, keeping earlier saves. */
	public File append(FlexEditBatch batch) throws IOException {
		if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
			throw new IOException("Could not create the FieldWorks edit log folder: " + mFolder);
		}
		// The number is the current save count plus one, padded to five digits, so the first save
		// is save-00001.json; the padding keeps name order equal to numeric order while there are
		// fewer than 100000 saves.
		File file = new File(mFolder,
				String.format("%s%05d%s", SAVE_PREFIX, getSaveFiles().size() + 1, SAVE_EXTENSION));
		Files.write(file.toPath(), mGson.toJson(toJson(batch)).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Reads saved batches in save order. */
	public List<FlexEditBatch> readAll() throws IOException {
		List<FlexEditBatch> result = new ArrayList<>();
		for (File file : getSaveFiles()) {
			try {
				String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				// Content that is not a JSON object, or a batch lacking a required member such as
				// timestamp, raises IllegalStateException or NullPointerException, which is
				// reported as a damaged log.
				result.add(fromJson(JsonParser.parseString(json).getAsJsonObject()));
			} catch (JsonParseException | IllegalStateException | NullPointerException e) {
				throw new IOException("The FieldWorks edit log file is damaged: " + file, e);
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return getSaveFiles().isEmpty();
	}

	public int getSaveCount() {
		return getSaveFiles().size();
	}

	/**
	 * Dropping the last sent mark returns the sent count to the previous mark's value, or to zero,
	 * so the saves it covered read as unsent again; with no marks nothing changes.
	 */
	public void removeLastSent() throws IOException {
		JsonArray sends = readRecords(SENT_FILE);
		if (sends.size() > 0) {
			sends.remove(sends.size() - 1);
			writeRecords(SENT_FILE, sends);
		}
	}

	/** Returns only saves that have not yet been sent. */
	public List<FlexEditBatch> readUnsent() throws IOException {
		List<FlexEditBatch> saves = readAll();
		// Example: with five saves and a last mark of 3, saves four and five are returned; min
		// keeps a mark that counts more saves than now exist from overrunning the list.
		return new ArrayList<>(saves.subList(Math.min(getSentCount(), saves.size()), saves.size()));
	}

	/** Returns how many saves have been sent. */
	public int getSentCount() throws IOException {
		List<long[]> sends = readSends(SENT_FILE);
		// Only the most recent mark counts, not the sum or the largest of all marks.
		return sends.isEmpty() ? 0 : (int) sends.get(sends.size() - 1)[0];
	}

	public List<Instant> getSentTimes() throws IOException {
		return getTimes(readSends(SENT_FILE));
	}

	public List<Instant> getExportedTimes() throws IOException {
		return getTimes(readSends(EXPORTED_FILE));
	}

	/** Records that every existing save has been exported to the given backup. */
	public void markAllExported(Instant time, File backup) throws IOException {
		// An export with no saves leaves no mark, whereas markAllSent appends one even then.
		if (!getSaveFiles().isEmpty()) {
			appendSend(EXPORTED_FILE, time, backup);
		}
	}

	/**
	 * Walking the marks in order, each save gets the time of the first mark whose count covers it,
	 * capped at the current save count; saves no mark covers get null. Example: marks (2, t1) and
	 * (5, t2) with six saves give t1, t1, t2, t2, t2, null. A mark whose count is not above those
	 * before it adds nothing.
	 */
	private List<Instant> getTimes(List<long[]> sends) {
		List<Instant> result = new ArrayList<>();
		int saveCount = getSaveFiles().size();
		for (long[] send : sends) {
			while (result.size() < send[0] && result.size() < saveCount) {
				result.add(Instant.ofEpochMilli(send[1]));
			}
		}
		while (result.size() < saveCount) {
			result.add(null);
		}
		return result;
	}

	/** Records the current number of saves as sent. */
	public void markAllSent(Instant time) throws IOException {
		appendSend(SENT_FILE, time, null);
	}

	/**
	 * The mark is stamped with the save count at call time, so it covers every save present then;
	 * the whole array is read, extended and rewritten, keeping earlier marks.
	 */
	private void appendSend(String filename, Instant time, File file) throws IOException {
		JsonArray sends = readRecords(filename);
		JsonObject send = new JsonObject();
		send.addProperty("saves", getSaveFiles().size());
		send.addProperty("time", time.toString());
		if (file != null) {
			send.addProperty("file", file.getPath());
		}
		sends.add(send);
		writeRecords(filename, sends);
	}

	/**
	 * A record file that does not exist yields an empty array, so the first mark starts a new
	 * file; unparseable content or a non-array is reported as damage.
	 */
	private JsonArray readRecords(String filename) throws IOException {
		File recordFile = new File(mFolder, filename);
		JsonArray result = new JsonArray();
		if (recordFile.isFile()) {
			try {
				result = JsonParser.parseString(
						new String(Files.readAllBytes(recordFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
			} catch (JsonParseException | IllegalStateException e) {
				throw new IOException("The FieldWorks edit log file is damaged: " + recordFile, e);
			}
		}
		return result;
	}

	private void writeRecords(String filename, JsonArray records) throws IOException {
		if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
			throw new IOException("Could not create the FieldWorks edit log folder: " + mFolder);
		}
		File recordFile = new File(mFolder, filename);
		// Writing to a .tmp file and then moving it over the record file means a failed write
		// leaves the previous records in place.
		File temporary = new File(mFolder, filename + ".tmp");
		Files.write(temporary.toPath(), mGson.toJson(records).getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(), recordFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Returns {saveCount, timeMillis} pairs from a send or export record file. */
	private List<long[]> readSends(String filename) throws IOException {
		List<long[]> result = new ArrayList<>();
		File file = new File(mFolder, filename);
		if (file.isFile()) {
			try {
				String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
					JsonObject send = element.getAsJsonObject();
					// The time string is parsed to epoch milliseconds; a missing saves or time
					// member, or a bad timestamp, makes the file count as damaged.
					result.add(new long[] { send.get("saves").getAsLong(),
							Instant.parse(send.get("time").getAsString()).toEpochMilli() });
				}
			} catch (JsonParseException | IllegalStateException | NullPointerException
					| DateTimeParseException e) {
				throw new IOException("The FieldWorks edit log file is damaged: " + file, e);
			}
		}
		return result;
	}

	private List<File> getSaveFiles() {
		// Only names with the save prefix and .json suffix count, so sent.json, exported.json and
		// .tmp files are left out; listFiles gives null for a missing folder, which becomes an
		// empty list, and sort(null) uses File's natural path order.
		File[] files = mFolder.listFiles((folder, name) ->
				name.startsWith(SAVE_PREFIX) && name.endsWith(SAVE_EXTENSION));
		List<File> result = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
		result.sort(null);
		return result;
	}

	/**
	 * Writes one array per change kind even when it is empty, under the names fromJson reads;
	 * examples and entry-link components become nested objects, and string maps become JSON
	 * objects in the map's iteration order.
	 */
	static JsonObject toJson(FlexEditBatch batch) {
		JsonObject result = new JsonObject();
		result.addProperty("timestamp", batch.getTimestamp().toString());

		JsonArray texts = new JsonArray();
		for (FlexTextUpdate update : batch.getTextUpdates()) {
			texts.add(object("object", update.getObjectId(), "field", update.getFieldName(),
					"ws", update.getWritingSystem(), "text", update.getText()));
		}
		result.add("textUpdates", texts);

		JsonArray domains = new JsonArray();
		for (FlexSemanticDomainUpdate update : batch.getSemanticDomainUpdates()) {
			JsonObject item = object("sense", update.getSenseId(), "value", update.getDomainValue());
			item.addProperty("assigned", update.isAssigned());
			domains.add(item);
		}
		result.add("semanticDomainUpdates", domains);

		JsonArray examples = new JsonArray();
		for (LiftExampleChange change : batch.getExampleChanges()) {
			JsonObject item = object("sense", change.getSenseId());
			JsonArray list = new JsonArray();
			for (LiftExampleChange.Example example : change.getExamples()) {
				JsonObject exampleItem = object("guid", example.getFieldWorksGuid(),
						"translationGuid", example.getTranslationGuid());
				exampleItem.addProperty("isNew", example.isNew());
				exampleItem.add("forms", map(example.getForms()));
				exampleItem.add("translations", map(example.getTranslations()));
				list.add(exampleItem);
			}
			item.add("examples", list);
			examples.add(item);
		}
		result.add("exampleChanges", examples);

		JsonArray notes = new JsonArray();
		for (FlexNoteRemoval removal : batch.getNoteRemovals()) {
			notes.add(object("object", removal.getObjectId(), "field", removal.getFieldName()));
		}
		result.add("noteRemovals", notes);

		JsonArray partsOfSpeech = new JsonArray();
		for (FlexPartOfSpeechUpdate update : batch.getPartOfSpeechUpdates()) {
			partsOfSpeech.add(object("sense", update.getSenseId(), "partOfSpeech", update.getPartOfSpeech()));
		}
		result.add("partOfSpeechUpdates", partsOfSpeech);

		JsonArray morphTypes = new JsonArray();
		for (FlexMorphTypeUpdate update : batch.getMorphTypeUpdates()) {
			morphTypes.add(object("entry", update.getEntryId(), "morphType", update.getMorphType()));
		}
		result.add("morphTypeUpdates", morphTypes);

		JsonArray senses = new JsonArray();
		for (FlexSenseCreation creation : batch.getSenseCreations()) {
			senses.add(object("entry", creation.getEntryId(), "sense", creation.getSenseId()));
		}
		result.add("senseCreations", senses);

		JsonArray senseLists = new JsonArray();
		for (FlexSenseListChange change : batch.getSenseListChanges()) {
			JsonObject item = object("entry", change.getEntryId());
			item.add("senses", list(change.getSenseIds()));
			senseLists.add(item);
		}
		result.add("senseListChanges", senseLists);

		JsonArray entries = new JsonArray();
		for (FlexEntryCreation creation : batch.getEntryCreations()) {
			JsonObject item = object("entry", creation.getEntryId(),
					"lexemeFormId", creation.getLexemeFormId(),
					"morphType", creation.getMorphType());
			item.add("lexemeForms", map(creation.getLexemeForms()));
			entries.add(item);
		}
		result.add("entryCreations", entries);
		// Entry deletions are stored as a bare array of identifiers rather than as objects.
		result.add("entryDeletions", list(batch.getEntryDeletions()));

		JsonArray reversals = new JsonArray();
		for (FlexReversalChange change : batch.getReversalChanges()) {
			reversals.add(object("sense", change.getSenseId(), "ws", change.getWritingSystem(),
					"value", change.getValue()));
		}
		result.add("reversalChanges", reversals);

		JsonArray crossReferences = new JsonArray();
		for (FlexCrossReferenceChange change : batch.getCrossReferenceChanges()) {
			JsonObject item = object("source", change.getSourceId(), "type", change.getType(),
					"target", change.getTargetId());
			item.addProperty("added", change.isAdded());
			crossReferences.add(item);
		}
		result.add("crossReferenceChanges", crossReferences);

		JsonArray entryLinks = new JsonArray();
		for (FlexEntryLinkChange change : batch.getEntryLinkChanges()) {
			JsonObject item = object("entry", change.getEntryId());
			JsonArray components = new JsonArray();
			for (FlexEntryLinkChange.Component component : change.getComponents()) {
				JsonObject componentItem = object("target", component.getTargetId());
				componentItem.addProperty("complexForm", component.isComplexForm());
				componentItem.add("types", list(component.getTypes()));
				components.add(componentItem);
			}
			item.add("components", components);
			entryLinks.add(item);
		}
		result.add("entryLinkChanges", entryLinks);
		return result;
	}

	/**
	 * Sections missing from the object load as empty lists, and missing or null text members load
	 * as empty strings. The timestamp, the boolean flags and the nested examples and components
	 * arrays are required and throw when absent.
	 */
	static FlexEditBatch fromJson(JsonObject json) {
		FlexEditBatch result = new FlexEditBatch()
				.setTimestamp(Instant.parse(json.get("timestamp").getAsString()));
		for (JsonObject item : objects(json, "textUpdates")) {
			result.addTextUpdate(new FlexTextUpdate(text(item, "object"), text(item, "field"),
					text(item, "ws"), text(item, "text")));
		}
		for (JsonObject item : objects(json, "semanticDomainUpdates")) {
			result.addSemanticDomainUpdate(new FlexSemanticDomainUpdate(
					text(item, "sense"), text(item, "value"), item.get("assigned").getAsBoolean()));
		}
		for (JsonObject item : objects(json, "exampleChanges")) {
			List<LiftExampleChange.Example> examples = new ArrayList<>();
			for (JsonElement element : item.getAsJsonArray("examples")) {
				JsonObject example = element.getAsJsonObject();
				examples.add(new LiftExampleChange.Example(text(example, "guid"),
						map(example, "forms"), map(example, "translations"),
						example.get("isNew").getAsBoolean(), text(example, "translationGuid")));
			}
			result.addExampleChange(new LiftExampleChange(text(item, "sense"), examples));
		}
		for (JsonObject item : objects(json, "noteRemovals")) {
			result.addNoteRemoval(new FlexNoteRemoval(text(item, "object"), text(item, "field")));
		}
		for (JsonObject item : objects(json, "partOfSpeechUpdates")) {
			result.addPartOfSpeechUpdate(new FlexPartOfSpeechUpdate(
					text(item, "sense"), text(item, "partOfSpeech")));
		}
		for (JsonObject item : objects(json, "morphTypeUpdates")) {
			result.addMorphTypeUpdate(new FlexMorphTypeUpdate(
					text(item, "entry"), text(item, "morphType")));
		}
		for (JsonObject item : objects(json, "senseCreations")) {
			result.addSenseCreation(new FlexSenseCreation(text(item, "entry"), text(item, "sense")));
		}
		for (JsonObject item : objects(json, "senseListChanges")) {
			result.addSenseListChange(new FlexSenseListChange(text(item, "entry"), strings(item, "senses")));
		}
		for (JsonObject item : objects(json, "entryCreations")) {
			result.addEntryCreation(new FlexEntryCreation(text(item, "entry"), text(item, "lexemeFormId"),
					map(item, "lexemeForms"), text(item, "morphType")));
		}
		strings(json, "entryDeletions").forEach(result::addEntryDeletion);
		for (JsonObject item : objects(json, "reversalChanges")) {
			result.addReversalChange(new FlexReversalChange(text(item, "sense"),
					text(item, "ws"), text(item, "value")));
		}
		for (JsonObject item : objects(json, "crossReferenceChanges")) {
			result.addCrossReferenceChange(new FlexCrossReferenceChange(text(item, "source"),
					text(item, "type"), text(item, "target"), item.get("added").getAsBoolean()));
		}
		for (JsonObject item : objects(json, "entryLinkChanges")) {
			List<FlexEntryLinkChange.Component> components = new ArrayList<>();
			for (JsonElement element : item.getAsJsonArray("components")) {
				JsonObject component = element.getAsJsonObject();
				components.add(new FlexEntryLinkChange.Component(text(component, "target"),
						component.get("complexForm").getAsBoolean(), strings(component, "types")));
			}
			result.addEntryLinkChange(new FlexEntryLinkChange(text(item, "entry"), components));
		}
		return result;
	}

	/**
	 * Takes alternating names and values; a trailing name without a value is ignored because the
	 * loop needs index + 1 within bounds.
	 */
	private static JsonObject object(String... namesAndValues) {
		JsonObject result = new JsonObject();
		for (int index = 0; index + 1 < namesAndValues.length; index += 2) {
			result.addProperty(namesAndValues[index], namesAndValues[index + 1]);
		}
		return result;
	}

	/**
	 * This overload writes a string map; the overload taking a JsonObject reads it back into a
	 * LinkedHashMap, so member order survives a round trip.
	 */
	private static JsonObject map(Map<String, String> values) {
		JsonObject result = new JsonObject();
		values.forEach(result::addProperty);
		return result;
	}

	private static JsonArray list(List<String> values) {
		JsonArray result = new JsonArray();
		values.forEach(result::add);
		return result;
	}

	private static List<JsonObject> objects(JsonObject json, String name) {
		List<JsonObject> result = new ArrayList<>();
		if (json.has(name)) {
			for (JsonElement element : json.getAsJsonArray(name)) {
				result.add(element.getAsJsonObject());
			}
		}
		return result;
	}

	private static List<String> strings(JsonObject json, String name) {
		List<String> result = new ArrayList<>();
		if (json.has(name)) {
			for (JsonElement element : json.getAsJsonArray(name)) {
				result.add(element.getAsString());
			}
		}
		return result;
	}

	private static Map<String, String> map(JsonObject json, String name) {
		Map<String, String> result = new LinkedHashMap<>();
		if (json.has(name)) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject(name).entrySet()) {
				result.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		return result;
	}

	/**
	 * A missing member and a JSON null both yield an empty string, so a null value written by
	 * toJson reads back as empty rather than null.
	 */
	private static String text(JsonObject json, String name) {
		JsonElement element = json.get(name);
		return element != null && !element.isJsonNull() ? element.getAsString() : "";
	}
}
