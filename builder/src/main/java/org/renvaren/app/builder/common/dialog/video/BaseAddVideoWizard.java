/*
 * Provides the add-video wizard dialog. It creates the shared AddVideoInfo for the given app and
 * sizes itself. It then lets subclasses register pages through addPages and shows the first page.
 * Next advances through the pages until the final one, where the collected info becomes entries in
 * the app's video list and the dialog closes as successful.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.Video;

public class BaseAddVideoWizard extends BaseWizardDialog {

	// Panels
	protected static final String PANEL_VIDEO_TYPE = "Video-Type";
	protected static final String PANEL_VIDEO_FILES = "Video-Files";
	protected static final String PANEL_VIDEO_ONLINE_URL = "Video-Online-Url";

	private final AddVideoInfo mAddVideoInfo;
	private boolean mClosing = false;

	public BaseAddVideoWizard(Window window, AppDefinition app, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Add_Video_Wizard_Title"), settings);
		setSettings(settings);
		mAddVideoInfo = new AddVideoInfo();
		mAddVideoInfo.setAppDefinition(app);
		// Sets the offset to one past the app's current video count, for example 4 when the app
		// already holds 3 videos.
		mAddVideoInfo.getVideos().setStartIndexOffset(app.getVideos().size() + 1);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Converts dialog units to pixels for the current font but never goes below 650 by 400
		// pixels.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
		this.setSize(width, height);
		this.setLocationRelativeTo(window);
		// Pages are added only after the info and size are set, because each added page is updated
		// from the app definition held in that info.
		addPages();
		showFirstPage();
	}

	protected void addPages() {
	}

	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		page.update(getAppDefinition());
	}
	
	@Override
	protected void goNext() {
		if (isFinalPage()) {
			// The flag makes a second Finish press, for example a double click, do nothing, so the
			// videos are not added twice.
			if (!mClosing) {
				mClosing = true;
				addVideos();
				setSuccessful(true);
				setVisible(false);
			}
		} else {
			showNextPage();
		}
	}

	protected void addVideos() {
		switch (getInfo().getType()) {
		case MP4_FILES:
			// Copies the collected files into the app's list only when at least one was added.
			if (!getInfo().getVideos().isEmpty())
				getAppDefinition().getVideos().addAll(getInfo().getVideos());
			break;
		case ONLINE:
			// Creates one new entry in the app's list and sets its URL from the text saved by the
			// online page.
			Video video = getAppDefinition().getVideos().add();
			video.setOnlineVideoUrl(getInfo().getOnlineUrl());
			break;
		// Other types add nothing here; a subclass can override addVideos to handle them.
		default:
			break;
		}
	}

	@Override
	protected void cancel() {
		super.cancel();
	}

	public AppDefinition getAppDefinition() {
		return mAddVideoInfo.getAppDefinition();
	}

	protected AddVideoInfo getInfo() {
		return mAddVideoInfo;
	}
}
