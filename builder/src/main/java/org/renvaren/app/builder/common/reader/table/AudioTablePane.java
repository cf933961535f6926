/*
 * Shows the audio entries of one book, or of every book in a collection, as rows of a Swing table,
 * and lets the user add, edit, preview, delete, convert and synchronise them. updateTable rebuilds
 * the rows from the book model and keeps mAudioInTable aligned index for index with the model
 * rows. A SwingWorker then fills the size, duration and timing columns off the event thread, and
 * mTableUpdateVersion makes it drop results that belong to an older rebuild. The shown columns
 * live in one list of ids, ordered by getAllAvailableColumnIds, and every change to that list must
 * be followed by updateTableModel, which builds a new model and reapplies widths and renderers.
 * The right-click menu is rebuilt from the current selection each time it opens, and helper
 * threads watch folders for timing files from synchronisation or fine-tuning and write them back
 * into the model and the table.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioDialog;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioFile;
import org.renvaren.app.builder.common.audio.enhance.EnhanceAudioDialog;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.AudioChangeListener;
import org.renvaren.app.builder.common.dialog.AudioSourceChooserDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.audio.AudioDialog;
import org.renvaren.app.builder.common.reader.audio.AudioFileChooserDialog;
import org.renvaren.app.builder.common.reader.audio.AudioPreviewDialog;
import org.renvaren.app.builder.common.reader.audio.extract.ExtractAudioDialog;
import org.renvaren.app.builder.common.reader.audio.fcbh.FcbhAudioReferenceParser;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.ExportSettingsDialog;
import org.renvaren.app.builder.common.reader.dialog.finetuning.FineTuningDialog;
import org.renvaren.app.builder.common.reader.dialog.subtitles.SubtitlesDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Introduction;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.parser.AudioTimingParser;
import org.renvaren.app.lib.scripture.phrases.SyncTask;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

/**
 * Scroll pane holding the audio table. The library is stored as the base class's app definition
 * and cast back by getLibrary; settings also come from the base class.
 */
public class AudioTablePane extends BaseScrollPane {

	// Components
	private final AppBuilderTable mTable;
	/**
	 * Replaced by buildTableModel whenever the column list changes; its columns are in the order
	 * getColumnIds had when it was built.
	 */
	private DefaultTableModel mModel;
	/**
	 * When null, the table lists every book of mBookCollection and the Book column is offered;
	 * when set, only this book's audio is listed.
	 */
	private Book mBook;
	/**
	 * -1 shows every chapter; a value of 0 or more keeps only entries for that chapter or page
	 * number, see the two isOKToAddToTable methods.
	 */
	private int mPageNumber = -1;

	/**
	 * Row i of the model describes item i of this list, and every action maps a table row index
	 * straight into it, so the list and the model rows must always be rebuilt together.
	 */
	private List<AudioTableItem> mAudioInTable;
	/**
	 * Recomputed from mBook on each updateTable when a book is set; used directly as the source of
	 * rows on a collection page.
	 */
	private BookCollection mBookCollection;

	/**
	 * Created on the first right-click and emptied and refilled on each later one, so its items
	 * always reflect the selection at that moment.
	 */
	private JPopupMenu mPopupMenu;
	private JPopupMenu mHeaderPopupMenu;

	// Listeners
	private BookChangeListener mBookChangeListener;
	private AppNeedsLoadingListener mAppNeedsLoadingListener;
	private ListSelectionListener mListSelectionListener;
	/**
	 * Watchers for files coming back from fine-tuning; at most five are kept, and all are stopped
	 * whenever the table is rebuilt.
	 */
	private List<FineTuningFileObserver> mFineTuningObservers;

	// Variables
	private List<String> mColumnIds;
	/**
	 * Told after every updateTable so the surrounding page can refresh; may be null, which is
	 * checked before each call.
	 */
	private final AudioChangeListener mAudioChangeListener;
	/**
	 * Path of ffprobe or ffmpeg, cached by getFFmpegCommand and used to measure audio durations.
	 */
	private String mFFmpegCommand;
	/**
	 * The loader for the current rows; cancelled before each rebuild and cleared in done() only
	 * while it is still the current one.
	 */
	private SwingWorker<Void, RowMetadataUpdate> mMetadataLoader;
	/**
	 * Incremented on each updateTable. Background loading and queued width updates capture the
	 * value and do nothing once a newer rebuild has changed it. Atomic because the worker thread
	 * reads it while the event thread writes it.
	 */
	private final AtomicInteger mTableUpdateVersion = new AtomicInteger();
	/**
	 * True when rows are audio sections (reference ranges) rather than chapter audio; it switches
	 * the column layout, the resize mode and hides the timing columns.
	 */
	private boolean mShowingAudioSections;
	/**
	 * Set while one width update is waiting on the event queue, so a burst of resize events posts
	 * only one update.
	 */
	private boolean mAudioSectionColumnWidthUpdateQueued;

	/**
	 * Row height before any thumbnail height was applied, restored when the image column is
	 * hidden.
	 */
	private int mDefaultRowHeight;
	
	// Column identifiers
	private static final String COLUMN_BOOK = "Book";
	/**
	 * Each column id doubles as the key passed to getString for the header text and the
	 * header-menu text, so renaming one needs a matching resource entry.
	 */
	private static final String COLUMN_CHAPTER = "Chapter";
	private static final String COLUMN_AUDIO_FILE = "Audio_File";
	private static final String COLUMN_AUDIO_FILE_SIZE = "Audio_File_Size_Column";
	private static final String COLUMN_FILE_SOURCE = "File_Source_Source";
	private static final String COLUMN_AUDIO_DURATION = "Audio_File_Duration";
	private static final String COLUMN_IMAGE_FILE = "Audio_Image_File";
	/**
	 * Row height in pixels used whenever the image column is shown; thumbnails are scaled to 4
	 * pixels less so they fit inside the row.
	 */
	private static final int THUMBNAIL_ROW_HEIGHT = 60;
	private static final String COLUMN_TIMING_FILE = "Timing_File";
	private static final String COLUMN_TIMING_LAST_MODIFIED = "Audio_Timing_File_Last_Modified";
	private static final String COLUMN_TIMING_START_TIME = "Audio_Timing_File_Start_Time";

	/** Start of name or '_', then 'A' or 'B' + book number + '_' */
	private static final Pattern FCBH_BOOK_NUMBER_PATTERN = Pattern.compile("(?:^|_)([AB])([0-9]+)_");
	/**
	 * Captures the number between '_obs_' and the next '_'; for example '_obs_12_' captures 12,
	 * which getBookFromFilename turns into book code B012.
	 */
	private static final Pattern OBS_BOOK_NUMBER_PATTERN = Pattern.compile("_obs_([0-9]+)_");
	/**
	 * Captures exactly three digits at the very start of the name when followed by '_'; for
	 * example '005_title' captures '005', which parses to chapter 5.
	 */
	private static final Pattern IBT_CHAPTER_NUMBER_PATTERN = Pattern.compile("^([0-9]{3})_");
	/**
	 * Shared by all filename parsing; it turns a name without path or extension into an
	 * AudioSection carrying a reference, or returns null when the name holds none.
	 */
	private final FcbhAudioReferenceParser mFcbhAudioReferenceParser = new FcbhAudioReferenceParser();

	/**
	 * Builds the model before the table because AppBuilderTable is created from it, then wires
	 * mouse, keyboard and drop handling. No rows are loaded here; callers set the library and book
	 * and then call updateTable.
	 */
	public AudioTablePane(CommonReaderSettings settings, AudioChangeListener audioChangeListener) {
		super(settings);

		mAudioChangeListener = audioChangeListener;

		// mModel must exist before mTable is constructed on the next step.
		buildTableModel();

		mTable = new AppBuilderTable(mModel, settings);
		// Saved before updateColumnWidths can switch the table to the taller thumbnail row height.
		mDefaultRowHeight = mTable.getRowHeight();
		setViewportView(mTable);
		getViewport().addComponentListener(new ComponentAdapter() {
			/**
			 * Refresh the one-row mode grid widths whenever the available viewport
			 * width changes, including when the vertical scrollbar appears or
			 * disappears due to row/dialog height.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				// Passes the current version so the queued update is not discarded as belonging to
				// an older rebuild.
				queueAudioSectionColumnWidthUpdate(mTableUpdateVersion.get());
			}
		});
		// Applies widths and renderers for the default columns; the table has no rows yet.
		updateColumnWidths();

		// Handle mouse button actions
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				// rowAtPoint returns -1 below the last row, so double-clicks on empty space
				// preview nothing.
				int row = table.rowAtPoint(p);
				if (row >= 0 && isDoubleClick(me)) {
					// Preview the audio if double-clicked
					AudioTableItem item = mAudioInTable.get(row);
					previewAudio(item);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup is rebuilt before showing because which items appear depends on the
				// rows selected at this moment.
				if (isRightMouseButton(e)) {
					updatePopupMenu(); // in case the selection has changed
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		mTable.getSelectionModel().addListSelectionListener(mListSelectionListener);

		// Handle audio table header mouse button actions
		final JTableHeader header = mTable.getTableHeader();
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// The header menu lists every column that could be shown, ticked for those
				// currently shown.
				if (isRightMouseButton(me)) {
					updateHeaderPopupMenu();
					if (mHeaderPopupMenu != null) {
						mHeaderPopupMenu.show(header, me.getX(), me.getY());
					}
				}
			}
		});

		// Map delete keystroke
		InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// These bindings use the ancestor-of-focused-component map, so the keys act while focus is
		// on the table or anything inside it.
		ActionMap actionMap = mTable.getActionMap();
		// SwingUtils.addDeleteKeyStrokes registers the delete keys in the input map, and the key
		// it returns names the delete action bound here.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedAudio();
			}
		});

		// Map Enter keystroke
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "edit");
		// Enter previews the lowest selected row, the same as a double-click; 'edit' is only the
		// name linking the input map entry to this action.
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable) e.getSource();
				int row = table.getSelectedRow();
				if (row >= 0) {
					AudioTableItem item = mAudioInTable.get(row);
					previewAudio(item);
				}
			}
		});

		// Map refresh keystroke
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "refresh");
		// Plain R without modifiers re-measures the duration of each selected file.
		actionMap.put("refresh", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshSelectedAudio();
			}
		});

		// Set up drag and drop
		AudioPanelDragDropListener dragDropListener = new AudioPanelDragDropListener();
		// The whole pane is the drop target, so files dropped anywhere on it, including empty
		// space below the rows, are added.
		new DropTarget(this, dragDropListener);
	}

	/**
	 * Returns the ffprobe path, falling back to the ffmpeg path when no ffprobe path is
	 * configured, and caches the result. Only a null result is looked up again on a later call; a
	 * blank one stays cached.
	 */
	private String getFFmpegCommand() {
		if (mFFmpegCommand == null) {
			mFFmpegCommand = this.getSettings().getBuildEnv().getFfmpegCommandPath("ffprobe");
			if (StringUtils.isBlank(mFFmpegCommand)) {
				mFFmpegCommand = this.getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
			}
		}
		return mFFmpegCommand;
	}

	/**
	 * Creates a fresh model with no rows whose headers come from getColumnIds. Cells are never
	 * edited in place; all changes go through dialogs or through setValueAt from code, which the
	 * model accepts regardless of isCellEditable.
	 */
	private void buildTableModel() {
		// Populate the data model
		mModel = new DefaultTableModel(getColumnNames(), 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	/**
	 * Sets minimum, preferred and maximum widths and a renderer for each shown column according to
	 * its id, then the row height. Widths are given in dialog units converted to pixels, so they
	 * scale with the font. It must run after every setModel, because the table then creates new
	 * column objects and these settings are lost.
	 */
	private void updateColumnWidths() {
		TableColumnModel cm = mTable.getColumnModel();
		
		// Centered cell alignment style (or other alignments)
		DefaultTableCellRenderer centerRenderer = new TextTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);

		DefaultTableCellRenderer rightRenderer = new TextTableCellRenderer();
		rightRenderer.setHorizontalAlignment(JLabel.RIGHT);

		DefaultTableCellRenderer leftRenderer = new TextTableCellRenderer();

		// In section mode auto-resize is off so updateAudioSectionColumnWidths controls every
		// width, and the table may scroll sideways; otherwise the last column absorbs spare width.
		mTable.setAutoResizeMode(mShowingAudioSections ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_LAST_COLUMN);

		// col follows getColumnIds order, the same order the current model was built with.
		int col = 0;
		for (String columnId : getColumnIds()) {
			TableColumn tc;
			tc = cm.getColumn(col);

			switch (columnId) {
			case COLUMN_BOOK:
				tc.setMinWidth(dialogUnitXToPixels(20));
				tc.setMaxWidth(dialogUnitXToPixels(30));
				tc.setCellRenderer(leftRenderer);
				break;
			case COLUMN_CHAPTER:
				// Section rows show reference text instead of a chapter number, so the column
				// starts wider and has no upper limit.
				if (mShowingAudioSections) {
					tc.setMinWidth(dialogUnitXToPixels(45));
					tc.setPreferredWidth(dialogUnitXToPixels(85));
					tc.setMaxWidth(Integer.MAX_VALUE);
					tc.setResizable(true);
					tc.setCellRenderer(leftRenderer);
				} else {
					tc.setMinWidth(dialogUnitXToPixels(25));
					tc.setPreferredWidth(dialogUnitXToPixels(30));
					tc.setMaxWidth(dialogUnitXToPixels(35));
					tc.setResizable(true);
					tc.setCellRenderer(centerRenderer);
				}
				break;
			case COLUMN_AUDIO_FILE:
				tc.setPreferredWidth(dialogUnitXToPixels(100));
				tc.setCellRenderer(leftRenderer);
				break;
			case COLUMN_AUDIO_FILE_SIZE:
				tc.setMinWidth(dialogUnitXToPixels(35));
				tc.setMaxWidth(dialogUnitXToPixels(60));
				tc.setCellRenderer(rightRenderer);
				break;
			case COLUMN_FILE_SOURCE:
				tc.setMinWidth(dialogUnitXToPixels(30));
				tc.setMaxWidth(dialogUnitXToPixels(100));
				tc.setCellRenderer(leftRenderer);
				break;
			case COLUMN_AUDIO_DURATION:
				tc.setMinWidth(dialogUnitXToPixels(25));
				tc.setMaxWidth(dialogUnitXToPixels(40));
				tc.setCellRenderer(centerRenderer);
				break;
			// The image column gets its own thumbnail renderer; its widths come from the helpers
			// that section mode also uses.
			case COLUMN_IMAGE_FILE:
				tc.setMinWidth(getImageColumnMinWidth());
				tc.setPreferredWidth(getImageColumnPreferredWidth());
				tc.setMaxWidth(getImageColumnMaxWidth());
				tc.setCellRenderer(new AudioImageRenderer());
				break;
			case COLUMN_TIMING_FILE:
				tc.setPreferredWidth(dialogUnitXToPixels(75));
				tc.setCellRenderer(leftRenderer);
				break;
			case COLUMN_TIMING_LAST_MODIFIED:
				tc.setPreferredWidth(dialogUnitXToPixels(50));
				tc.setCellRenderer(leftRenderer);
				break;
			case COLUMN_TIMING_START_TIME:
				tc.setMinWidth(dialogUnitXToPixels(45));
				tc.setMaxWidth(dialogUnitXToPixels(60));
				tc.setCellRenderer(centerRenderer);
				break;
			}

			col++;
		}

		// Set the background color based on the row background color.
		mTable.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		
		// All rows share one height: the thumbnail height when the image column is shown,
		// otherwise the height saved at construction.
		mTable.setRowHeight(hasColumn(COLUMN_IMAGE_FILE) ? THUMBNAIL_ROW_HEIGHT : mDefaultRowHeight);
	}

	/**
	 * Returns the live list of shown column ids, refilling it with the default set whenever it is
	 * empty. Callers add to and remove from this list directly, so it is the only record of what
	 * is shown. The image column and the timing date and start columns are never defaults; they
	 * come only from the header menu or ensureImageColumnVisibleIfNeeded.
	 */
	private List<String> getColumnIds() {
		if (mColumnIds == null) {
			mColumnIds = new ArrayList<String>();
		}
		// An empty list means reset: setBook clears it on purpose, and unticking every column in
		// the header menu also brings the defaults back.
		if (mColumnIds.isEmpty()) {
			mColumnIds.add(COLUMN_BOOK);
			mColumnIds.add(COLUMN_CHAPTER);
			mColumnIds.add(COLUMN_AUDIO_FILE);
			mColumnIds.add(COLUMN_AUDIO_FILE_SIZE);
			mColumnIds.add(COLUMN_FILE_SOURCE);
			mColumnIds.add(COLUMN_AUDIO_DURATION);
			// Depends on mShowingAudioSections and the current book, so the default set differs
			// between section tables and chapter tables.
			if (shouldShowTimingFileColumns()) {
				mColumnIds.add(COLUMN_TIMING_FILE);
			}
		}
		return mColumnIds;
	}

	/**
	 * Lists every column that may be shown here, in the order columns should appear; sortColumnIds
	 * and the header menu both use it. Book is offered only on a collection page (mBook null), and
	 * the three timing columns only when shouldShowTimingFileColumns allows them.
	 */
	private List<String> getAllAvailableColumnIds() {
		List<String> columnIds = new ArrayList<String>();
		if (mBook == null) {
			columnIds.add(COLUMN_BOOK);
		}
		columnIds.add(COLUMN_IMAGE_FILE);
		columnIds.add(COLUMN_CHAPTER);
		columnIds.add(COLUMN_AUDIO_FILE);
		columnIds.add(COLUMN_AUDIO_FILE_SIZE);
		columnIds.add(COLUMN_FILE_SOURCE);
		columnIds.add(COLUMN_AUDIO_DURATION);
		if (shouldShowTimingFileColumns()) {
			columnIds.add(COLUMN_TIMING_FILE);
			columnIds.add(COLUMN_TIMING_LAST_MODIFIED);
			columnIds.add(COLUMN_TIMING_START_TIME);
		}
		return columnIds;
	}

	/**
	 * Reorders the shown ids to match getAllAvailableColumnIds. An id missing from that list gets
	 * index -1 and moves to the front; updateTableModel drops such ids later. Example: [Chapter,
	 * Audio_File, Audio_Image_File] becomes [Audio_Image_File, Chapter, Audio_File].
	 */
	private void sortColumnIds() {
		List<String> allIds = getAllAvailableColumnIds();
		mColumnIds.sort((String s1, String s2) -> {
			int s1Pos = allIds.indexOf(s1); 
			int s2Pos = allIds.indexOf(s2);
			return Integer.compare(s1Pos, s2Pos);
		});
	}
	
	/**
	 * Header texts for the model, looked up by id in the same order as getColumnIds.
	 */
	private String[] getColumnNames() {
		List<String> titleIds = getColumnIds();
		String[] names = new String[titleIds.size()];
		int i = 0;
		for (String titleId : titleIds) {
			names[i] = getString(titleId);
			i++;
		}
		return names;
	}

	/**
	 * -1 when the column is not shown; callers that write cells check for this first.
	 */
	private int getColumnIndex(String columnId) {
		return getColumnIds().indexOf(columnId);
	}
	
	private boolean hasColumn(String columnId) {
		return getColumnIndex(columnId) >= 0;
	}
	
	/**
	 * Rebuilds the row menu from the lowest selected row plus the number of selected rows. The
	 * flags below are computed from that one row, so with a mixed selection the items shown
	 * reflect only it, while delete, change source, remove timing and the image and conversion
	 * actions work on every selected row.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}

		// getSelectedRow is -1 with no selection; every group below then stays out and the menu is
		// empty.
		int row = mTable.getSelectedRow();
		int numSelectedRows = mTable.getSelectedRows().length;
		boolean hasAudioFile = false;
		boolean hasMultipleAudioFilesPerPage = false;
		boolean hasTimingFile = false;

		if (row >= 0) {
			AudioTableItem item = mAudioInTable.get(row);
			if (item != null) {
				AudioInfo info = item.getAudioInfo();
				AudioFileInfo fileInfo = item.getFileInfo();
				boolean isAudioSectionRow = item.isAudioSection();
				// Only a row with a stored audio filename enables the audio folder, enhance and
				// convert items; hasAudioFiles marks a chapter split over several files, which
				// hides the sync group further down.
				if (fileInfo != null && fileInfo.hasFilename()) {
					hasAudioFile = true;
					hasMultipleAudioFilesPerPage = (info != null && info.hasAudioFiles());
				}
				// Section rows never count as having a timing file, because timing filenames
				// belong to chapter AudioInfo.
				if (info != null && !isAudioSectionRow && info.hasTimingFilename()) {
					hasTimingFile = true;
				}
			}
		}

		// Preview Audio menu
		if (row >= 0) {
			JMenuItem mniPreviewAudio = new JMenuItem(getString("Audio_Menu_Preview_Audio"));
			mPopupMenu.add(mniPreviewAudio);
			// The handler rereads the selection when clicked instead of using row, since the
			// selection may have changed while the menu was open.
			mniPreviewAudio.addActionListener(e -> {
					int selectedRow = mTable.getSelectedRow();
					if (selectedRow >= 0) {
						AudioTableItem selectedItem = mAudioInTable.get(selectedRow);
						previewAudio(selectedItem);
					}
				});
			// Make it bold
			Font font = mniPreviewAudio.getFont();
			// Bold marks the item that double-click and Enter also trigger.
			mniPreviewAudio.setFont(new Font(font.getName(), java.awt.Font.BOLD, font.getSize()));
		}

		// Edit Audio menu
		if (row >= 0 && !isSelectedRowAudioSection()) {
			// Section rows get no Edit item; only chapter rows open the audio dialog.
			JMenuItem mniEditAudio = new JMenuItem(getString("Audio_Menu_Edit_Audio"));
			mPopupMenu.add(mniEditAudio);
			mniEditAudio.addActionListener(e -> {
					int selectedRow = mTable.getSelectedRow();
					if (selectedRow >= 0) {
						AudioTableItem selectedItem = mAudioInTable.get(selectedRow);
						editAudio(selectedItem);
					}
				});
		}

		// Delete Audio menu
		if (row >= 0) {
			// Delete and Change File Source act on every selected row, not only the one the flags
			// were taken from.
			JMenuItem mniDeleteAudio = new JMenuItem(getString("Audio_Menu_Delete_Audio"));
			mPopupMenu.add(mniDeleteAudio);
			mniDeleteAudio.addActionListener(e -> deleteSelectedAudio());

			JMenuItem mniChangeSource = new JMenuItem(getString("Audio_Menu_Change_File_Source"));
			mPopupMenu.add(mniChangeSource);
			mniChangeSource.addActionListener(e -> changeFileSourceForSelectedFiles());
		}

		// Image menus for audio-only books
		if (row >= 0) {
			AudioTableItem item = mAudioInTable.get(row);
			// Image items depend on the row's own book being audio-only, which lets them appear on
			// a collection page too.
			if (Book.isAudioOnly(item.getBook())) {
				mPopupMenu.addSeparator();

				JMenuItem mniSelectImage = new JMenuItem(getString("Audio_Menu_Select_Image"));
				mPopupMenu.add(mniSelectImage);
				mniSelectImage.addActionListener(e -> selectImageForSelectedAudio());

				// Clear and View are added only when the lowest selected row already has an image.
				if (hasImageForSelectedAudio()) {
					JMenuItem mniClearImage = new JMenuItem(getString("Audio_Menu_Clear_Image"));
					mPopupMenu.add(mniClearImage);
					mniClearImage.addActionListener(e -> clearImageForSelectedAudio());

					JMenuItem mniViewImage = new JMenuItem(getString("Audio_Menu_View_Image"));
					mPopupMenu.add(mniViewImage);
					mniViewImage.addActionListener(e -> viewImageForSelectedAudio());
				}
			}
		}

		// Add a separator
		if (hasTimingFile) {
			mPopupMenu.addSeparator();

			// View Timing File menu
			if (numSelectedRows == 1) {
				JMenuItem mniViewTiming = new JMenuItem(getString("Audio_Menu_View_Timing_File"));
				mPopupMenu.add(mniViewTiming);
				mniViewTiming.addActionListener(e -> viewSelectedTimingsFile());
			}

			// Remove Timing File menu
			JMenuItem mniRemoveTiming = new JMenuItem(getString("Audio_Menu_Remove_Timing_File"));
			mPopupMenu.add(mniRemoveTiming);
			mniRemoveTiming.addActionListener(e -> removeSelectedTimingsFile());
		}

		// Folder items need a stored file: audio folder for an audio file, timing folder for a
		// timing file, either or both.
		if (row >= 0 && (hasAudioFile || hasTimingFile)) {
			// Add a separator
			mPopupMenu.addSeparator();

			// View Audio Folder menu 
			if (hasAudioFile) {
				JMenuItem mniViewAudioFolder = new JMenuItem(getString("Audio_Menu_View_Audio_Folder"));
				mPopupMenu.add(mniViewAudioFolder);
				mniViewAudioFolder.addActionListener(e -> viewSelectedAudioFolder());
			}
				
			// View Timing Folder menu
			if (hasTimingFile) {
				JMenuItem mniViewTimingFolder = new JMenuItem(getString("Audio_Menu_View_Timing_Folder"));
				mPopupMenu.add(mniViewTimingFolder);
				mniViewTimingFolder.addActionListener(e -> viewSelectedTimingFolder());
			}
		}

		if (row >= 0 && hasAudioFile) {
			// Add a separator
			mPopupMenu.addSeparator();

			// Enhance Audio Files menu
			JMenuItem mniEnhanceAudioFiles = new JMenuItem(getString("Audio_Menu_Enhance_Audio_Files"));
			mPopupMenu.add(mniEnhanceAudioFiles);
			mniEnhanceAudioFiles.addActionListener(e -> enhanceAudioFiles());
				
			// Convert Audio Files menu
			JMenuItem mniConvertAudioFiles = new JMenuItem(getString("Audio_Menu_Convert_Audio_Files"));
			mPopupMenu.add(mniConvertAudioFiles);
			mniConvertAudioFiles.addActionListener(e -> convertAudioFiles());
		}
		
		// Export and sync items are for chapter rows only, since export uses the row's chapter
		// number.
		if (row >= 0 && !isSelectedRowAudioSection()) {
			// Add a separator
			mPopupMenu.addSeparator();

			// Export To HTML menu
			JMenuItem mniExportToHtml = new JMenuItem(getString("Book_Collection_Export_Html"));
			mPopupMenu.add(mniExportToHtml);
			mniExportToHtml.addActionListener(e -> exportToHtml());
			
			// Export To HTML Settings menu
			JMenuItem mniExportToHtmlSettings = new JMenuItem(getString("Book_Collection_Export_Html_Settings"));
			mPopupMenu.add(mniExportToHtmlSettings);
			mniExportToHtmlSettings.addActionListener(e -> modifyExportToHtmlSettings());

			// Sync, fine-tune, extract and subtitles stay out when the shown book is audio-only or
			// the chapter is split over several audio files.
			boolean isAudioOnly = mBook != null && mBook.isAudioOnly();
			if (!isAudioOnly && !hasMultipleAudioFilesPerPage) {

				// Add a separator
				mPopupMenu.addSeparator();
				
				// Synchronize Audio and Text
				JMenuItem mniSyncAudio = new JMenuItem(getString("Audio_Timing_Synchronize_Audio_And_Text"));
				mPopupMenu.add(mniSyncAudio);
				mniSyncAudio.addActionListener(e -> launchSyncAudioForSelectedChapters());

				if (hasTimingFile) {
					// Fine-Tune Timings
					JMenuItem mniFineTuneTimings = new JMenuItem(getString("Book_Collection_Fine_Tune_Timings"));
					mPopupMenu.add(mniFineTuneTimings);
					mniFineTuneTimings.addActionListener(e -> fineTuneTimingsWithoutFileManager());

					// Fine-Tune Timings (using File Manager)
					JMenuItem mniFineTuneTimingsFileManager = new JMenuItem(getString("Book_Collection_Fine_Tune_Timings_File_Manager"));
					mPopupMenu.add(mniFineTuneTimingsFileManager);
					mniFineTuneTimingsFileManager.addActionListener(e -> fineTuneTimingsFileManager());
				}
				
				// Extract Audio Clips
				if (hasTimingFile && numSelectedRows == 1) {
					JMenuItem mniExtractAudioFiles = new JMenuItem(getString("Audio_Menu_Extract_Audio_Files"));
					mPopupMenu.add(mniExtractAudioFiles);
					mniExtractAudioFiles.addActionListener(e -> extractAudioFiles());
				}

				// Export Subtitles
				if (hasTimingFile) {
					JMenuItem mniExportSubtitles = new JMenuItem(getString("Audio_Menu_Export_Subtitles"));
					mPopupMenu.add(mniExportSubtitles);
					mniExportSubtitles.addActionListener(e -> exportSubtitles());
				}
			}
		}
		
	}
	
	/**
	 * False with no selection, no item list yet, or a row index beyond the item list.
	 */
	private boolean isSelectedRowAudioSection() {
		boolean result = false;
		int row = mTable.getSelectedRow();
		if (row >= 0 && mAudioInTable != null && row < mAudioInTable.size()) {
			AudioTableItem item = mAudioInTable.get(row);
			result = item != null && item.isAudioSection();
		}
		return result;
	}

	/**
	 * Rebuilds a checkbox menu with one item per available column, ticked when shown. The column
	 * id is stored as the item's name so the shared handler knows which column to add or remove;
	 * afterwards the list is re-sorted, the model rebuilt and the rows reloaded.
	 */
	private void updateHeaderPopupMenu() {
		if (mHeaderPopupMenu == null) {
			mHeaderPopupMenu = new JPopupMenu();
		} else {
			mHeaderPopupMenu.removeAll();
		}
		List<String> columnIds = getAllAvailableColumnIds();

		for (String columnId : columnIds) {
			boolean selected = hasColumn(columnId);
			JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getString(columnId), selected);
			menuItem.setName(columnId);
			mHeaderPopupMenu.add(menuItem);
			menuItem.addActionListener(e -> {
				if (e.getSource() instanceof JCheckBoxMenuItem) {
					JCheckBoxMenuItem clickedItem = (JCheckBoxMenuItem) e.getSource();
					String clickedColumnId = clickedItem.getName();
					if (clickedItem.isSelected()) {
						mColumnIds.add(clickedColumnId);
					} else {
						mColumnIds.remove(clickedColumnId);
					}
					sortColumnIds();
					updateTableModel();
					// false keeps the image column as the user just set it; updateTable(true)
					// would add or remove it again depending on whether images exist.
					updateTable(false);
				}});
		}
	}

	/**
	 * Removes ids that are no longer available, for example Book once a single book is shown, then
	 * builds a new model and reapplies column settings. The new model starts with no rows;
	 * updateTable refills them.
	 */
	private void updateTableModel() {
		List<String> columnIds = getColumnIds();
		List<String> availableIds = getAllAvailableColumnIds();
		List<String> toRemove = new ArrayList<String>();
		for (String columnId : columnIds) {
			if (!availableIds.contains(columnId)) {
				toRemove.add(columnId);
			}
		}
		columnIds.removeAll(toRemove);
		
		buildTableModel();
		mTable.setModel(mModel);
		updateColumnWidths();
	}
	
	/**
	 * Opens the lowest selected row's timing file in a text viewer. On Windows a file whose text
	 * holds no '\r\n' is first rewritten with every '\n' turned into '\r\n', so the file on disk
	 * changes as a side effect; a file that already has any '\r\n' is left untouched.
	 */
	private void viewSelectedTimingsFile() {
		int row = mTable.getSelectedRow();
		AudioTableItem item = mAudioInTable.get(row);
		if (item != null) {
			AudioInfo info = item.getAudioInfo();
			if (info.hasTimingFilename()) {
				String filename = CommonReaderFileManager.getFullTimingFilename(info, getLibrary().getDataDir());
				if (FileUtils.fileExists(filename)) {
					if (OsUtils.isWindows()) {
						String lines = FileUtils.readFileToString(filename);
						if (lines != null && !lines.contains("\r\n")) {
							lines = lines.replace("\n", "\r\n");
							FileUtils.writeToFile(lines, filename);
						}
					}
					FileUtils.viewTextFile(filename);
				}
			}
		}
	}

	/**
	 * Opens the folder that holds the timing file; if the file or its folder is gone, nothing
	 * happens and no message is shown.
	 */
	private void viewSelectedTimingFolder() {
		int row = mTable.getSelectedRow();
		AudioTableItem item = mAudioInTable.get(row);
		if (item != null) {
			AudioInfo info = item.getAudioInfo();
			if (info.hasTimingFilename()) {
				String filename = CommonReaderFileManager.getFullTimingFilename(info, getLibrary().getDataDir());
				if (FileUtils.fileExists(filename)) {
					String folder = FileUtils.filePath(filename);
					if (FileUtils.directoryExists(folder)) {
						FileUtils.viewFolder(folder);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the timing folder item, a missing audio folder produces a warning that names the
	 * folder.
	 */
	private void viewSelectedAudioFolder() {
		int row = mTable.getSelectedRow();
		AudioTableItem item = mAudioInTable.get(row);
		if (item != null && item.getFileInfo().hasFilename()) {
			String filename = CommonReaderFileManager.getFullAudioFilename(item.getFileInfo(), getLibrary().getDataDir());
			if (StringUtils.isNotBlank(filename)) {
				String folder = FileUtils.filePath(filename);
				if (FileUtils.directoryExists(folder)) {
					FileUtils.viewFolder(folder);
				} else {
					String msg = "Folder not found:\r\n" + folder;
					JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Lets the user pick one image and assigns it to every selected row, copying it into each
	 * row's book folder. The folder the user ended in is saved as the 'images' default for the
	 * next chooser.
	 */
	private void selectImageForSelectedAudio() {
		List<AudioTableItem> selectedItems = getSelectedAudioTableItems();
		if (selectedItems.isEmpty()) {
			return;
		}
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser(startDir);
		fileChooser.setDialogTitle(getString("Images_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

		// Open the file chooser dialog
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			String srcFilename = fileChooser.getSelectedFile().getPath();
			// Only the bare name is stored on the entry; the image's full path is always rebuilt
			// as the book's app folder plus this name.
			String imgFilename = StringUtils.filenameWithoutPath(srcFilename);

			for (AudioTableItem item : selectedItems) {
				copyAndSetImageForItem(item, srcFilename, imgFilename);
			}
			getLibrary().setModified();
			updateTable();
			notifyAudioFilesChanged();
		}
	}

	/**
	 * Copies into the app folder of the item's own book, which on a collection page can differ
	 * from row to row, then records the bare name on the section or chapter audio.
	 */
	private void copyAndSetImageForItem(AudioTableItem item, String srcFilename, String imgFilename) {
		String destFolder = CommonReaderFileManager.getAppBookDir(item.getBookCollection(), item.getBook(),
				getLibrary().getDataDir());
		FileUtils.makeDirectories(destFolder);
		String destFilename = FileUtils.fileSep(destFolder, imgFilename);
		FileUtils.copy(srcFilename, destFilename);
		setImageFilenameForItem(item, imgFilename);
	}

	/**
	 * Clears only the reference on the lowest selected row; the copied image file stays in the
	 * book folder.
	 */
	private void clearImageForSelectedAudio() {
		int row = mTable.getSelectedRow();
		if (row < 0) {
			return;
		}
		AudioTableItem item = mAudioInTable.get(row);
		setImageFilenameForItem(item, null);
		getLibrary().setModified();
		updateTable();
		notifyAudioFilesChanged();
	}

	/**
	 * Adds several images at once and matches each to an audio entry by its filename, see
	 * addImagesToAudioFiles. Images that match nothing are skipped without a message, while the
	 * library is still marked modified.
	 */
	public void selectImageFilesToAdd() {
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser(startDir);
		fileChooser.setDialogTitle(getString("Audio_Add_Images"));
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

		// Open the file chooser dialog
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			// Add the selected image files and try to match them with the existing table entries based on what is in the filenames
			File[] files = fileChooser.getSelectedFiles();
			addImagesToAudioFiles(Arrays.asList(files));
			getLibrary().setModified();
			updateTable();
			notifyAudioFilesChanged();
		}
	}
	
	/**
	 * All images are copied into one book's folder and matched only against that book's entries:
	 * mBook, or on a collection page the collection's first book. A book with any audio section is
	 * matched against sections, otherwise against chapter audio. Without a book nothing is copied
	 * or assigned.
	 */
	private void addImagesToAudioFiles(List<File> imageFiles) {
		// Copy the image files to the book folder and attempt to assign them to the audio entries
		Book book = mBook;
		if (book == null && mBookCollection != null) {
			// We are on the collection page
			book = mBookCollection.getFirstBook();
		}
		if (book == null) {
			return; // We can't copy to the destination without a book.
		}
		BookCollection bc = mBookCollection != null ? mBookCollection : getLibrary().getBookCollectionFromBook(book);
		String destFolder = CommonReaderFileManager.getAppBookDir(bc, book, getLibrary().getDataDir());
		FileUtils.makeDirectories(destFolder);

		boolean isAudioSections = book.hasAudioSection();
		for (File imageFile : imageFiles) {
			String srcFilename = imageFile.getPath();
			String imgFilename = StringUtils.filenameWithoutPath(srcFilename);
			String imgBaseName = StringUtils.filenameWithoutPathAndExt(imgFilename);

			if (isAudioSections) {
				assignImageToAudioSection(book, srcFilename, imgFilename, imgBaseName, destFolder);
			} else {
				assignImageToAudioInfo(book, srcFilename, imgFilename, imgBaseName, destFolder);
			}
		}
	}

	/**
	 * First looks for a section whose audio filename, without path and extension, equals the image
	 * name ignoring case. Failing that, the last digits of the image name give a 1-based section
	 * position: digits 3 pick index 2, the third section; positions outside the list are ignored.
	 */
	private void assignImageToAudioSection(Book book, String srcFilename, String imgFilename, String imgBaseName, String destFolder) {
		// Try to match the image filename with an audio filename or a number in the filename
		List<AudioSection> sections = book.getAudioSections();
		for (AudioSection section : sections) {
			String audioBase = StringUtils.filenameWithoutPathAndExt(section.getAudioFile().getFilename());
			if (audioBase.equalsIgnoreCase(imgBaseName)) {
				copyAndSetSectionImage(section, srcFilename, imgFilename, destFolder);
				return;
			}
		}
		String lastNum = StringUtils.getLastDigits(imgBaseName);
		if (StringUtils.isNotBlank(lastNum)) {
			try {
				// NumberFormatException covers digit runs too long for an int; such images are
				// skipped.
				int idx = Integer.parseInt(lastNum) - 1;
				if (idx >= 0 && idx < sections.size()) {
					copyAndSetSectionImage(sections.get(idx), srcFilename, imgFilename, destFolder);
				}
			} catch (NumberFormatException ignore) { /* Ignored */ }
		}
	}

	/**
	 * Uses the same filename match as for sections. Otherwise the last digits are taken as a
	 * chapter number, and if no audio exists for that chapter, as a 1-based position in the audio
	 * list. Example: digits 5 pick chapter 5's audio if there is one, else the fifth entry when
	 * the list has at least five.
	 */
	private void assignImageToAudioInfo(Book book, String srcFilename, String imgFilename, String imgBaseName, String destFolder) {
		// Try to match the image filename with an audio filename or a chapter number in the filename
		List<AudioInfo> infoList = book.getAudioInfoList();
		for (AudioInfo info : infoList) {
			String audioBase = StringUtils.filenameWithoutPathAndExt(info.getAudioFile().getFilename());
			if (audioBase.equalsIgnoreCase(imgBaseName)) {
				copyAndSetInfoImage(info, srcFilename, imgFilename, destFolder);
				return;
			}
		}
		String lastNum = StringUtils.getLastDigits(imgBaseName);
		if (StringUtils.isNotBlank(lastNum)) {
			try {
				int num = Integer.parseInt(lastNum);
				AudioInfo info = book.getAudioForChapter(num);
				if (info == null && num >= 1 && num <= infoList.size()) {
					info = infoList.get(num - 1);
				}
				if (info != null) {
					copyAndSetInfoImage(info, srcFilename, imgFilename, destFolder);
				}
			} catch (NumberFormatException ignore) { /* Ignored */ }
		}
	}

	/**
	 * Copies the image into destFolder and stores only the bare name on the section.
	 */
	private void copyAndSetSectionImage(AudioSection section, String srcFilename, String imgFilename, String destFolder) {
		FileUtils.copy(srcFilename, FileUtils.fileSep(destFolder, imgFilename));
		section.setImageFilename(imgFilename);
	}

	/**
	 * Same as for sections, but records the name on the chapter's AudioInfo.
	 */
	private void copyAndSetInfoImage(AudioInfo info, String srcFilename, String imgFilename, String destFolder) {
		FileUtils.copy(srcFilename, FileUtils.fileSep(destFolder, imgFilename));
		info.setImageFilename(imgFilename);
	}
	
	/**
	 * null clears the image; a chapter row without an AudioInfo is left unchanged.
	 */
	private void setImageFilenameForItem(AudioTableItem item, String filename) {
		if (item.isAudioSection()) {
			item.getAudioSection().setImageFilename(filename);
		} else if (item.getAudioInfo() != null) {
			item.getAudioInfo().setImageFilename(filename);
		}
	}
	
	/**
	 * False with no selection; otherwise whether the section or chapter behind the lowest selected
	 * row has an image name.
	 */
	private boolean hasImageForSelectedAudio() {
		int row = mTable.getSelectedRow();
		if (row < 0) {
			return false;
		}
		AudioTableItem item = mAudioInTable.get(row);
		if (item.isAudioSection()) {
			return item.getAudioSection().hasImageFilename();
		} else if (item.getAudioInfo() != null) {
			return item.getAudioInfo().hasImageFilename();
		}
		return false;
	}
	
	/**
	 * Full path is the row's book folder plus the stored bare name; null with no selection or no
	 * stored name.
	 */
	private String getFullImageFilenameForSelectedAudio() {
		int row = mTable.getSelectedRow();
		if (row < 0) {
			return null;
		}
		AudioTableItem item = mAudioInTable.get(row);
		String imageFilename = null;
		if (item.isAudioSection()) {
			imageFilename = item.getAudioSection().getImageFilename();
		} else if (item.getAudioInfo() != null) {
			imageFilename = item.getAudioInfo().getImageFilename();
		}
		if (StringUtils.isNotBlank(imageFilename)) {
			String imageFolder = CommonReaderFileManager.getAppBookDir(item.getBookCollection(), item.getBook(),
					getLibrary().getDataDir());
			return FileUtils.fileSep(imageFolder, imageFilename);
		}
		return null;
	}
	
	/**
	 * Opens the viewer only when an image path was found and that file exists.
	 */
	private void viewImageForSelectedAudio() {
		String imgFilename = getFullImageFilenameForSelectedAudio();
		if (FileUtils.fileExists(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename,
					getSettings());
			dlg.setVisible(true);
		}
	}
	
	private void refreshDuration() {
		int row = mTable.getSelectedRow();
		AudioTableItem item = mAudioInTable.get(row);
		if (item != null && item.getFileInfo().hasFilename()) {
			String filename = CommonReaderFileManager.getFullAudioFilename(item.getFileInfo(), getLibrary().getDataDir());
			if (FileUtils.fileExists(filename)) {
				String folder = FileUtils.filePath(filename);
				if (FileUtils.directoryExists(folder)) {
					FileUtils.viewFolder(folder);
				}
			}
		}
	}
	
	/**
	 * Clears the timing filename of every selected chapter row and blanks its shown timing cells
	 * in place instead of reloading the table. The timing file itself stays on disk.
	 */
	private void removeSelectedTimingsFile() {
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows) {
			AudioTableItem item = mAudioInTable.get(row);
			if (item != null && item.getAudioInfo() != null) {
				AudioInfo info = item.getAudioInfo();
				info.setTimingFilename("");
				int colIndex = getColumnIndex(COLUMN_TIMING_FILE);
				if (colIndex >= 0) {
					mTable.setValueAt("", row, colIndex);
				}
				colIndex = getColumnIndex(COLUMN_TIMING_LAST_MODIFIED);
				if (colIndex >= 0) {
					mTable.setValueAt("", row, colIndex);
				}
				colIndex = getColumnIndex(COLUMN_TIMING_START_TIME);
				if (colIndex >= 0) {
					mTable.setValueAt("", row, colIndex);
				}
			}
		}
		getLibrary().setModified(true);
		notifyAudioFilesChanged();
	}

	/**
	 * Runs the cell update on the event thread, waiting for it when called from a watcher thread
	 * so the result can be returned. The one-element array carries the result out of the lambda;
	 * if the update throws, the trace is printed and false is returned.
	 */
	private boolean updateTimingFileInTableOnSwingThread(AudioInfo info) throws InterruptedException {
		if (SwingUtilities.isEventDispatchThread()) {
			return updateTimingFileInTable(info);
		}
		final boolean[] result = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = updateTimingFileInTable(info));
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return result[0];
	}

	/**
	 * Tells the book listener, when one is set, so other views can refresh after audio changed.
	 */
	private void notifyAudioFilesChanged() {
		if (mBookChangeListener != null) {
			mBookChangeListener.onAudioFilesChanged(getLibrary(), getBook());
		}
	}

	/**
	 * Opens the source chooser preset to the lowest selected row's source and applies the chosen
	 * source to every selected row. The table is reloaded on success even when no source came
	 * back; if the user chose to go to the file source page, the book listener is told instead.
	 */
	private void changeFileSourceForSelectedFiles() {
		List<AudioTableItem> selectedItems = getSelectedAudioTableItems();
		if (!selectedItems.isEmpty()) {
			String firstAudioSourceId = selectedItems.get(0).getFileInfo().getAudioSourceId();
			AudioSourceChooserDialog dlg = new AudioSourceChooserDialog(getRootWindow(), getSettings(),
					getAppDefinition(), firstAudioSourceId, mAppNeedsLoadingListener);
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				AudioSource as = dlg.getSelectedAudioSource();
				if (as != null) {
					for (AudioTableItem item : selectedItems) {
						item.getFileInfo().setAudioSourceId(as.getId());
					}
					getLibrary().setModified(true);
				}
				updateTable();
			} else if (dlg.isGotoFileSourcePage()) {
				mBookChangeListener.onGotoFileSourcePage(getLibrary());
			}
		}
	}

	public AppNeedsLoadingListener getAppNeedsLoadingListener() {
		return mAppNeedsLoadingListener;
	}

	/**
	 * Passed on to the audio source chooser dialog.
	 */
	public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener) {
		this.mAppNeedsLoadingListener = listener;
	}

	/**
	 * Requires every selected chapter's audio file to exist; the first missing one shows a warning
	 * and stops. The wizard itself is started by the book listener; section rows add nothing to
	 * the list because they have no AudioInfo.
	 */
	private void launchSyncAudioForSelectedChapters() {
		List<AudioInfo> audioList = getSelectedAudioInfoList();
		if (!audioList.isEmpty() && checkAudioInfoFilesExistOrWarn(audioList)) {
			// Gather the audio information and launch the sync wizard
			mBookChangeListener.onLaunchSyncAudioWizard(getLibrary(), mBookCollection, mBook, audioList);
		}
	}

	/**
	 * Creates the fine-tuning files directly, marked local, without showing the dialog, then
	 * starts a downloads-folder watcher for the files coming back. The cursor is reset in finally
	 * so a failure while creating files cannot leave the wait cursor showing.
	 */
	private void fineTuneTimingsWithoutFileManager() {
		List<AudioInfo> audioList = getSelectedAudioInfoList();
		if (!audioList.isEmpty() && checkAudioInfoFilesExistOrWarn(audioList)) {
			try {
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				FineTuningDialog dlg = new FineTuningDialog(getRootWindow(), getSettings(), getLibrary(),
						mBookCollection, null, audioList);
				dlg.getFineTuningInfo().setLocal(true);
				dlg.createFineTuningFiles();
				addFineTuningObserver(audioList);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Shows the dialog; a watcher is started only when it succeeds and the local option was
	 * chosen.
	 */
	private void fineTuneTimingsFileManager() {
		List<AudioInfo> audioList = getSelectedAudioInfoList();
		if (!audioList.isEmpty() && checkAudioInfoFilesExistOrWarn(audioList)) {
			FineTuningDialog dlg = new FineTuningDialog(getRootWindow(), getSettings(),
					getLibrary(), mBookCollection, null, audioList);
			dlg.setVisible(true);
			if (dlg.isSuccessful() && dlg.getFineTuningInfo().isLocal()) {
				addFineTuningObserver(audioList);
			}
		}
	}

	/**
	 * Starts a thread that watches the downloads folder for the timing files of audioList, then
	 * trims older watchers so that, with the new one, at most five remain. Example: with five
	 * already running, the oldest is stopped and removed, leaving four plus the new one. Nothing
	 * starts when the downloads folder does not exist.
	 */
	private void addFineTuningObserver(List<AudioInfo> audioList) {
		final int MAX_OBSERVER_THREADS = 5;
		String downloadsFolder = getSettings().getDefaultFolder("downloads");
		if (FileUtils.directoryExists(downloadsFolder)) {
			// Watch for files being added to the downloads folder
			FineTuningFileObserver ftThread = new FineTuningFileObserver(getLibrary(), audioList, downloadsFolder);
			// The new thread is started before trimming and added after it, so trimming only ever
			// stops older watchers.
			ftThread.start();
			// Remove old threads so that we don't have threads running if for some reason
			// the downloaded files never arrive
			List<FineTuningFileObserver> observers = getFineTuningObservers();
			while (observers.size() >= MAX_OBSERVER_THREADS) {
				observers.get(0).stopRunning();
				observers.remove(0);
			}
			getFineTuningObservers().add(ftThread);
		}
	}
	
	private List<FineTuningFileObserver> getFineTuningObservers() {
		if (mFineTuningObservers == null) {
			mFineTuningObservers = new ArrayList<FineTuningFileObserver>();
		}
		return mFineTuningObservers;
	}

	/**
	 * Stops and forgets every watcher; updateTable calls this on each rebuild, so files still
	 * being downloaded are no longer watched once the rows reload.
	 */
	private void stopFineTuningObservers() {
		if (mFineTuningObservers != null) {
			for (FineTuningFileObserver thread : mFineTuningObservers) {
				thread.stopRunning();
			}
			mFineTuningObservers.clear();
		}
	}
	
	/**
	 * Needs every selected chapter's audio file present; the dialog receives the AudioInfo list,
	 * so section rows are left out.
	 */
	private void exportSubtitles() {
		List<AudioInfo> audioList = getSelectedAudioInfoList();
		if (!audioList.isEmpty() && checkAudioInfoFilesExistOrWarn(audioList)) {
			// Show the export subtitles dialog
			SubtitlesDialog dlg = new SubtitlesDialog(getRootWindow(), getSettings(),
					getLibrary(), getBookCollection(), audioList);
			dlg.setVisible(true);
		}
	}

	/**
	 * The dialog gets a callback that marks the library modified, and the table reloads only when
	 * the dialog reports success.
	 */
	private void convertAudioFiles() {
		List<AudioTableItem> selectedItems = getSelectedAudioTableItems();
		if (!selectedItems.isEmpty() && checkAudioFilesExistOrWarn(selectedItems)) {
			// Show the convert audio dialog
			ConvertAudioDialog dlg = new ConvertAudioDialog(getRootWindow(), getSettings(),
					buildConvertAudioFiles(selectedItems), () -> getLibrary().setModified());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateTable();
			}
		}
	}

	/**
	 * Same flow as conversion: the existence check first, a callback that marks the library
	 * modified, and a reload on success.
	 */
	private void enhanceAudioFiles() {
		List<AudioTableItem> selectedItems = getSelectedAudioTableItems();
		if (!selectedItems.isEmpty() && checkAudioFilesExistOrWarn(selectedItems)) {
			// Show the enhance audio dialog
			EnhanceAudioDialog dlg = new EnhanceAudioDialog(getRootWindow(), getSettings(),
					buildConvertAudioFiles(selectedItems), () -> getLibrary().setModified());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateTable();
			}
		}
	}

	/**
	 * Wraps each item as a file to process together with its AudioFileInfo and a flag saying
	 * whether a timing file depends on that audio, so the dialog can treat timed audio
	 * differently.
	 */
	private List<ConvertAudioFile> buildConvertAudioFiles(List<AudioTableItem> items) {
		List<ConvertAudioFile> result = new ArrayList<ConvertAudioFile>();
		for (AudioTableItem item : items) {
			File file = new File(CommonReaderFileManager.getFullAudioFilename(item.getFileInfo().getFilename(), getLibrary().getDataDir()));
			boolean hasTimingFile = item.getAudioInfo() != null && item.getAudioInfo().hasTimingFilename();
			result.add(new ConvertAudioFile(file, item.getFileInfo(), hasTimingFile));
		}
		return result;
	}
	
	/**
	 * Only the first selected item is passed; the menu offers this only with one row selected.
	 */
	private void extractAudioFiles() {
		List<AudioTableItem> selectedItems = getSelectedAudioTableItems();
		if (!selectedItems.isEmpty() && checkAudioFilesExistOrWarn(selectedItems)) {
			AudioTableItem item = selectedItems.get(0);
			// Show the extract audio clips dialog
			ExtractAudioDialog dlg = new ExtractAudioDialog(getRootWindow(), getSettings(),
					getLibrary(), item);
			dlg.setVisible(true);
		}
	}
	
	/**
	 * Collects the AudioInfo of the selected rows in ascending row order, skipping section rows,
	 * which have none.
	 */
	private List<AudioInfo> getSelectedAudioInfoList() {
		List<AudioInfo> audioList = new ArrayList<AudioInfo>();
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows) {
			AudioTableItem item = mAudioInTable.get(row);
			if (item != null && item.getAudioInfo() != null) {
				audioList.add(item.getAudioInfo());
			}
		}
		return audioList;
	}
	
	/**
	 * The item of every selected row, in ascending row order, section rows included.
	 */
	private List<AudioTableItem> getSelectedAudioTableItems() {
		List<AudioTableItem> items = new ArrayList<AudioTableItem>();
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows) {
			AudioTableItem item = mAudioInTable.get(row);
			items.add(item);
		}
		return items;
	}

	/**
	 * Writes the timing name, date and start time into the first row showing info, without a
	 * rebuild. Returns true when that row exists and, if date or start columns are shown, the last
	 * one written got a non-blank value. SyncThread treats false as not finished and tries again
	 * later.
	 */
	public boolean updateTimingFileInTable(AudioInfo info) {
		boolean success = false;
		if (info != null && mAudioInTable != null) {
			int row = getFirstRowMatchingAudioInfo(info);
			if (row >= 0) {
				success = true;
				int colIndex = getColumnIndex(COLUMN_TIMING_FILE);
				if (colIndex >= 0) {
					String timingFilename = FileUtils.filenameWithoutPath(info.getTimingFilename());
					mTable.setValueAt(timingFilename, row, colIndex);
				}
				colIndex = getColumnIndex(COLUMN_TIMING_LAST_MODIFIED);
				if (colIndex >= 0) {
					String timingModified = getTimingFileLastModifiedString(info);
					mTable.setValueAt(timingModified, row, colIndex);
					success = StringUtils.isNotBlank(timingModified);
				}
				colIndex = getColumnIndex(COLUMN_TIMING_START_TIME);
				if (colIndex >= 0) {
					String timingStart = getTimingFileStartTime(info);
					mTable.setValueAt(timingStart, row, colIndex);
					success = StringUtils.isNotBlank(timingStart);
				}
			}
		}
		return success;
	}
	
	/**
	 * Settles section mode and timing column visibility without reloading rows.
	 */
	public void showTimingFileColumnIfUsingChapterAudio() {
		updateAudioSectionsMode();
		updateTimingFileColumnVisibility();
	}
	
	/**
	 * Compares by identity, so only that very AudioInfo object matches; for a chapter split over
	 * several files only its first row is found.
	 */
	private int getFirstRowMatchingAudioInfo(AudioInfo info) {
		int row = -1; // no matching row found
		int i = 0;
		for (AudioTableItem item : mAudioInTable) {
			if (item.getAudioInfo() == info) {
				row = i;
				break;
			}
			i++;
		}
		return row;
	}

	/**
	 * The chooser returns the files and how to include them; the mode picked there overrides the
	 * setting for this batch only.
	 */
	public void selectAudioFilesToAdd() {
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		AudioFileChooserDialog dialog = new AudioFileChooserDialog(getRootWindow(), getSettings(),
				getString("Audio_Select_Audio_Files"));
		dialog.setCurrentDirectory(new File(startDir));
		// Create a file filter
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Audio Files (*.mp3, *.wav, *.3gp, *.webm)", "mp3",
				"wav", "3gp", "webm");
		dialog.setFileFilter(filter);

		// Open the file chooser dialog
		int returnVal = dialog.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("audio", dialog.getCurrentDirectory().getPath());
			File[] files = dialog.getSelectedFiles();
			FileIncludeMode selectedMode = dialog.getSelectedMode();
			addAudioFiles(Arrays.asList(files), selectedMode);
			updateTable();
		}
	}

	/**
	 * Timing files go through the same addAudioFiles path, where files that are neither audio nor
	 * .txt are dropped; they are always copied, whatever the include mode.
	 */
	public void selectAudioTimingFilesToAdd() {
		String startDir = getSettings().getDefaultFolder("audio-timing");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Audio_Select_Audio_Timing_Files"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Audio Timing Files (*.txt)", "txt");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		
		fileChooser.setAcceptAllFileFilterUsed(true);

		// Open the file chooser dialog
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("audio-timing", fileChooser.getCurrentDirectory().getPath());
			File[] files = fileChooser.getSelectedFiles();
			addAudioFiles(Arrays.asList(files));
			updateTable();
		}
	}

	/**
	 * Cancels loading first so the worker cannot write into rows that no longer exist.
	 */
	public void clearTable() {
		cancelMetadataLoader();
		mModel.setNumRows(0);
	}
	
	/**
	 * Public entry point that also adds or removes the image column depending on whether any image
	 * is set.
	 */
	public void updateTable() {
		updateTable(true);
	}

	/**
	 * Rebuilds every row. The loader is cancelled and the version bumped first, so stale results
	 * are dropped; section mode and column sets are settled next because they may replace the
	 * model; only then are rows added, so model rows and mAudioInTable grow together. Afterwards
	 * the chapter header is relabelled, section-mode widths fitted, and the background loader
	 * started with the new version.
	 */
	private void updateTable(boolean updateImageColumnVisibility) {
		cancelMetadataLoader();
		int tableUpdateVersion = mTableUpdateVersion.incrementAndGet();
		updateAudioSectionsMode();
		updateTimingFileColumnVisibility();
		if (updateImageColumnVisibility) {
			ensureImageColumnVisibleIfNeeded();
		}
		mAudioInTable = new ArrayList<AudioTableItem>();
		mModel.setNumRows(0); // Remove existing rows
		// Watchers belong to the previous rows, so every rebuild stops them.
		stopFineTuningObservers();
		
		String header = getString(COLUMN_CHAPTER);
		boolean hasAudioSectionRows = mShowingAudioSections;
		if (mBook != null) {
			// The collection is always derived from mBook here, replacing whatever was set
			// earlier.
			mBookCollection = getLibrary().getBookCollectionFromBook(mBook);
			if (mShowingAudioSections) {
				addAudioSectionRows(mBookCollection, mBook);
			} else {
				for (AudioInfo audio : mBook.getAudioInfoList()) {
					addRow(mBookCollection, mBook, audio);
				}
			}
			
			if (mBook.isStoryBook()) {
				header = getString("Page");
			}
		} else if (mBookCollection != null) {
			// On a collection page only books matching the current mode are listed: section books
			// in section mode, the others otherwise. A collection mixing both shows only its
			// section books.
			for (Book book : mBookCollection.getBooks()) {
				if (mShowingAudioSections) {
					if (usesAudioSections(book)) {
						addAudioSectionRows(mBookCollection, book);
					}
				} else if (!usesAudioSections(book)) {
					for (AudioInfo audio : book.getAudioInfoList()) {
						addRow(mBookCollection, book, audio);
					}
				}
			}
		}
		// Header priority: 'Reference' for section rows, else 'Page' for a story book, else
		// 'Chapter'.
		if (hasAudioSectionRows) {
			header = getString("Reference");
		}
		int colIndex = getColumnIndex(COLUMN_CHAPTER);
		if (colIndex >= 0) {
			mTable.getColumnModel().getColumn(colIndex).setHeaderValue(header);
		}
		TableUtils.updateRowHeights(mTable);
		if (mShowingAudioSections) {
			// Widths are fitted now with the current viewport and again after pending layout,
			// since the viewport and scrollbar may not yet reflect the new rows.
			updateAudioSectionColumnWidths();
			queueAudioSectionColumnWidthUpdate(tableUpdateVersion);
		}
		loadRowMetadataInBackground(tableUpdateVersion);
		if (mAudioChangeListener != null) {
			mAudioChangeListener.onAudioTableUpdated(getAppDefinition());
		}
	}

	/**
	 * Fits each column to its widest header or cell plus padding, clamped per column, then matches
	 * the total to the viewport. Spare width goes to the audio file column, or the reference
	 * column when the file column is hidden; excess comes first from the file column, then the
	 * reference column, never below their minimums. Example: columns totalling 700 pixels in a 640
	 * pixel viewport must lose 60, taken from the file column first.
	 */
	private void updateAudioSectionColumnWidths() {
		TableColumnModel columnModel = mTable.getColumnModel();
		int totalWidth = 0;

		for (int col = 0; col < mTable.getColumnCount(); col++) {
			// Relies on the column model having the same count and order as getColumnIds.
			String columnId = getColumnIds().get(col);
			TableColumn tableColumn = columnModel.getColumn(col);
			int preferredWidth = getPreferredAudioSectionColumnWidth(col, columnId);
			tableColumn.setPreferredWidth(preferredWidth);
			tableColumn.setWidth(preferredWidth);
			totalWidth += preferredWidth;
		}

		int viewportWidth = getViewportWidthForColumns();
		// A width of 0 means the pane is not laid out yet; the fitted widths then stay as they
		// are.
		if (viewportWidth > 0) {
			int extraWidth = viewportWidth - totalWidth;
			if (extraWidth > 0) {
				addExtraWidthToAudioSectionColumns(extraWidth);
			} else if (extraWidth < 0) {
				removeExtraWidthFromAudioSectionColumns(-extraWidth);
			}
		}
	}

	/**
	 * Posts one width update to the event queue; calls before it runs are ignored. When it runs it
	 * does nothing if section mode ended, a newer rebuild happened or no columns exist.
	 */
	private void queueAudioSectionColumnWidthUpdate(int tableUpdateVersion) {
		if (mAudioSectionColumnWidthUpdateQueued) {
			return;
		}

		mAudioSectionColumnWidthUpdateQueued = true;
		SwingUtilities.invokeLater(() -> {
			// Cleared first so a resize arriving during the update can queue another.
			mAudioSectionColumnWidthUpdateQueued = false;
			if (mShowingAudioSections && tableUpdateVersion == mTableUpdateVersion.get()
					&& mTable.getColumnCount() > 0) {
				updateAudioSectionColumnWidths();
				mTable.revalidate();
				mTable.repaint();
			}
		});
	}

	/**
	 * Measures by preparing every cell's renderer, so the cost grows with the row count. Adds 8
	 * dialog units of padding, then clamps; the maximum is applied last, so it wins over the
	 * minimum.
	 */
	private int getPreferredAudioSectionColumnWidth(int col, String columnId) {
		int preferredWidth = getHeaderPreferredWidth(col);

		for (int row = 0; row < mTable.getRowCount(); row++) {
			TableCellRenderer renderer = mTable.getCellRenderer(row, col);
			Component comp = mTable.prepareRenderer(renderer, row, col);
			preferredWidth = Math.max(preferredWidth, comp.getPreferredSize().width);
		}

		preferredWidth += dialogUnitXToPixels(8);
		preferredWidth = Math.max(preferredWidth, getAudioSectionColumnMinWidth(columnId));
		preferredWidth = Math.min(preferredWidth, getAudioSectionColumnMaxWidth(columnId));
		return preferredWidth;
	}

	/**
	 * Uses the column's own header renderer if it has one, else the header's default; row -1
	 * denotes the header row.
	 */
	private int getHeaderPreferredWidth(int col) {
		TableColumn tableColumn = mTable.getColumnModel().getColumn(col);
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = mTable.getTableHeader().getDefaultRenderer();
		}
		Component comp = renderer.getTableCellRendererComponent(mTable,
				tableColumn.getHeaderValue(), false, false, -1, col);
		return comp.getPreferredSize().width;
	}

	/**
	 * Minimums for section mode; the Chapter column shows references here, hence 70 units, and any
	 * other column gets 25 units.
	 */
	private int getAudioSectionColumnMinWidth(String columnId) {
		int minWidth;
		switch (columnId) {
		case COLUMN_BOOK:
			minWidth = dialogUnitXToPixels(25);
			break;
		case COLUMN_CHAPTER:
			minWidth = dialogUnitXToPixels(70);
			break;
		case COLUMN_AUDIO_FILE:
			minWidth = dialogUnitXToPixels(120);
			break;
		case COLUMN_AUDIO_FILE_SIZE:
			minWidth = dialogUnitXToPixels(35);
			break;
		case COLUMN_FILE_SOURCE:
			minWidth = dialogUnitXToPixels(45);
			break;
		case COLUMN_AUDIO_DURATION:
			minWidth = dialogUnitXToPixels(35);
			break;
		case COLUMN_IMAGE_FILE:
			minWidth = getImageColumnMinWidth();
			break;
		default:
			minWidth = dialogUnitXToPixels(25);
			break;
		}
		return minWidth;
	}

	/**
	 * Only fixed-content columns are capped; the rest, including Audio_File and Chapter, may grow
	 * without limit.
	 */
	private int getAudioSectionColumnMaxWidth(String columnId) {
		int maxWidth;
		switch (columnId) {
		case COLUMN_BOOK:
			maxWidth = dialogUnitXToPixels(45);
			break;
		case COLUMN_AUDIO_FILE_SIZE:
			maxWidth = dialogUnitXToPixels(65);
			break;
		case COLUMN_FILE_SOURCE:
			maxWidth = dialogUnitXToPixels(110);
			break;
		case COLUMN_AUDIO_DURATION:
			maxWidth = dialogUnitXToPixels(55);
			break;
		case COLUMN_IMAGE_FILE:
			maxWidth = getImageColumnMaxWidth();
			break;
		default:
			maxWidth = Integer.MAX_VALUE;
			break;
		}
		return maxWidth;
	}

	/**
	 * Image column widths in dialog units are 30 minimum, 55 preferred and 80 maximum, shared by
	 * both layout modes.
	 */
	private int getImageColumnMinWidth() {
		return dialogUnitXToPixels(30);
	}

	private int getImageColumnPreferredWidth() {
		return dialogUnitXToPixels(55);
	}

	private int getImageColumnMaxWidth() {
		return dialogUnitXToPixels(80);
	}

	/**
	 * The thumbnail may be at most 4 dialog units narrower than the column's maximum width.
	 */
	private int getImageThumbnailMaxWidth() {
		// Leave a little room inside the image column for the cell border.
		return getImageColumnMaxWidth() - dialogUnitXToPixels(4);
	}

	/**
	 * Width available for columns. If the table will need a vertical scrollbar that is not showing
	 * yet, its width is subtracted in advance so columns do not overflow once it appears. Never
	 * negative.
	 */
	private int getViewportWidthForColumns() {
		int width = getViewportWidth();
		// The vertical scroll bar may be needed but not yet visible
		if (width > 0 && isVerticalScrollBarNeeded() && !getVerticalScrollBar().isVisible()) {
			width -= getVerticalScrollBarWidth();
		}
		return Math.max(width, 0);
	}

	/**
	 * Falls back to the pane's own width while the viewport has not been sized.
	 */
	private int getViewportWidth() {
		int width = getViewport() != null ? getViewport().getWidth() : 0;
		if (width <= 0) {
			width = getWidth();
		}
		return width;
	}

	/**
	 * True when the table's preferred height exceeds the visible height; false before layout,
	 * while the height is 0.
	 */
	private boolean isVerticalScrollBarNeeded() {
		int viewportHeight = getViewport() != null ? getViewport().getHeight() : 0;
		return viewportHeight > 0 && mTable.getPreferredSize().height > viewportHeight;
	}

	private int getVerticalScrollBarWidth() {
		JScrollBar scrollBar = getVerticalScrollBar();
		int width = scrollBar != null ? scrollBar.getPreferredSize().width : 0;
		return Math.max(width, 0);
	}

	/**
	 * Gives all spare width to one column; nothing changes if neither the file nor the reference
	 * column is shown.
	 */
	private void addExtraWidthToAudioSectionColumns(int extraWidth) {
		int audioFileCol = getColumnIndex(COLUMN_AUDIO_FILE);
		int referenceCol = getColumnIndex(COLUMN_CHAPTER);
		int targetCol = audioFileCol >= 0 ? audioFileCol : referenceCol;
		if (targetCol >= 0) {
			TableColumn tableColumn = mTable.getColumnModel().getColumn(targetCol);
			int width = tableColumn.getPreferredWidth() + extraWidth;
			tableColumn.setPreferredWidth(width);
			tableColumn.setWidth(width);
		}
	}

	/**
	 * Example: 100 pixels too wide, with the file column 60 above its minimum, takes 60 from it
	 * and tries the other 40 on the reference column, as far as its minimum allows; anything left
	 * over remains as horizontal scrolling.
	 */
	private void removeExtraWidthFromAudioSectionColumns(int extraWidth) {
		int remainingWidth = extraWidth;
		remainingWidth = removeExtraWidthFromAudioSectionColumn(COLUMN_AUDIO_FILE, remainingWidth);
		removeExtraWidthFromAudioSectionColumn(COLUMN_CHAPTER, remainingWidth);
	}

	/**
	 * Returns the width still to remove; the cut is limited by the column's section-mode minimum,
	 * and a column at or below that minimum is left as it is.
	 */
	private int removeExtraWidthFromAudioSectionColumn(String columnId, int remainingWidth) {
		int col = getColumnIndex(columnId);
		if (col >= 0 && remainingWidth > 0) {
			TableColumn tableColumn = mTable.getColumnModel().getColumn(col);
			int minWidth = getAudioSectionColumnMinWidth(columnId);
			int widthReduction = Math.min(remainingWidth, tableColumn.getPreferredWidth() - minWidth);
			if (widthReduction > 0) {
				int width = tableColumn.getPreferredWidth() - widthReduction;
				tableColumn.setPreferredWidth(width);
				tableColumn.setWidth(width);
				remainingWidth -= widthReduction;
			}
		}
		return remainingWidth;
	}

	private boolean usesAudioSections(Book book) {
		return book != null && book.hasAudioSection();
	}

	/**
	 * The model is rebuilt only when the mode actually changes, since that drops every row.
	 */
	private void updateAudioSectionsMode() {
		boolean showingAudioSections = shouldShowAudioSections();
		if (mShowingAudioSections != showingAudioSections) {
			mShowingAudioSections = showingAudioSections;
			updateTableModel();
			// updateTableModel always calls updateColumnWidths(), so no extra call is needed here.
		}
	}

	/**
	 * Adds Timing_File when timing columns are allowed and it is missing, or removes all three
	 * timing columns when they are not; the model is rebuilt only if the list changed.
	 */
	private void updateTimingFileColumnVisibility() {
		// Timing columns are hidden for audio sections, and for audio-only
		// tables that have no timing files.
		boolean changed;
		if (shouldShowTimingFileColumns()) {
			changed = addTimingFileColumnIfMissing();
		} else {
			changed = removeTimingFileColumnsIfPresent();
		}
		if (changed) {
			updateTableModel();
		}
	}

	/**
	 * Adds only the main timing column; the date and start columns remain the user's choice in the
	 * header menu.
	 */
	private boolean addTimingFileColumnIfMissing() {
		boolean added = false;
		if (!hasColumn(COLUMN_TIMING_FILE)) {
			getColumnIds().add(COLUMN_TIMING_FILE);
			sortColumnIds();
			added = true;
		}
		return added;
	}

	/**
	 * Each remove runs regardless, and |= keeps true once any of them removed something.
	 */
	private boolean removeTimingFileColumnsIfPresent() {
		boolean removed = false;
		List<String> columnIds = getColumnIds();
		removed |= columnIds.remove(COLUMN_TIMING_FILE);
		removed |= columnIds.remove(COLUMN_TIMING_LAST_MODIFIED);
		removed |= columnIds.remove(COLUMN_TIMING_START_TIME);
		return removed;
	}

	/**
	 * No timing columns for section rows; for audio-only tables only when some shown book has a
	 * timing filename.
	 */
	private boolean shouldShowTimingFileColumns() {
		boolean result = !mShowingAudioSections;
		if (result && isAudioOnlyTable()) {
			result = hasAudioTimingFilename();
		}
		return result;
	}

	/**
	 * On a collection page the table counts as audio-only only if every book is; an empty
	 * collection, or no book and no collection, counts as not audio-only.
	 */
	private boolean isAudioOnlyTable() {
		boolean result = false;
		if (mBook != null) {
			result = mBook.isAudioOnly();
		} else if (mBookCollection != null && !mBookCollection.getBooks().isEmpty()) {
			result = true;
			for (Book book : mBookCollection.getBooks()) {
				if (!book.isAudioOnly()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	private boolean hasAudioTimingFilename() {
		boolean result = false;
		if (mBook != null) {
			result = mBook.hasAudioTimingFilename();
		} else if (mBookCollection != null) {
			for (Book book : mBookCollection.getBooks()) {
				if (book.hasAudioTimingFilename()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Section mode applies when the shown book, or on a collection page any book, has an audio
	 * section.
	 */
	private boolean shouldShowAudioSections() {
		boolean result = false;
		if (mBook != null) {
			result = usesAudioSections(mBook);
		} else if (mBookCollection != null) {
			for (Book book : mBookCollection.getBooks()) {
				if (usesAudioSections(book)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Sections without a reference or audio filename, or outside the page filter, are skipped.
	 */
	private void addAudioSectionRows(BookCollection bc, Book book) {
		for (AudioSection audioReference : book.getAudioSections()) {
			if (isOKToAddToTable(audioReference)) {
				addRowForAudioSection(bc, book, audioReference);
			}
		}
	}

	/**
	 * A chapter split over several files gives one row per file, all sharing the same AudioInfo;
	 * otherwise a single row for its one file.
	 */
	private void addRow(BookCollection bc, Book book, AudioInfo audioInfo) {
		if (isOKToAddToTable(audioInfo)) {
			if (audioInfo.hasAudioFiles()) {
				for (AudioFileInfo afi : audioInfo.getAudioFiles()) {
					addRowForAudioFile(bc, book, audioInfo, afi);
				}
			} else if (audioInfo.hasAudioFile()) {
				AudioFileInfo afi = audioInfo.getAudioFile();
				addRowForAudioFile(bc, book, audioInfo, afi);
			}
		}
	}

	/**
	 * The chapter column shows the number, or 'All' for a story book that uses a single audio
	 * file.
	 */
	private void addRowForAudioFile(BookCollection bc, Book book, AudioInfo audioInfo, AudioFileInfo afi) {
		String chapterNumber = Integer.toString(audioInfo.getChapterNumber());
		if (isSingleAudioFileStoryBook(book)) {
			chapterNumber = "All";
		}
		addRowForAudioFile(bc, book, audioInfo, afi, chapterNumber, null);
	}

	/**
	 * Section rows carry no AudioInfo and show the formatted reference instead of a number.
	 */
	private void addRowForAudioSection(BookCollection bc, Book book, AudioSection audioReference) {
		addRowForAudioFile(bc, book, null, audioReference.getAudioFile(),
				getAudioSectionReferenceDisplay(audioReference), audioReference);
	}

	/**
	 * Builds one model row from the shown columns and records the matching AudioTableItem at the
	 * same index. Slow values are placeholders here: size and duration use what is already stored
	 * on the file info, and the timing date and start time stay blank until
	 * loadRowMetadataInBackground fills them.
	 */
	private void addRowForAudioFile(BookCollection bc, Book book, AudioInfo audioInfo, AudioFileInfo afi, String reference,
			AudioSection audioReference) {
		// Audio file duration
		String duration = "";
		long durationMs = 0;

		// Timing file details (loaded later in the background)
		String timingModified = "";
		String timingStart = "";
		// Section rows pass a null audioInfo, so they never show a timing file.
		boolean hasTimingFile = audioInfo != null && audioInfo.hasTimingFilename();

		// Audio file details
		long fileSize = 0;
		String audioFilename = "";
		String audioFileSize = "";
		String timingFilename = "";
		String audioSource = "";

		if (afi != null) {
			audioFilename = FileUtils.filenameWithoutPath(afi.getFilename());
			if (audioInfo != null && hasTimingFile) {
				timingFilename = FileUtils.filenameWithoutPath(audioInfo.getTimingFilename());
				if (hasColumn(COLUMN_TIMING_LAST_MODIFIED)) {
					timingModified = "";
				}
				if (hasColumn(COLUMN_TIMING_START_TIME)) {
					timingStart = "";
				}
			} else if (afi.hasId()) {
				timingFilename = "id: " + afi.getId();
			}
			audioSource = getAudioSources().getNameFromId(afi.getAudioSourceId());
			durationMs = afi.getDuration();
			// Duration is stored in milliseconds and cast to int for formatting; a stored 0 shows
			// blank until the loader measures the file.
			duration = durationMs > 0 ? StringUtils.formatMillisecondsAsMinutesSeconds((int) durationMs) : "";
							
			if (hasColumn(COLUMN_AUDIO_FILE_SIZE) && StringUtils.isNotBlank(audioFilename)) {
				fileSize = afi.getAudioFileSize();
				// A stored size of 0 shows blank here; the loader reads the real size from disk
				// later.
				if (fileSize > 0) {
					audioFileSize = StringUtils.getFileSizeAsStringInKb(fileSize) + " ";
				}
			}
		}

		List<String> columnIds = getColumnIds();
		Object[] rowObj = new Object[columnIds.size()];
		int col = 0;
		for (String columnId : columnIds) {
			switch (columnId) {
			case COLUMN_BOOK:
				rowObj[col] = book.getBookId();
				break;
			case COLUMN_CHAPTER:
				rowObj[col] = reference;
				break;
			case COLUMN_AUDIO_FILE:
				rowObj[col] = audioFilename;
				break;
			case COLUMN_AUDIO_FILE_SIZE:
				rowObj[col] = audioFileSize;
				break;
			case COLUMN_FILE_SOURCE:
				rowObj[col] = audioSource;
				break;
			case COLUMN_AUDIO_DURATION:
				rowObj[col] = duration;
				break;
			// The section's image is used first, then the chapter's; the cell holds the full path
			// so the renderer can load it directly.
			case COLUMN_IMAGE_FILE:
				String imageFilename = "";
				if (audioReference != null && audioReference.hasImageFilename()) {
					imageFilename = audioReference.getImageFilename();
				} else if (audioInfo != null && audioInfo.hasImageFilename()) {
					imageFilename = audioInfo.getImageFilename();
				}
				if (StringUtils.isNotBlank(imageFilename)) {
					String imageFolder = CommonReaderFileManager.getAppBookDir(bc, book, getLibrary().getDataDir());
					imageFilename = FileUtils.fileSep(imageFolder, imageFilename);
				}
				rowObj[col] = imageFilename;
				break;
			case COLUMN_TIMING_FILE:
				rowObj[col] = timingFilename;
				break;
			case COLUMN_TIMING_LAST_MODIFIED:
				rowObj[col] = timingModified;
				break;
			case COLUMN_TIMING_START_TIME:
				rowObj[col] = timingStart;
				break;
			}
			col++;
		}

		// Add the row to the table
		mModel.addRow(rowObj);

		// Added right after the model row so both keep the same index, which every action relies
		// on.
		AudioTableItem item = new AudioTableItem();
		item.setBookCollection(bc);
		item.setBook(book);
		item.setInfo(audioInfo);
		item.setAudioSection(audioReference);
		item.setDisplayReference(reference);
		item.setFileInfo(afi);
		item.setFileSize(fileSize);
		mAudioInTable.add(item);
	}
	
	/**
	 * cancel(true) interrupts the worker; its done() then meets CancellationException and ignores
	 * it.
	 */
	private void cancelMetadataLoader() {
		if (mMetadataLoader != null) {
			mMetadataLoader.cancel(true);
			mMetadataLoader = null;
		}
	}

	/**
	 * Fills size, duration and timing columns off the event thread. Column indexes and a copy of
	 * the items are captured now; each row's result is published, and process applies it on the
	 * event thread only if no newer rebuild has begun. Nothing starts without rows or when none of
	 * the four columns is shown.
	 */
	private void loadRowMetadataInBackground(int tableUpdateVersion) {
		if (mAudioInTable == null || mAudioInTable.isEmpty()) {
			return;
		}

		int colAudioFileSize = getColumnIndex(COLUMN_AUDIO_FILE_SIZE);
		int colAudioDuration = getColumnIndex(COLUMN_AUDIO_DURATION);
		int colTimingModified = getColumnIndex(COLUMN_TIMING_LAST_MODIFIED);
		int colTimingStart = getColumnIndex(COLUMN_TIMING_START_TIME);
		boolean needsWork = colAudioFileSize >= 0 || colAudioDuration >= 0 || colTimingModified >= 0 || colTimingStart >= 0;
		if (!needsWork) {
			return;
		}

		// Copied so the worker iterates its own list while the event thread may replace
		// mAudioInTable.
		List<AudioTableItem> items = new ArrayList<AudioTableItem>(mAudioInTable);
		String dataDir = getLibrary().getDataDir();
		mMetadataLoader = new SwingWorker<Void, RowMetadataUpdate>() {
			@Override
			protected Void doInBackground() {
				// Stops early on cancellation or once a newer rebuild has changed the version.
				for (int row = 0; row < items.size() && !isCancelled()
						&& tableUpdateVersion == mTableUpdateVersion.get(); row++) {
					AudioTableItem item = items.get(row);
					RowMetadataUpdate update = buildRowMetadataUpdate(item, row, dataDir,
							colAudioFileSize >= 0,
							colAudioDuration >= 0,
							colTimingModified >= 0,
							colTimingStart >= 0);
					publish(update);
				}
				return null;
			}

			@Override
			protected void process(List<RowMetadataUpdate> updates) {
				// Results from an older rebuild are dropped, since their row numbers would point
				// at different items.
				if (tableUpdateVersion != mTableUpdateVersion.get()) {
					return;
				}
				for (RowMetadataUpdate update : updates) {
					applyRowMetadataUpdate(update, colAudioFileSize, colAudioDuration,
							colTimingModified, colTimingStart);
				}
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (CancellationException ignored) {
					// Normal shutdown path when rows are replaced or the pane is closed.
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clears the field only if no newer loader has replaced this one meanwhile.
					if (mMetadataLoader == this) {
						mMetadataLoader = null;
					}
				}
			}
		};
		mMetadataLoader.execute();
	}

	/**
	 * Runs on the worker thread. Duration is measured with ffprobe or ffmpeg for every existing
	 * section file and for chapter files with no stored duration; size is read from disk only when
	 * none is stored. New values are written back to the AudioFileInfo, and metadataChanged tells
	 * the event thread to mark the library modified.
	 */
	private RowMetadataUpdate buildRowMetadataUpdate(AudioTableItem item, int row, String dataDir, boolean loadFileSize,
			boolean loadDuration, boolean loadTimingModified, boolean loadTimingStart) {
		RowMetadataUpdate update = new RowMetadataUpdate();
		update.row = row;
		AudioInfo audioInfo = item.getAudioInfo();
		AudioFileInfo fileInfo = item.getFileInfo();

		if (fileInfo != null && (loadFileSize || loadDuration)) {
			String fullAudioFilename = CommonReaderFileManager.getFullAudioFilename(fileInfo, dataDir);
			boolean fileExists = StringUtils.isNotBlank(fullAudioFilename) && FileUtils.fileExists(fullAudioFilename);

			if (loadDuration) {
				long durationMs = fileInfo.getDuration();
				// Section durations are re-measured each time so a replaced file gets its new
				// length; chapter files keep any stored non-zero value.
				if (fileExists && (item.isAudioSection() || durationMs == 0)) {
					long fileDurationMs = AudioUtils.getAudioFileDurationInMilliseconds(fullAudioFilename, getFFmpegCommand());
					if (fileDurationMs > 0) {
						update.metadataChanged = fileDurationMs != durationMs;
						durationMs = fileDurationMs;
						fileInfo.setDuration(durationMs);
					}
				}
				update.durationMs = durationMs;
			}

			if (loadFileSize) {
				long fileSize = fileInfo.getAudioFileSize();
				// The size comes from disk only when none is stored and the file exists;
				// audioFileExists lets the cell show that a file is missing.
				if (fileSize <= 0 && fileExists) {
					fileSize = FileUtils.getFileSize(fullAudioFilename);
					fileInfo.setAudioFileSize(fileSize);
					update.metadataChanged = fileSize > 0;
				}
				update.fileSize = fileSize;
				update.audioFileExists = fileExists;
			}
		}

		// Timing values are read from the timing file on every load, not cached.
		if (audioInfo != null && audioInfo.hasTimingFilename() && (loadTimingModified || loadTimingStart)) {
			if (loadTimingModified) {
				update.timingLastModified = getTimingFileLastModifiedString(audioInfo);
			}
			if (loadTimingStart) {
				update.timingStart = getTimingFileStartTime(audioInfo);
			}
		}

		return update;
	}

	/**
	 * Runs on the event thread and writes each shown column of the row. The item's size is updated
	 * too, so the status line totals use the loaded sizes.
	 */
	private void applyRowMetadataUpdate(RowMetadataUpdate update, int colAudioFileSize, int colAudioDuration,
			int colTimingModified, int colTimingStart) {
		// An update for a row beyond the current item list is ignored.
		if (update.row < 0 || update.row >= mAudioInTable.size()) {
			return;
		}
		AudioTableItem item = mAudioInTable.get(update.row);

		if (colAudioFileSize >= 0) {
			String audioFileSize = "";
			if (update.fileSize > 0) {
				audioFileSize = StringUtils.getFileSizeAsStringInKb(update.fileSize) + " ";
			} else if (Boolean.FALSE.equals(update.audioFileExists)) {
				// audioFileExists is a Boolean so that null, when size was not loaded, differs
				// from a file known to be missing; only the latter shows the not-found text.
				audioFileSize = "(" + getString("Not_Found") + ") ";
			}
			item.setFileSize(update.fileSize);
			mTable.setValueAt(audioFileSize, update.row, colAudioFileSize);
		}
		if (colAudioDuration >= 0) {
			String duration = update.durationMs > 0 ? StringUtils.formatMillisecondsAsMinutesSeconds((int) update.durationMs) : "";
			mTable.setValueAt(duration, update.row, colAudioDuration);
		}
		if (colTimingModified >= 0) {
			mTable.setValueAt(update.timingLastModified, update.row, colTimingModified);
		}
		if (colTimingStart >= 0) {
			mTable.setValueAt(update.timingStart, update.row, colTimingStart);
		}
		if (update.metadataChanged) {
			getLibrary().setModified(true);
		}
	}

	/**
	 * Result for one row handed from the worker to the event thread; timing strings default to
	 * blank so columns without a value are cleared.
	 */
	private static class RowMetadataUpdate {
		int row;
		long fileSize;
		long durationMs;
		boolean metadataChanged;
		Boolean audioFileExists;
		String timingLastModified = "";
		String timingStart = "";
	}
	
	private long getTotalFileSize() {
		long result = 0;
		for (AudioTableItem item : mAudioInTable) {
			result += item.getFileSize();
		}
		return result;
	}

	/**
	 * Reads the whole timing file and formats the first timing's start, held in milliseconds, as
	 * seconds with two decimals: 1500 becomes '1.50'. Blank when there is no filename or no
	 * timing.
	 */
	private String getTimingFileStartTime(AudioInfo audioInfo) {
		String result = "";
		String filename = CommonReaderFileManager.getFullTimingFilename(audioInfo, getLibrary().getDataDir());
		if (StringUtils.isNotBlank(filename)) {
			AudioTimingParser parser = new AudioTimingParser();
			List<String> lines = FileUtils.readFileToStringList(filename);
			Timing timing = parser.getFirstTiming(lines);
			if (timing != null) {
				DecimalFormat df = new DecimalFormat("0.00");
				result = df.format(timing.getStart() / 1000.0);
			}
		}
		return result;
	}
	
	/**
	 * The timing file's last-modified time, as text from getFileLastModifiedString.
	 */
	private String getTimingFileLastModifiedString(AudioInfo audioInfo) {
		String fullTimingFilename = CommonReaderFileManager.getFullTimingFilename(audioInfo, getLibrary().getDataDir());
		long timingModified = FileUtils.getFileLastModified(fullTimingFilename);
		return getFileLastModifiedString(timingModified);
	}

	private boolean isSingleAudioFileStoryBook(Book book) {
		return book.isStoryBook() && book.getStoryBookAudioMode() == StoryBookAudioMode.SINGLE_FILE;
	}

	/**
	 * An entry qualifies if it has an audio filename, several audio files or a timing filename,
	 * and, with a page filter set, only if its chapter number equals that page.
	 */
	private boolean isOKToAddToTable(AudioInfo audio) {
		boolean result = false;
		if (audio.hasAudioFilename() || audio.hasTimingFilename() || audio.hasAudioFiles()) {
			result = true;
			// Check page number
			if (mPageNumber >= 0) {
				result = audio.getChapterNumber() == mPageNumber;
			}
		}
		return result;
	}

	/**
	 * With a page filter, a section qualifies when its reference range contains that chapter.
	 */
	private boolean isOKToAddToTable(AudioSection audioReference) {
		boolean result = false;
		if (audioReference != null && audioReference.hasReference() && audioReference.getAudioFile().hasFilename()) {
			result = true;
			if (mPageNumber >= 0) {
				result = audioReference.getReference().containsChapter(mPageNumber);
			}
		}
		return result;
	}

	/**
	 * Replaces the first '.' after any '|' in the USFM reference string with a space; only that
	 * one dot changes, so 'A|B.C.D' becomes 'A|B C.D'.
	 */
	private String getAudioSectionReferenceDisplay(AudioSection audioReference) {
		String result = "";
		if (audioReference != null && audioReference.hasReference()) {
			result = audioReference.getReference().getUsfmReferenceString();
			int startPos = result.contains("|") ? result.indexOf("|") + 1 : 0;
			int dotPos = result.indexOf(".", startPos);
			if (dotPos >= 0) {
				result = result.substring(0, dotPos) + " " + result.substring(dotPos + 1);
			}
		}
		return result;
	}

	/**
	 * Uses the include mode from settings, as for dropped files and timing files.
	 */
	private void addAudioFiles(List<File> files) {
		addAudioFiles(files, getSettings().getAudioFileIncludeMode());
	}
		
	/**
	 * First sorts the input: audio and .txt files are kept, invalid webm files and files needing
	 * conversion are set aside and reported. Each kept name is assigned a book (mBook, else one
	 * guessed from the name, else the collection's first book) and added either as an audio
	 * section, when its name parses to a reference, or onto a chapter's AudioInfo. Conversions the
	 * user accepts come back through this method with the converted files.
	 */
	private void addAudioFiles(List<File> files, FileIncludeMode fileIncludeMode) {
		// Process the selected files
		boolean addedInvalidFile = false;
		
		// Determine if any of the files cannot be added
		StringBuilder convertFilenames = new StringBuilder();
		StringBuilder invalidWebmFilenames = new StringBuilder();
		List<File> filesToConvert = new ArrayList<File>();
		List <String> filenames = new ArrayList<String>();
		for (File file : files) {
			String filename = file.getPath();
			String fileExt = FileUtils.getFilenameExt(filename).toLowerCase();
			boolean isAudioFile = isAudioFile(filename);
			boolean isTimingFile = fileExt.equals("txt");
			if (isAudioFile || isTimingFile) {
				boolean includeFile = true;
				if (isAudioFile) {
					// An invalid webm is reported and skipped; a file set aside for conversion is
					// skipped too, and both set the same flag.
					if (fileExt.equalsIgnoreCase("webm") && AudioUtils.isInvalidWebm(filename)) {
						invalidWebmFilenames.append("\n\u2022 ").append(file.getName());
						addedInvalidFile = true;
						includeFile = false;
					}
					if (shouldOfferAudioConversion(file, fileExt)) {
						convertFilenames.append("\n\u2022 ").append(file.getName());
						filesToConvert.add(file);
						addedInvalidFile = true;
						includeFile = false;
					} 
				}
				if (includeFile) {
					filenames.add(filename);
				}
			}
		}
		// Sorted by name, so files for the same chapter are applied in name order and the last
		// one's filename is the one kept.
		filenames.sort(null);

		// Add the valid files
		boolean addedAudioSection = false;
		for (String filename : filenames) {
			boolean isAudioFile = isAudioFile(filename);
			Book book = mBook;
			// Worked out from the name alone, before the book is known.
			int chapterNumber = getChapterNumberFromFilename(filename);
			
			// Determine the book from the audio filename
			if (book == null) {
				book = getBookFromFilename(filename);
				if (book == null) {
					book = mBookCollection.getFirstBook();
				}
			}
			
			if (book != null) {
				
				// Only audio files can become sections; timing files and names without a reference
				// fall through to the chapter path.
				if (isAudioFile && addAudioSectionFile(book, filename, fileIncludeMode)) {
					addedAudioSection = true;
				} else {
					
					// Picks the chapter: 1 for a single-file story book; for Bible books the
					// number capped at the book's chapter count, so 60 in a 50-chapter book
					// becomes 50; for audio-only books the next position after the existing
					// entries; otherwise the number, or the last chapter when the book has no such
					// chapter.
					int ch = chapterNumber;
					if (isSingleAudioFileStoryBook(book)) {
						ch = 1;
					} else if (book.isBibleBook()) {
						int maxChapters = BookCodes.getNumChaptersFromBookCode(book.getBookId());
						ch = maxChapters > 0 ? Math.min(ch, maxChapters) : ch;
					} else if (book.isAudioOnly()) {
						ch = book.getAudioInfoList().size() + 1;
					} else {
						// The book's text must be loaded before asking whether the chapter exists.
						loadBookIfNotAlready(book);
						Chapter chapter = book.getChapter(ch);
						if (chapter == null) {
							int lastChapterNum = book.getLastChapterNumber();
							// This may not be the perfect solution, but it at least gets something into the table
							ch = lastChapterNum > 0 ? Math.min(ch, lastChapterNum) : ch;
						}
					}

					// Existing audio for that chapter is reused, so a new file replaces its audio
					// or timing filename.
					AudioInfo audio = book.getAudioForChapter(ch);
					if (audio == null) {
						audio = book.addAudio(ch);
					}

					// Timing files are always copied into the appDef folder
					FileIncludeMode modeToUse = isAudioFile ? fileIncludeMode : FileIncludeMode.COPY_FILE_TO_APPDEF_DATA;
					// Audio files follow the include mode; timing files are always copied into the
					// data folder's 'timings' directory.
					String destFilename = copyOrLinkAudioFile(filename, isAudioFile, modeToUse);

					AudioFileInfo afi = audio.getAudioFile();
					if (isAudioFile) {
						afi.setFilename(destFilename);
						// Size reset to 0 so the background loader reads the new file's size.
						afi.setAudioFileSize(0);
					} else {
						audio.setTimingFilename(destFilename);
					}
					// Makes sure a default audio source exists before assigning it to a file that
					// has none.
					getAudioSources().ensureAtLeastOneAudioSource();
					if (!afi.hasAudioSourceId()) {
						afi.setAudioSourceId(getAudioSources().getDefaultId());
					}
					getLibrary().setModified();
				}
			}
		}

		// Switches to section layout when a section was added; the caller's updateTable then
		// reloads the rows.
		if (addedAudioSection) {
			updateAudioSectionsMode();
		}

		if (addedInvalidFile) {
			if (invalidWebmFilenames.length() > 0) {
				String msg = getString("Audio_Warning_Fix_Invalid_Files_Dialog_Info") + invalidWebmFilenames;
				JOptionPane.showMessageDialog(getRootPane(), msg, getString("Audio_Warning_Fix_Invalid_Files_Dialog_Title"), JOptionPane.WARNING_MESSAGE);
			}
			if (convertFilenames.length() > 0) {
				// Offered only after the valid files are in; accepted conversions are added in a
				// second pass.
				offerAudioConversion(filesToConvert, convertFilenames.toString(), fileIncludeMode);
			}
		}
		if (mBookChangeListener != null) {
			mBookChangeListener.onAudioFilesChanged(getLibrary(), getBook());
		}
	}

	/**
	 * Determines if conversion should be offered for an audio file.
	 * WAVs always qualify. MP3s qualify only if they use a variable bitrate.
	 */
	private boolean shouldOfferAudioConversion(File file, String fileExt) {
		boolean shouldConvert = fileExt.equalsIgnoreCase("wav");
		if (!shouldConvert && fileExt.equalsIgnoreCase("mp3")) {
			shouldConvert = AudioUtils.isVariableBitrate(file);
		}
		return shouldConvert;
	}

	/**
	 * Asks once for all listed files; if the user agrees and the conversion succeeds, the
	 * converted files are added with the same include mode. Declined files are not added at all.
	 */
	private void offerAudioConversion(List<File> filesToConvert, String filenames, FileIncludeMode fileIncludeMode) {
		String msg = getString("Audio_Warning_Convert_Audio_Files_Dialog_Info") + filenames;
		int result = JOptionPane.showConfirmDialog(getRootPane(), msg, getString("Audio_Warning_Convert_Audio_Files_Dialog_Title"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.YES_OPTION) {
			// Show the convert audio dialog
			ConvertAudioDialog dlg = new ConvertAudioDialog(getRootWindow(), getSettings(), filesToConvert);
			dlg.setVisible(true);
			if (dlg.isSuccessful() && !dlg.getConvertedFiles().isEmpty()) {
				addAudioFiles(dlg.getConvertedFiles(), fileIncludeMode);
			}
		}
	}

	/**
	 * Removes each selected row's section or chapter audio from its book, then reloads the table
	 * and selects the row at the old lowest index, or the new last row if the table shrank below
	 * it. With the copy-to-data setting, copied audio inside the data folder is only marked for
	 * deletion here, not deleted.
	 */
	private void deleteSelectedAudio() {
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			for (int rowToRemove : mTable.getSelectedRows()) {
				AudioTableItem item = mAudioInTable.get(rowToRemove);
				AudioInfo info = item.getAudioInfo();
				Book book = item.getBook();
				
				// Section rows are removed from the book's section list; chapter rows pass their
				// AudioInfo to removeAudio.
				if (item.isAudioSection()) {
					book.getAudioSections().remove(item.getAudioSection());
				} else {
					book.removeAudio(info);
				}

				// Depends on the current setting, not on how each file was added.
				if (getSettings().getAudioFileIncludeMode() == FileIncludeMode.COPY_FILE_TO_APPDEF_DATA) {
					// Mark all files added to the APPDEF data folder for deletion
					String dataDir = getLibrary().getDataDir();
					String filename = CommonReaderFileManager.getFullAudioFilename(item.getFileInfo(), dataDir);
					if (FileManager.isFileInDataDir(filename, dataDir)) {
						FileManager.markFileForDeletion(filename);
					}
				}
			}
			// Update the table
			updateTable();
			
			// Select an appropriate row
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			// Example: deleting rows 4 and 5 of 6 leaves 4 rows, so row 3, the new last row, is
			// selected; an empty table selects nothing.
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			getLibrary().setModified(true);
			if (mBookChangeListener != null) {
				mBookChangeListener.onAudioFilesChanged(getLibrary(), getBook());
			}
		}
	}

	/**
	 * Re-measures the duration of each selected file and reloads the table only if at least one
	 * measurement succeeded; files that cannot be measured keep their old duration.
	 */
	private void refreshSelectedAudio() {
		boolean updated = false;
		for (int rowToRemove : mTable.getSelectedRows()) {
			AudioTableItem item = mAudioInTable.get(rowToRemove);
			AudioInfo info = item.getAudioInfo();
			AudioFileInfo afi = item.getFileInfo();
			String audioFilename = FileManager.getFullAudioFilename(afi, getLibrary().getDataDir());
			int duration = AudioUtils.getAudioFileDurationInMilliseconds(audioFilename, getFFmpegCommand());
			if (duration > 0) {
				afi.setDuration(duration);
				updated = true;
			}
		}
		if (updated) {
			updateTable();
			getLibrary().setModified(true);
		}
	}

	/**
	 * The book can be changed in the dialog only on a collection page; on success the table
	 * reloads and listeners are told.
	 */
	private void editAudio(AudioTableItem item) {
		// Edit audio information
		boolean isBookEditable = mBook == null;
		AudioDialog dlg = new AudioDialog(getRootWindow(), getSettings(),
				getString("Audio_Edit_Audio_Title"), item,
				getLibrary(), mBookCollection, isBookEditable);
		dlg.setSettings(getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// Update the table
			updateTable();
			getLibrary().setModified(true);
			notifyAudioFilesChanged();
		}
	}

	/**
	 * Warns and stops when the file is missing; the dialog gets the item, the library and the
	 * collection.
	 */
	private void previewAudio(AudioTableItem item) {
		if (checkAudioFileExistsOrWarn(item)) {
			// Preview the audio from the selected preview items in the table
			String title = getAudioPreviewTitle(item);
			AudioPreviewDialog dlg = new AudioPreviewDialog(getRootWindow(), getSettings(), title, item,
					getLibrary(), mBookCollection);
			dlg.setSettings(getSettings());
			dlg.setVisible(true);
		}
	}
	
	/**
	 * Section rows show their reference, chapter rows the book id and chapter number.
	 */
	private String getAudioPreviewTitle(AudioTableItem item) {
		String title = getString("Audio_Menu_Preview_Audio") + " - ";
		if (item.isAudioSection()) {
			title = title + item.getDisplayReference();
		} else {
			title = title + item.getBook().getBookId() + " " + item.getAudioInfo().getChapterNumber();
		}
		return title;
	}

	private boolean checkAudioFileExistsOrWarn(AudioInfo audioInfo) {
		return checkAudioFileExistsOrWarn(audioInfo.getAudioFile());
	}
	
	private boolean checkAudioFileExistsOrWarn(AudioTableItem item) {
		return item != null && checkAudioFileExistsOrWarn(item.getFileInfo());
	}
	
	/**
	 * Checks the stored name against the data folder. When the file is missing, the message shows
	 * the stored name itself if it holds a path separator, otherwise the name placed in the data
	 * audio folder where a bare name would be found.
	 */
	private boolean checkAudioFileExistsOrWarn(AudioFileInfo fileInfo) {
		boolean result = true;
		String audioFilename = fileInfo != null ? fileInfo.getFilename() : "";
		String fullFilename = CommonReaderFileManager.getFullAudioFilename(audioFilename, getLibrary().getDataDir());
		if (!FileUtils.fileExists(fullFilename)) {
			boolean hasPathSep = StringUtils.isNotBlank(audioFilename)
					&& (audioFilename.contains("\\") || audioFilename.contains("/"));
			// If the user typed a filename, that actual filename may include folders that we
			// should show; otherwise we know that we didn't store a path in the table
			String filename = hasPathSep ? audioFilename
					: FileUtils.fileSep(FileManager.getDataAudioDir(getLibrary()), audioFilename);
			String title = getSettings().getProgramName();
			String msg = "<html><div style='width:400px; word-wrap:break-word;'><b>" + getString("Audio_File_Not_Found")
					+ "</b><br>" + filename
					+ "<br><br>" + getString("Audio_File_Not_Found_Info") + "</div></html>";
			JOptionPane.showMessageDialog(getRootPane(), msg, title, JOptionPane.WARNING_MESSAGE);
			result = false;
		}
		return result;
	}
	
	/**
	 * Stops at the first missing file, so at most one warning is shown.
	 */
	private boolean checkAudioInfoFilesExistOrWarn(List<AudioInfo> audioInfoList) {
		// Check that all selected audio files exist or warn
		boolean result = true;
		for (AudioInfo audioInfo : audioInfoList) {
			if (!checkAudioFileExistsOrWarn(audioInfo)) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same as the AudioInfo check, over table items; the first missing file warns and ends the
	 * check.
	 */
	private boolean checkAudioFilesExistOrWarn(List<AudioTableItem> items) {
		// Check that all selected audio files exist or warn
		boolean result = true;
		for (AudioTableItem item : items) {
			if (!checkAudioFileExistsOrWarn(item)) {
				result = false;
				break;
			}
		}
		return result;
	}

	private AudioSources getAudioSources() {
		return getLibrary().getConfig().getAudioSources();
	}

	/**
	 * Exports the lowest selected row's chapter: the whole book for a single-file story book, the
	 * introduction for chapter 0, otherwise the numbered chapter; nothing happens if that part
	 * does not exist. The book is loaded first because export needs its text.
	 */
	private void exportToHtml() {
		int selectedRow = mTable.getSelectedRow();
		if (selectedRow >= 0) {
			AudioTableItem item = mAudioInTable.get(selectedRow);
			Book book = item.getBook();
			loadBookIfNotAlready(book);
			HtmlFileWriter htmlWriter = new HtmlFileWriter(getLibrary(), (CommonReaderSettings) getSettings());
			if (isSingleAudioFileStoryBook(book)) {
				htmlWriter.exportBookToHtml(book);
			} else {
				int chapterNum = item.getAudioInfo().getChapterNumber();
				if (chapterNum == 0) {
					// Introduction
					Introduction intro = book.getIntroduction();
					if (intro != null) {
						htmlWriter.exportChapterToHtml(getBookCollection(), book, intro);
					}
				} else {
					// Normal chapter
					Chapter chapter = book.getChapter(chapterNum);
					if (chapter != null) {
						htmlWriter.exportChapterToHtml(getBookCollection(), book, chapter);
					}
				}
			}
		}
	}

	/**
	 * A new BookManager is made on each call; it loads the book only if it is not loaded yet.
	 */
	private void loadBookIfNotAlready(Book book) {
		BookManager bm = new BookManager(getLibrary(), getSettings());
		bm.loadBookIfNotAlready(mBookCollection, book);
	}

	private void modifyExportToHtmlSettings() {
		ExportSettingsDialog dlg = new ExportSettingsDialog(getRootWindow(), getLibrary(), getSettings());
		dlg.setVisible(true);
	}

	private boolean isAudioFile(String filename) {
		return FileManager.isAudioFile(filename);
	}

	/**
	 * Determines the book from the filename, using an FCBH-style reference,
	 * book number or book name, if present.
	 */
	private Book getBookFromFilename(String filename) {
		Book book = null;

		String filenameNoPath = StringUtils.filenameWithoutPathAndExt(filename);
		AudioSection audioSection = extractAudioSectionFromFilename(filenameNoPath);
		// Tries, in order: a reference parsed from the name; an FCBH-style book number; an OBS
		// number; a book id in the name; the book's abbreviation or name; and the English name of
		// a recognised code that the collection holds. The first hit wins.
		if (audioSection != null && audioSection.hasReference()) {
			book = mBookCollection.getBook(audioSection.getReference().getBookId());
		}
		if (book == null) {
			// If we're looking at an FCBH filename, then the book and chapter numbers
			// can be in the format of A01_01 or B70_30
			Matcher m = FCBH_BOOK_NUMBER_PATTERN.matcher(filenameNoPath);
			// Example: a name starting 'B04_' gives group 1 'B' and 4, looked up as NT book 4;
			// 'A01_' gives OT book 1. A number of 0 is skipped.
			if (m.find()) {
				String aOrB = m.group(1);
				String bookNumStr = m.group(2);
				int bookNumber = StringUtils.isNotBlank(bookNumStr) ? Integer.parseInt(bookNumStr) : 0;
				if (bookNumber > 0) {
					String bookCode = aOrB.equals("A") ? BookCodes.getBookIdFromOTBookNumber(bookNumber) :
						BookCodes.getBookIdFromNTBookNumber(bookNumber);
					if (StringUtils.isNotBlank(bookCode)) {
						book = mBookCollection.getBook(bookCode);
					}
				}
			}
		}
		if (book == null) {
			Matcher m = OBS_BOOK_NUMBER_PATTERN.matcher(filenameNoPath);
			if (m.find()) {
				String bookNumStr = m.group(1);
				int bookNumber = StringUtils.isNotBlank(bookNumStr) ? Integer.parseInt(bookNumStr) : 0;
				if (bookNumber > 0) {
					// Example: '_obs_7_' gives book code 'B007', padded to three digits.
					String bookCode = "B" + StringUtils.padWithInitialZeros(bookNumber, 3);
					book = mBookCollection.getBook(bookCode);
				}
			}
		}

		if (book == null) {
			for (Book b : mBookCollection.getBooks()) {
				// Books are tried in collection order, and the first whose id appears anywhere in
				// the name wins.
				if (filenameNoPath.contains(b.getBookId())) {
					book = b;
					break;
				}
			}
		}

		if (book == null) {
			for (Book b : mBookCollection.getBooks()) {
				if (StringUtils.isNotBlank(b.getAbbrevName()) && filenameNoPath.contains(b.getAbbrevName())) {
					book = b;
					break;
				} else if (StringUtils.isNotBlank(b.getName()) && filenameNoPath.contains(b.getName())) {
					book = b;
					break;
				}
			}
		}
		
		if (book == null) {
			List<String> bookCodes = BookCodes.getRecognisedBookCodes();
			for (String code : bookCodes) {
				Book b = mBookCollection.getBook(code);
				if (b != null) {
					String engName = BookCodes.getEnglishBookNameFromBookCode(code);
					if (StringUtils.isNotBlank(engName) && filenameNoPath.contains(engName)) {
						book = b;
						break;
					}
				}
			}
		}
		
		return book;
	}
	
	/**
	 * Extracts the chapter number from the filename, falling back to the last
	 * sequence of digits in the filename.
	 */
	private int getChapterNumberFromFilename(String filename) {
		int chapterNumber;
		String filenameNoPath = StringUtils.filenameWithoutPathAndExt(filename);
		if (filenameNoPath.contains("_obs_")) {
			chapterNumber = 1;
		} else {
			// If no reference parses, the sources are tried in order: the FCBH-style number after
			// the book code, the three leading IBT digits, then the last digits. Example:
			// 'A01_05_x' gives '05', chapter 5; with nothing found the chapter is 1.
			AudioSection reference = extractAudioSectionFromFilename(filenameNoPath);
			String filenameDigits = reference != null ? Integer.toString(reference.getReference().getChapterNumber()) :
					extractFcbhStyleChapterNumber(filenameNoPath);
			if (StringUtils.isBlank(filenameDigits)) {
				filenameDigits = extractIbtStyleChapterNumber(filenameNoPath);
			}
			if (StringUtils.isBlank(filenameDigits)) {
				filenameDigits = StringUtils.getLastDigits(filenameNoPath);
			}
			
			try {
				// If we have a chapter number like 003, then "Integer.parseInt(s)", will automatically handle the initial zeros.
				chapterNumber = StringUtils.isNotBlank(filenameDigits) ? Integer.parseInt(filenameDigits) : 1;
			} catch (Exception e) { 
				// Use chapter 1 if we couldn't determine it
				chapterNumber = 1;
			}
		}
		return chapterNumber;
	}
	
	/**
	 * Adds the file as a new section only when its name parses to a reference; it is copied or
	 * linked first and given the default source if it has none. Otherwise returns false and
	 * changes nothing.
	 */
	private boolean addAudioSectionFile(Book book, String filename, FileIncludeMode fileIncludeMode) {
		boolean added = false;
		AudioSection parsedReference = extractAudioSectionFromFilename(StringUtils.filenameWithoutPathAndExt(filename));
		if (parsedReference != null) {
			String destFilename = copyOrLinkAudioFile(filename, true, fileIncludeMode);
			AudioSection audioReference = book.addAudioSection(parsedReference.getReference());
			AudioFileInfo afi = audioReference.getAudioFile();
			afi.setFilename(destFilename);
			afi.setAudioFileSize(0);
			getAudioSources().ensureAtLeastOneAudioSource();
			if (!afi.hasAudioSourceId()) {
				afi.setAudioSourceId(getAudioSources().getDefaultId());
			}
			getLibrary().setModified();
			added = true;
		}
		return added;
	}

	/**
	 * Returns the name to store: the copy's path in the data folder's 'audio' or 'timings'
	 * subfolder when copying, otherwise the original path unchanged for every other mode.
	 */
	private String copyOrLinkAudioFile(String filename, boolean isAudioFile, FileIncludeMode fileIncludeMode) {
		String destFilename;
		switch (fileIncludeMode) {
		case COPY_FILE_TO_APPDEF_DATA:
			String subDir = isAudioFile ? "audio" : "timings";
			destFilename = FileManager.copyFileIntoAppDataDir(filename, getLibrary().getDataDir(), subDir);
			break;
		default:
			destFilename = filename;
		}
		return destFilename;
	}

	private AudioSection extractAudioSectionFromFilename(String filenameNoPath) {
		return mFcbhAudioReferenceParser.extractAudioSectionFromFilename(filenameNoPath);
	}

	/**
	 * Extracts a three-digit chapter number at the start of the filename, followed by '_'.
	 */
	private String extractIbtStyleChapterNumber(String filenameNoPath) {
		String result = "";
		Matcher m = IBT_CHAPTER_NUMBER_PATTERN.matcher(filenameNoPath);
		if (m.find()) {
			result = m.group(1);
		}
		return result;
	}

	/**
	 * Extracts the chapter number that follows an FCBH-style book number,
	 * e.g. the 05 in A01_05_.
	 */
	private String extractFcbhStyleChapterNumber(String filenameNoPath) {
		String result = "";
		// Takes the last match, so with several such groups the final one wins; '_+' allows
		// several underscores, as in 'B02__07_' giving '07'.
		Pattern pattern = Pattern.compile("[AB][0-9]+_+([0-9]+)_");
		Matcher m = pattern.matcher(filenameNoPath);
		while (m.find()) {
			result = m.group(1);
		}
		return result;
	}

	/**
	 * Gets the library being displayed.
	 */
	private AppLibrary getLibrary() {
		// The cast requires the base class's app definition to be an AppLibrary.
		return (AppLibrary) getAppDefinition();
	}

	/**
	 * Sets the library being displayed.
	 */
	public void setLibrary(AppLibrary library) {
		setAppDefinition(library);
	}

	/**
	 * Gets the value of the mBook member variable.
	 */
	public Book getBook() {
		return mBook;
	}

	/**
	 * Sets the value of the mBook member variable.
	 */
	public void setBook(Book book) {
		// Switching between an audio-only and another kind of book resets columns to the defaults
		// and rebuilds the model, since timing column rules differ; rows are not reloaded here.
		Book previousBook = mBook;
		mBook = book;
		if (Book.isAudioOnly(previousBook) != Book.isAudioOnly(book)) {
			getColumnIds().clear();
			updateTableModel();
		}
	}

	/**
	 * Gets the value of the mBookCollection member variable.
	 */
	public BookCollection getBookCollection() {
		// Derived from the book on first use when not set.
		if (mBookCollection == null && getLibrary() != null) {
			mBookCollection = getLibrary().getBookCollectionFromBook(getBook());
		}
		return mBookCollection;
	}

	/**
	 * Sets the value of the mBookCollection member variable.
	 */
	public void setBookCollection(BookCollection bookCollection) {
		mBookCollection = bookCollection;
	}

	/**
	 * Gets the value of the mBookChangeListener member variable.
	 */
	public BookChangeListener getBookChangeListener() {
		return mBookChangeListener;
	}

	/**
	 * Sets the value of the mBookChangeListener member variable.
	 */
	public void setBookChangeListener(BookChangeListener bookChangeListener) {
		mBookChangeListener = bookChangeListener;
	}

	/**
	 * Determines if the table is empty.
	 */
	public boolean isTableEmpty() {
		return mAudioInTable == null || mAudioInTable.isEmpty();
	}

	/**
	 * Sets the value of the mPageNumber member variable. This tells on which page
	 * the audio resources should be shown when only displaying a selected chapter
	 * or page of a multi-page resource.
	 */
	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	/**
	 * Sets the ListSelectionListener. This will be added to the table's
	 * selectionListener.
	 */
	public void setListSelectionListener(ListSelectionListener listener) {
		// The listener is added to the table's selection model; a listener set earlier stays
		// registered.
		mListSelectionListener = listener;
		if (mTable != null) {
			mTable.getSelectionModel().addListSelectionListener(mListSelectionListener);
		}
	}

	/**
	 * Builds the item count, then for a selection its count plus total known size and total
	 * duration of the selected rows. Sizes not yet loaded count as 0, and the size or duration
	 * part is left out when its total is 0.
	 */
	public String getStatusLine() {
		StringBuilder sb = new StringBuilder();
		// Items line
		int itemCount = mAudioInTable != null ? mAudioInTable.size() : 0;
		String itemsStatus = StringUtils.format(getString("Items_Number"), itemCount);
		sb.append(itemsStatus);
		sb.append("        ");

		// Selected items
		int[] selectedRows = mTable.getSelectedRows();
		int selectedCount = selectedRows.length;
		if (selectedCount > 0) {
			String selectStatus;
			// Single selected item
			if (selectedCount == 1) {
				selectStatus = getString("Item_Selected_Single");
			} else {
				selectStatus = StringUtils.format(getString("Items_Selected_Number"), selectedCount);
			}
			sb.append(selectStatus);
			sb.append("   ");
			
			// Calculate total file size and duration (only on selected items)
			String fileSize;
			long selectedSize = 0;
			int selectedDuration = 0;
			for (int row : selectedRows) {
				AudioTableItem item = mAudioInTable.get(row);
				selectedSize += item.getFileSize();
				// Durations are milliseconds, summed into an int.
				selectedDuration += item.getFileInfo().getDuration();
			}
			if (selectedSize > 0) {
				fileSize = StringUtils.getFileSizeAsString(selectedSize);
				sb.append(fileSize);
				sb.append("   ");
			}
			if (selectedDuration > 0) {
				String duration = StringUtils.formatMillisecondsAsHoursMinutesSeconds(selectedDuration);
				sb.append(duration);
			}
		}
		return sb.toString();
	}

	/**
	 * Shows the image column when some audio has an image and hides it when none does, rebuilding
	 * the model only when it changes.
	 */
	private void ensureImageColumnVisibleIfNeeded() {
		if (!hasColumn(COLUMN_IMAGE_FILE) && hasAnyAudioImage()) {
			getColumnIds().add(COLUMN_IMAGE_FILE);
			sortColumnIds();
			updateTableModel();
		} else if (hasColumn(COLUMN_IMAGE_FILE) && !hasAnyAudioImage()) {
			getColumnIds().remove(COLUMN_IMAGE_FILE);
			updateTableModel();
		}
	}

	/**
	 * Looks at the shown book, or on a collection page at every book.
	 */
	private boolean hasAnyAudioImage() {
		if (mBook != null) {
			return bookHasAnyAudioImage(mBook);
		}
		if (mBookCollection != null) {
			for (Book book : mBookCollection.getBooks()) {
				if (bookHasAnyAudioImage(book)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks both chapter audio and sections, whichever mode the table is in.
	 */
	private boolean bookHasAnyAudioImage(Book book) {
		for (AudioInfo info : book.getAudioInfoList()) {
			if (info.hasImageFilename()) {
				return true;
			}
		}
		for (AudioSection section : book.getAudioSections()) {
			if (section.hasImageFilename()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a scaled thumbnail of the image whose full path is the cell value. Thumbnails are
	 * cached in a temp folder under a name that includes their size and regenerated only when
	 * isThumbnailUpToDate reports them stale. This runs during painting on the event thread, so
	 * each paint can read image files.
	 */
	private class AudioImageRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Colours and border are set explicitly because this renderer never calls the
			// superclass method.
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(2, 2, 2, 2));
			setHorizontalAlignment(JLabel.CENTER);
			setText(null);

			String fullImageFilename = (String) value;
			if (StringUtils.isNotBlank(fullImageFilename) && FileUtils.fileExists(fullImageFilename)) {
				try {
					int thumbHeight = THUMBNAIL_ROW_HEIGHT - 4; // keep the scaled image inside the fixed row height
					// Fits within 56 pixels high and the thumbnail width limit, keeping the aspect
					// ratio.
					Dimension thumbSize = getThumbnailSize(fullImageFilename, thumbHeight,
							getImageThumbnailMaxWidth());
					String thumbFilename = getThumbnailFilename(fullImageFilename, thumbSize.width, thumbSize.height);
					String thumbFolder = FileManager.getTempThumbnailsDir(getLibrary().getPackageName());
					String fullThumbFilename = FileUtils.fileSep(thumbFolder, thumbFilename);
					if (!FileUtils.isThumbnailUpToDate(fullImageFilename, fullThumbFilename, true)) {
						FileUtils.makeDirectories(thumbFolder);
						ImageUtils.resizeImageFile(fullImageFilename, fullThumbFilename, thumbSize.width, thumbSize.height);
					}
					if (FileUtils.fileExists(fullThumbFilename)) {
						BufferedImage pic = ImageIO.read(new File(fullThumbFilename));
						setIcon(new ImageIcon(pic));
					} else {
						setIcon(null);
					}
				} catch (IOException ex) {
					// A failed read leaves the cell empty instead of stopping the paint.
					setIcon(null);
				}
			} else {
				setIcon(null);
			}
			return this;
		}

		/**
		 * Example: '/x/cover.png' at 40 by 56 becomes 'audio-cover-40x56.png', so each size gets
		 * its own cached file.
		 */
		private String getThumbnailFilename(String fullFilename, int width, int height) {
			String ext = FileUtils.getFilenameExt(fullFilename);
			return "audio-" + FileUtils.filenameWithoutPathAndExt(fullFilename) + "-" + width + "x" + height + "." + ext;
		}

		/**
		 * The scale is the smaller ratio, so both limits hold. Example: a 200 by 100 image with
		 * limits 56 high and 100 wide gives ratios 0.56 and 0.5, scale 0.5, result 100 by 50.
		 * Unknown dimensions fall back to the full limits.
		 */
		private Dimension getThumbnailSize(String fullFilename, int maxHeight, int maxWidth) {
			Dimension size = ImageUtils.getImageDimension(fullFilename);
			if (size != null && size.height > 0 && size.width > 0) {
				double scale = Math.min(maxHeight / (double) size.height, maxWidth / (double) size.width);
				size.width = Math.max(1, (int) Math.round(size.width * scale));
				size.height = Math.max(1, (int) Math.round(size.height * scale));
			} else {
				size = new Dimension(Math.max(1, maxWidth), Math.max(1, maxHeight));
			}
			return size;
		}
	}
	
	//
	// Drag and drop classes
	//

	class AudioPanelDragDropListener implements DropTargetListener {
		@Override
		public void drop(DropTargetDropEvent event) {
			// Handle different flavors of files and file lists
			event.acceptDrop(DnDConstants.ACTION_COPY);
			// Accepts every drop as a copy, adds files from each file-list flavour and reloads the
			// table; the drop is reported complete and successful even if reading the data failed.
			Transferable transferable = event.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for (DataFlavor flavor : flavors) {
				try {
					if (flavor.isFlavorJavaFileListType()) {
						Object obj = transferable.getTransferData(flavor);
						List<File> files = (obj instanceof List<?>) ? (List<File>) obj : null;
						if (files != null) {
							addAudioFiles(files);
							updateTable();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			event.dropComplete(true);
		}

		/**
		 * No feedback during dragging; all handling happens on drop.
		 */
		@Override
		public void dragEnter(DropTargetDragEvent event) {
		}

		@Override
		public void dragExit(DropTargetEvent event) {
		}

		@Override
		public void dragOver(DropTargetDragEvent event) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent event) {
		}
	}

	//
	// Synchronization Thread
	//

	/**
	 * Starts a thread that watches the output folder of the synchronization
	 * tasks, records each completed timing file against its audio and updates
	 * the 'Timing File' column of the table.
	 */
	public void watchForTimingFiles(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
		setLibrary(library);
		// No thread starts without tasks; the thread reads the first task's output folder.
		if (tasks != null && !tasks.isEmpty()) {
			SyncThread syncThread = new SyncThread(library, bc, book, tasks);
			syncThread.start();
		}
	}

	/**
	 * This thread watches the output folder of the synchronization tasks. When a
	 * timing file appears, it is assigned to the matching audio and a
	 * TimingHeaderWriterThread is started to write the timing file header. The
	 * thread terminates when there are no more tasks left.
	 */
	private class SyncThread extends Thread {
		private final AppLibrary mApp;
		/**
		 * Shadows the pane's field of the same name, so code in this thread uses the collection it
		 * was given.
		 */
		private final BookCollection mBookCollection;
		/**
		 * Not final: replaced by the book of each completed task, so consecutive tasks for one
		 * book reuse the same object.
		 */
		private Book mBook;
		private final SyncTasks mTasks;

		SyncThread(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
			this.mApp = library;
			this.mBookCollection = bc;
			this.mBook = book;
			this.mTasks = tasks;
		}

		@Override
		public void run() {
			// Only the first task's output folder is watched, so all tasks are matched against
			// files created there.
			String outputDir = FileUtils.filePath(mTasks.get(0).getOutputFilename());
			String dataDir = CommonReaderFileManager.getDataAudioTimingsDir(mApp);
			// Decides whether a timing file gets stored as a bare name, inside the data timings
			// folder, or as its full path.
			boolean isOutputToDataDir = outputDir.equalsIgnoreCase(dataDir);
			
			// Create a watch service so that we can watch for timing files being created in the output folder
			Path path = Paths.get(outputDir);
			try {
				WatchService service = path.getFileSystem().newWatchService();
				path.register(service, StandardWatchEventKinds.ENTRY_CREATE,
								StandardWatchEventKinds.ENTRY_MODIFY);
	
				boolean valid;
				do {
					if (isInterrupted()) {
						break; // thread was interrupted - so we will exit
					} else if (mTasks.isEmpty()) {
						break; // All timings have been added - so we will exit
					}
					// take blocks until an event arrives, so the empty-task check above ends the
					// loop only after some event wakes the thread.
					WatchKey key = service.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						WatchEvent<Path> ev = ((WatchEvent) event);
						Path filenamePath = ev.context();
						String filename = FileUtils.filenameWithoutPath(filenamePath.getFileName().toString());
						String fullFilename = FileUtils.fileSep(outputDir, filename);
						// Both create and modify events fire; a file is handled only if it exists
						// when the event is read.
						if (FileUtils.fileExists(fullFilename)) {
							// When there are several chapters from the same book, the same Book
							// is reused for each task so that saving the Library doesn't
							// overwrite a previous change.
							SyncTasks completedTasks = new SyncTasks();
							completedTasks.setPhrasesInfo(mTasks.getPhrasesInfo());
							for (SyncTask task : mTasks) {
								if (filename.equalsIgnoreCase(FileUtils.filenameWithoutPath(task.getOutputFilename()))) {
									if (mBook == null || !mBook.getBookId().equals(task.getBookId())) {
										// Get the book if it doesn't match the last book used
										mBook = mBookCollection.getBook(task.getBookId());
									}
									if (mBook != null) {
										// Update the audio info to use the new timing file
										AudioInfo info = mBook.getAudioForChapter(task.getChapterNumber());
										if (info != null) {
											if (isOutputToDataDir) {
												// Store only the filename in the APPDEF data folder so that it is more easily
												// translated between operating systems (since the full path depends on the OS.)
												info.setTimingFilename(FileUtils.filenameWithoutPath(task.getOutputFilename()));
											} else {
												info.setTimingFilename(task.getOutputFilename());
											}
											mApp.setModified(true);

											// Display the timing file in the table if on the audio page and visible
											boolean isFileUpdateCompleted = true;
											// The table is touched only while this pane still
											// shows the same library; the outer
											// mBookChangeListener is called and must be set.
											if (getLibrary() == mApp) {
												if (isVisible()) {
													isFileUpdateCompleted = updateTimingFileInTableOnSwingThread(info);
												}
												mBookChangeListener.onTimingFileAdded(mBook, info);
											}
											// false means the row was not found or timing values
											// were blank, so the task stays and a later event for
											// the file tries again after a 2 second pause.
											if (isFileUpdateCompleted) {
												completedTasks.add(task); // so that it is removed from mTasks
											} else {
												sleep(2000); // 2 seconds
											}
										}
									}
								}
							}
							// Completed tasks leave the watch list and go to a header writer; the
							// loop ends once no tasks remain.
							if (!completedTasks.isEmpty()) {
								mTasks.removeAll(completedTasks);
								// Start a new thread to ensure that the relevant timings file has
								// completely finished being written before we write the header info
								TimingHeaderWriterThread headerThread = new TimingHeaderWriterThread(completedTasks);
								headerThread.start();
							}
						}
					}
					// reset the key
					valid = key.reset();
				} while (valid);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * This thread waits until the timing file header can be added and then
	 * writes the header for each timing file. The thread terminates when all
	 * the timing headers have been written.
	 */
	private static class TimingHeaderWriterThread extends Thread {
		private final SyncTasks mTasks;

		TimingHeaderWriterThread(SyncTasks tasks) {
			this.mTasks = tasks;
		}

		@Override
		public void run() {
			SyncTasks completedTasks = new SyncTasks();
			while (!mTasks.isEmpty()) {
				// Pause for a few seconds to give the timing files time to write their info
				try {
					// Every round waits 6 seconds before trying, and rounds repeat until every
					// file has received its header.
					sleep(6000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (SyncTask task : mTasks) {
					if (addHeaderInformationToTimingFile(
							task.getOutputFilename(), mTasks, task)) {
						completedTasks.add(task);// so that it is removed from mTasks
					}
				}
				mTasks.removeAll(completedTasks);
				completedTasks.clear();
			}
		}

		/**
		 * Strips leading lines that begin with a backslash, then inserts four header lines: id,
		 * chapter, level and separators, from the shared phrases info. Repeating it gives the same
		 * result because old header lines are removed first.
		 */
		private boolean addHeaderInformationToTimingFile(String filename, SyncTasks tasks, SyncTask task) {
			boolean success = false;
			if (FileUtils.fileExists(filename)) {
				List<String> lines = FileUtils.readFileToStringList(filename);
				if (lines != null) {
					// Remove any existing header lines
					while (!lines.isEmpty() && lines.get(0).startsWith("\\")) {
						lines.remove(0);
					}

					// Add header information to timing file - id, chapter, level, separators
					lines.add(0, "\\id " + task.getBookId());
					lines.add(1, "\\c " + task.getChapterNumber());
					lines.add(2, "\\level " + tasks.getPhrasesInfo().getTimingLevel().getText());
					lines.add(3, "\\separators " + tasks.getPhrasesInfo().getPhraseEndingChars());
					FileUtils.writeToFile(lines, filename);
					success = true;
				}
			}
			return success;
		}
	}

	/**
	 * This thread watches the downloads folder that is used when the fine-tuning
	 * wizard downloads the modified timing file. 
	 */
	private class FineTuningFileObserver extends Thread {
		AppLibrary mApp;
		List<AudioInfo> mAudioInfoList;
		String mDownloadsFolder;
		/**
		 * Cleared by stopRunning from another thread and read by the loop before each wait.
		 */
		boolean mRunning = false;
		/**
		 * Closed by stopRunning, which makes a blocked take throw ClosedWatchServiceException and
		 * ends the loop.
		 */
		WatchService mWatchService;
		
		FineTuningFileObserver(AppLibrary library, List<AudioInfo> audioInfoList, final String downloadsFolder) {
			this.mApp = library;
			this.mDownloadsFolder = downloadsFolder;
			this.mAudioInfoList = audioInfoList;
		}
		
		@Override
		public void run() {
			Path path = Paths.get(mDownloadsFolder);
			try {
				mWatchService = path.getFileSystem().newWatchService();
				path.register(mWatchService, StandardWatchEventKinds.ENTRY_CREATE,
								StandardWatchEventKinds.ENTRY_MODIFY);
	
				mRunning = true;
				boolean valid;
				do {
					if (!mRunning || isInterrupted() || mAudioInfoList.isEmpty() || mWatchService == null) {
						break; // thread was interrupted or timing wizard was terminated - so we will exit
					}
					WatchKey key;
					try {
						key = mWatchService.take();
					} catch (ClosedWatchServiceException e) {
						break;
					}
					for (WatchEvent<?> event : key.pollEvents()) {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						WatchEvent<Path> ev = (WatchEvent<Path>) event;
						Path filenamePath = ev.context();
						String filename = FileUtils.filenameWithoutPath(filenamePath.getFileName().toString());
						String fullFilename = FileUtils.fileSep(mDownloadsFolder, filename);
						if (FileUtils.fileExists(fullFilename)) {
							// Determine if the file is one that is being worked on
							List<AudioInfo> removeAudioInfoList = new ArrayList<AudioInfo>();
							for (AudioInfo audioInfo : mAudioInfoList) {
								// Matches the bare name of the audio's timing filename, ignoring
								// case.
								if (filename.equalsIgnoreCase(FileUtils.filenameWithoutPath(audioInfo.getTimingFilename()))) {
									// Pause momentarily to allow the file transfer to disk to complete
									sleep(6000); // Wait 6 seconds
									// Check that there's now data in the file
									long fileSize = FileUtils.getFileSize(fullFilename);
									// After the 6 second wait, a non-empty file is moved to the
									// audio's timing filename in the data area and its row
									// refreshed; an empty file stays in the downloads folder.
									if (fileSize > 0) {
										String destFilename = CommonReaderFileManager.getFullTimingFilename(audioInfo, mApp.getDataDir());
										FileUtils.move(fullFilename, destFilename);
										mApp.setModified(true);
										if (AudioTablePane.this.isVisible()) {
											updateTimingFileInTableOnSwingThread(audioInfo);
										}
									}
								}
							}
						}
					}
					// reset the key
					valid = key.reset();
				} while (valid);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called from the event thread while run may be blocked in take; closing the service is
		 * what wakes it.
		 */
		void stopRunning() {
			mRunning = false;
			try {
				mWatchService.close();
				mWatchService = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers each context menu item's text with the finder under the 'Context_Menu | ' prefix,
	 * all pointing at mPopupMenu; the list is fixed and does not follow which items the current
	 * selection shows.
	 */
	@Override
	public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
		String m = getString("Context_Menu") + " | ";

		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Edit_Audio"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Delete_Audio"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Change_File_Source"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_View_Timing_File"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Remove_Timing_File"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_View_Audio_Folder"));	
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_View_Timing_Folder"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Export_Html"));	
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Export_Html_Settings"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Timing_Synchronize_Audio_And_Text"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Fine_Tune_Timings"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Book_Collection_Fine_Tune_Timings_File_Manager"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Convert_Audio_Files"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Extract_Audio_Files"));
		finderItems.add(pageId, tabTitle, mPopupMenu, m + getString("Audio_Menu_Export_Subtitles"));
	}
}
