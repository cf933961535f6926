package org.renvaren.app.builder.common.publish;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.lib.common.config.ScriptureEarthRecord;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Asks the ScriptureEarth API for its language records (JSON:API "data" records). The address of
 * the API can be changed with the system property "scriptureearth.api.url".
 */
public class ScriptureEarthEndpoint {

	/**
	 * Read on every call, so a change to the property affects the next request.
	 */
	public static String getApiUrl() {
		return System.getProperty("scriptureearth.api.url", "https://www.scriptureearth.org/api");
	}

	/**
	 * The records of the languages with this ISO 639-3 code; empty when none is found or the
	 * request fails.
	 */
	public ScriptureEarthRecords searchByIsoCode(String isoCode) {
		// The code is URL-encoded here; request sends its query as given, so other callers must
		// encode it themselves.
		return request("iso=" + URLEncoder.encode(isoCode, StandardCharsets.UTF_8));
	}

	/**
	 * The records answering a query such as "idx=123" or "iso=abc"; empty on failure.
	 */
	public ScriptureEarthRecords request(String query) {
		ScriptureEarthRecords records = new ScriptureEarthRecords();
		String json = HttpUtils.downloadContent(getApiUrl() + "/languages?" + query, "application/vnd.api+json");
		// A failed or empty download gives the empty record set.
		if (StringUtils.isBlank(json)) {
			return records;
		}
		try {
			JsonElement root = JsonParser.parseString(json);
			// "data" may be a list or a single record; a root that is not an object is taken as
			// the data itself.
			JsonElement data = root.isJsonObject() ? root.getAsJsonObject().get("data") : root;
			JsonArray array = new JsonArray();
			if (data != null && data.isJsonArray()) {
				array = data.getAsJsonArray();
			} else if (data != null && data.isJsonObject()) {
				array.add(data);
			}
			Gson gson = new Gson();
			for (JsonElement element : array) {
				if (element.isJsonObject()) {
					JsonObject obj = element.getAsJsonObject();
					// Fields missing from the JSON keep Java defaults, so a record with no id gets
					// 0.
					ScriptureEarthRecord record = gson.fromJson(obj, ScriptureEarthRecord.class);
					// Keyed by id text, so a later record with the same id replaces the earlier
					// one.
					records.put(Integer.toString(record.id), record);
				}
			}
		} catch (RuntimeException e) {
			// an answer that is not JSON:API gives no records
		}
		return records;
	}
}
