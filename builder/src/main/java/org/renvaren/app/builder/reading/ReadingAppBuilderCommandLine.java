/*
 * Runs the builder without a window: it creates settings, a core told there is no user interface,
 * and this command-line object, then registers the object as the core's callback before running
 * the parsed arguments.
 */
package org.renvaren.app.builder.reading;

import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderCommandLine;
import org.renvaren.app.builder.reading.settings.RabSettings;

public class ReadingAppBuilderCommandLine extends CommonReaderAppBuilderCommandLine {

	public ReadingAppBuilderCommandLine(ReadingAppBuilderCore core) {
		super(core);
	}
	
	private static ReadingAppBuilderCommandLine createAppBuilder() {
		RabSettings settings = new RabSettings();
		ReadingAppBuilderCore core = new ReadingAppBuilderCore(settings, false);
		ReadingAppBuilderCommandLine cmdLine = new ReadingAppBuilderCommandLine(core);
		// The core and this object refer to each other, so the callback can only be set once both
		// exist.
		core.setCallBack(cmdLine);
		return cmdLine;
	}

	static void run(String[] args) {
		ReadingAppBuilderCommandLine rab = ReadingAppBuilderCommandLine.createAppBuilder();
		rab.run(getParams(args));
	}
}
