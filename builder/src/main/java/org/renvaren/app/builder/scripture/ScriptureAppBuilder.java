/*
 * With no arguments, sets up the menu bar, installs the FlatLaf light theme and opens the program
 * window; with any arguments, runs the command-line builder instead.
 */
package org.renvaren.app.builder.scripture;

import com.formdev.flatlaf.FlatLightLaf;

import org.renvaren.app.builder.common.AppBuilderFrame;

/***
 * Scripture App Builder main class.
 */
public class ScriptureAppBuilder {

	public static void main(String[] args) {
		if (args.length == 0) {
			AppBuilderFrame.initScreenMenuBar();
			FlatLightLaf.install();
			ScriptureAppBuilderFrame.launchProgramWindow();
		} else
			ScriptureAppBuilderCommandLine.run(args);
	}
}
