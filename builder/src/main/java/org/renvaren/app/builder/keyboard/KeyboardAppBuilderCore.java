/*
 * Specialises the shared builder core for keyboard apps by supplying the keyboard definition,
 * writer, checker and default font. The main work is loading an app from its config file. loadApp
 * parses the file, derives an adaptive icon when none is defined, decrypts signing passwords,
 * loads messages and reads publishing files. It then restores files marked for deletion, upgrades
 * older configurations and, with a user interface, notifies the callback. Any I/O failure returns
 * null and skips every later step.
 */
package org.renvaren.app.builder.keyboard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.builder.keyboard.writer.KeyboardAppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.parser.config.ConfigParser;

public class KeyboardAppBuilderCore extends AppBuilderCore {
	public KeyboardAppBuilderCore(KabSettings settings, boolean hasUserInterface) {
		super(settings, hasUserInterface);
	}
	
	@Override
	public boolean hasiOSApp() {
		return true;
	}

	@Override
	protected AppDefinition createAppDefinition() {
		return new KeyboardAppDefinition();
	}

	@Override
	protected String getDefaultFontName() {
		return "DejaVu Sans Condensed";
	}

	@Override
	protected AppDefinition loadApp(String appDefFilename) {
		KeyboardAppDefinition app = new KeyboardAppDefinition();
		ConfigParser cfgParser = new ConfigParser();
		cfgParser.setApp(app);
		app.setFilename(appDefFilename);
		
		initAppInterfaceTranslations(app);
		
		InputStream is;
		try {
			is = new FileInputStream(appDefFilename);
			// A leading UTF-8 byte order mark is removed so the parser does not read it as part of
			// the first element.
			InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
			
			try {
				cfgParser.setInputStream(isWithoutBom);
				cfgParser.parse();
			} finally {
				// The underlying file stream is closed whether parsing succeeds or throws.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		if (!app.getConfig().getAdaptiveIcon().isDefined()) {
			// legacy default adaptive icon creation
			ImageManager imgMgr = new ImageManager(app);
			imgMgr.initAdaptiveAndroidIconFromLegacyIcon();
		}
		
		// The writer is built for the current app, but the loaded app is passed explicitly to the
		// next two calls. The cast holds because getAppWriter here always returns a
		// KeyboardAppWriter.
		KeyboardAppWriter writer = (KeyboardAppWriter) getAppWriter();
		writer.decryptSigningPasswords(app);
		writer.loadMessages(app);
		
		PublishFilesManager pm = new PublishFilesManager(app);
		pm.readAppPublishingFiles();

		FileManager.restoreFilesMarkedForDeletion(app.getDataDir());
		
		upgradeFromOlderConfigurations(app);
		
		// In command-line mode no callback is made.
		if (hasUserInterface()) // could be in command-line mode
			mCallback.onNewApp(app);
		
		// The flag is cleared last, so changes made while loading, such as icon derivation or
		// upgrades, do not leave the app marked as unsaved.
		app.setModified(false);
		return app;
	}

	public KeyboardAppDefinition getCurrentAppKeyboard() {
		return (KeyboardAppDefinition) getCurrentApp();
	}

	@Override
	protected AppWriter getAppWriter() {
		// A new writer is created on each call, bound to whatever app is current at that moment.
		return new KeyboardAppWriter(getCurrentAppKeyboard(), getSettings());
	}

	@Override
	protected AppChecker getAppChecker() {
		return new KabAppChecker(getSettings());
	}

	@Override
	protected void doBeforeSavingNewApp(AppDefinition app, ImageManager imgManager) {
	}
	
}
