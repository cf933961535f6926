package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ChangesTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This panel supports the display of a panel with a list of changes.
 */
@SuppressWarnings("serial")
public class ChangesPanel extends BasePanel {
	
	private AppChangeListener mAppChangeListener = null;
	private ChangesTablePane mTablePane;
	
	/**
	 * Creates an instance of the ChangesPanel class.
	 * @param settings build settings
	 * @param useTabs true if want to use tabs component
	 */
	public ChangesPanel(Settings settings, boolean useTabs) {
		super(settings);

		initialisePanel(useTabs, null);
	}
	
	/**
	 * Creates an instance of the ChangesPanel class.
	 * @param settings build settings
	 * @param useTabs true if want to use tabs component
	 * @param moreInfo additional info to display underneath the first label as a second label
	 */
	public ChangesPanel(Settings settings, boolean useTabs, String moreInfo) {
		super(settings);

		initialisePanel(useTabs, moreInfo);
	}
	
	/**
	 * With tabs, the content sits inside a single "Changes" tab stacked by BoxLayout; without
	 * them, the components go straight onto this panel.
	 */
	private void initialisePanel(boolean useTabs, String moreInfo) {
		if (useTabs) {
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			JPanel changesTab = new JPanel();
			addComponentsToPanel(changesTab, moreInfo);
			JTabbedPane tabs = new JTabbedPane();
			tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
			tabs.addTab(getString("Changes"), changesTab);
			this.add(tabs);
		} else {
			addComponentsToPanel(this, moreInfo);
		}
	}
	
	private void addComponentsToPanel(JPanel panel, String moreInfo) {
		panel.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		// The extra rows for the second label are only laid out when moreInfo has text; otherwise
		// the layout has just the first label's row.
		if (StringUtils.isNotBlank(moreInfo)) {
			FormLayout layout = new FormLayout("6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu", "12dlu, pref, 4dlu, pref, 0dlu");
			infoPanel.setLayout(layout);
		}
		else {
			FormLayout layout = new FormLayout("6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu", "12dlu, pref, 0dlu");
			infoPanel.setLayout(layout);
		}
		
		JLabel lblInfo = buildMultiLineLabel(getString("Changes_Info"));
		infoPanel.add(lblInfo, "2, 2, 3, 1");
		
		if (StringUtils.isNotBlank(moreInfo)) {
			JLabel lblMoreInfo = buildMultiLineLabel(moreInfo);
			infoPanel.add(lblMoreInfo, "2, 4, 3, 1");
		}
		
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		
		JButton btnAdd = new JButton(getString("Changes_Add_Change"));
		btnAdd.setName("addChangeButton");
		btnAdd.addActionListener(e -> addChange());
		buttonsPanel.add(btnAdd);

		// The gallery button is only added when the settings report a changes gallery.
		if (getSettings().hasChangesGallery()) {
			JButton btnAddFromGallery = new JButton();
			btnAddFromGallery.setName("addChangeFromGalleryButton");
			btnAddFromGallery.setText(getString("Changes_Add_Change_From_Gallery"));
			btnAddFromGallery.addActionListener(e -> addChangeFromGallery());
			buttonsPanel.add(btnAddFromGallery);
		}
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// SINGLE_INTERVAL_SELECTION allows a single contiguous range of rows to be selected.
		mTablePane = new ChangesTablePane(getSettings(), ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		mTablePane.setBorder(SwingUtils.createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));
		panel.add(mTablePane, BorderLayout.CENTER);
	}
	

	private void addChange() {
		mTablePane.addChange();
	}

	private void addChangeFromGallery() {
		mTablePane.addChangeFromGallery();
	}

	/**
	 * Sets the listener that is passed on to the changes table.
	 * @param listener listener object that will be notified of changes
	 */
	@Override
	public void setAppChangeListener(AppChangeListener listener) {
		// Only stored here; the listener reaches the table the next time update runs, so a
		// listener set after the last update has no effect until then.
		mAppChangeListener = listener;
	}
	
	/**
	 * Update with a changes object.
	 * @param changes changes configuration
	 */
	public void update(Changes changes) {
		// mTablePane is assigned during construction, so this check only matters if update is
		// triggered before initialisation completes.
		if (mTablePane != null) {
			mTablePane.setAppDefinition(getAppDefinition());
			mTablePane.setChanges(changes);
			mTablePane.setAppChangeListener(mAppChangeListener);
			mTablePane.updateTable();
		}
	}

	@Override
	public void update() {
		// Don't do anything if there is no table pane.
		if (mTablePane != null) {
			mTablePane.setAppDefinition(getAppDefinition());
			mTablePane.setAppChangeListener(mAppChangeListener);
			mTablePane.updateTable();
		}
	}
}
