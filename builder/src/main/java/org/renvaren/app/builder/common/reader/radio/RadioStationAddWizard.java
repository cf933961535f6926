/*
 * Collects a new radio station across three pages (name, image, contents menu) and commits it to
 * the library on the final step. All pages share one RadioStationInfo, created here with a fresh
 * station and an unused id, and write their choices into it; nothing reaches the library until
 * goNext runs on the final page. Then the station is added and its image copied. If the contents
 * page chose a screen, a contents menu item linking to the station is also created and placed on
 * that screen.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class RadioStationAddWizard extends BaseWizardDialog implements WizardPageChangeListener {
	
	private static final String PANEL_NAME = "Name";
	private static final String PANEL_IMAGE = "Image";
	private static final String PANEL_CONTENTS = "Contents";

	private final AppLibrary mLibrary;
	private final RadioStationInfo mRadioInfo;

	/**
	 * Wizard for adding a radio station
	 * @param window the parent window
	 * @param settings the Settings object
	 * @param library the AppLibrary
	 */
	public RadioStationAddWizard(Window window, Settings settings, AppLibrary library) {
		super(window, getDialogTitle(), settings);
		mLibrary = library;
		mRadioInfo = new RadioStationInfo();
		mRadioInfo.setLibrary(library);
		// The candidate number starts at the station count plus one and is padded by
		// padWithInitialZeros to 3 after an R prefix; with 4 stations, 5 is tried first, and if
		// that id exists the loop moves to 6, and so on, until getFromId finds no match.
		int i = mRadioInfo.getLibrary().getRadioStations().size() + 1;
		String id = "R" + StringUtils.padWithInitialZeros(i, 3);
		while (mRadioInfo.getLibrary().getRadioStations().getFromId(id) != null) {
			i++;
			id = "R" + StringUtils.padWithInitialZeros(i, 3);
		}
		mRadioInfo.setRadioStation(new RadioStation(id));
		mRadioInfo.setNew(true);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is at least 600 by 400 pixels, and larger when 320 by 280 dialog units convert
		// to more.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(280, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Radio_Station_Dialog_Add");
	}

	protected void addPages() {
		RadioStationNamePage pageName = new RadioStationNamePage(getSettings(), mRadioInfo);
		addPage(pageName, PANEL_NAME);
		RadioStationImagePage pageImage = new RadioStationImagePage(getSettings(), mRadioInfo);
		addPage(pageImage, PANEL_IMAGE);
		RadioStationContentsMenuPage pageContents = new RadioStationContentsMenuPage(getSettings(), mRadioInfo);
		addPage(pageContents, PANEL_CONTENTS);
	}
	
	@Override	
    protected void goNext() {
    	if (isFinalPage()) {
    		// The station is added before success is flagged and the dialog hidden, so the caller
    		// sees a complete library whenever isSuccessful is true.
    		addRadioStation();
			setSuccessful(true);
			setVisible(false);
    	} else {
    		showNextPage();
    	}
    }

	private void addRadioStation() {
		RadioStation radioStation = mRadioInfo.getRadioStation();
		getLibrary().getRadioStations().add(radioStation);		
		mRadioInfo.copyImageToRadioImagesDataFolder();

		// A contents screen is set only when the contents page's checkbox was ticked. The new item
		// takes the station's name as its default title, links by station id, and uses the image
		// file name without its path.
		if (mRadioInfo.getContentsScreen() != null) {
			ContentsItem item = new ContentsItem("");
			item.getTitle().addOrModify(Translations.DEFAULT, mRadioInfo.getRadioStation().getName());
			item.setLinkLocation(LinkLocation.RADIO);
			item.setLinkTarget(mRadioInfo.getRadioStation().getId());
			item.setImageFilename(FileUtils.filenameWithoutPath(mRadioInfo.getImageFilename()));
			mRadioInfo.copyImageToContentsImagesDataFolder();
			getLibrary().getContents().getItems().add(item);
			mRadioInfo.getContentsScreen().addItemIfNotAlready(item);
		}
		getLibrary().setModified();
	}
	
	/**
	 * @return the library
	 */
	private AppLibrary getLibrary() {
		return mLibrary;
	}
}
