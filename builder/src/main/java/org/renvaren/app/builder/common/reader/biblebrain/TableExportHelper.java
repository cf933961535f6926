/*
 * Exports the rows a JTable currently shows to an xlsx, CSV or Markdown file that the user picks.
 * exportVisibleRows opens a save dialog preset with the last folder and format kept in Settings.
 * It adds an extension when the chosen name has no supported one, stores the folder and format,
 * and asks before overwriting. It then hands the headers and rendered cell text to TableExporter.
 * Cell text comes from each cell's renderer, so the file holds what the user sees rather than raw
 * model values.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public final class TableExportHelper {

	private static final String PREF_EXPORT_FOLDER = "bible-brain-export-folder";
	private static final String PREF_EXPORT_FORMAT = "bible-brain-export-format";
	private static final String TICK = String.valueOf('\u2713');

	private TableExportHelper() {
	}

	public static void exportVisibleRows(Component parent, Settings settings, JTable table, String title,
			String defaultName) {
		JFileChooser chooser = createFileChooser(settings, defaultName);
		// Cancelling or closing the dialog ends the export without changing any preference.
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = getFileWithExtension(chooser);
		// Preferences are stored before the overwrite prompt, so they are kept even if the user
		// then declines to replace the file.
		settings.setPreference(PREF_EXPORT_FOLDER, file.getParent());
		settings.setPreference(PREF_EXPORT_FORMAT, StringUtils.getFilenameExt(file.getName()).toLowerCase());
		if (file.exists() && !confirmReplace(parent, file, title)) {
			return;
		}
		try {
			TableExporter.export(file.getPath(), title, getHeaders(table), getRows(table));
		} catch (IOException e) {
			e.printStackTrace();
			// Write failures are reported in an error dialog titled with the export title.
			JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		}
	}

	private static JFileChooser createFileChooser(Settings settings, String defaultName) {
		JFileChooser chooser = new JFileChooser();
		// Only the three export filters can be selected, and getFileWithExtension relies on this
		// when it casts the current filter.
		chooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter xlsxFilter =
				new FileNameExtensionFilter(getString("Excel_Files") + " (*.xlsx)", TableExporter.EXTENSION_XLSX);
		FileNameExtensionFilter csvFilter =
				new FileNameExtensionFilter(getString("File_Filter_CSV") + " (*.csv)", TableExporter.EXTENSION_CSV);
		FileNameExtensionFilter markdownFilter =
				new FileNameExtensionFilter(getString("File_Filter_Markdown") + " (*.md)",
						TableExporter.EXTENSION_MARKDOWN);
		chooser.addChoosableFileFilter(xlsxFilter);
		chooser.addChoosableFileFilter(csvFilter);
		chooser.addChoosableFileFilter(markdownFilter);
		String format = settings.getPreference(PREF_EXPORT_FORMAT, TableExporter.EXTENSION_XLSX);
		FileNameExtensionFilter selectedFilter = xlsxFilter;
		// An unknown or missing stored format falls back to the xlsx filter.
		if (TableExporter.EXTENSION_CSV.equals(format)) {
			selectedFilter = csvFilter;
		} else if (TableExporter.EXTENSION_MARKDOWN.equals(format)) {
			selectedFilter = markdownFilter;
		}
		chooser.setFileFilter(selectedFilter);
		String folder = settings.getPreference(PREF_EXPORT_FOLDER, "");
		File directory = StringUtils.isNotBlank(folder) ? new File(folder) : null;
		if (directory != null && directory.isDirectory()) {
			chooser.setCurrentDirectory(directory);
		}
		// Called after the directory is set, so the suggested name sits in the remembered folder,
		// or in the chooser's default directory when none is stored or it is no longer a
		// directory.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), getSafeFilename(defaultName)));
		return chooser;
	}

	private static File getFileWithExtension(JFileChooser chooser) {
		File file = chooser.getSelectedFile();
		// With the CSV filter, "list" becomes "list.csv" and "list.txt" becomes "list.txt.csv",
		// because only the three export extensions count as supported.
		if (!TableExporter.isSupportedFilename(file.getName())) {
			FileNameExtensionFilter filter = (FileNameExtensionFilter) chooser.getFileFilter();
			file = new File(file.getPath() + "." + filter.getExtensions()[0]);
		}
		return file;
	}

	private static boolean confirmReplace(Component parent, File file, String title) {
		String message = StringUtils.format(getString("File_Exists_Replace"), file.getName());
		int result = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return result == JOptionPane.YES_OPTION;
	}

	private static List<String> getHeaders(JTable table) {
		List<String> headers = new ArrayList<>();
		for (int col = 0; col < table.getColumnCount(); col++) {
			headers.add(table.getColumnName(col));
		}
		return headers;
	}

	private static List<List<String>> getRows(JTable table) {
		List<List<String>> rows = new ArrayList<>();
		// JTable row and column counts and getValueAt use view indexes, so the export follows the
		// table's current sorting, filtering and column order.
		for (int row = 0; row < table.getRowCount(); row++) {
			List<String> values = new ArrayList<>();
			for (int col = 0; col < table.getColumnCount(); col++) {
				values.add(getDisplayedText(table, row, col));
			}
			rows.add(values);
		}
		return rows;
	}

	public static String getDisplayedText(JTable table, int viewRow, int viewColumn) {
		Object value = table.getValueAt(viewRow, viewColumn);
		Component component = table.getCellRenderer(viewRow, viewColumn).getTableCellRendererComponent(table, value,
				false, false, viewRow, viewColumn);
		String text;
		// A label renderer gives the exact shown text; otherwise a Boolean is written as TICK when
		// true and as empty when false.
		if (component instanceof JLabel) {
			text = StringUtils.nullToEmpty(((JLabel) component).getText());
		} else if (value instanceof Boolean) {
			text = Boolean.TRUE.equals(value) ? TICK : "";
		} else {
			text = value != null ? value.toString() : "";
		}
		return text;
	}

	private static String getSafeFilename(String name) {
		// Strips characters that are invalid in Windows file names, so "A/B: list" becomes "AB
		// list"; an empty result falls back to "Export".
		String result = StringUtils.nullToEmpty(name).replaceAll("[\\\\/:*?\"<>|]", "").trim();
		return result.isEmpty() ? "Export" : result;
	}

	private static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
