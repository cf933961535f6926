/*
 * Reading builder core, which hands its settings and the user-interface flag straight to the
 * shared reader core.
 */
package org.renvaren.app.builder.reading;

import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderCore;
import org.renvaren.app.builder.reading.settings.RabSettings;

public class ReadingAppBuilderCore extends CommonReaderAppBuilderCore {

	public ReadingAppBuilderCore(RabSettings settings, boolean hasUserInterface) {
		super(settings, hasUserInterface);
	}
}
