/*
 * Runs the builder without a window. run creates settings and a core, registers this object as the
 * core's callback, and then hands the parsed arguments to the inherited run method.
 */
package org.renvaren.app.builder.scripture;

import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderCommandLine;
import org.renvaren.app.builder.scripture.settings.SabSettings;

/***
 * Command line version of the ScriptureAppBuilder.
 * 
 */
public class ScriptureAppBuilderCommandLine extends CommonReaderAppBuilderCommandLine {

	public ScriptureAppBuilderCommandLine(ScriptureAppBuilderCore core) {
		super(core);
	}

	private static ScriptureAppBuilderCommandLine createAppBuilder() {
		SabSettings settings = new SabSettings();
		ScriptureAppBuilderCore core = new ScriptureAppBuilderCore(settings, false);
		ScriptureAppBuilderCommandLine cmdline = new ScriptureAppBuilderCommandLine(core);
		// The core and the command-line object refer to each other, so the callback can only be
		// set once both exist and must be set before run is called.
		core.setCallBack(cmdline);
		return cmdline;
	}
	
	/**
	 * Run the command line AppBuilder with the given arguments.
	 */
	static void run(String[] args) {
		ScriptureAppBuilderCommandLine sab = createAppBuilder();
		sab.run(getParams(args));
	}

}
