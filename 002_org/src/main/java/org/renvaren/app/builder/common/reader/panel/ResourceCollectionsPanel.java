/*
 * Builds the settings page for resource collections as two tabs. The first tab shows information
 * text and links, two add buttons and a table of collections. The second tab holds the default
 * block display mode. Resources come in two ways: through an Aquifer wizard, or by copying a
 * chosen local file into the library's resources folder and adding a collection that points at it.
 * Each successful add ends in update(). update() refreshes the library config, the table and the
 * combo box, and pauses the listeners while it does so that the refresh is not saved back.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.aquifer.wizard.AddAquiferResourceWizard;
import org.renvaren.app.builder.common.reader.components.ResourceBlockDisplayModeComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.ResourceCollectionsTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.resources.ResourceBlockDisplayMode;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;

public class ResourceCollectionsPanel extends BaseCommonReaderPanel {

	/**
	 * Table of the library's collections. It is created in buildResourcesPanel and reloaded by
	 * update().
	 */
	private ResourceCollectionsTablePane mTable;
	/**
	 * Created in buildSettingsPanel, so update() depends on the constructor having built both
	 * tabs.
	 */
	private ResourceBlockDisplayModeComboBox cbxBlockDisplay;

	public ResourceCollectionsPanel(CommonReaderSettings settings) {
		super(settings);
		
		setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(tabs, BorderLayout.CENTER);

		JPanel panelResources = buildResourcesPanel();
		tabs.addTab(getString("Resource_Collections_Bible_Engagement_Resources"), panelResources);
		JPanel panelSettings = buildSettingsPanel();
		tabs.addTab(getString("Resource_Collections_Display_Settings"), panelSettings);
	}
	
	private JPanel buildResourcesPanel() {

		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		// Content sits in the middle column, in rows 2, 4, 6, 8 and 10. The other rows are fixed
		// gaps, and the zero-height rows keep each link label right under its heading.
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
				"12dlu, pref, 4dlu, 12dlu, 0dlu, pref, 6dlu, 12dlu, 0dlu, pref, 3dlu");
		infoPanel.setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Resource_Collections_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		lbl = buildBoldLabel(getString("Resource_Collections_Aquifer"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		LinkLabel linkLabel = new LinkLabel(getString("Resource_Collections_Aquifer_info"));
		linkLabel.setWebsiteLink("https://www.aquifer.bible");
		infoPanel.add(linkLabel, "2, 6, 1, 1");
		
		lbl = buildBoldLabel(getString("Resource_Collections_Custom_Resources"));
		infoPanel.add(lbl, "2, 8, 1, 1");
		linkLabel = new LinkLabel(getString("Resource_Collections_Custom_Resources_info"));
		linkLabel.setListener(new LinkClickListener() {
			
			@Override
			public void onLinkClicked(String link) {
				// Opens the documentation file named in the settings instead of a web address, so
				// this link works offline.
				FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath());
			}
			
			@Override
			public String onGetLinkToolTip(String link) {
				return getString("View_Documentation_Building_Apps");
			}
		});
		infoPanel.add(linkLabel, "2, 10, 1, 1");

		topPanel.add(infoPanel, BorderLayout.CENTER);
		JPanel buttonsPanel = buildButtonPanel();
		
		JButton btnAddFromAquifer = new JButton(getString("Resource_Collections_Add_Resources_From_Aquifer_Button"));
		buttonsPanel.add(btnAddFromAquifer);
		btnAddFromAquifer.addActionListener(e -> addResourcesFromAquifer());
		
		JButton btnAddFromFile = new JButton(getString("Resource_Collections_Add_Resources_From_File_Button"));
		buttonsPanel.add(btnAddFromFile);
		btnAddFromFile.addActionListener(e -> addResourcesFromFile());
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		panel.add(topPanel, BorderLayout.NORTH);

		// The table is built from getSabSettings() rather than getSettings(), and it gets its data
		// only when update() calls setAppDefinition.
		mTable = new ResourceCollectionsTablePane(getSabSettings());
		panel.add(mTable, BorderLayout.CENTER);

		return panel;
	}

	private void addResourcesFromAquifer() {
		AddAquiferResourceWizard wizard = new AddAquiferResourceWizard(getRootWindow(), getLibrary(), getSettings()); 
		wizard.setVisible(true);
		// isSuccessful is read after setVisible returns. The library is reloaded only when the
		// wizard reports success, so a cancelled wizard leaves the table as it was.
		if (wizard.isSuccessful()) {
			update();
		}
	}

	private void addResourcesFromFile() {
		// The start folder is shared with the "audio" key. If the remembered folder is gone, the
		// chooser gets an empty path instead of failing.
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fileChooser.setDialogTitle(getString("Resource_Collections_Add_Resources_From_File_Dialog"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Resource Files (*.txt, *.sfm)", "txt", "sfm");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The accept-all filter stays available, so files with extensions other than txt and sfm
		// can still be picked.
		fileChooser.setAcceptAllFileFilterUsed(true);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Stores the folder the user browsed to, not the file's own folder, as the start
			// folder for the next dialog.
			getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
			File selectedFile = fileChooser.getSelectedFile();
			String filename = selectedFile.getAbsolutePath();
			// The file is copied into the resources folder under the app's data folder, keeping
			// only its name. Only that name is stored on the new collection. A name already used
			// in that folder is given a numbered suffix so existing files are kept.
			if (FileUtils.fileExists(filename)) {
				String resourcesDir = FileUtils.fileSep(getLibrary().getDataDir(), "resources");
				String destName = getUniqueResourceFilename(resourcesDir, FileUtils.filenameWithoutPath(filename));
				String destFilename = FileUtils.fileSep(resourcesDir, destName);
				FileUtils.copy(filename, destFilename);
				ResourceCollection resourceCollection = new ResourceCollection();
				resourceCollection.setFilename(destName);
				getLibrary().getResourceCollections().add(resourceCollection);
				update();
			}
		}
	}
	
	/**
	 * Returns the first name not yet taken in resourcesDir. It tries the name unchanged, then
	 * inserts _2, _3 and so on before the last dot. For example, if notes.txt and notes_2.txt both
	 * exist, the loop returns notes_3.txt. A name with no dot, or whose only dot is its first
	 * character such as .hidden, gets the suffix at the end, as in .hidden_2.
	 */
	private String getUniqueResourceFilename(String resourcesDir, String name) {
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		String candidate = name;
		int n = 2;
		while (FileUtils.fileExists(FileUtils.fileSep(resourcesDir, candidate))) {
			candidate = base + "_" + n + ext;
			n++;
		}
		return candidate;
	}

	private JPanel buildSettingsPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu", "18dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);

		// Any change in the combo box writes the mode straight to the library's resource
		// collections.
		ActionListener actionListener = e -> {
			saveSettings();
		};

		JLabel lbl = buildMultiLineLabel(getString("Resource_Collection_Block_Display_Mode_Info"));
		panel.add(lbl, "2, 2, 5, 1");
		
		lbl = buildLabel(getString("Resource_Collection_Block_Display_Mode"));
		panel.add(lbl, "3, 4, 1, 1");
		cbxBlockDisplay = new ResourceBlockDisplayModeComboBox(false);
		cbxBlockDisplay.addActionListener(actionListener);
		panel.add(cbxBlockDisplay, "4, 4, 2, 1");
		
		return panel;
	}

	private void saveSettings() {
		// mPauseListeners is set while update() fills the combo box, so programmatic selection
		// does not overwrite the stored mode.
		if (!mPauseListeners) {
			ResourceBlockDisplayMode mode = cbxBlockDisplay.getSelectedMode();
			getLibrary().getResourceCollections().setDefaultBlockDisplayMode(mode);
		}
	}

	@Override
	public void update() {
		mPauseListeners = true;
		AppLibrary library = getLibrary();
		// The collection config is refreshed before the table reads the library, so the table
		// shows the current collections.
		library.updateResourceCollectionConfig();
		mTable.setAppDefinition(library);
		mTable.updateTable();
		cbxBlockDisplay.setSelectedMode(getLibrary().getResourceCollections().getDefaultBlockDisplayMode());
		mPauseListeners = false;
	}

}
