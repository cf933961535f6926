/*
 * Lets the user choose which apps in a list to build, for Android, iOS or both, and as APK or app
 * bundle. Each app is a table row with a checkbox, and row order matches mApps, so rows map to
 * apps by index. Each table rebuild rechecks every app against the selected platforms through the
 * shared AppChecker and caches the ready ones in mAppsReadyToBuild. The checkbox column starts
 * ticked for ready apps. Ticking an app that is not ready is undone by the model listener, which
 * then shows the checker's message. On OK, the ticked rows are copied into mAppsToBuild, which
 * callers read along with the selected platforms and build type.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.AppCheckerMode;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;

public class BuildMultipleAppsDialog extends BaseDialog implements TableModelListener {

	/*----------------------------------------------------------------------------------------------
	 * Fields
	 *--------------------------------------------------------------------------------------------*/

	private final List<AppDefinition> mApps;
	/**
	 * Filled only in confirm via updateAppsToBuild; it stays empty if the dialog is cancelled.
	 */
	private final List<AppDefinition> mAppsToBuild;
	/**
	 * Readiness cache for the current platform selection, rebuilt at the start of each
	 * updateTable.
	 */
	private final List<AppDefinition> mAppsReadyToBuild;

	private DefaultTableModel mModel;
	private final AppChecker mAppChecker;

	private final JTable mTable;
	/**
	 * Item order fixes the index mapping in getSelectedPlatforms: 0 Android, 1 iOS, 2 both; on
	 * systems other than Mac only index 0 exists.
	 */
	private final JComboBox<String> cbxPlatforms;
	/**
	 * Index 0 is APK and index 1 is app bundle, matching getSelectedBuildType.
	 */
	private final JComboBox<String> cbxBuildTypes;

	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *--------------------------------------------------------------------------------------------*/

	public BuildMultipleAppsDialog(Window owner, List<AppDefinition> apps, AppChecker appChecker,
		Settings settings)
	{
		super(owner, StringManager.INSTANCE.getString("Build_Multiple_Apps"));
		mApps = apps;
		mAppChecker = appChecker;
		// The checker is switched to build mode before any readiness check runs.
		mAppChecker.setMode(AppCheckerMode.BUILD);
		mAppsToBuild = new ArrayList<AppDefinition>();
		mAppsReadyToBuild = new ArrayList<AppDefinition>();
		setSettings(settings);

		// Set the layout manager.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Add the ok/cancel button panel to the bottom of the dialog.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Create the form panel used for general options.
		JPanel formPanel = new JPanel();
		// Row 2 holds the info label, and rows 4 and 6 hold the two combo boxes, separated by
		// fixed gaps.
		FormLayout layout = new FormLayout("0dlu, 60dlu:grow, 0dlu", "14dlu, pref, 4dlu, 15dlu, 3dlu, 15dlu, 6dlu");
		formPanel.setLayout(layout);
		formPanel.setBorder(new EmptyBorder(0, 12, 0, 12));

		// Set the width and height of the dialog.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 280 vertical dialog units in pixels; width is 400 vertical dialog units in
		// pixels, but never less than 650.
		int usedHeight = unitConverter.dialogUnitYAsPixel(230, this) +
			unitConverter.dialogUnitYAsPixel(50, this);
		int width = Math.max(650, unitConverter.dialogUnitYAsPixel(400, this));
		setSize(width, usedHeight);
		setLocationRelativeTo(owner);

		// Add the information label.
		JLabel lbl = buildLabel(getString("Build_Multiple_Apps_Info"));
		formPanel.add(lbl, "2, 2, 1, 1");

		// Add the picker.
		ActionListener changePlatformListener = (e) -> onChangePlatform();
		cbxPlatforms = new JComboBox<String>();
		formPanel.add(cbxPlatforms, "2, 4, 1, 1");
		cbxPlatforms.addItem(getString("Build_Android_Apps"));
		if (OsUtils.isMac())
		{
			cbxPlatforms.addItem(getString("Build_iOS_Apps"));
			cbxPlatforms.addItem(getString("Build_Android_And_iOS_Apps"));
		}
		// The listener is added after the items so that filling the combo does not call
		// onChangePlatform, and with it updateTable, before the table model exists.
		cbxPlatforms.addActionListener(changePlatformListener);
		cbxBuildTypes = new JComboBox<String>();
		formPanel.add(cbxBuildTypes, "2, 6, 1, 1");
		cbxBuildTypes.addItem(getString("Build_Android_App_APK"));
		cbxBuildTypes.addItem(getString("Build_Android_App_Bundle"));

		// Add the form panel to the dialog.
		mainPanel.add(formPanel, BorderLayout.PAGE_START);

		// Add the table in a scroll pane.
		mModel = buildTableModel();
		mTable = new JTable(mModel);
		// Must run after the table has its model, because it sizes columns 0 to 4 by index.
		initTable(mTable);
		JScrollPane scrollView = new JScrollPane();
		scrollView.setViewportView(mTable);
		scrollView.setBorder(SwingUtils.createLineBorderWithPadding(0, 12, 3, 12, Color.LIGHT_GRAY));
		mainPanel.add(scrollView, BorderLayout.CENTER);

		// Update the table.
		updateTable();
	}

	/*----------------------------------------------------------------------------------------------
	 * Methods - Initialization
	 *--------------------------------------------------------------------------------------------*/

	static private class AppsTableModel extends DefaultTableModel {

		/**
		 * Only column 0 is editable, and it reports Boolean so the table edits it as a checkbox;
		 * the other columns are read-only strings.
		 */
		public AppsTableModel(String[] columnNames, int rowCount)
		{
			super(columnNames, rowCount);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return isEnabledColumn(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if (isEnabledColumn(column))
				return Boolean.class;
			return String.class;
		}

		private boolean isEnabledColumn(int column)
		{
			return (column == 0);
		}
	}

	/**
	 * Returns the table's default renderer component for the column's class, so column 0 still
	 * draws as the Boolean checkbox.
	 */
	static private class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {

		public TableCheckBoxCellRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			if (isSelected)
			{
				setBackground(table.getSelectionBackground());
				setBorder(null);
			}
			else
			{
				setBackground(table.getBackground());
				setBorder(null);
			}
			return table.getDefaultRenderer(table.getColumnClass(column))
				.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
		}
	}

	/**
	 * Initialize the table.
	 * @param table the table that will be shown in the dialog.
	 */
	private void initTable(JTable table)
	{
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.setGridColor(Color.LIGHT_GRAY);
		table.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionBackground(getSettings().getSelectionBackgroundColor());
		table.getColumnModel().getColumn(0).setPreferredWidth(60);
		table.getColumnModel().getColumn(0).setMaxWidth(60);
		table.getColumnModel().getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(30);
		table.getColumnModel().getColumn(4).setPreferredWidth(40);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(true);
	}

	/**
	 * Build the table model with the correct number of columns.
	 * @return The data model used by the table used for display.
	 */
	public DefaultTableModel buildTableModel()
	{
		// Column order must match the row arrays built in updateTable.
		String[] columnNames = new String[5];
		columnNames[0] = "";
		columnNames[1] = getString("Project");
		columnNames[2] = getString("Package");
		columnNames[3] = getString("Version");
		columnNames[4] = getString("Build_Status");

		// Create a custom table model that allows just the enabled column to be changed.
		mModel = new AppsTableModel(columnNames, 0);
		mModel.addTableModelListener(this);

		return mModel;
	}

	public void updateTable()
	{
		// Clearing and adding rows fire events for all columns (column -1), which tableChanged
		// ignores, so only cell edits are checked.
		mModel.setNumRows(0);

		// Add all the given apps to the dialog.
		updateAppsReadyToBuild();
		for (AppDefinition app : mApps)
		{
			Object[] obj = new Object[5];
			boolean isReady = isAppReadyToBuild(app);
			// Ready apps start ticked, so each platform change resets the user's ticks to match
			// readiness.
			obj[0] = isReady;
			obj[1] = app.getProjectName();
			obj[2] = app.getPackageName();
			obj[3] = app.getVersionName();
			obj[4] = isReady ? getString("Build_Ready") : getString("Build_Incomplete");
			mModel.addRow(obj);
		}
		TableUtils.updateRowHeights(mTable);
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		int row = e.getFirstRow();
        int column = e.getColumn();
		TableModel model = mTable.getModel();
		// Column -1, sent for row inserts and deletes, fails this test, so only single-cell
		// changes reach the readiness check.
		if (model != null && column >= 0 && row >= 0)
		{
			Object data = model.getValueAt(row, column);
			// The row index is used directly as an index into mApps, relying on rows being added
			// in mApps order.
			if (column == 0 && row < mApps.size())
			{
				boolean isSelected = (boolean)data;
				if (isSelected)
				{
					AppDefinition app = mApps.get(row);
					if (!isAppReadyToBuild(app))
					{
						// Setting false fires tableChanged again, but a false value skips the
						// check, so this does not loop.
						model.setValueAt(false, row, column);
						showNotReadyMessageForApp(app);
					}
				}
			}
		}
	}

	private void showNotReadyMessageForApp(AppDefinition app)
	{
		BuildWarnings warnings = new BuildWarnings();
		// Runs the check again only to collect warnings for the message, because the cache stores
		// readiness alone.
		isAppReadyToBuild(getSelectedPlatforms(), app, warnings);
		String msg = mAppChecker.getActionsRequiredMessage(warnings, true);
		mAppChecker.showMessage(this, msg);
	}

	private boolean isAppReadyToBuild(AppDefinition app)
	{
		return mAppsReadyToBuild.contains(app);
	}

	private void updateAppsReadyToBuild()
	{
		mAppsReadyToBuild.clear();
		EnumSet<AppPlatform> platforms = getSelectedPlatforms();
		for (AppDefinition app : mApps)
		{
			BuildWarnings warnings = new BuildWarnings();
			if (isAppReadyToBuild(platforms, app, warnings))
			{
				mAppsReadyToBuild.add(app);
			}
		}
	}

	/**
	 * iOS is checked only if Android passed. So with both platforms, an app failing Android
	 * reports only Android warnings.
	 */
	private boolean isAppReadyToBuild(EnumSet<AppPlatform> platforms, AppDefinition app,
		BuildWarnings warnings)
	{
		// The checker keeps the app as state, so it must be set before every check.
		mAppChecker.setAppDefinition(app);
		boolean isReady = true;
		if (platforms.contains(AppPlatform.ANDROID))
		{
			isReady = mAppChecker.buildActionsRequiredList(AppPlatform.ANDROID, warnings);
		}
		if (isReady && platforms.contains(AppPlatform.IOS))
		{
			isReady = mAppChecker.buildActionsRequiredList(AppPlatform.IOS, warnings);
		}
		return isReady;
	}

	public List<AppDefinition> getAppsToBuild()
	{
		return mAppsToBuild;
	}

	/*----------------------------------------------------------------------------------------------
	 *  Overridden Methods
	 *--------------------------------------------------------------------------------------------*/

	@Override
	protected void confirm()
	{
		mSuccess = true;
		updateAppsToBuild();
		setVisible(false);
	}

	/*----------------------------------------------------------------------------------------------
	 * Methods - Internal
	 *--------------------------------------------------------------------------------------------*/

	public void updateAppsToBuild()
	{
		mAppsToBuild.clear();
		// Reads the checkbox of each row and maps it to the app at the same index in mApps.
		for (int row = 0; row < mApps.size(); row++)
		{
			Object data = mModel.getValueAt(row, 0);
			boolean isSelected = (boolean)data;
			if (isSelected)
			{
				AppDefinition app = mApps.get(row);
				mAppsToBuild.add(app);
			}
		}
	}

	public EnumSet<AppPlatform> getSelectedPlatforms()
	{
		// Index 0 gives {ANDROID}, 1 gives {IOS}, 2 gives both, and no selection (-1) gives an
		// empty set.
		EnumSet<AppPlatform> result = EnumSet.noneOf(AppPlatform.class);
		int index = cbxPlatforms.getSelectedIndex();
		if (index == 0 || index == 2)
		{
			result.add(AppPlatform.ANDROID);
		}
		if (index == 1 || index == 2)
		{
			result.add(AppPlatform.IOS);
		}
		return result;
	}

	public AppBuildType getSelectedBuildType()
	{
		// Stays DEFAULT if no build type is selected, for example when the index is -1.
		AppBuildType result = AppBuildType.DEFAULT;
		int index = cbxBuildTypes.getSelectedIndex();
		switch (index)
		{
		case 0:
			result = AppBuildType.ANDROID_APK;
			break;
		case 1:
			result = AppBuildType.ANDROID_APP_BUNDLE;
			break;
		}
		return result;
	}

	private void onChangePlatform()
	{
		// Rechecks readiness for the new platforms; the build type combo is enabled only when
		// Android is included, since both choices are Android types.
		updateTable();
		EnumSet<AppPlatform> platforms = getSelectedPlatforms();
		cbxBuildTypes.setEnabled(platforms.contains(AppPlatform.ANDROID));
	}
}
