/*
 * Lists the app projects under the default app.def folder and lets the user tick several to open
 * at once. updateAppProjectList scans the subfolders and makes one AppProjectInfo per valid
 * project, and updateTable then copies that list into the table model row by row. Model row i
 * matches list element i, and tableChanged uses that match to write checkbox edits back to the
 * entry. getAppDefFilenamesToOpen returns the ticked entries' files.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringManager;

public class OpenMultipleAppsDialog extends BaseDialog implements TableModelListener {
	private DefaultTableModel mModel;
	private final JTable mTable;
	/**
	 * Matches the model rows one for one. It must be rebuilt by updateAppProjectList before
	 * updateTable mirrors it into the table.
	 */
	private List<AppProjectInfo> mAppProjects;

	public OpenMultipleAppsDialog(Window window, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Open_Multiple_Apps"));
		setSettings(settings);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"0dlu, 60dlu:grow, 0dlu",
				"14dlu, pref, 6dlu");
		formPanel.setLayout(layout);
		formPanel.setBorder(new EmptyBorder(0, 12, 0, 12));

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedHeight = unitConverter.dialogUnitYAsPixel(200, this) + unitConverter.dialogUnitYAsPixel(50, this);
		int width = Math.max(650, unitConverter.dialogUnitYAsPixel(400, this));

		setSize(width, usedHeight);
		setLocationRelativeTo(window);

		JLabel lbl = buildLabel(getString("Open_Multiple_Apps_Info"));
		formPanel.add(lbl, "2, 2, 1, 1");

		mainPanel.add(formPanel, BorderLayout.PAGE_START);
		
		mModel = buildTableModel();
		mTable = new JTable(mModel);
		initTable(mTable);
		JScrollPane scrollView = new JScrollPane();
		scrollView.setViewportView(mTable);
		scrollView.setBorder(SwingUtils.createLineBorderWithPadding(0, 12, 3, 12, Color.LIGHT_GRAY));
		mainPanel.add(scrollView, BorderLayout.CENTER);

		updateAppProjectList();
		updateTable();
	}

	/**
	 * A subfolder Foo counts only if both Foo/Foo with the project extension and Foo/Foo_data
	 * exist; other folders are skipped silently. Each entry starts unticked and takes the project
	 * file's modification time.
	 */
	private void updateAppProjectList() {
		mAppProjects = new ArrayList<AppProjectInfo>();
		String projectDir = getSettings().getDefaultFolder("app.def");
		List<String> projectsDirs = FileUtils.getSubDirectoryList(projectDir);
		for (String dir : projectsDirs) {
			String appDefFilename = FileUtils.fileSep(projectDir, dir, dir + BuildEnvironment.APP_PROJECT_EXT);
			String appDataDir = FileUtils.fileSep(projectDir, dir, dir + "_data");
			if (FileUtils.fileExists(appDefFilename) && FileUtils.directoryExists(appDataDir)) {
				AppProjectInfo info = new AppProjectInfo();
				info.setAppProjectFilename(appDefFilename);
				info.setSelected(false);
				info.setProjectName(dir);
				info.setLastModified(FileUtils.getFileLastModified(appDefFilename));
				readInfoFromAppProjectFilename(appDefFilename, info);
				mAppProjects.add(info);
			}
		}
	}

	/**
	 * Both fields default to empty and are overwritten by the first match of each tag. The dot
	 * does not match line breaks, so a tag must open and close on one line:
	 * <package>org.example.app</package> gives org.example.app.
	 */
	private void readInfoFromAppProjectFilename(String appProjectFilename, AppProjectInfo info) {
		// default
		info.setPackageName("");
		info.setProjectGroup("");
		// parse file contents
		if (FileUtils.fileExists(appProjectFilename)) {
			String contents = FileUtils.readFileToString(appProjectFilename);
			Pattern pattern = Pattern.compile("<package>(.*)</package>");
			Matcher m = pattern.matcher(contents);
			if (m.find()) {
				info.setPackageName(m.group(1));
			}
			pattern = Pattern.compile("<projectGroup>(.*)</projectGroup>");
			m = pattern.matcher(contents);
			if (m.find()) {
				info.setProjectGroup(m.group(1));
			}
		}
	}

	private void initTable(JTable table) {
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.setGridColor(Color.LIGHT_GRAY);
		table.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		// With reordering off, view column numbers stay equal to model numbers, and the renderers
		// rely on that when they test for column 3.
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(true);
		table.setSelectionBackground(getSettings().getSelectionBackgroundColor());
		// Set column widths & renderers
		table.getColumnModel().getColumn(0).setPreferredWidth(60);
		table.getColumnModel().getColumn(0).setMaxWidth(60);
		table.getColumnModel().getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(30);
		table.getColumnModel().getColumn(3).setCellRenderer(new ColumnTableCellRenderer());
		// Sorting reorders only the view, so the model rows still match mAppProjects.
		table.setAutoCreateRowSorter(true);
	}


	/**
	 * Also stores the model in mModel and registers this dialog as its listener.
	 */
	public DefaultTableModel buildTableModel() {
		String[] columnNames = new String[4];
		columnNames[0] = "Open";
		columnNames[1] = getString("Project");
		columnNames[2] = getString("Package");
		columnNames[3] = getString("Last_Modified");
		mModel = new AppsTableModel(columnNames, 0);
		mModel.addTableModelListener(this);
		return mModel;
	}

	public void updateTable() {
		// Clearing and adding rows fire events for all columns, reported as column -1, which
		// tableChanged ignores, so a rebuild leaves the selection flags alone.
		mModel.setNumRows(0);
		for (AppProjectInfo info : mAppProjects) {
			Object[] obj = new Object[4];
			obj[0] = info.isSelected();
			obj[1] = info.getProjectName();
			obj[2] = info.getPackageName();
			obj[3] = info.getLastModified();
			mModel.addRow(obj);
		}
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * A time of zero or less gives an empty cell. Otherwise the cell shows the day, the
	 * abbreviated month, a four-digit year and 24-hour time in the default locale and time zone.
	 */
	private String getFileLastModifiedString(long value) {
		String result = "";
		if (value > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			result = sdf.format(value);
		}
		return result;
	}

	/**
	 * Only edits to column 0 are copied back. Events use model coordinates, so the row indexes
	 * mAppProjects directly even when the view is sorted, and the size check skips rows the list
	 * lacks.
	 */
	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model != null && column >= 0 && row >= 0) {
			Object data = model.getValueAt(row, column);
			if (column == 0 && row < mAppProjects.size()) {
				boolean isSelected = (Boolean) data;
				AppProjectInfo info = mAppProjects.get(row);
				info.setSelected(isSelected);
			}
		}
	}

	
	
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}
	
	/**
	 * Returns the full project file paths in list order; the list is empty when nothing is ticked.
	 */
	public List<String> getAppDefFilenamesToOpen() {
		List<String> toOpen = new ArrayList<String>();
		for (AppProjectInfo info : mAppProjects) {
			if (info.isSelected()) {
				toOpen.add(info.getFullAppProjectFilename());
			}
		}
		return toOpen;
	}

	/**
	 * Only column 0 is editable. Reporting Boolean for it makes JTable use its checkbox editor,
	 * and Long for column 3 matches the raw times stored there.
	 */
	private class AppsTableModel extends DefaultTableModel {
		public AppsTableModel(String[] columnNames, int rows) {
			super(columnNames, rows);
		}
		public boolean isCellEditable(int row, int column) {
			return (isCheckboxColumn(column));
		}
		public Class<?> getColumnClass(int column) {
			if (isCheckboxColumn(column)) {
				return Boolean.class;
			} else if (isLastModifiedColumn(column)) {
				return Long.class;
			}
				
			return String.class;
		}
		private boolean isCheckboxColumn(int column) {
			return (column == 0);
		}
		private boolean isLastModifiedColumn(int column) {
			return (column == 3);
		}
	}

	/**
	 * Sets its own background, then passes the cell to the table's default renderer for the column
	 * class, which is Boolean for column 0, and returns that component.
	 */
	private class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
		public TableCheckBoxCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				setBackground(table.getBackground());
				setBorder(null);
			}
			return table.getDefaultRenderer(table.getColumnClass(column))
				.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}


	/**
	 * Renders a text cell with padding; the last modified column is shown as a formatted date.
	 */
	private class ColumnTableCellRenderer extends JLabel implements TableCellRenderer {
		/**
		 * One label is reused for every cell. Its border is reset to null before wrapping, so the
		 * padding is applied once per call rather than piling up.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel cellSpacingLabel = this;

			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
				setBorder(null);
			}

			cellSpacingLabel.setBorder(new CompoundBorder(
					new EmptyBorder(new Insets(3, 4, 1, 4)),
					cellSpacingLabel.getBorder()));

			// A JLabel is transparent by default, so without this the selection background would
			// not be painted.
			setOpaque(true);
			// Column 3 holds the raw Long time and is formatted here; the cast expects every other
			// column to hold strings.
			String text = (column == 3) ? getFileLastModifiedString(((Long)value).longValue()) : (String)value;
			setText(text);

			return this;
		}
	}

}
