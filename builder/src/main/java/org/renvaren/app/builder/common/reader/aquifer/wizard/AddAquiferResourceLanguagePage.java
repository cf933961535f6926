/*
 * Shows the languages a resource collection is available in, as a read-only three-column table,
 * and records the chosen language code in the shared wizard info. initialise sends an asynchronous
 * request for the languages of the first collection code. On success, the event thread stores the
 * list in the info, rebuilds the table and selects the first row. Table rows and the mLanguages
 * list are filled together in the same order, so a model row index picks the matching language.
 * Each settled selection change notifies the wizard, canNext allows Next only while a row is
 * selected, and Next saves the selection.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.aquifer.AquiferManager;
import org.renvaren.app.builder.common.reader.aquifer.AquiferResponseListener;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferAvailableLanguage;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AddAquiferResourceLanguagePage extends BaseWizardPage {
	/**
	 * Pixel widths for the three columns; the items column is held at exactly its width because
	 * its minimum, preferred and maximum widths all match.
	 */
	private static final int LANGUAGE_COLUMN_WIDTH = 150;
	private static final int ITEMS_COLUMN_WIDTH = 120;
	private static final int LOCALIZATION_COLUMN_WIDTH = 160;
	/**
	 * Number of rows the scroll pane is sized to show before it scrolls.
	 */
	private static final int VISIBLE_ROWS = 8;
	private static final int CELL_HORIZONTAL_PADDING = 14;
	private static final int COLUMN_LANGUAGE = 0;
	private static final int COLUMN_ITEMS = 1;
	private static final int COLUMN_LOCALIZATION = 2;

	private final AddAquiferResourceInfo mInfo;
	private final DefaultTableModel mLanguageTableModel;
	private final JTable mLanguageTable;
	/**
	 * Languages in table row order, kept parallel to mLanguageTableModel so a model row index maps
	 * straight to its language; both are rebuilt together in populateLanguageTable.
	 */
	private final java.util.List<AquiferAvailableLanguage> mLanguages = new ArrayList<>();

	public AddAquiferResourceLanguagePage(Settings settings, AddAquiferResourceInfo info) {
		super(settings);
		mInfo = info;
		FormLayout layout = new FormLayout(
						"12dlu, 12dlu, 300dlu, 10dlu:grow, 12dlu",
						"18dlu, pref, 8dlu, fill:pref:grow, 6dlu" );
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Add_Aquifer_Resource_Wizard_Language_Info"));
		add(lbl, "2, 2, 3, 1");

		mLanguageTableModel = buildLanguageTableModel();

		mLanguageTable = new AppBuilderTable(mLanguageTableModel, settings);
		mLanguageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mLanguageTable.setRowSelectionAllowed(true);
		mLanguageTable.setColumnSelectionAllowed(false);
		mLanguageTable.setShowGrid(false);
		mLanguageTable.setIntercellSpacing(new Dimension(0, 0));
		// Keeps the look-and-feel row height if it is taller, otherwise raises it to 26 pixels.
		mLanguageTable.setRowHeight(Math.max(mLanguageTable.getRowHeight(), 26));
		mLanguageTable.setFillsViewportHeight(true);
		mLanguageTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Reacts only once a selection gesture settles, so the wizard re-checks canNext once per
		// change rather than for each intermediate event.
		mLanguageTable.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				notifyPageContentsChanged();
			}
		});
		TableColumnModel columns = mLanguageTable.getColumnModel();
		columns.getColumn(COLUMN_LANGUAGE).setMinWidth(LANGUAGE_COLUMN_WIDTH);
		columns.getColumn(COLUMN_LANGUAGE).setPreferredWidth(LANGUAGE_COLUMN_WIDTH);
		columns.getColumn(COLUMN_ITEMS).setMinWidth(ITEMS_COLUMN_WIDTH);
		columns.getColumn(COLUMN_ITEMS).setPreferredWidth(ITEMS_COLUMN_WIDTH);
		columns.getColumn(COLUMN_ITEMS).setMaxWidth(ITEMS_COLUMN_WIDTH);
		columns.getColumn(COLUMN_LOCALIZATION).setPreferredWidth(LOCALIZATION_COLUMN_WIDTH);
		// Each column gets its own renderer instance.
		mLanguageTable.getColumnModel().getColumn(COLUMN_LANGUAGE).setCellRenderer(new LanguageCellRenderer());
		mLanguageTable.getColumnModel().getColumn(COLUMN_ITEMS).setCellRenderer(new LanguageCellRenderer());
		mLanguageTable.getColumnModel().getColumn(COLUMN_LOCALIZATION).setCellRenderer(new LanguageCellRenderer());

		JScrollPane scrollPane = new JScrollPane(mLanguageTable);
		// Height is the header plus VISIBLE_ROWS rows, using the row height set above; with
		// 26-pixel rows that is 8 × 26 = 208 pixels plus the header.
		scrollPane.setPreferredSize(new Dimension(700,
				mLanguageTable.getTableHeader().getPreferredSize().height + (VISIBLE_ROWS * mLanguageTable.getRowHeight())));
		add(scrollPane, "3, 4, 1, 1");
	}

	@Override
	public void save() {
		// With no selection the info keeps whatever language it already had.
		AquiferAvailableLanguage language = getSelectedLanguage();
		if (language != null) {
			mInfo.setLanguage(language.getLanguageCode());
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Aquifer_Resource_Wizard_Language_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Aquifer_Resource_Wizard_Language_Page_Subtitle");
	}

	@Override
	public boolean canNext() {
		return getSelectedLanguage() != null;
	}

	@Override
	protected boolean onNextButtonClick() {
		// Saves before leaving and always lets the wizard move on, since canNext has already
		// required a selection.
		save();
		return true;
	}

	private DefaultTableModel buildLanguageTableModel() {
		String[] columnNames = {
			getString("Add_Aquifer_Resource_Wizard_Language_Column_Language"),
			getString("Add_Aquifer_Resource_Wizard_Language_Column_Items"),
			getString("Add_Aquifer_Resource_Wizard_Language_Column_Localization")
		};
		// Model that refuses edits to every cell, so rows can only be selected.
		return new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	@Override
	public void initialise() {
		// The wait cursor stays until one of the three callbacks restores it on the event thread.
		// Only the first collection code is queried, so the info must hold at least one code.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		AquiferManager aquiferManager = new AquiferManager(getSettings());
		AquiferResponseListener listener = new AquiferResponseListener() {
			@Override
			public void onResponseSuccess(AquiferResponse response) {
				// The response is read on the calling thread; the info, the table and the cursor
				// are changed only inside invokeLater.
				java.util.List<AquiferAvailableLanguage> langs = response.getLanguagesForResourceCollection()
						.getAvailableLanguages();
				SwingUtilities.invokeLater(() -> {
					mInfo.setAvailableLanguagesForCollection(langs);
					populateLanguageTable();
					setCursor(Cursor.getDefaultCursor());
				});
			}

			@Override
			public void onResponseError(String error) {
				SwingUtilities.invokeLater(() -> {
					setCursor(Cursor.getDefaultCursor());
					showLanguageLoadError(error);
				});
			}

			@Override
			public void onFailure(String message) {
				SwingUtilities.invokeLater(() -> {
					setCursor(Cursor.getDefaultCursor());
					showLanguageLoadError(message);
				});
			}
		};
		String collectionCode = mInfo.getCollectionCodes().get(0);
		aquiferManager.getLanguagesForResourceCollection(collectionCode, listener);
	}

	private void showLanguageLoadError(String error) {
		JOptionPane.showMessageDialog(this, error,
				getString("Add_Aquifer_Resource_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Clears both mLanguages and the table model first, so a repeated load doesn't duplicate rows.
	 * Languages with no items or no localization get a blank cell in that column. If no rows were
	 * added nothing is selected and canNext stays false; the final notify makes the wizard
	 * re-check in either case.
	 */
	private void populateLanguageTable() {
		mLanguages.clear();
		mLanguageTableModel.setNumRows(0);
		if (mInfo.hasLanguagesForCollection()) {
			for (AquiferAvailableLanguage language : mInfo.getAvailableLanguagesForCollection()) {
				mLanguages.add(language);
				mLanguageTableModel.addRow(new Object[] {
					formatLanguage(language),
					(language.getResourceItemCount() > 0) ? formatItems(language.getResourceItemCount()) : "",
					(language.hasLocalization()) ? formatLocalization(language) : ""
				});
			}
		}
		// Row heights are recomputed after the rows change and before a row is selected.
		TableUtils.updateRowHeights(mLanguageTable);
		if (!mLanguages.isEmpty()) {
			mLanguageTable.setRowSelectionInterval(0, 0);
		}
		notifyPageContentsChanged();
	}

	private String formatLanguage(AquiferAvailableLanguage language) {
		String code = language.getLanguageCode();
		// Gives the display form "Name [code]", with the name taken from the settings'
		// language-code table.
		String name = getSettings().getLangCodes().getLangNameFromCode(code);
		return name + " [" + code + "]";
	}

	/**
	 * Converts the view row to a model row before indexing mLanguages, so a sorted view still
	 * returns the right language. No selection (-1), or a row outside the list, gives null.
	 */
	private AquiferAvailableLanguage getSelectedLanguage() {
		AquiferAvailableLanguage result = null;
		int row = mLanguageTable.getSelectedRow();
		int modelRow = (row >= 0) ? mLanguageTable.convertRowIndexToModel(row) : row;
		if (modelRow >= 0 && modelRow < mLanguages.size()) {
			result = mLanguages.get(modelRow);
		}
		return result;
	}

	/**
	 * Formats the count with the default locale's grouping, e.g. 12345 as "12,345" in an English
	 * locale, and inserts it into the localized items template.
	 */
	private String formatItems(int number) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		String formattedNumber = numberFormat.format(number);
		return StringUtils.format(getString("Add_Aquifer_Resource_Wizard_Language_Items"), formattedNumber);
	}

	/**
	 * Rounds the percentage to a whole number with the format's half-even rounding, e.g. 87.6
	 * gives "88%". The template is filled with that text and the band label.
	 */
	private String formatLocalization(AquiferAvailableLanguage language) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(0);
		String percentage = numberFormat.format(language.getLocalizationPercent()) + "%";
		return StringUtils.format(getString("Add_Aquifer_Resource_Wizard_Language_Localization"),
				percentage, getLocalizationBand(language.getLocalizationBand()));
	}

	/**
	 * Lower-cases the band and turns underscores into spaces, so "NEAR_COMPLETION" and "near
	 * completion" both match. A band with no matching case is returned as given.
	 */
	private String getLocalizationBand(String band) {
		String normalizedBand = StringUtils.defaultString(band, "")
				.toLowerCase(java.util.Locale.ROOT)
				.replace('_', ' ');
		String stringId;
		switch (normalizedBand) {
			case "initial":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Initial";
				break;
			case "early":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Early";
				break;
			case "developing":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Developing";
				break;
			case "substantial":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Substantial";
				break;
			case "near completion":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Near_Completion";
				break;
			case "complete":
				stringId = "Add_Aquifer_Resource_Wizard_Language_Localization_Complete";
				break;
			default:
				stringId = null;
		}
		return (stringId != null) ? getString(stringId) : band;
	}

	/**
	 * Normalizes the band the same way as getLocalizationBand. Complete, near completion and
	 * substantial each have a colour pair, and every other band, including unrecognized ones,
	 * shares the last pair. The lighter colour of each pair is used on a dark background, and the
	 * darker one on a light background or when the background is null.
	 */
	private Color getLocalizationColor(AquiferAvailableLanguage language, Color background) {
		String normalizedBand = StringUtils.defaultString(language.getLocalizationBand(), "")
				.toLowerCase(java.util.Locale.ROOT)
				.replace('_', ' ');
		boolean isDark = background != null && ColorStringUtils.isDark(background);
		switch (normalizedBand) {
			case "complete":
				return (isDark) ? new Color(98, 201, 125) : new Color(38, 127, 62);
			case "near completion":
				return (isDark) ? new Color(105, 177, 255) : new Color(32, 100, 168);
			case "substantial":
				return (isDark) ? new Color(220, 220, 220) : new Color(94, 94, 94);
			default:
				return (isDark) ? new Color(255, 190, 92) : new Color(132, 91, 0);
		}
	}

	/**
	 * Pads cells horizontally, right-aligns the items column, and tints localization text by band
	 * on unselected rows.
	 */
	private class LanguageCellRenderer extends DefaultTableCellRenderer {
		LanguageCellRenderer() {
			setBorder(BorderFactory.createEmptyBorder(0, CELL_HORIZONTAL_PADDING, 0, CELL_HORIZONTAL_PADDING));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The superclass call resets text and colours on each call, so a tint set for one row
			// does not carry over to the next row this renderer paints.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment((column == COLUMN_ITEMS) ? SwingConstants.RIGHT : SwingConstants.LEFT);
			// Selected rows keep the selection foreground; only unselected localization cells are
			// tinted.
			if (!isSelected && column == COLUMN_LOCALIZATION) {
				// The view row is converted to a model row before indexing mLanguages, as in
				// getSelectedLanguage.
				AquiferAvailableLanguage language = mLanguages.get(table.convertRowIndexToModel(row));
				Color background = TableUtils.getNonSelectedBackgroundColor(table, row);
				setForeground(getLocalizationColor(language, background));
			}
			return this;
		}
	}
}
