/*
 * Extends the base Play Data Safety answers for apps with the "user-accounts" feature on, marking
 * user-generated content as collected but not shared, optional for the user, and used for app
 * functionality and account management. Without that feature the base answers are left as built.
 */
package org.renvaren.app.builder.scripture;

import org.renvaren.app.builder.common.publish.DataSafetyItems;
import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class SabDataSafetyManager extends DataSafetyManager {
	
	public SabDataSafetyManager(Settings settings) {
		super(settings);
	}

	@Override
	public void buildDataSafetyForApp(AppDefinition app) {
		// The base items must be built first so that the responses below are set on the items it
		// prepared.
		super.buildDataSafetyForApp(app);
		DataSafetyItems dsItems = getDataSafetyItems();

		boolean hasUserAccounts = app.getAppConfig().getFeatures().getBooleanValue("user-accounts");

		if (hasUserAccounts) {
			// User account information usage.

			// Type - User-generated content.
			dsItems.setResponseValue("PSL_DATA_TYPES_APP_ACTIVITY", "PSL_USER_GENERATED_CONTENT", "true");
			// Question keys join their parts with ":", e.g.
			// "PSL_DATA_USAGE_RESPONSES:PSL_USER_GENERATED_CONTENT:PSL_DATA_USAGE_COLLECTION_AND_SHARING".
			dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES" + ":"
							+ "PSL_USER_GENERATED_CONTENT" + ":" + "PSL_DATA_USAGE_COLLECTION_AND_SHARING",
					"PSL_DATA_USAGE_ONLY_COLLECTED", "true");
			dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES" + ":"
							+ "PSL_USER_GENERATED_CONTENT" + ":" + "PSL_DATA_USAGE_EPHEMERAL",
					"", "false");
			dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES" + ":"
							+ "PSL_USER_GENERATED_CONTENT" + ":" + "DATA_USAGE_USER_CONTROL",
					"PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
			// The same purpose question is answered twice with different answer keys, so two
			// purposes are marked true.
			dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES" + ":"
							+ "PSL_USER_GENERATED_CONTENT" + ":" + "DATA_USAGE_COLLECTION_PURPOSE",
					"PSL_APP_FUNCTIONALITY", "true");
			dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES" + ":"
							+ "PSL_USER_GENERATED_CONTENT" + ":" + "DATA_USAGE_COLLECTION_PURPOSE",
					"PSL_ACCOUNT_MANAGEMENT", "true");
		}
	}
}
