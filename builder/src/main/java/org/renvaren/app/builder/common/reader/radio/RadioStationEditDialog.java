/*
 * Edits an existing radio station using the same name and image pages as the add wizard, shown
 * here as tabs with OK and Cancel. A RadioStationInfo wraps the library and the station itself,
 * marked as not new. The stored image file name is expanded to a full path in the radio images
 * data folder so the image tab can load it. confirm saves the name tab and then either copies a
 * newly chosen image or clears the station's image name.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class RadioStationEditDialog extends BaseDialog {

	private final RadioStationInfo mRadioInfo;
	private final JTabbedPane mTabs;
	private RadioStationNamePage mTabName;

	/**
	 * Dialog for editing radio station information
	 * @param window the parent window
	 * @param library the AppLibrary
	 * @param settings the Settings object
	 * @param radioStation the radio station to edit
	 */
	public RadioStationEditDialog(Window window, AppLibrary library, Settings settings, RadioStation radioStation) {
		super(window, getDialogTitle());
		setSettings(settings);
		mRadioInfo = new RadioStationInfo();
		mRadioInfo.setLibrary(library);
		mRadioInfo.setRadioStation(radioStation);
		mRadioInfo.setImageFilename(getFullImageFilename(radioStation.getImageFilename()));
		mRadioInfo.setNew(false);

		// The minimum size is 600 by 400 pixels on Windows and 700 by 400 elsewhere; 380 by 300
		// dialog units win when they convert to more.
		Dimension min = OsUtils.isWindows() ? new Dimension(600, 400) : new Dimension(700, 400);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);
		
		mTabs = new JTabbedPane();
		buildTabs();
		mainPanel.add(mTabs, BorderLayout.CENTER);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}

	private String getFullImageFilename(String imageFilename) {
		String imagesDir = mRadioInfo.getRadioImagesDataFolder();
		return FileUtils.fileSep(imagesDir, imageFilename);
	}

	private void buildTabs() {
		mTabName = new RadioStationNamePage(getSettings(), mRadioInfo);
		mTabs.addTab(getString("Radio_Station_Tab_Name"), mTabName);
		// initialise is called on each tab right after it is built, so the tab shows the station's
		// current values, such as the existing image.
		mTabName.initialise();
		
		RadioStationImagePage tabImage = new RadioStationImagePage(getSettings(), mRadioInfo);
		mTabs.addTab(getString("Radio_Station_Tab_Image"), tabImage);
		tabImage.initialise();
	}
	
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Radio_Station_Dialog_Edit");
	}

    @Override
    protected void confirm() {
    	mSuccess = true;
    	RadioStation radioStation = mRadioInfo.getRadioStation();
		mTabName.save();
		// A blank image name clears the station's image. A non-blank one is copied only when the
		// image tab recorded a new selection, so an unchanged image is not copied again.
		if (StringUtils.isNotBlank(mRadioInfo.getImageFilename())) {
			if (mRadioInfo.isImageChanged()) {
				mRadioInfo.copyImageToRadioImagesDataFolder();
			}
		} else {
			radioStation.setImageFilename(null);
		}
		setVisible(false);
	}
}
