/*
 * Entry point: with no arguments it starts the graphical builder with the FlatLaf light look;
 * otherwise it passes every argument to the command-line runner.
 */
package org.renvaren.app.builder.keyboard;

import com.formdev.flatlaf.FlatLightLaf;

import org.renvaren.app.builder.common.AppBuilderFrame;

public class KeyboardAppBuilder {
	public static void main(String[] args) {
		if (args.length == 0) {
			// no arguments: launch the graphical interface
			AppBuilderFrame.initScreenMenuBar();
			FlatLightLaf.install();
			KeyboardAppBuilderFrame.launchDabWindow();
		} else {
			KeyboardAppBuilderCommandLine.run(args);
		}
	}
}
