/*
 * Panel with three tabs for a library's resource collections. The first tab has an explanation,
 * buttons to add a collection through a wizard or from a local file, and a table of existing
 * collections. The second tab previews one collection, and the third sets the default block
 * display mode. update() reloads the config, table, mode selector and viewer combo while the
 * shared mPauseListeners flag is set, so programmatic changes neither save settings nor trigger
 * extra viewer refreshes. The panel registers itself with its ViewerPanel as listener and supplies
 * the preview through onWriteHtmlFilesForViewer, which writes HTML for at most 20 items of the
 * selected collection.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.aquifer.ResourceDatabaseWriter;
import org.renvaren.app.builder.common.reader.aquifer.wizard.AddAquiferResourceWizard;
import org.renvaren.app.builder.common.reader.components.ResourceBlockDisplayModeComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.ResourceCollectionsTablePane;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.resources.ResourceBlockDisplayMode;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceItem;

/**
 * Panel for displaying and managing Resource Collections.
 */
public class ResourceCollectionsPanel extends BaseCommonReaderPanel implements ViewerPanel.ViewerPanelListener {

	/**
	 * Larger collections are cut to their first 20 items in the preview.
	 */
	private static final int MAXIMUM_VIEWER_ITEMS = 20;
	private ResourceCollectionsTablePane mTable;
	private ResourceBlockDisplayModeComboBox cbxBlockDisplay;
	private JComboBox<ResourceCollection> mResourceViewerCombo;
	private JLabel lblNoResources;
	private ViewerPanel mResourceViewer;
	private JTabbedPane mTabs;
	/**
	 * Index of the viewer tab, recorded when it is added so the tab change listener can recognize
	 * it.
	 */
	private int mViewerTabIndex;

	public ResourceCollectionsPanel(final CommonReaderSettings settings) {
		super(settings);

		setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(tabs, BorderLayout.CENTER);
		mTabs = tabs;

		// Resources Tab
		JPanel panelResources = buildResourcesPanel();
		tabs.addTab(getString("Resource_Collections_Bible_Engagement_Resources"), panelResources);

		// Viewer Tab
		JPanel panelViewer = buildViewerPanel();
		tabs.addTab(getString("Resource_Collections_Viewer"), panelViewer);
		// Taken from the tab count just after adding, so it matches the viewer tab's actual
		// position.
		mViewerTabIndex = tabs.getTabCount() - 1;

		// Display Settings tab
		JPanel panelSettings = buildSettingsPanel();
		tabs.addTab(getString("Resource_Collections_Display_Settings"), panelSettings);

		// Only refresh the viewer when that tab is selected.
		tabs.addChangeListener(e -> {
			if (isViewerTabSelected()) {
				updateResourceViewer();
			}
		});
	}

	private boolean isViewerTabSelected() {
		// False until the tabs have been created.
		return mTabs != null && mTabs.getSelectedIndex() == mViewerTabIndex;
	}

	/**
	 * Builds the resources tab panel.
	 */
	private JPanel buildResourcesPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// Top panel: Explanation of Resource Collections
		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		// Content rows 2, 4, 6, 8 and 10 hold the info text, the first heading, its link, the
		// second heading and its link, with spacer rows between them.
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 6dlu",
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
			public void onLinkClicked(final String link) {
				// Opens the building-apps documentation file named in the settings.
				FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath());
			}

			@Override
			public String onGetLinkToolTip(final String link) {
				return getString("View_Documentation_Building_Apps");
			}
		});
		infoPanel.add(linkLabel, "2, 10, 1, 1");

		topPanel.add(infoPanel, BorderLayout.CENTER);

		// Buttons on top panel

		// Add Buttons panel
		JPanel buttonsPanel = buildButtonPanel();

		// Add from Aquifer
		final JButton btnAddFromAquifer = new JButton(getString("Resource_Collections_Add_Resources_From_Aquifer_Button"));
		buttonsPanel.add(btnAddFromAquifer);
		btnAddFromAquifer.addActionListener(e -> addResourcesFromAquifer());

		// Add from Custom resources
		final JButton btnAddFromFile = new JButton(getString("Resource_Collections_Add_Resources_From_File_Button"));
		buttonsPanel.add(btnAddFromFile);
		btnAddFromFile.addActionListener(e -> addResourcesFromFile());

		topPanel.add(buttonsPanel, BorderLayout.SOUTH);

		panel.add(topPanel, BorderLayout.NORTH);

		// Center panel: resource collection table
		mTable = new ResourceCollectionsTablePane(getSabSettings());
		// After a deletion in the table, the viewer combo is rebuilt so it no longer lists the
		// removed collection.
		mTable.setOnResourceCollectionDeleted(this::refreshResourceViewerResources);
		panel.add(mTable, BorderLayout.CENTER);

		return panel;
	}

	private void addResourcesFromAquifer() {
		final AddAquiferResourceWizard wizard = new AddAquiferResourceWizard(
				getRootWindow(), getLibrary(), getSettings());
		wizard.setVisible(true);
		// Only a successful wizard refreshes the panel; a cancelled wizard leaves it unchanged.
		if (wizard.isSuccessful()) {
			update();
		}
	}

	private void addResourcesFromFile() {
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir)) {
			// Falls back to an empty path when the remembered folder no longer exists.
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
		// The txt/sfm filter is preselected, but the all-files option stays available.
		fileChooser.setAcceptAllFileFilterUsed(true);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Remembers the chosen folder as the start folder for the next file dialog.
			getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
			File selectedFile = fileChooser.getSelectedFile();
			String filename = selectedFile.getAbsolutePath();
			// Checked again because a typed file name need not exist.
			if (FileUtils.fileExists(filename)) {
				// The file is copied into the library's resources folder and the collection
				// records only the bare filename. A name already used in that folder is given a
				// numbered suffix so existing files are kept.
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
	 * Returns the first name not yet present in the folder: the name itself, else base_2.ext,
	 * base_3.ext and so on. For example, if "notes.txt" and "notes_2.txt" exist, the result is
	 * "notes_3.txt". The extension splits at the last dot only when it is not the first character,
	 * so ".hidden" becomes ".hidden_2" and "notes" becomes "notes_2".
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

	/**
	 * Builds the display settings panel for resource collections.
	 */
	private JPanel buildSettingsPanel() {
		JPanel panel = new JPanel();

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);

		// Each selection in the mode combo saves at once, except while update() has listeners
		// paused.
		ActionListener actionListener = e -> saveSettings();

		JLabel lbl = buildMultiLineLabel(getString("Resource_Collection_Block_Display_Mode_Info"));
		panel.add(lbl, "2, 2, 5, 1");

		lbl = buildLabel(getString("Resource_Collection_Block_Display_Mode"));
		panel.add(lbl, "3, 4, 1, 1");

		cbxBlockDisplay = new ResourceBlockDisplayModeComboBox(false);
		cbxBlockDisplay.addActionListener(actionListener);
		panel.add(cbxBlockDisplay, "4, 4, 2, 1");
		return panel;
	}

	/**
	 * Builds the viewer panel for previewing resource content.
	 */
	private JPanel buildViewerPanel() {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(new EmptyBorder(12, 12, 12, 12));

		JPanel topPanel = new JPanel(new BorderLayout(0, 8));
		JPanel selectionPanel = new JPanel(new BorderLayout(8, 0));
		selectionPanel.add(buildLabel(getString("Resource_Collections_Viewer_Resource")), BorderLayout.WEST);
		mResourceViewerCombo = new JComboBox<>();
		mResourceViewerCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
			                                              final boolean isSelected, final boolean cellHasFocus) {
				// The super call sets colors and default text, and the text is then replaced by
				// title and language, as in "Title [lang]".
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof ResourceCollection) {
					ResourceCollection collection = (ResourceCollection) value;
					setText(collection.getTitle() + " [" + collection.getLanguage() + "]");
				}
				return this;
			}
		});
		mResourceViewerCombo.addActionListener(e -> {
			// Skipped while the combo is being refilled or set by update().
			if (!mPauseListeners) {
				updateResourceViewer();
			}
		});
		selectionPanel.add(mResourceViewerCombo, BorderLayout.CENTER);

		JButton btnViewInBrowser = new JButton(getString("Button_View_In_Browser"));
		btnViewInBrowser.addActionListener(e -> mResourceViewer.viewInBrowser());
		selectionPanel.add(btnViewInBrowser, BorderLayout.EAST);

		topPanel.add(selectionPanel, BorderLayout.NORTH);

		lblNoResources = buildLabel(getString("Resource_Collections_Viewer_No_Resources"));
		lblNoResources.setVisible(false);
		topPanel.add(lblNoResources, BorderLayout.SOUTH);
		panel.add(topPanel, BorderLayout.NORTH);

		mResourceViewer = new ViewerPanel(getSettings(), this);
		panel.add(mResourceViewer, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Updates the viewer panel.
	 */
	private void updateResourceViewer() {
		// The no-resources label appears only when the combo has no selection, which happens when
		// it has no items.
		lblNoResources.setVisible(mResourceViewerCombo.getSelectedItem() == null);
		mResourceViewer.update(getAppDefinition());
	}

	/**
	 * Refreshes the resource viewer combo box so that it reflects the currently
	 * available resources and updates the viewer accordingly.
	 */
	private void refreshResourceViewerResources() {
		// Kept so the same collection can be selected again after the items are rebuilt.
		ResourceCollection selectedResource = (ResourceCollection) mResourceViewerCombo.getSelectedItem();
		// The previous flag is restored rather than cleared, so a call from update(), which
		// already paused listeners, stays paused until update() finishes.
		boolean wasPaused = mPauseListeners;
		mPauseListeners = true;
		mResourceViewerCombo.removeAllItems();
		for (ResourceCollection collection : getLibrary().getResourceCollections()) {
			mResourceViewerCombo.addItem(collection);
		}

		// A collection that is no longer in the library is not reselected.
		if (selectedResource != null && getLibrary().getResourceCollections().contains(selectedResource)) {
			mResourceViewerCombo.setSelectedItem(selectedResource);
		}

		// With no restored selection, the first item is chosen; an empty list leaves nothing
		// selected.
		if (mResourceViewerCombo.getSelectedItem() == null && mResourceViewerCombo.getItemCount() > 0) {
			mResourceViewerCombo.setSelectedIndex(0);
		}
		mPauseListeners = wasPaused;

		// Combo events were suppressed during the rebuild, so the viewer is refreshed once here.
		updateResourceViewer();
	}

	/**
	 * Writes HTML files for the viewer based on the selected resource collection.
	 */
	@Override
	public String onWriteHtmlFilesForViewer() {
		String htmlFilename = "";
		ResourceCollection collection = (ResourceCollection) mResourceViewerCombo.getSelectedItem();
		if (collection != null) {
			if (collection.getResourceItems().isEmpty()) {
				// Loads the items from the collection's file when none are loaded yet.
				new ResourceDatabaseWriter(getLibrary(), null, null).loadResourceCollectionFromFile(collection);
			}

			List<ResourceItem> items = collection.getResourceItems();
			// A collection of 35 items gives 20, one of 5 gives 5.
			int maximumItems = Math.min(items.size(), MAXIMUM_VIEWER_ITEMS);
			HtmlFileWriter htmlWriter = new HtmlFileWriter(getLibrary(), getSabSettings());
			// The preview is written without launching a viewer and without toolbars, with cache
			// busting enabled.
			htmlWriter.setLaunchViewer(false);
			htmlWriter.setTopHtmlToolbarDisplayed(false);
			htmlWriter.setBottomHtmlToolbarDisplayed(false);
			htmlWriter.setCacheBusting(true);
			htmlFilename = htmlWriter.exportResourceItemsToHtml(collection, items.subList(0, maximumItems));
		}
		// Stays empty when no collection is selected.
		return htmlFilename;
	}

	private void saveSettings() {
		// Ignored while update() sets the combo to the stored mode.
		if (!mPauseListeners) {
			ResourceBlockDisplayMode mode = cbxBlockDisplay.getSelectedMode();
			getLibrary().getResourceCollections().setDefaultBlockDisplayMode(mode);
		}
	}

	@Override
	public void update() {
		// The pause covers every programmatic change below and is lifted only at the end.
		mPauseListeners = true;
		AppLibrary library = getLibrary();
		// The config is refreshed before the table and combos read from the library.
		library.updateResourceCollectionConfig();
		mTable.setAppDefinition(library);
		mTable.updateTable();
		cbxBlockDisplay.setSelectedMode(getLibrary().getResourceCollections().getDefaultBlockDisplayMode());
		// Also refreshes the viewer, whichever tab is selected.
		refreshResourceViewerResources();
		mPauseListeners = false;
	}
}
