package org.renvaren.app.builder.common.reader.biblebrain;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;

/***
 * Shared grid dialog used to pick one Bible Brain row. This class provides the shared dialog behavior:
 * - table model,
 * - column widths,
 * - search/filter box,
 * - select/cancel buttons,
 * - draw the grid and pick one row, and
 * - the empty grid messages while retrieving data.
 *
 * The subclass handles behaviors that differ from dialog to dialog:
 * - backend scanner to start and stop,
 * - rules that decide whether a row should be shown, and
 * - actions such as sample playback.
 * It also supplies table rows and any row-specific display details.
 */
public abstract class BibleBrainGridDialog<R extends BibleBrainRow, M extends BibleBrainTableModel<R>> extends BaseDialog {

	private static final String BIBLE_IS_URL = "https://live.bible.is/bible/";

	// Books tried first, in this order, when choosing a sample book.
	private static final List<String> PREFERRED_SAMPLE_BOOKS = Arrays.asList("JHN", "MRK", "MAT", "LUK");

	// Width in pixels of tooltip text before it wraps.
	private static final int TOOLTIP_WIDTH = 320;
	private static final String TICK = String.valueOf('\u2713');
	private static final String LOADING_TEXT = "...";

	private final String mPrefPrefix; // prefix for this dialog's preference keys
	private final String mCurrentFilesetId;
	private final Map<String, List<String>> mBookNames = new HashMap<>(); // lower-case book names per book code, for search

	private M mModel;
	private GridTable mTable;
	private JLabel lblStatus;
	private JTextField txtSearch;

	private int mScanGeneration = 0; // incremented per scan so callbacks from older scans are ignored
	private long mListTime = 0; // 0 = age unknown (hide the list date)
	private boolean mFinished = false;
	private boolean mFailed = false;
	private boolean mUserChangedSelection = false; // user has chosen a row, so do not auto-select
	private R mSelectedRow; // chosen row for the caller, set in confirm()

	protected BibleBrainGridDialog(Window window, String title, Settings settings, String prefPrefix,
		String currentFilesetId) {
		super(window, title);
		setSettings(settings);
		mPrefPrefix = prefPrefix;
		mCurrentFilesetId = StringUtils.nullToEmpty(currentFilesetId);
	}

	/** Builds the common layout, with the subclass's optional extra filter control. */
	protected final void buildDialog(M model, String infoText, JLabel extraLabel, JComponent extraComponent) {
		mModel = model;
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(6), 0, dialogUnitXToPixels(6)));
		setContentPane(mainPanel);

		JLabel lblInfo = buildMultiLineLabel(infoText);
		lblInfo.setBorder(new EmptyBorder(0, 0, dialogUnitYToPixels(6), 0));

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(lblInfo, BorderLayout.NORTH);
		topPanel.add(buildFilterPanel(extraLabel, extraComponent), BorderLayout.SOUTH);
		mainPanel.add(topPanel, BorderLayout.NORTH);

		mTable = new GridTable();
		initTable();
		mainPanel.add(new JScrollPane(mTable), BorderLayout.CENTER);

		lblStatus = buildLabel(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		lblStatus.setBorder(new EmptyBorder(dialogUnitYToPixels(4), 0, 0, 0));

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(lblStatus, BorderLayout.NORTH);
		bottomPanel.add(buildButtonsPanel(), BorderLayout.SOUTH);
		mainPanel.add(bottomPanel, BorderLayout.PAGE_END);

		getOkButton().setText(getString("Add_Audio_From_FCBH_Bibles_Dialog_Select"));
		// Clears the base dialog's fixed size, so the translated label can set the width.
		getOkButton().setPreferredSize(null);
		setOkButtonAsDefault(true);
		updateButtons();

		initKeyboard();
		// Installs includeRow() on the initial rows, even before any search text is typed.
		updateRowFilter(); // apply the row filter to the starting rows

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				txtSearch.requestFocusInWindow();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				saveSettings();
				// Closing the window stops server calls, just like Cancel does.
				cancelScanner();
			}
		});

		setResizable(true);
		setMinimumSize(new Dimension(dialogUnitXToPixels(400), dialogUnitYToPixels(200)));
		setSize(getSavedDialogSize());
		setLocationRelativeTo(getOwner());
	}

	private JPanel buildFilterPanel(JLabel extraLabel, JComponent extraComponent) {
		JButton btnRefresh = new JButton(getString("Add_Audio_From_FCBH_Bibles_Dialog_Refresh"));
		btnRefresh.addActionListener(e -> refreshFromServer());
		JLabel lblSearch = buildLabel(getString("Add_Audio_From_FCBH_Bibles_Dialog_Search"));
		txtSearch = new JTextField();
		txtSearch.getDocument().addDocumentListener((SimpleDocumentListener)e -> updateRowFilter());

		JPanel filterPanel;
		if (extraComponent != null) {
			filterPanel = new JPanel(new FormLayout("pref, 4dlu, pref, 6dlu, pref, fill:pref:grow", "pref, 4dlu, pref, 4dlu"));
			filterPanel.add(extraLabel, "1, 1, 1, 1");
			filterPanel.add(extraComponent, "3, 1, 1, 1");
			filterPanel.add(btnRefresh, "5, 1, 1, 1");
			filterPanel.add(lblSearch, "1, 3, 1, 1");
			filterPanel.add(txtSearch, "3, 3, 4, 1");
		} else {
			filterPanel = new JPanel(new FormLayout("pref, 4dlu, fill:pref:grow, 6dlu, pref", "pref, 4dlu"));
			filterPanel.add(lblSearch, "1, 1, 1, 1");
			filterPanel.add(txtSearch, "3, 1, 1, 1");
			filterPanel.add(btnRefresh, "5, 1, 1, 1");
		}
		return filterPanel;
	}

	private JPanel buildButtonsPanel() {
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, dialogUnitXToPixels(4), 0));
		leftPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(3), 0, dialogUnitYToPixels(3), 0));
		JButton btnExport = new JButton(getString("Button_Export"));
		btnExport.addActionListener(e -> TableExportHelper.exportVisibleRows(this, getSettings(), mTable, getTitle(), getTitle()));
		leftPanel.add(btnExport);

		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(leftPanel, BorderLayout.WEST);
		buttonsPanel.add(buildOkCancelButtonPanel(), BorderLayout.EAST);
		return buttonsPanel;
	}

	private void initTable() {
		mTable.setModel(mModel);
		mTable.setFillsViewportHeight(true);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setSelectionBackground(getSettings().getSelectionBackgroundColor());
		// Widths are saved and restored by view index, so reordering columns would apply widths to
		// the wrong columns.
		mTable.getTableHeader().setReorderingAllowed(false); // keep stored column order meaningful

		TableRowSorter<M> sorter = new TableRowSorter<>(mModel);
		// Sorted by the first column, then by fileset id, so rows within the same first-column
		// value keep a stable order.
		sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING),
			new RowSorter.SortKey(getFilesetIdColumn(), SortOrder.ASCENDING)));
		// Sorting on updates also reapplies the row filter as rows arrive during a scan.
		sorter.setSortsOnUpdates(true); // rows arrive while scanning, so re-sort when they do
		mTable.setRowSorter(sorter);

		mTable.setDefaultRenderer(Boolean.class, new TickRenderer());

		int[] widths = getSavedColumnWidths();
		TableColumnModel columns = mTable.getColumnModel();
		// Assumes getDefaultColumnWidths() has one entry per model column.
		for (int i = 0; i < widths.length; i++) {
			columns.getColumn(i).setPreferredWidth(widths[i]);
		}

		mTable.getSelectionModel().addListSelectionListener(e -> updateButtons());
		mTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Any key or mouse press in the grid counts as a user choice and turns off
				// auto-selection for the rest of this run.
				mUserChangedSelection = true;
			}
		});
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				mUserChangedSelection = true;
				showRowMenuIfTriggered(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) { // Windows shows the context menu on release
				showRowMenuIfTriggered(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click on an empty area with no selection does nothing.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && getTableSelectedRow() != null) {
					confirm();
				}
			}
		});
	}

	private void initKeyboard() {
		// Down arrow in the search box moves into the grid.
		txtSearch.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveToTable");
		txtSearch.getActionMap().put("moveToTable", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no visible rows, the focus stays in the search box.
				if (mTable.getRowCount() > 0) {
					mUserChangedSelection = true;
					// An existing selection is kept. The first row is selected only when none is
					// selected yet.
					if (mTable.getSelectedRow() < 0) {
						mTable.setRowSelectionInterval(0, 0);
					}
					mTable.requestFocusInWindow();
				}
			}
		});

		// Enter in the grid selects the row and closes the dialog, like double-click.
		mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
		mTable.getActionMap().put("selectRow", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
	}

	private void updateButtons() {
		R row = getTableSelectedRow();
		getOkButton().setEnabled(row != null);
	}

	// --- Type-specific hooks ---

	/** Default width for each table column. */
	protected abstract int[] getDefaultColumnWidths();

	/** Model column of the fileset-id string. */
	protected abstract int getFilesetIdColumn();

	/** Start the server calls for the scan numbered {@code generation}. */
	protected abstract void startScanner(int generation);

	/** Stop server calls. */
	protected abstract void cancelScanner();

	/** Forget the server list cache, so a refresh really goes back to the server. */
	protected abstract void forgetSavedList();

	/** Status text after scanning finishes, with the formatted counts of shown rows and languages. */
	protected abstract String getFinishedStatus(String shownCount, String languageCount);

	/** Empty grid message when rows exist, but the current filter hides them all. */
	protected abstract String getNoMatchesMessage();

	/** Empty grid message when the finished scan found no rows. */
	protected abstract String getNoneFoundMessage();

	/** Whether a row belongs in this dialog, beyond the shared text search. */
	protected boolean includeRow(R row) {
		return true;
	}

	/** Tooltip for a cell, or null for no tooltip. */
	protected String getTooltip(R row, int modelColumn) {
		return null;
	}

	/** The text shown for a false value in the given column. */
	protected String getFalseText(int modelColumn) {
		return "";
	}

	/** Save any type-specific options after shared settings. */
	protected void saveExtraSettings() {
		// by default, no action
	}

	// --- Optional sample playback, off by default ---

	/** Whether the dialog has row-menu commands for sample playback. */
	protected boolean supportsSample() {
		return false;
	}

	/** Determines if the row has content to use for a sample. */
	protected boolean canPlaySample(R row) {
		return false;
	}

	/** Play that sample. */
	protected void playSample(R row) {
		// by default, no action
	}

	// --- Helpers for the subclass ---

	protected M getModel() {
		return mModel;
	}

	protected JTable getTable() {
		return mTable;
	}

	protected boolean isFinished() {
		return mFinished;
	}

	/** Chosen row, copied out when OK was pressed. */
	protected R getChosenRow() {
		return mSelectedRow;
	}

	/** Gets one dialog-specific setting; the name is prefixed with this dialog's preference prefix. */
	protected String getPreference(String name, String defaultValue) {
		return getSettings().getPreference(mPrefPrefix + "-" + name, defaultValue);
	}

	/** Stores one dialog-specific setting; the name is prefixed with this dialog's preference prefix. */
	protected void setPreference(String name, String value) {
		getSettings().setPreference(mPrefPrefix + "-" + name, value);
	}

	/** The fileset id currently configured, or empty if nothing is configured yet. */
	protected String getCurrentFilesetId() {
		return mCurrentFilesetId;
	}

	// --- Dialog-wide scanner lifecycle ---

	/** Starts a new scanner run and clears the previous run's state. */
	protected void startScan() {
		// Bump the generation before starting the scanner, so every callback from earlier runs
		// fails the runIfCurrent check.
		mScanGeneration++;
		mFinished = false;
		mFailed = false;
		mListTime = 0;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		lblStatus.setText(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		startScanner(mScanGeneration);
	}

	/** Reloads from the server, dropping the saved list and the current rows. */
	private void refreshFromServer() {
		// Stop the old run before clearing the model, so none of its rows land in the emptied
		// table. Its queued callbacks are dropped anyway by the generation check in startScan().
		cancelScanner();
		forgetSavedList();
		mModel.clear();
		// A refresh starts over, so the next rows that arrive may be auto-selected again.
		mUserChangedSelection = false;
		startScan();
		mTable.repaint();
	}

	/** Runs a callback on the EDT only when the callback's scanner run is still current. */
	protected void runIfCurrent(int generation, Runnable runnable) {
		SwingUtilities.invokeLater(() -> {
			// Drops callbacks queued by a scanner run that was cancelled or replaced. startScan()
			// bumps mScanGeneration, so a late result from an older run never touches the current
			// rows or status.
			if (generation == mScanGeneration) {
				runnable.run();
			}
		});
	}

	/** Shows scanning progress until all languages have been checked. */
	protected void showScanningStatus(int scannedCount, int languageCount) {
		// Once every language has been checked, the label is left for onScanFinished() to replace.
		if (scannedCount < languageCount) {
			lblStatus.setText(getStringFormat("Add_Audio_From_FCBH_Bibles_Dialog_Checking",
				formatCount(scannedCount), formatCount(languageCount)));
		}
	}

	/** Shows that the current scan failed. */
	protected void onScanFailed() {
		setCursor(Cursor.getDefaultCursor());
		mFailed = true;
		lblStatus.setText(getString("Add_Audio_From_FCBH_Bibles_Dialog_Connection_Failed"));
		mTable.repaint();
	}

	/** Gives the default selection after rows are added. */
	protected void onRowsAdded() {
		autoSelectRow();
	}

	/** Shows the scan has ended and enables select when a row is highlighted. */
	protected void onScanFinished(long listTime) {
		setCursor(Cursor.getDefaultCursor());
		mFinished = true;
		mListTime = listTime;
		updateFinishedStatus();
		updateButtons();
		mTable.repaint();
	}

	// --- Search ---

	/** Applies the current search text to the view. */
	protected void updateRowFilter() {
		@SuppressWarnings("unchecked")
		TableRowSorter<M> sorter = (TableRowSorter<M>)mTable.getRowSorter();
		List<String> terms = getSearchTerms();
		sorter.setRowFilter(new RowFilter<M, Integer>() {
			@Override
			public boolean include(RowFilter.Entry<? extends M, ? extends Integer> entry) {
				// The identifier is the model row index, so the row is read from the model, not
				// from the view.
				R row = entry.getModel().getRow(entry.getIdentifier());
				boolean result = includeRow(row);
				// Every search term must match (AND). The loop stops at the first miss or when
				// includeRow() has already rejected the row.
				for (int i = 0; i < terms.size() && result; i++) {
					result = isSearchMatch(entry, row, terms.get(i));
				}
				return result;
			}
		});
		// While scanning, the status shows progress. Once finished, the counts depend on the
		// filter, so they are recomputed.
		if (mFinished) {
			updateFinishedStatus();
		}
		mTable.repaint();
	}

	private List<String> getSearchTerms() {
		List<String> terms = new ArrayList<>();
		for (String term : txtSearch.getText().trim().toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!term.isEmpty()) {
				terms.add(term);
			}
		}
		return terms;
	}

	private boolean isSearchMatch(RowFilter.Entry<? extends M, ? extends Integer> entry, R row, String term) {
		boolean result = false;
		for (int i = 0; i < entry.getValueCount() && !result; i++) {
			// Only String columns are searched. Boolean tick columns would otherwise match their
			// text form.
			if (mModel.getColumnClass(i) == String.class) {
				String value = entry.getStringValue(i);
				result = value != null && value.toLowerCase(Locale.ROOT).contains(term);
			}
		}
		// A row also matches when one of its book codes equals the term, or when a book name
		// contains it.
		Collection<String> bookIds = row.getBookIds();
		if (!result && bookIds != null) {
			for (String bookId : bookIds) {
				if (isBookMatch(bookId, term)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean isBookMatch(String bookId, String term) {
		boolean result = bookId.equalsIgnoreCase(term);
		// Book codes must match exactly, ignoring case. Short terms skip the name search, so a
		// term like "jo" does not match every row containing John or Job.
		if (!result && term.length() >= 3) {
			// Book names are only matched by terms of at least three characters.
			for (String name : getBookNamesForSearch(bookId)) {
				if (name.contains(term)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/** English and localized names are included so users can search in either language. */
	private List<String> getBookNamesForSearch(String bookId) {
		// Names are cached per book code, lower-cased once, because the filter runs this for every
		// row on every keystroke.
		return mBookNames.computeIfAbsent(bookId, id -> {
			List<String> names = new ArrayList<>();
			String englishName = BookCodes.getEnglishBookNameFromBookCode(id);
			if (StringUtils.isNotBlank(englishName)) {
				names.add(englishName.toLowerCase(Locale.ROOT));
			}
			String name = getLocalizedBookName(id);
			if (StringUtils.isNotBlank(name)) {
				names.add(name.toLowerCase(Locale.ROOT));
			}
			return names;
		});
	}

	/** The localized book name, falling back to English, with the book code as the last resort. */
	public static String getLocalizedBookName(String bookId) {
		String name = BookCodes.getBookNameFromBookCode(bookId, StringManager.INSTANCE.getLanguage());
		// A name starting with "Bible_Book_" is taken as an untranslated string key, so the
		// English name is used instead.
		if (StringUtils.isBlank(name) || name.startsWith("Bible_Book_")) {
			name = BookCodes.getEnglishBookNameFromBookCode(bookId);
		}
		return StringUtils.isNotBlank(name) ? name : bookId;
	}

	// --- Status text ---

	/** Sets the final status for the rows matching the current filter. */
	private void updateFinishedStatus() {
		Set<Object> languages = new HashSet<>();
		for (int i = 0; i < mTable.getRowCount(); i++) {
			languages.addAll(mModel.getRow(mTable.convertRowIndexToModel(i)).getLanguages());
		}
		String status = getFinishedStatus(formatCount(mTable.getRowCount()), formatCount(languages.size()));
		// Without this check, a list time of 0 would print the epoch date.
		if (mListTime > 0) { // 0 means the list age is unknown
			String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(mListTime));
			status += " " + getStringFormat("Add_Audio_From_FCBH_Bibles_Dialog_List_Date", date);
		}
		lblStatus.setText(status);
	}

	/** The message painted when the grid is empty. */
	private String getEmptyMessage() {
		String message = "";
		// The order matters. A failure outranks everything. Rows in the model but none in view
		// means the filter hid them. "None found" is shown only after the scan finished with no
		// rows. While scanning with no rows, nothing is painted.
		if (mFailed) {
			message = getString("Add_Audio_From_FCBH_Bibles_Dialog_Connection_Failed");
		} else if (mModel.getRowCount() > 0) {
			message = getNoMatchesMessage();
		} else if (mFinished) {
			message = getNoneFoundMessage();
		}
		return message;
	}

	// --- Selection ---

	/** Pick a sensible starting row, but never override a user's choice. */
	private void autoSelectRow() {
		if (!mUserChangedSelection) {
			// The configured fileset wins. The first preferred row in view order is used only when
			// the configured fileset is absent or filtered out. convertRowIndexToView returns -1
			// for a filtered row, which lets the loop run.
			int modelIndex = mModel.getRowIndex(mCurrentFilesetId);
			int viewIndex = (modelIndex >= 0) ? mTable.convertRowIndexToView(modelIndex) : -1;
			for (int i = 0; i < mTable.getRowCount() && viewIndex < 0; i++) {
				if (mModel.isPreferredRow(mTable.convertRowIndexToModel(i))) {
					viewIndex = i;
				}
			}
			// Skip the call when the row is already selected, so repeated batches of rows do not
			// keep scrolling the grid.
			if (viewIndex >= 0 && viewIndex != mTable.getSelectedRow()) {
				mTable.setRowSelectionInterval(viewIndex, viewIndex);
				mTable.scrollRectToVisible(mTable.getCellRect(viewIndex, 0, true));
			}
		}
	}

	/** Reads the current grid selection. */
	private R getTableSelectedRow() {
		R row = null;
		int viewIndex = mTable.getSelectedRow();
		if (viewIndex >= 0) {
			row = mModel.getRow(mTable.convertRowIndexToModel(viewIndex));
		}
		return row;
	}

	private void showRowMenuIfTriggered(MouseEvent e) {
		if (e.isPopupTrigger()) {
			int viewRow = mTable.rowAtPoint(e.getPoint());
			if (viewRow >= 0) {
				mTable.setRowSelectionInterval(viewRow, viewRow);
				// The row and menu use the clicked row, which has just been selected, so "Select"
				// confirms that same row.
				buildRowMenu(mModel.getRow(mTable.convertRowIndexToModel(viewRow)), viewRow)
					.show(mTable, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Right-click menu for the clicked row:
	 * Select (bold), optional Play Sample, Open web site, Copy File id, Copy grid row.
	 */
	private JPopupMenu buildRowMenu(R row, int viewRow) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem mniSelect = new JMenuItem(getString("Add_Audio_From_FCBH_Bibles_Dialog_Select"));
		mniSelect.setFont(mniSelect.getFont().deriveFont(Font.BOLD));
		mniSelect.addActionListener(e -> confirm());
		menu.add(mniSelect);
		menu.addSeparator();

		if (supportsSample()) {
			JMenuItem mniSample = new JMenuItem(getString("Bible_Brain_Grid_Play_Sample"));
			mniSample.setEnabled(canPlaySample(row));
			mniSample.addActionListener(e -> playSample(row));
			menu.add(mniSample);
		}
		JMenuItem mniBibleIs = new JMenuItem(getString("Bible_Brain_Grid_Open_Bible_Is"));
		mniBibleIs.addActionListener(e -> launchWebsite(getBibleIsUrl(row)));
		menu.add(mniBibleIs);
		menu.addSeparator();

		JMenuItem mniCopyId = new JMenuItem(getString("Bible_Brain_Grid_Copy_File_Id"));
		mniCopyId.addActionListener(e -> copyToClipboard(row.getFilesetId()));
		menu.add(mniCopyId);
		JMenuItem mniCopyRow = new JMenuItem(getString("Bible_Brain_Grid_Copy_Row"));
		mniCopyRow.addActionListener(e -> copyToClipboard(getRowText(viewRow)));
		menu.add(mniCopyRow);

		return menu;
	}

	private String getRowText(int viewRow) {
		List<String> values = new ArrayList<>();
		for (int col = 0; col < mTable.getColumnCount(); col++) {
			// Copies the text as displayed, such as ticks and the false text, with cells separated
			// by tabs.
			values.add(TableExportHelper.getDisplayedText(mTable, viewRow, col));
		}
		return String.join("\t", values);
	}

	private static void copyToClipboard(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}

	private String getBibleIsUrl(R row) {
		// The Bible.is page is addressed by the Bible id.
		String bibleId = row.getBibleId();
		// For example, a fileset id of ten characters gives its first six as the Bible id. An id
		// shorter than six is used whole.
		if (StringUtils.isBlank(bibleId)) { // fall back to the leading six characters of the fileset id
			String filesetId = StringUtils.nullToEmpty(row.getFilesetId());
			bibleId = (filesetId.length() >= 6) ? filesetId.substring(0, 6) : filesetId;
		}
		// The URL always opens chapter 1 of the sample book.
		return BIBLE_IS_URL + bibleId + "/" + getSampleBookId(row.getBookIds()) + "/1";
	}

	/** Prefer a preferred book (JHN > MRK > MAT > LUK), else a Bible book, else "MAT". */
	public static String getSampleBookId(Collection<String> bookIds) {
		String result = "";
		if (bookIds != null && !bookIds.isEmpty()) {
			for (String bookId : PREFERRED_SAMPLE_BOOKS) {
				if (bookIds.contains(bookId)) {
					result = bookId;
					break;
				}
			}
			if (result.isEmpty()) {
				for (String bookId : bookIds) {
					if (BookCodes.isBibleBook(bookId)) {
						result = bookId;
						break;
					}
				}
			}
		}
		// An empty or null list, or one with no Bible book, falls back to "MAT".
		return result.isEmpty() ? "MAT" : result;
	}

	// --- Settings ---

	private int[] getSavedColumnWidths() {
		int[] widths = getDefaultColumnWidths();
		String[] values = getPreference("column-widths", "").split(",");
		// Saved widths are ignored when the column count differs from the defaults. Unparsable or
		// non-positive entries keep their default width.
		if (values.length == widths.length) {
			for (int i = 0; i < values.length; i++) {
				int width = StringUtils.parseToInt(values[i].trim(), 0);
				if (width > 0) {
					widths[i] = width; // else keep the default
				}
			}
		}
		return widths;
	}

	private Dimension getSavedDialogSize() {
		Dimension size = new Dimension(dialogUnitXToPixels(620), dialogUnitYToPixels(320));
		String[] values = getPreference("dialog-size", "").split(",");
		if (values.length == 2) {
			int width = StringUtils.parseToInt(values[0].trim(), 0);
			int height = StringUtils.parseToInt(values[1].trim(), 0);
			// Both parts must be positive. Otherwise the default of 620 by 320 dialog units is
			// used.
			if (width > 0 && height > 0) {
				size = new Dimension(width, height);
			}
		}
		return size;
	}

	/** Saves the common options and lets the subclass save its additional options. */
	private void saveSettings() {
		setPreference("dialog-size", getWidth() + "," + getHeight());
		List<String> widths = new ArrayList<>();
		TableColumnModel columns = mTable.getColumnModel();
		// Widths are saved in view order, the same order getSavedColumnWidths() restores them.
		for (int i = 0; i < columns.getColumnCount(); i++) {
			widths.add(Integer.toString(columns.getColumn(i).getWidth()));
		}
		setPreference("column-widths", String.join(",", widths));
		saveExtraSettings();
	}

	@Override
	protected void cancel() {
		saveSettings();
		cancelScanner();
		super.cancel();
	}

	@Override
	protected void confirm() {
		// When no row is selected, the dialog stays open and nothing is saved.
		mSelectedRow = getTableSelectedRow(); // kept so the caller can read it later
		if (mSelectedRow != null) {
			saveSettings();
			cancelScanner();
			mSuccess = true;
			setVisible(false);
		}
	}

	/** Formats counts in the current number locale (e.g. 3,181 or 3 181). */
	protected static String formatCount(long count) {
		// For example, 3181 becomes "3,181" in English and "3 181" in French.
		return NumberFormat.getIntegerInstance().format(count);
	}

	/** Wraps tooltip text in HTML at a fixed width so long descriptions wrap into a readable block. */
	private static String toTooltipHtml(String text) {
		// The text is escaped, so markup in row data is shown as plain text.
		return "<html><body style='width: " + TOOLTIP_WIDTH + "px'>" + HtmlUtils.escapeHtml(text) + "</body></html>";
	}

	protected String getUnknownText() {
		// A null cell shows "..." while scanning and becomes blank once the scan has finished.
		return mFinished ? "" : LOADING_TEXT;
	}

	// --- Grid Table ---

	private class GridTable extends JTable {
		@Override
		public String getToolTipText(MouseEvent e) {
			String tooltip = null;
			Point point = e.getPoint();
			int viewRow = rowAtPoint(point);
			int viewColumn = columnAtPoint(point);
			if (viewRow >= 0 && viewColumn >= 0) {
				R row = mModel.getRow(convertRowIndexToModel(viewRow));
				String text = getTooltip(row, convertColumnIndexToModel(viewColumn));
				if (StringUtils.isNotBlank(text)) {
					tooltip = toTooltipHtml(text);
				}
			}
			return tooltip;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Drawn over the empty viewport. This works because fills-viewport-height is on.
			if (getRowCount() == 0) {
				String message = getEmptyMessage();
				if (StringUtils.isNotBlank(message)) {
					paintEmptyMessage(g, message);
				}
			}
		}
		private void paintEmptyMessage(Graphics g, String message) {
			// Painting uses a copy of the Graphics, so the changed hints, color and font do not
			// leak into later painting. The copy is disposed in finally.
			Graphics2D g2 = (Graphics2D)g.create();
			try {
				// Antialiased text for the message.
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setColor(Color.GRAY);
				g2.setFont(getFont());
				FontMetrics fm = g2.getFontMetrics();
				// Centered in the visible width, but never nearer than 6 dialog units to the left
				// edge when the message is wider than the view.
				int x = Math.max(dialogUnitXToPixels(6), (getVisibleRect().width - fm.stringWidth(message)) / 2);
				int y = getVisibleRect().y + dialogUnitYToPixels(20);
				g2.drawString(message, x, y);
			} finally {
				g2.dispose();
			}
		}
	}

	/** Renders a tick for true, the column's false text for false, and the unknown text for null. */
	private class TickRenderer extends DefaultTableCellRenderer {
		TickRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			String text;
			if (value == null) {
				text = getUnknownText();
			} else if (Boolean.TRUE.equals(value)) {
				text = TICK;
			} else {
				text = getFalseText(table.convertColumnIndexToModel(column));
			}
			return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		}
	}
}
