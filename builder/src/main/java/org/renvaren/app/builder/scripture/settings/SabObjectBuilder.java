/*
 * Supplies the scripture-specific dialogs, wizards and helpers that the common reader builder
 * framework asks for. Each override builds a new instance on every call from the window, app and
 * settings it is given. SabSettings creates one of these and hands it out as its object builder,
 * so code written against the base builder type receives these subclasses. Only the image dialog
 * chooses between types by its input.
 */
package org.renvaren.app.builder.scripture.settings;

import java.awt.Window;

import org.renvaren.app.builder.common.IPChecker;
import org.renvaren.app.builder.common.dialog.AudioSourceDialog;
import org.renvaren.app.builder.common.dialog.ImageDialog;
import org.renvaren.app.builder.common.dialog.video.BaseAddVideoWizard;
import org.renvaren.app.builder.common.dialog.video.VideoDialog;
import org.renvaren.app.builder.common.images.BaseImagePlacementWizard;
import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.reader.dialog.images.ImagePlacementDialog;
import org.renvaren.app.builder.common.reader.dialog.images.ImagePlacementWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderObjectBuilder;
import org.renvaren.app.builder.common.reader.video.AddVideoWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.scripture.SabDataSafetyManager;
import org.renvaren.app.builder.scripture.SabIPChecker;
import org.renvaren.app.builder.scripture.dialog.SabVideoDialog;
import org.renvaren.app.builder.scripture.dialog.ScriptureAudioSourceDialog;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class SabObjectBuilder extends CommonReaderObjectBuilder {

	/**
	 * Declares no fields of its own, so one instance can serve every request.
	 */
	public SabObjectBuilder() {
		
	}
	
	@Override
	public BaseAddVideoWizard buildAddVideoWizard(Window screen, AppDefinition app, Settings settings) {
		return new AddVideoWizard(screen, app, settings);
	}

	@Override
	public AudioSourceDialog buildFileSourceDialog(Window parent, AppDefinition app, AudioSource source, Settings settings) {
		return new ScriptureAudioSourceDialog(parent, app, source, settings);
	}

	@Override
	public ImageDialog buildImageDialog(Window screen, AppDefinition app, Settings settings, Image image, String imageFilename, String imageType) {
		Images illustrations = app.getAppConfig().getIllustrations();
		if (illustrations.contains(image)) {
			return new ImagePlacementDialog(screen, app, settings, image, imageFilename);
		} else {
			return super.buildImageDialog(screen, app, settings, image, imageFilename, imageType);
		}
	}

	@Override
	public BaseImagePlacementWizard buildImagePlacementWizard(Window screen, AppDefinition app, Settings settings) {
		return new ImagePlacementWizard(screen, (AppLibrary)app, settings);
	}

	@Override
	public VideoDialog buildVideoDialog(Window screen, AppDefinition app, Settings settings, Video video) {
		return new SabVideoDialog(screen, app, settings, video);
	}

	@Override
	public IPChecker createIPChecker(AppDefinition app, Settings settings) {
		return new SabIPChecker(app, settings);
	}

	@Override
	public DataSafetyManager createDataSafetyManager(Settings settings) {
		return new SabDataSafetyManager(settings);
	}

}
