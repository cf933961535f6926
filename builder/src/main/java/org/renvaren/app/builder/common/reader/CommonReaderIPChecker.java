package org.renvaren.app.builder.common.reader;

import org.renvaren.app.builder.common.IPChecker;
import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * This class examines an app to determine whether proper licensing exists for the included content.
 *
 */
public class CommonReaderIPChecker extends IPChecker {

	public CommonReaderIPChecker(AppDefinition appDefinition, Settings settings) {
		super(appDefinition, settings);
	}

	/**
	 * This always returns null, so no licensed text is reported for any collection.
	 */
	public IPCheckerInfo findLicensedText(BookCollection bookCollection) {
		return null;
	}

}
