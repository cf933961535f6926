/*
 * Adds audio tabs to a tabbed settings editor (files, toolbar, settings, synchronization, optional
 * clips, download manager and optional storage location) and keeps their controls in step with the
 * library's config and Features. Changes made by the user reach the config through listeners that
 * call saveAudioFeatures or saveAudioToolbarFeatures. Each of these rewrites a whole group of
 * values from the current control states. update() works the other way, loading config values into
 * the controls while mPauseListeners is set so that those loads are not written straight back. The
 * tab building in addTabsAfter must have run before update, onSimpleViewChanged or any save,
 * because those dereference the controls it creates.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.StorageLocationComboBox;
import org.renvaren.app.builder.common.panel.AudioClipsPanel;
import org.renvaren.app.builder.common.panel.BaseAudioPanel;
import org.renvaren.app.builder.common.reader.components.PlayPauseButtonSizeComboBox;
import org.renvaren.app.builder.common.reader.components.PlayPauseButtonStyleComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * The general audio save covers the settings, synchronization and download tabs, and the toolbar
 * save covers the toolbar tab. Only the download-related fields and the SAB-only checkbox are
 * null-checked before use.
 */
public class AudioPanel extends BaseAudioPanel {
	/**
	 * Created in addTabsAfter, so update, setBookChangeListener and updateTimingFile check it for
	 * null before forwarding to it.
	 */
	private AudioFilesPanel mAudioFilesPanel;
	/**
	 * Built once and kept even while its tab is hidden, so toggling simple view can insert the
	 * same instance again.
	 */
	private AudioClipsPanel mAudioClipsPanel;

	// Other components:
	private JPanel mTabDownloadLocation;
	/**
	 * The pane passed to addTabsAfter, kept so the optional tabs can be added or removed later
	 * when simple view changes.
	 */
	private JTabbedPane mTabs;

	/**
	 * Held here and passed on to the files panel, both when set and on every update().
	 */
	private BookChangeListener mBookChangeListener;

	// Components:
	private JTextField txtPhraseEndChars;

	private JCheckBox chkAudioNoMediaFile;
	private JCheckBox chkPauseOnPhoneCall;
	private JCheckBox chkHighlightPhrase;
	private JCheckBox chkGotoNextChapter;
	private JCheckBox chkGotoNextBook;
	private JCheckBox chkAudioSearchAll;
	private JCheckBox chkAudioStartup;
	private JCheckBox chkAudioAllowOnOff;
	/**
	 * Item order defines the mapping used by getAccessMethodFromCombo and updateAudioFeatures:
	 * index 0 is download and index 1 is stream.
	 */
	private JComboBox<String> cbxAccessMethod;
	private PlayPauseButtonSizeComboBox cbxPlayButtonSize;
	private PlayPauseButtonStyleComboBox cbxPlayButtonStyle;
	private JCheckBox chkAudioRepeatModeButton;
	private JCheckBox chkAudioRepeatModeHint;
	private JCheckBox chkAudioSleepTimerButton;
	/**
	 * Created only when getSettings().isSab() is true and null otherwise, so both the save and
	 * load paths test it first.
	 */
	private JCheckBox chkAudioRepeatSelectionButton;
	/**
	 * Preview whose image file is chosen from the selected button size and style.
	 * updateAudioToolbarImage refreshes it.
	 */
	private ImagePanel mAudioToolbarImage;
	private JCheckBox chkDownloadManager;

	// Working variables:
	private boolean mPauseListeners = false;

	private StorageLocationComboBox cbxStorageLocationMp3;
	/**
	 * Hidden by updateAudioFeatures unless the library reports external WebM audio files. Its info
	 * label is shown only while the WebM location is MEDIA_STORE.
	 */
	private StorageLocationComboBox cbxStorageLocationWebM;
	private JLabel lblStorageInfoWebM;
	private JLabel lblStorageLocationWebM;

	// Constructors:

	public AudioPanel(Settings settings) {
		super(settings);
	}

	/**
	 * Adds the tabs in a fixed order. The two optional tabs go through updateOptionalTab so simple
	 * view can hide them.
	 */
	@Override
	protected void addTabsAfter(JTabbedPane tabs) {
		JPanel pnl;

		// Audio Files
		mTabs = tabs;
		mAudioFilesPanel = new AudioFilesPanel((CommonReaderSettings) getSettings());
		tabs.addTab(getString("Audio_Files"), mAudioFilesPanel);

		// Audio Toolbar
		pnl = buildAudioToolbarPanel();
		tabs.addTab(getString("Audio_Toolbar"), pnl);

		// Audio Settings
		pnl = buildAudioSettingsPanel();
		tabs.addTab(getString("Audio_Settings"), pnl);

		// Audio Synchronization
		pnl = buildAudioSyncPanel();
		tabs.addTab(getString("Audio_Synchronization"), pnl);

		// Custom Audio Clips (optional tab)
		mAudioClipsPanel = new AudioClipsPanel(getSettings());
		// At this point the download manager tab has not been added yet, so the clips tab normally
		// lands at the end, just before the download manager tab added next.
		updateAudioClipsTab();

		// Audio Downloads
		pnl = buildAudioDownloadsPanel();
		tabs.addTab(getString("Audio_Download_Manager"), pnl);

		// Audio Download Storage Locations (optional tab)
		mTabDownloadLocation = buildDownloadLocationTab();
		updateDownloadLocationTab();
	}

	/**
	 * Shows the clips tab only outside simple view and places it just before the download manager
	 * tab. If no tab with that title is found, the insert index falls back to the tab count, which
	 * means appending at the end.
	 */
	private void updateAudioClipsTab() {
		int insertIndex = getTabIndexWithTitle(mTabs, "Audio_Download_Manager");
		if (insertIndex < 0) {
			insertIndex = mTabs.getTabCount();
		}

		updateOptionalTab(mTabs, !isSimpleView(), "Audio_Clips", mAudioClipsPanel, insertIndex);
	}

	private void updateDownloadLocationTab() {
		// No insert index is given, so where this tab lands is left to updateOptionalTab.
		updateOptionalTab(mTabs, !isSimpleView(), "Audio_Download_Location", mTabDownloadLocation);
	}

	/**
	 * Re-evaluates both optional tabs whenever simple view is toggled. The other tabs are not
	 * affected.
	 */
	@Override
	protected void onSimpleViewChanged() {
		updateAudioClipsTab();
		updateDownloadLocationTab();
	}

	// Private methods:

	private JPanel buildAudioSettingsPanel() {
		JPanel panel = new JPanel();
		JLabel lbl;
		// Every control on this tab writes through saveAudioFeatures, which saves all general
		// audio values at once, not only the one that changed.
		ActionListener actionListener = e -> saveAudioFeatures();

		// Cell constraints below are "column, row, column span, row span". For example, "3, 4, 8,
		// 1" puts a checkbox at column 3 of the 15dlu row 4, spanning columns 3 to 10.
		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 20dlu, 20dlu, 20dlu, 20dlu, 100dlu, 6dlu, 20dlu:grow, 12dlu",
				"12dlu, 12dlu, 6dlu, 15dlu, 10dlu, 15dlu, 0dlu, 15dlu, 10dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 12dlu, pref, 6dlu, 20dlu, 20dlu");

		panel.setLayout(layout);

		lbl = buildBoldLabel(getString("Audio_Settings"));
		panel.add(lbl, "2, 2, 7, 1");

		chkHighlightPhrase = new JCheckBox(getString("Audio_Features_Highlight_Current_Phrase"));
		chkHighlightPhrase.addActionListener(actionListener);
		panel.add(chkHighlightPhrase, "3, 4, 8, 1");

		chkGotoNextChapter = new JCheckBox(getString("Audio_Features_Goto_Next_Chapter"));
		chkGotoNextChapter.addActionListener(actionListener);
		panel.add(chkGotoNextChapter, "3, 6, 8, 1");

		chkGotoNextBook = new JCheckBox(getString("Audio_Features_Goto_Next_Book"));
		chkGotoNextBook.addActionListener(actionListener);
		panel.add(chkGotoNextBook, "3, 8, 8, 1");

		chkPauseOnPhoneCall = new JCheckBox(getString("Audio_Features_Pause_On_Phone_Call"));
		chkPauseOnPhoneCall.addActionListener(actionListener);
		panel.add(chkPauseOnPhoneCall, "3, 10, 8, 1");

		// Audio access method
		lbl = buildMultiLineLabel(getString("Audio_Features_Access_Method_Info"));
		panel.add(lbl, "2, 12, 9, 1");
		lbl = buildLabel(getString("Audio_Features_Access_Method"));
		panel.add(lbl, "3, 14, 3, 1");
		cbxAccessMethod = new JComboBox<>();
		panel.add(cbxAccessMethod, "6, 14, 4, 1");
		// The combo is filled before its listener is attached, so selection changes made while
		// adding items do not reach saveAudioFeatures.
		initAccessMethodCombo();
		cbxAccessMethod.addActionListener(actionListener);

		return panel;
	}

	/**
	 * Clears the combo first, so a repeated call does not duplicate the two entries.
	 */
	private void initAccessMethodCombo() {
		cbxAccessMethod.removeAllItems();
		cbxAccessMethod.addItem(getString("Audio_Features_Access_Method_Download"));
		cbxAccessMethod.addItem(getString("Audio_Features_Access_Method_Stream"));
	}

	/**
	 * Any index other than 1 falls through to download, including -1 when nothing is selected.
	 */
	private MediaAccessMethod getAccessMethodFromCombo() {
		// Maps the combo box index to the access method (1 = stream, otherwise download).
		MediaAccessMethod result;

		if (cbxAccessMethod.getSelectedIndex() == 1) {
			result = MediaAccessMethod.STREAM;
		} else {
			result = MediaAccessMethod.DOWNLOAD;
		}

		return result;
	}

	private JPanel buildAudioToolbarPanel() {
		JPanel panel = new JPanel();
		JLabel lbl;
		// Toolbar controls use their own save, which also refreshes the preview image.
		ActionListener actionListener = e -> saveAudioToolbarFeatures();

		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 20dlu, 20dlu, 100dlu, 20dlu:grow, 12dlu",
				"12dlu, 12dlu, 3dlu, 15dlu, 1dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 4dlu, 44dlu, 12dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu");

		panel.setLayout(layout);

		lbl = buildBoldLabel(getString("Audio_Toolbar"));
		panel.add(lbl, "2, 2, 6, 1");

		chkAudioStartup = new JCheckBox(getString("Audio_Features_Turn_On_At_Startup"));
		chkAudioStartup.addActionListener(actionListener);
		panel.add(chkAudioStartup, "3, 4, 5, 1");

		chkAudioAllowOnOff = new JCheckBox(getString("Audio_Features_Allow_Turn_On_Off"));
		chkAudioAllowOnOff.addActionListener(actionListener);
		panel.add(chkAudioAllowOnOff, "3, 6, 5, 1");

		lbl = buildMultiLineLabel(getString("Audio_Features_Toolbar_Play_Button_Info"));
		panel.add(lbl, "2, 8, 6, 1");
		lbl = buildLabel(getString("Audio_Features_Toolbar_Play_Button_Size"));
		panel.add(lbl, "3, 10, 3, 1");
		cbxPlayButtonSize = new PlayPauseButtonSizeComboBox();
		panel.add(cbxPlayButtonSize, "6, 10, 1, 1");
		cbxPlayButtonSize.addActionListener(actionListener);

		lbl = buildLabel(getString("Audio_Features_Toolbar_Play_Button_Style"));
		panel.add(lbl, "3, 12, 3, 1");
		cbxPlayButtonStyle = new PlayPauseButtonStyleComboBox();
		panel.add(cbxPlayButtonStyle, "6, 12, 1, 1");
		cbxPlayButtonStyle.addActionListener(actionListener);

		lbl = buildMultiLineLabel(getString("Audio_Features_Toolbar_Preview"));
		panel.add(lbl, "2, 14, 6, 1");
		// Preview image:
		int imageWidth, imageHeight;
		// A 188 by 40 dlu image, converted to pixels, fits the cell it sits in: columns 3 to 6
		// total 50+20+20+100 = 190 dlu, and row 16 is 44 dlu.
		imageWidth = dialogUnitXToPixels(188);
		imageHeight = dialogUnitYToPixels(40);

		mAudioToolbarImage = new ImagePanel(getSettings());
		mAudioToolbarImage.setDefaultImageWidth(imageWidth);
		mAudioToolbarImage.setDefaultImageHeight(imageHeight);
		panel.add(mAudioToolbarImage, "3, 16, 4, 1");

		chkAudioSleepTimerButton = new JCheckBox(getString("Audio_Features_Show_Sleep_Timer_Button"));
		chkAudioSleepTimerButton.addActionListener(actionListener);
		panel.add(chkAudioSleepTimerButton, "3, 18, 5, 1");

		chkAudioRepeatModeButton = new JCheckBox(getString("Audio_Features_Show_Repeat_Mode_Button"));
		chkAudioRepeatModeButton.addActionListener(actionListener);
		panel.add(chkAudioRepeatModeButton, "3, 20, 5, 1");

		chkAudioRepeatModeHint = new JCheckBox(getString("Audio_Features_Show_Repeat_Mode_Hint"));
		chkAudioRepeatModeHint.addActionListener(actionListener);
		panel.add(chkAudioRepeatModeHint, "3, 22, 5, 1");

		// Without SAB the checkbox is never created and its 15dlu row stays empty.
		if (getSettings().isSab()) {
			chkAudioRepeatSelectionButton = new JCheckBox(getString("Audio_Features_Show_Repeat_Selection_Button"));
			chkAudioRepeatSelectionButton.addActionListener(actionListener);
			panel.add(chkAudioRepeatSelectionButton, "3, 24, 5, 1");
		}

		return panel;
	}

	private JPanel buildAudioSyncPanel() {
		JPanel panel1 = new JPanel();
		JLabel lbl;
		// A document listener fires on every insert or removal, so each keystroke in the
		// phrase-ending field saves all general audio features.
		SimpleDocumentListener docListener = e -> saveAudioFeatures();

		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 20dlu, 20dlu, 20dlu, 20dlu, 100dlu, 6dlu, 20dlu:grow, 12dlu",
				"12dlu, 12dlu, 15dlu, 6dlu, 15dlu, 12dlu, pref, 20dlu, 15dlu, 2dlu, 15dlu, 10dlu, 15dlu, 2dlu, 15dlu, 20dlu, pref, 6dlu, 15dlu, 15dlu, 15dlu, 12dlu, 12dlu, 3dlu, 15dlu, 12dlu, 15dlu, 12dlu, 15dlu, 6dlu");

		panel1.setLayout(layout);

		lbl = buildBoldLabel(getString("Audio_Synchronization"));
		panel1.add(lbl, "2, 2, 7, 1");

		lbl = buildMultiLineLabel(getString("Audio_Features_Phrase_Ending_Characters_Info_1"));
		panel1.add(lbl, "2, 3, 9, 1");
		lbl = buildLabel(getString("Audio_Features_Phrase_Ending_Characters"));
		panel1.add(lbl, "3, 5, 4, 1");
		txtPhraseEndChars = new JTextField();
		panel1.add(txtPhraseEndChars, "7, 5, 3, 1");
		txtPhraseEndChars.getDocument().addDocumentListener(docListener);
		lbl = buildMultiLineLabel(getString("Audio_Features_Phrase_Ending_Characters_Info_2"));
		panel1.add(lbl, "3, 7, 8, 1");
		return panel1;
	}

	private JPanel buildAudioDownloadsPanel() {
		JPanel panel = new JPanel();
		JLabel lbl;
		ActionListener actionListener = e -> saveAudioFeatures();

		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 50dlu:grow, 12dlu",
				"12dlu, 12dlu, 2dlu, pref, 6dlu, pref, 4dlu, 15dlu");

		panel.setLayout(layout);

		lbl = buildBoldLabel(getString("Audio_Download_Manager"));
		panel.add(lbl, "2, 2, 3, 1");

		lbl = buildMultiLineLabel(getString("Audio_Downloads_Info_1"));
		panel.add(lbl, "2, 4, 3, 1");

		lbl = buildMultiLineLabel(getString("Audio_Downloads_Info_2"));
		panel.add(lbl, "2, 6, 3, 1");

		chkDownloadManager = new JCheckBox(getString("Audio_Downloads_Enable_Download_Manager"));
		chkDownloadManager.addActionListener(actionListener);
		panel.add(chkDownloadManager, "3, 8, 2, 1");

		return panel;
	}

	/**
	 * The storage-location tab is built even in simple view. updateDownloadLocationTab only
	 * decides whether it is attached to the pane.
	 */
	private JPanel buildDownloadLocationTab() {
		JPanel panel = new JPanel();
		JLabel lbl;
		ActionListener actionListener = e -> saveAudioFeatures();

		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 50dlu:grow, 12dlu",
				"12dlu, 12dlu, 2dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu, 10dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 6dlu, pref");

		panel.setLayout(layout);

		lbl = buildBoldLabel(getString("Audio_Downloads_Storage_Locations"));
		panel.add(lbl, "2, 2, 3, 1");

		lbl = buildMultiLineLabel(getString("Audio_Downloads_Storage_Locations_Info_1"));
		panel.add(lbl, "2, 4, 3, 1");

		chkAudioSearchAll = new JCheckBox(getString("Audio_Features_Search_All_Folders"));
		chkAudioSearchAll.addActionListener(actionListener);
		panel.add(chkAudioSearchAll, "3, 6, 2, 1");

		chkAudioNoMediaFile = new JCheckBox(getString("Audio_Features_No_Media_File"));
		chkAudioNoMediaFile.addActionListener(actionListener);
		panel.add(chkAudioNoMediaFile, "3, 8, 2, 1");

		lbl = buildMultiLineLabel(getString("Audio_Downloads_Storage_Locations_Info_2"));
		panel.add(lbl, "2, 10, 3, 1");

		lbl = buildLabel(getString("Audio_Downloads_Storage_Locations_MP3_Files"));
		panel.add(lbl, "3, 12, 1, 1");
		cbxStorageLocationMp3 = new StorageLocationComboBox(false);
		panel.add(cbxStorageLocationMp3, "4, 12, 1, 1");
		cbxStorageLocationMp3.addActionListener(actionListener);

		lblStorageLocationWebM = buildLabel(getString("Audio_Downloads_Storage_Locations_WebM_Files"));
		panel.add(lblStorageLocationWebM, "3, 14, 1, 1");
		cbxStorageLocationWebM = new StorageLocationComboBox(true);
		panel.add(cbxStorageLocationWebM, "4, 14, 1, 1");
		cbxStorageLocationWebM.addActionListener(actionListener);
		// Kept in a field so saving and loading can toggle its visibility according to the WebM
		// storage location.
		lblStorageInfoWebM = buildMultiLineLabel(getString("Audio_Downloads_Storage_Locations_WebM_Info"));
		panel.add(lblStorageInfoWebM, "2, 16, 3, 1");

		return panel;
	}

	/**
	 * Writes every general audio control into Features, plus the storage locations into Config. It
	 * does nothing while mPauseListeners is set. The non-optional controls from the settings,
	 * synchronization, toolbar and location tabs are read without null checks, so all those tabs
	 * must already be built.
	 */
	private void saveAudioFeatures() {
		if (!mPauseListeners) {
			Config config = getLibrary().getConfig();
			Features features = config.getFeatures();

			// All spaces are stripped before storing, so typing ". ; !" saves ".;!".
			features.setValue("audio-phrase-end-chars", txtPhraseEndChars.getText().replace(" ", ""));
			// These two toolbar values are also written by saveAudioToolbarFeatures, so either
			// save path stores their current state.
			features.setBooleanValue("audio-allow-turn-on-off", chkAudioAllowOnOff.isSelected());
			features.setBooleanValue("audio-turn-on-at-startup", chkAudioStartup.isSelected());
			features.setBooleanValue("audio-highlight-phrase", chkHighlightPhrase.isSelected());
			features.setBooleanValue("audio-goto-next-chapter", chkGotoNextChapter.isSelected());
			features.setBooleanValue("audio-goto-next-book", chkGotoNextBook.isSelected());
			features.setBooleanValue("audio-pause-on-phone-call", chkPauseOnPhoneCall.isSelected());
			features.setBooleanValue("audio-search-all", chkAudioSearchAll.isSelected());
			features.setBooleanValue("audio-no-media-file", chkAudioNoMediaFile.isSelected());

			MediaAccessMethod accessMethod = getAccessMethodFromCombo();
			// Stores the enum's text form, which updateAudioFeatures later compares
			// case-insensitively with MediaAccessMethod.STREAM's text.
			features.setValue("audio-access-method", accessMethod.getText());

			if (chkDownloadManager != null)
				features.setBooleanValue("audio-download-manager", chkDownloadManager.isSelected());
			if (cbxStorageLocationMp3 != null)
				config.setAudioStorageLocation(cbxStorageLocationMp3.getSelectedStorageLocation());
			if (cbxStorageLocationWebM != null) {
				config.setAudioStorageLocationWebM(cbxStorageLocationWebM.getSelectedStorageLocation());
				// Re-evaluated right after saving, so the WebM info appears as soon as MEDIA_STORE
				// is chosen.
				lblStorageInfoWebM.setVisible((config.getAudioStorageLocationWebM() == StorageLocation.MEDIA_STORE));
			}
		}
	}

	/**
	 * Writes the toolbar values from the current control states and then refreshes the preview. It
	 * is skipped while the controls are being loaded.
	 */
	private void saveAudioToolbarFeatures() {
		if (!mPauseListeners) {
			Config config = getLibrary().getConfig();
			Features features = config.getFeatures();

			features.setBooleanValue("audio-allow-turn-on-off", chkAudioAllowOnOff.isSelected());
			features.setBooleanValue("audio-turn-on-at-startup", chkAudioStartup.isSelected());
			features.setValue("audio-play-button-size", cbxPlayButtonSize.getSelectedButtonSize().getText());
			features.setValue("audio-play-button-style", cbxPlayButtonStyle.getSelectedButtonStyle().getText());
			features.setBooleanValue("audio-repeat-mode-button", chkAudioRepeatModeButton.isSelected());
			features.setBooleanValue("audio-repeat-mode-hint", chkAudioRepeatModeHint.isSelected());
			features.setBooleanValue("audio-sleep-timer-button", chkAudioSleepTimerButton.isSelected());
			// The repeat-selection value is written only when its SAB-only checkbox exists.
			// Otherwise any stored value is left as it was.
			if (chkAudioRepeatSelectionButton != null)
				features.setBooleanValue("audio-repeat-selection-button", chkAudioRepeatSelectionButton.isSelected());

			updateAudioToolbarImage();
		}
	}

	private void updateAudioToolbarImage() {
		// The image name is built from the text forms of the selected size and style: size text S
		// and style text T give "audio-toolbar-S-T.png", looked up in the "toolbar" folder under
		// the images directory.
		String imgFilename = "audio-toolbar-" + cbxPlayButtonSize.getSelectedButtonSize().getText() + "-" + cbxPlayButtonStyle.getSelectedButtonStyle().getText() + ".png";
		String fullFilename = FileUtils.fileSep(getSettings().getImagesDir(), "toolbar", imgFilename);
		mAudioToolbarImage.updateImage(fullFilename, getLibrary());
	}

	/**
	 * Loads the general audio values from the library config into the controls. It must run after
	 * addTabsAfter, since it uses the settings, sync and location controls directly.
	 */
	private void updateAudioFeatures() {
		Config config = getLibrary().getConfig();
		Features features = config.getFeatures();

		// setText and setSelectedIndex notify the attached listeners, and the flag stops those
		// notifications from saving a half-loaded state. It is cleared at the end of this method.
		mPauseListeners = true;
		txtPhraseEndChars.setText(features.getValue("audio-phrase-end-chars"));
		chkHighlightPhrase.setSelected(features.hasFeature("audio-highlight-phrase"));
		chkGotoNextChapter.setSelected(features.hasFeature("audio-goto-next-chapter"));
		chkGotoNextBook.setSelected(features.hasFeature("audio-goto-next-book"));
		chkAudioSearchAll.setSelected(features.hasFeature("audio-search-all"));
		chkAudioNoMediaFile.setSelected(features.hasFeature("audio-no-media-file"));
		chkPauseOnPhoneCall.setSelected(features.hasFeature("audio-pause-on-phone-call"));

		// Default to download access method
		String accessMethodStr = features.getValue("audio-access-method");
		// A missing value or anything other than the stream text (any case) selects download.
		// equalsIgnoreCase returns false for null.
		if (MediaAccessMethod.STREAM.getText().equalsIgnoreCase(accessMethodStr))
			cbxAccessMethod.setSelectedIndex(1);
		else
			cbxAccessMethod.setSelectedIndex(0);

		if (chkDownloadManager != null)
			chkDownloadManager.setSelected(features.hasFeature("audio-download-manager"));
		if (cbxStorageLocationMp3 != null)
			cbxStorageLocationMp3.setSelectedStorageLocation(config.getAudioStorageLocation());
		if (cbxStorageLocationWebM != null) {
			cbxStorageLocationWebM.setSelectedStorageLocation(config.getAudioStorageLocationWebM());
			// The WebM label and combo are shown together only when the library has external WebM
			// audio files. The MP3 combo is always visible.
			boolean hasExternalWebM = getLibrary().hasExternalWebMAudioFiles();
			lblStorageLocationWebM.setVisible(hasExternalWebM);
			cbxStorageLocationWebM.setVisible(hasExternalWebM);
			lblStorageInfoWebM.setVisible((config.getAudioStorageLocationWebM() == StorageLocation.MEDIA_STORE));
		}

		mPauseListeners = false;
	}

	/**
	 * Loads the toolbar values with listeners paused, in the same way as updateAudioFeatures.
	 */
	private void updateAudioToolbarFeatures() {
		Config config = getLibrary().getConfig();
		Features features = config.getFeatures();
		mPauseListeners = true;
		chkAudioAllowOnOff.setSelected(features.hasFeature("audio-allow-turn-on-off"));
		chkAudioStartup.setSelected(features.hasFeature("audio-turn-on-at-startup"));
		// Missing size or style values fall back to NORMAL and ARROW, so the combos and preview
		// always have a selection.
		String buttonSizeStr = features.getValueOrDefault("audio-play-button-size", PlayPauseButtonSize.NORMAL.getText());
		cbxPlayButtonSize.setSelectedButtonSize(PlayPauseButtonSize.fromString(buttonSizeStr));
		String buttonStyleStr = features.getValueOrDefault("audio-play-button-style", PlayPauseButtonStyle.ARROW.getText());
		cbxPlayButtonStyle.setSelectedButtonStyle(PlayPauseButtonStyle.fromString(buttonStyleStr));
		// Called directly because the save path that normally refreshes the preview is suppressed
		// while mPauseListeners is set.
		updateAudioToolbarImage();
		chkAudioRepeatModeButton.setSelected(features.hasFeature("audio-repeat-mode-button"));
		chkAudioRepeatModeHint.setSelected(features.hasFeature("audio-repeat-mode-hint"));
		chkAudioSleepTimerButton.setSelected(features.hasFeature("audio-sleep-timer-button"));
		if (chkAudioRepeatSelectionButton != null)
			chkAudioRepeatSelectionButton.setSelected(features.hasFeature("audio-repeat-selection-button"));
		mPauseListeners = false;
	}

	/**
	 * Refreshes the base panel first, then the files panel, both feature groups and the clips
	 * panel, each from the current app definition.
	 */
	@Override
	public void update() {
		super.update();

		// Audio Files
		if (mAudioFilesPanel != null) {
			AppLibrary library = getLibrary();
			// A book collection is handed to the files panel only when the library has exactly
			// one. With zero, two or more collections it gets null.
			boolean hasSingleBookCollection = library != null && library.getBookCollections().size() == 1;
			if (hasSingleBookCollection) {
				BookCollection bc = library.getFirstBookCollection();
				mAudioFilesPanel.setBookCollection(bc);
			} else {
				mAudioFilesPanel.setBookCollection(null);
			}
			// The FCBH add button needs both a single book collection and SAB mode. For example,
			// two collections hide it even in SAB.
			mAudioFilesPanel.setAddFromFcbhButtonVisible(hasSingleBookCollection && getSettings().isSab());
			mAudioFilesPanel.setBookChangeListener(getBookChangeListener());
			mAudioFilesPanel.setAppNeedsLoadingListener(getAppNeedsLoadingListener());
			mAudioFilesPanel.update(getAppDefinition());
		}

		// The general values load before the toolbar values. Each method pauses and re-enables
		// listeners on its own.
		updateAudioFeatures();
		updateAudioToolbarFeatures();

		// Custom Audio Clips:

		if (mAudioClipsPanel != null) {
			// The clip list is set before update so the clips panel refreshes against the current
			// definition's clips.
			mAudioClipsPanel.setAudioClips(getAppDefinition().getAudioClips());
			mAudioClipsPanel.update(getAppDefinition());
		}
	}

	/**
	 * Casts the app definition, so every caller assumes the definition is an AppLibrary.
	 */
	protected AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	public BookChangeListener getBookChangeListener() {
		return mBookChangeListener;
	}

	/**
	 * Stores the listener and forwards it at once when the files panel exists. update() forwards
	 * it again on each refresh.
	 */
	public void setBookChangeListener(BookChangeListener listener) {
		mBookChangeListener = listener;

		if (mAudioFilesPanel != null)
			mAudioFilesPanel.setBookChangeListener(listener);
	}

	/**
	 * Only the timing info is passed on, to the files panel's table. Before that panel exists the
	 * call does nothing.
	 */
	public void updateTimingFile(Book book, AudioInfo info) {
		if (mAudioFilesPanel != null) {
			mAudioFilesPanel.updateTimingFileInTable(info);
		}

	}

}
