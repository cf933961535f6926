/*
 * Starts the builder: with no arguments it sets up the screen menu bar, installs the FlatLaf light
 * look and opens the window; otherwise it runs the command line.
 */
package org.renvaren.app.builder.reading;

import com.formdev.flatlaf.FlatLightLaf;

import org.renvaren.app.builder.common.AppBuilderFrame;

public class ReadingAppBuilder {
	
	public static void main(String[] args) {
		if (args.length == 0) {
			AppBuilderFrame.initScreenMenuBar();
			FlatLightLaf.install();	
			ReadingAppBuilderFrame.launchProgramWindow();
		} else
			ReadingAppBuilderCommandLine.run(args);
	}
}
