/*
 * Lets the user pick an icon from a gallery table in a NewAppIconPanel and, by default, applies it
 * to the app definition that was passed in. The dialog and the panel share one ImageManager bound
 * to that app. confirm records the panel's selection and, when applying is on, replaces the app's
 * Android icons with it. mSelectedImageFilename stays empty until confirm runs, so the getters are
 * meant for use after the dialog closes.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.panel.NewAppIconPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringManager;

public class ChooseIconFromGalleryDialog extends BaseDialog {
	
	/**
	 * This AppDefinition gets changed, so don't pass one to the constructor that
	 * you don't want to change.
	 */
	private final AppDefinition mApp;
	private final NewAppIconPanel mIconPanel;
	private final ImageManager mImgManager;
	/**
	 * When this is false, confirm only records the filename and leaves the app untouched. The
	 * three-argument constructor passes true.
	 */
	private final boolean mApplySelectedIcon;
	private String mSelectedImageFilename = "";
	
	public ChooseIconFromGalleryDialog(Window window, AppDefinition app, Settings settings) {
		this(window, app, settings, true);
	}

	public ChooseIconFromGalleryDialog(Window window, AppDefinition app, Settings settings, boolean applySelectedIcon) {
		super(window, getDialogTitle());
		setSettings(settings);
		
		mApp = app;
		mImgManager = new ImageManager(app);
		mApplySelectedIcon = applySelectedIcon;
		
		Dimension min = new Dimension(450, 300);
		DefaultUnitConverter unitConveter = DefaultUnitConverter.getInstance();
		// The size comes from dialog units but is never smaller than 450 by 300 pixels. For
		// example, if 280 vertical units convert to 260 pixels, the height used is 300.
		int height = Math.max(min.height, unitConveter.dialogUnitYAsPixel(280, this));
		int width = Math.max(min.width, unitConveter.dialogUnitXAsPixel(400, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		// The panel gets the same mImgManager, so icons that addSelectedIconToApp queues are the
		// ones processQueuedIcons handles in confirm.
		mIconPanel = new NewAppIconPanel(getSettings(), mApp, mImgManager, false);
		mainPanel.add(mIconPanel, BorderLayout.CENTER);

		mIconPanel.updateTable();

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}
	
	public String getSelectedImageFilename() {
		return mSelectedImageFilename;
	}
	
	public ImageManager.GalleryAdaptiveIconInfo getSelectedGalleryAdaptiveIconInfo() {
		// The gallery info is looked up by the path that FileUtils.filePath derives from the
		// confirmed filename, which is the empty string before confirm.
		return mImgManager.getGalleryAdaptiveIconInfo(FileUtils.filePath(mSelectedImageFilename));
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Images_Choose_From_Icon_Gallery_Dialog_Title");
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		mSelectedImageFilename = mIconPanel.getSelectedImageFilename();
		if (mApplySelectedIcon) {
			// The existing Android icons are cleared first so the chosen icon replaces the set
			// instead of joining it. Clearing is skipped when no icon set exists.
			Images images = mApp.getAppConfig().getAndroidIcons();
			if (images != null) {
				images.clear();
			}
			mIconPanel.addSelectedIconToApp();
			// This step must run after addSelectedIconToApp, which queues the icon that is
			// processed here.
			mImgManager.processQueuedIcons();
			// An adaptive icon is derived from the legacy icon only when the app has none, so an
			// existing adaptive icon is kept.
			if (!mApp.getAppConfig().getAdaptiveIcon().isDefined()) {
				mImgManager.initAdaptiveAndroidIconFromLegacyIcon();
			}
		}
		setVisible(false);
	}
}
