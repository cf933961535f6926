/*
 * Reads a users JSON document into a Users collection sorted by date added, and turns that
 * collection into CSV lines. The CSV columns follow the user detail fields of the security
 * configuration, so the app definition given to the constructor decides the layout.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;

public class UsersJsonParser extends JsonParser {
	private AppDefinition mApp;

	public UsersJsonParser(AppDefinition app) {
		mApp = app;
	}

	/**
	 * Each value under the users key must be an object, and its key-value pairs become one user. A
	 * document without a users key returns an empty collection.
	 */
	public Users parseUsers(String json) {
		Users users = new Users();

		final JsonObject obj = parse(json);
		JsonObject usersObj = obj.getValueAsObject("users");
		if (usersObj != null) {
			Map<String, Object> pairs = usersObj.getKeyValuePairs();
			for (Map.Entry<String, Object> el : pairs.entrySet()) {
				JsonObject userObj = (JsonObject) el.getValue();
				users.add(userObj.getKeyValuePairs());
			}
			users.sortByDateAdded();
		}
		return users;
	}

	/**
	 * @param json
	 * @return the JSON file converted to a CSV file
	 */
	public List<String> jsonToCsv(String json) {
		final Security security = mApp.getAppConfig().getSecurity();
		Users users = parseUsers(json);

		List<String> lines = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (User user : users) {
			sb.setLength(0);
			// A record without a readable date gets an empty date column.
			sb.append(user.hasDateAdded() ? user.getDateAsString() : "").append(",");
			String adminId = user.getAddedByAdminId();
			if (adminId == null) {
				adminId = "";	// added by user themselves
			}
			sb.append(adminId).append(",");
			// One column per configured field, in configuration order, each followed by a comma,
			// so every line ends with a comma.
			for (UserDetailField udf : security.getUserDetails()) {
				String value = user.getDetails().getDetailValue(udf.getFieldCode());
				sb.append(escapeCsv(value)).append(",");
			}
			lines.add(sb.toString());
		}

		return lines;
	}

	/**
	 * Quotes only values that contain a comma, quote or line break, and doubles any inner quotes:
	 * say "hi", ok becomes "say ""hi"", ok".
	 */
	private static String escapeCsv(String value) {
		if (value == null || !(value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
