/*
 * Starts the SDK tools launcher found under a given Android SDK folder on a background thread, so
 * the calling window is not blocked. The BuildEnvironment supplies the tools folder path. A
 * missing SDK folder or launcher is reported to the user with a warning dialog over the given
 * window.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.settings.BuildEnvironment;

public class SdkManager {
	
	public SdkManager() {
	}
	
	public static void launch(final Window window, final BuildEnvironment build, final String sdkDir) {
		// Each call creates its own single-thread executor, which runs both the checks and the
		// process start.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				if (!FileUtils.directoryExists(sdkDir)) {
					JOptionPane.showMessageDialog(window, "<html>Please specify the Android SDK location in Settings before launching SDK Manager.</html>", "App Builder", JOptionPane.WARNING_MESSAGE);
				} else {
					String toolsDir = build.getAndroidSdkToolsDir(sdkDir);
					// Windows looks for android.bat, and other platforms look for android.
					String fileToRun = OsUtils.isWindows() ? "android.bat" : "android";
					String filename = FileUtils.fileSep(toolsDir, fileToRun);
					if (FileUtils.fileExists(filename)) {
						List<String> command = new ArrayList<>();
						command.add(filename);
						ProcessBuilder builder = new ProcessBuilder(command);
						try {
							// The process is started and not waited on; a start failure is only
							// printed.
							builder.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						JOptionPane.showMessageDialog(window, "<html>'" + fileToRun + "' not found in the SDK tools folder.</html>", "App Builder", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
	}
}
