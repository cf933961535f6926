/*
 * Builds a Swing panel of tabs for an app's video content: a video table with an add-video button,
 * a tab of video feature checkboxes, a downloads tab with a storage-location combo, and a
 * file-source panel. The checkboxes and the combo write straight into the AppConfig through
 * saveVideoSettings. update() does the reverse, pushing the current app definition into the table
 * and file-source panel and loading the config into the controls. The downloads tab is built once
 * but is only placed among the tabs when the panel is not in simple view.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.StorageLocationComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.VideoTablePane;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.config.Features;

/**
 * This class displays settings related to video content.
 */
@SuppressWarnings("serial")
public class VideoPanel extends BasePanel {
	
	private VideoTablePane mVideoTable;
	private final FileSourcePanel mFileSourcePanel;
	private JCheckBox chkFullScreen;
	private JCheckBox chkShowTitles;
	private JCheckBox chkFullWidth;
	private JCheckBox chkYouTubeRelatedSameChannel;
	/**
	 * While true, saveVideoSettings does nothing, so filling the controls from the config cannot
	 * write values back into it.
	 */
	private boolean mPauseListeners = false;
	private StorageLocationComboBox cbxStorageLocationVideos;
	private JTabbedPane mTabs;
	private JPanel mTabVideoDownloads;
	/**
	 * Starts true, so the downloads tab is not requested at construction and appears only after
	 * setSimpleView(false).
	 */
	private boolean mSimpleView = true;

	/**
	 * Constructs the video panel.
	 *
	 * @param settings application settings
	 * @param changeListener app change listener
	 */
	public VideoPanel(Settings settings, AppChangeListener changeListener) {
		super(settings);
		setAppChangeListener(changeListener);
		
		setLayout(new BorderLayout());

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

		JPanel tabVideos = buildVideosTab();
		mTabs.addTab(getString("Videos"), tabVideos);
		
		JPanel tabSettings = buildVideoSettingsTab();
		mTabs.addTab(getString("Video_Settings"), tabSettings);
		
		mTabVideoDownloads = buildVideoDownloadsTab();
		updateVideoDownloadsTab();

		// file sources
		mFileSourcePanel = new FileSourcePanel(settings,
				AudioVideoType.VIDEO);
		mTabs.addTab(getString("File_Source"), mFileSourcePanel);

		add(mTabs, BorderLayout.CENTER);

	}

	private void updateVideoDownloadsTab() {
		// Passes !mSimpleView as the show flag; index 2 puts the tab after Videos and
		// Video_Settings, ahead of File_Source.
		updateOptionalTab(mTabs, !mSimpleView, "Video_Downloads", mTabVideoDownloads, 2);
	}
	
	@Override
	public void setSimpleView(boolean simpleView) {
		// Reacts only to a real change, so repeated calls with the same value leave the tabs
		// untouched.
		if (mSimpleView != simpleView) {
			mSimpleView = simpleView;
			updateVideoDownloadsTab();
		}
	}
	
	private JPanel buildVideosTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
		
		// Instruction panel
		JPanel infoPanel = new JPanel();

		// layout controls in form
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu", // cols
				"12dlu, pref, 5dlu, pref"); // rows
		infoPanel.setLayout(layout);
		
		JTextComponent lbl = buildTextAreaLabel(getString("Video_Info_1"));
		// Column 1 is a 6dlu margin and column 3 a 12dlu margin, so the text sits in the growing
		// column 2, in rows 2 and 4 with a 5dlu gap between them.
		infoPanel.add(lbl, "2, 2, 1, 1");

		lbl = buildTextAreaLabel(getString("Video_Info_2"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		
		topPanel.add(infoPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = buildButtonPanel();
		addButtons(buttonsPanel);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// video table
		mVideoTable = new VideoTablePane(getSettings(), getAppChangeListener());
		panel.add(mVideoTable, BorderLayout.CENTER);

		return panel;
	}
	
	private void addButtons(JPanel buttonsPanel) {
		JButton btnAddOnlineVideo = new JButton();
		btnAddOnlineVideo.setText(getString("Video_Add_Videos"));
		btnAddOnlineVideo.addActionListener(e -> addVideo());
		buttonsPanel.add(btnAddOnlineVideo);
	}

	private void addVideo() {
		ObjectBuilder builder = getSettings().getObjectBuilder();
		// The wizard is modal as far as this code goes: isSuccessful is read right after
		// setVisible returns.
		BaseDialog dlg = builder.buildAddVideoWizard(getRootWindow(), getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// The table is refreshed only when the wizard reports success; a cancelled wizard
			// leaves it as it was.
			mVideoTable.updateTable();
		}
	}
	
	private JPanel buildVideoSettingsTab() {
		JPanel panel = new JPanel();

		// One listener is shared by all four checkboxes, so a click on any of them saves all four
		// current values, not just the one clicked.
		ActionListener actionListener = e -> saveVideoSettings();
		
		// layout controls in form
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 50dlu, 50dlu:grow, 12dlu", //columns
				"12dlu, 12dlu, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu"); //rows
		panel.setLayout(layout);

		// outer panel label
		JLabel lbl = buildBoldLabel(getString("Video_Settings"));
		// Spans columns 2 to 4 of row 2, while the checkboxes start in column 3, so each one is
		// indented by the 12dlu column 2 under the bold heading.
		panel.add(lbl, "2, 2, 3, 1");

		// allow full screen
		chkFullScreen = new JCheckBox(getString("Video_Settings_Full_Screen"));
		chkFullScreen.addActionListener(actionListener);
		// The checkboxes take the 15dlu rows 4, 6, 8 and 10, with 2dlu spacer rows between them.
		panel.add(chkFullScreen, "3, 4, 2, 1");

		// show titles
		chkShowTitles = new JCheckBox(getString("Video_Settings_Show_Titles"));
		chkShowTitles.addActionListener(actionListener);
		panel.add(chkShowTitles, "3, 6, 2, 1");

		// use full width
		chkFullWidth = new JCheckBox(getString("Video_Settings_Use_Full_Width"));
		chkFullWidth.addActionListener(actionListener);
		panel.add(chkFullWidth, "3, 8, 2, 1");

		// YouTube related videos from the same channel
		chkYouTubeRelatedSameChannel = new JCheckBox(getString("Video_Settings_YouTube_Related_Videos_Same_Channel"));
		chkYouTubeRelatedSameChannel.addActionListener(actionListener);
		panel.add(chkYouTubeRelatedSameChannel, "3, 10, 2, 1");
		
		return panel;
	}

	private JPanel buildVideoDownloadsTab() {
		JPanel panel = new JPanel();

		// The combo's listener also calls saveVideoSettings, so changing the storage location
		// rewrites the four checkbox features as well.
		ActionListener actionListener = e -> saveVideoSettings();
		
		// layout controls in form
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 50dlu, 50dlu:grow, 12dlu", //columns
				"12dlu, 12dlu, 1dlu, pref, 5dlu, pref, 6dlu, 15dlu"); //rows
		panel.setLayout(layout);

		// outer panel label
		JLabel lbl = buildBoldLabel(getString("Video_Downloads"));
		panel.add(lbl, "2, 2, 3, 1");

		// storage location of downloaded video files
		JTextComponent lblArea = buildTextAreaLabel(getString("Video_Downloads_Storage_Locations_Info_1"));
		panel.add(lblArea, "2, 4, 3, 1");

		lblArea = buildTextAreaLabel(getString("Video_Downloads_Storage_Locations_Info_2"));
		panel.add(lblArea, "2, 6, 3, 1");

		// video file storage location
		lbl = buildLabel(getString("Video_Downloads_Storage_Locations_Video_Files"));
		panel.add(lbl, "3, 8, 1, 1");
		cbxStorageLocationVideos = new StorageLocationComboBox(true);
		panel.add(cbxStorageLocationVideos, "4, 8, 1, 1");
		cbxStorageLocationVideos.addActionListener(actionListener);
		
		return panel;
	}

	private void saveVideoSettings() {
		if (!mPauseListeners) {
			AppConfig config = getAppDefinition().getAppConfig();
			Features features = config.getFeatures();
			// These feature keys must match the ones read in updateVideoSettings, or a saved
			// setting would not be shown again.
			features.setBooleanValue("video-allow-fullscreen", chkFullScreen.isSelected());
			features.setBooleanValue("video-show-titles", chkShowTitles.isSelected());
			features.setBooleanValue("video-full-screen-width", chkFullWidth.isSelected());
			features.setBooleanValue("video-youtube-related-same-channel", chkYouTubeRelatedSameChannel.isSelected());
			
			// The storage location is saved only when the downloads combo exists; the feature
			// values are written regardless.
			if (cbxStorageLocationVideos != null) {
				config.setVideoStorageLocation(cbxStorageLocationVideos.getSelectedStorageLocation());
			}
		}
	}
	
	private void updateVideoSettings() {
		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();

		// The flag is set before any control changes and cleared after the last, so any action
		// event raised along the way is ignored by saveVideoSettings.
		mPauseListeners = true;
		// A checkbox is ticked exactly when its feature key is present in the config's features.
		chkFullScreen.setSelected(features.hasFeature("video-allow-fullscreen"));
		chkShowTitles.setSelected(features.hasFeature("video-show-titles"));
		chkFullWidth.setSelected(features.hasFeature("video-full-screen-width"));
		chkYouTubeRelatedSameChannel.setSelected(features.hasFeature("video-youtube-related-same-channel"));
		
		if (cbxStorageLocationVideos != null) {
			cbxStorageLocationVideos.setSelectedStorageLocation(config.getVideoStorageLocation());
		}
		mPauseListeners = false;
	}


	@Override
	public void update() {
		// Each child receives the current app definition before its table is refreshed, so it
		// shows data for that definition.
		mVideoTable.setAppDefinition(getAppDefinition());
		mVideoTable.updateTable();
		updateVideoSettings();
		
		mFileSourcePanel.setAppDefinition(getAppDefinition());
		mFileSourcePanel.updateTable();
	}
}
