package org.renvaren.app.builder.reading.settings;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.video.BaseAddVideoWizard;
import org.renvaren.app.builder.common.dialog.video.VideoDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderObjectBuilder;
import org.renvaren.app.builder.common.reader.video.AddVideoWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.video.Video;

/**
 * This class provides access to the various factory methods for reading app objects that are
 * common to the Reading App Builder.
 *
 */
public class RabObjectBuilder extends CommonReaderObjectBuilder {
	/**
	 * Reading apps reuse the common reader add-video wizard, so this override only picks that
	 * wizard for the Reading App Builder.
	 */
	@Override
	public BaseAddVideoWizard buildAddVideoWizard(Window parentWindow, AppDefinition appDef,
			Settings settings) {
		return new AddVideoWizard(parentWindow, appDef, settings);
	}

	/**
	 * Returns the shared video dialog; nothing about it is specific to reading apps.
	 */
	@Override
	public VideoDialog buildVideoDialog(Window parentWindow, AppDefinition appDef, Settings settings,
			Video video) {
		return new VideoDialog(parentWindow, appDef, settings, video);
	}
}
