/*
 * Shows one lexicon's LIFT entries for editing: a searchable, filterable entry table on the left
 * and, on the right, tabs for the entry form, an optional HTML preview and, outside core-text-only
 * mode, the entry's LIFT XML. Static entry points keep at most one frame per Lexicon in
 * OPEN_EDITORS. Opening, exporting, closing and unsaved-change queries go to that frame when it
 * exists, and otherwise work through a fresh LexiconEditManager. As EntryEditHost, the frame
 * receives the form's edit requests and applies each through the LiftEditSession. It then
 * refreshes the table row, the modified set, the filter, the buttons and the status line together.
 * Pending form text is committed before most operations that read or replace session state.
 */
package org.renvaren.app.builder.dictionary.editor;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.icons.RedoIcon;
import org.renvaren.app.builder.common.components.icons.UndoIcon;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.builder.dictionary.dialog.TaskProgressDialog;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.flex.FlexRelationType;
import org.renvaren.app.lib.dictionary.parser.lift.LiftComponent;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntry;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.lift.LiftRelation;
import org.renvaren.app.lib.dictionary.parser.lift.LiftSaveResult;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextKind;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTrait;

/**
 * Owns one LexiconEditManager and the LiftEditSession it opened for the frame's whole life. Every
 * edit reaches the session through this frame, and only here is the editor registered in or
 * removed from OPEN_EDITORS.
 */
public class LexiconEditorFrame extends JFrame implements EntryEditHost {
	/** Open editor per Lexicon instance. */
	private static final Map<Lexicon, LexiconEditorFrame> OPEN_EDITORS = new HashMap<>();

	/**
	 * Stored as "x,y,width,height" by saveBounds and read back by parseBounds.
	 */
	private static final String PREF_BOUNDS = "LexiconEditor_Bounds"; //$NON-NLS-1$
	/**
	 * Pixel position of the split-pane divider, saved on close; DEFAULT_DIVIDER applies when
	 * nothing is stored yet.
	 */
	private static final String PREF_DIVIDER = "LexiconEditor_Divider"; //$NON-NLS-1$
	private static final int DEFAULT_DIVIDER = 340;

	/**
	 * Index of the form tab last chosen; it is restored only when it is within the tabs built this
	 * time, since the preview and XML tabs are optional.
	 */
	private static final String PREF_SELECTED_TAB = "LexiconEditor_SelectedTab"; //$NON-NLS-1$
	/**
	 * Folder of the last chosen audio file, used as the next starting folder; image choices use
	 * the settings' own "images" default folder instead.
	 */
	private static final String PREF_MEDIA_DIR = "LexiconEditor_MediaDir"; //$NON-NLS-1$
	/**
	 * Polling period used by waitForBuildToFinish while app files are being written for this
	 * lexicon.
	 */
	private static final int BUILD_WAIT_INTERVAL_MS = 250;
	/**
	 * Extensions offered by the audio chooser's filter; FileNameExtensionFilter compares them
	 * without regard to case.
	 */
	private static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "ogg", "m4a", "aac", "flac", "opus", "webm" }; //$NON-NLS-1$
	/**
	 * The only filter offered by chooseImageFile, which also removes the all-files choice.
	 */
	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif" }; //$NON-NLS-1$
	private static final String IMAGE_FILTER_DESCRIPTION = "Images (*.jpg, *.jpeg, *.png, *.gif)"; //$NON-NLS-1$

	/** Delay before updating the preview after typing stops. */
	private static final int PREVIEW_DELAY_MS = 400;

	/** Delay before applying a live search or filter. */
	private static final int FILTER_DELAY_MS = 200;

	/** Editor toolbar icon size. */
	private static final int TOOLBAR_ICON_SIZE = 18;

	/** Space above the form (toolbar → entry form). */
	private static final int CONTENT_TOP_SPACE = 6;

	/** Default left padding for the list controls. */
	private static final int CONTROLS_LEFT_SPACE = 10;

	/**
	 * Extension forced onto LIFT export file names that lack it.
	 */
	private static final String LIFT_EXTENSION = "lift"; //$NON-NLS-1$

	// Search/filter field indices
	private static final int SEARCH_ANY = 0;
	/**
	 * These indices follow the item order of mCbxSearchField; matchesSearch treats any other
	 * index, including SEARCH_ANY, as a search of all the entry's text.
	 */
	private static final int SEARCH_HEADWORD = 1;
	private static final int SEARCH_GLOSS = 2;

	/**
	 * These indices follow the item order of mCbxFilter; matchesFilter treats any other index as
	 * FILTER_ALL.
	 */
	private static final int FILTER_ALL = 0;
	private static final int FILTER_EDITED = 1;
	private static final int FILTER_MISSING_GLOSS = 2;

	private final Settings mSettings;
	/**
	 * Supplies languages, summaries, saving and export for the lexicon; mSession is the session it
	 * opened.
	 */
	private final LexiconEditManager mManager;
	/**
	 * Holds the editable entries, the undo and redo history and the dirty state; every change from
	 * the form goes through it.
	 */
	private final LiftEditSession mSession;
	/**
	 * May be null; when present it is told after each successful save.
	 */
	private final LexiconEditListener mListener;
	/**
	 * Font and text direction per writing system, shared by the table, the form and the new-entry
	 * prompt.
	 */
	private final WritingSystemFonts mFonts;
	/**
	 * Copies chosen audio and picture files into the lexicon's media and maps stored names back to
	 * files.
	 */
	private final LexiconMediaManager mMedia;

	private final LexiconEntryTablePane mEntryTable;
	/**
	 * The form for the current entry; its getEntryId is treated throughout as the current entry,
	 * and commitPending moves typed text into the session.
	 */
	private final EntryEditorPanel mEntryEditor;
	private final JSplitPane mSplitPane;

	private final SearchField mSearchField;
	private final JTextField mTxtSearch;
	private final JComboBox<String> mCbxSearchField;
	private final JComboBox<String> mCbxFilter;
	private final JLabel mLblStatus;
	/**
	 * One-shot timer that each keystroke in the search field restarts, so filtering runs
	 * FILTER_DELAY_MS after the last keystroke.
	 */
	private final Timer mFilterTimer;
	/**
	 * Both this and mPreviewManager are null when the viewer is disabled in settings, and then no
	 * preview tab is created.
	 */
	private final ViewerPanel mPreview;
	private final EntryPreviewManager mPreviewManager;
	/**
	 * One-shot timer that delays preview and XML refreshes until PREVIEW_DELAY_MS after the latest
	 * change.
	 */
	private final Timer mPreviewTimer;
	private final JTabbedPane mFormTabs;
	/**
	 * Always created, but added as a tab only outside core-text-only mode; isLiftXmlShown compares
	 * the selected tab with the scroll pane.
	 */
	private final XmlViewer mLiftXmlViewer;
	private final JScrollPane mLiftXmlScrollPane;

	/**
	 * Created in buildToolBar and kept so that updateControls and onTextTyped can enable or
	 * disable them.
	 */
	private JButton mBtnDeleteEntry;
	private JButton mBtnNewEntry;
	private JButton mBtnUndo;
	private JButton mBtnRedo;
	private JButton mBtnSave;

	/**
	 * Opens the editor for a lexicon, or brings its existing editor to the front.
	 *
	 * @param owner    owning frame (may be null).
	 * @param lexicon  lexicon providing the LIFT file to edit.
	 * @param settings settings for preferences and the program name.
	 * @param listener callback for lexicon changes; may be null.
	 */
	public static void open(Window owner, Lexicon lexicon, Settings settings, LexiconEditListener listener) {
		// An editor already exists for this lexicon, so it is restored if minimized and raised
		// instead of opening a second one.
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		if (frame != null) {
			frame.setState(Frame.NORMAL);
			frame.toFront();
		} else {
			// The manager is built before any frame so its mode can be checked and its source
			// updated before the session is opened.
			LexiconEditManager manager = new LexiconEditManager(lexicon);
			// Declining the warning abandons the open, and nothing is registered.
			if (confirmEditWhileFieldWorksOpen(owner, manager, settings)) {
				if (manager.isFieldWorksSourceChanged()) {
					// The update is offered before openSession, so an accepted update is part of
					// what the session reads; declining still opens the editor.
					offerFieldWorksUpdate(owner, manager, settings, listener);
				}
				try {
					// If openSession throws, the error is shown and no frame is created or
					// registered.
					LiftEditSession session = manager.openSession();
					frame = new LexiconEditorFrame(owner, settings, manager, session, listener);
					// Registered before being shown, so lookups made from here on find this frame.
					OPEN_EDITORS.put(lexicon, frame);
					frame.setVisible(true);
				} catch (IOException e) {
					showError(owner, settings, e);
				}
			}
		}
	}

	private static boolean confirmEditWhileFieldWorksOpen(Window owner, LexiconEditManager manager,
			Settings settings) {
		// Returns true without asking unless the lexicon is in core-text-only mode and
		// isFieldWorksRunning reports true; then only OK allows editing, and closing the dialog
		// counts as a refusal.
		boolean result = true;
		if (manager.isFieldWorksCoreTextOnly() && manager.isFieldWorksRunning()) {
			int answer = JOptionPane.showConfirmDialog(owner,
					getStringFormat("Lexicon_Editor_FieldWorks_Running_Query", settings.getProgramName()),
					settings.getProgramName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			result = answer == JOptionPane.OK_OPTION;
		}
		return result;
	}

	/**
	 * Closes any open editor for the lexicon and offers to update it from its FieldWorks
	 * project, or reports that the project is unchanged.
	 */
	public static void updateFromFieldWorks(Window owner, Lexicon lexicon, Settings settings,
			LexiconEditListener listener) {
		// closeEditor returns true when no editor is open or the open one agreed to close after
		// its unsaved-changes prompt; if the user keeps it open, nothing is updated.
		if (closeEditor(lexicon)) {
			LexiconEditManager manager = new LexiconEditManager(lexicon);
			if (manager.isFieldWorksSourceChanged()) {
				offerFieldWorksUpdate(owner, manager, settings, listener);
			} else {
				// Shown when the source is unchanged; the message is two looked-up strings joined
				// by a space.
				String message = getString("Lexicon_Update_Status_Database") + " " //$NON-NLS-1$
						+ getString("Lexicon_Update_Status_Unchanged");
				JOptionPane.showMessageDialog(owner, message, settings.getProgramName(),
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	private static void offerFieldWorksUpdate(Window owner, LexiconEditManager manager, Settings settings,
			LexiconEditListener listener) {
		int answer = JOptionPane.showConfirmDialog(owner,
				getString("Lexicon_Editor_FieldWorks_Update_Query"), settings.getProgramName(),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Only Yes runs the update; No or closing the dialog leaves the lexicon as it was.
		if (answer == JOptionPane.YES_OPTION) {
			try {
				// The update runs under a progress dialog, and its returned count of saves is
				// formatted into the completion message.
				int saves = TaskProgressDialog.run(owner, settings.getProgramName(),
						getString("FieldWorks_Send_Step_Update"), //$NON-NLS-1$
						progress -> manager.updateFromFieldWorks());
				// The listener is told of the update the same way it is told of a save.
				if (listener != null) {
					listener.onLexiconSaved(manager.getLexicon());
				}
				JOptionPane.showMessageDialog(owner,
						getStringFormat("Lexicon_Editor_FieldWorks_Update_Done",
								LexiconEditManager.formatCount(saves)),
						settings.getProgramName(), JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				showError(owner, settings, e);
			} catch (Exception e) {
				// Failures other than IOException are wrapped in one, so a single error dialog
				// serves both.
				showError(owner, settings, new IOException(e.getMessage(), e));
			}
		}
	}

	/**
	 * Opens the editor and goes to the specified entry.
	 */
	public static void open(Window owner, Lexicon lexicon, Settings settings, LexiconEditListener listener,
			String entryId) {
		open(owner, lexicon, settings, listener);
		// The frame can still be absent here, because the user declined or the session failed to
		// open, so the map is checked again before navigating.
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		if (frame != null && entryId != null) {
			frame.goToEntry(entryId);
		}
	}

	/**
	 * Writes the lexicon's saved LIFT file to a user-chosen location (see
	 * {@link #exportLift(boolean)}). Uses the open editor when present so unsaved edits can be
	 * saved first; otherwise exports the on-disk file without opening the editor.
	 *
	 * @param owner    owning window for dialogs (may be null).
	 * @param lexicon  lexicon to export.
	 * @param settings settings for default folders and the program name.
	 * @return true if the file was written.
	 */
	public static boolean exportLift(Window owner, Lexicon lexicon, Settings settings) {
		// Using the open editor lets it offer to save unsaved edits before writing; without one, a
		// temporary manager exports the file already on disk.
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		boolean exported;
		if (frame != null) {
			frame.toFront();
			exported = frame.exportLift(false);
		} else {
			exported = exportSavedLift(owner, new LexiconEditManager(lexicon), settings, false);
		}
		return exported;
	}

	/**
	 * Writes the saved LIFT file for FieldWorks import to a user-chosen location.
	 */
	public static boolean exportLiftForFieldWorks(Window owner, Lexicon lexicon, Settings settings) {
		// Same routing as exportLift, but the export is marked for FieldWorks import, which
		// changes the dialog title and the completion message.
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		boolean exported;
		if (frame != null) {
			frame.toFront();
			exported = frame.exportLift(true);
		} else {
			exported = exportSavedLift(owner, new LexiconEditManager(lexicon), settings, true);
		}
		return exported;
	}

	/**
	 * Exports a FieldWorks test backup of the lexicon to a user-chosen file, offering to save
	 * unsaved edits first when the editor is open.
	 */
	public static void exportFieldWorksTestBackup(Window owner, Lexicon lexicon, Settings settings) {
		// With an editor open, its instance method offers to save first; otherwise a temporary
		// manager exports directly.
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		if (frame != null) {
			frame.toFront();
			frame.exportFieldWorksTestBackup();
		} else {
			exportFieldWorksTestBackup(owner, new LexiconEditManager(lexicon), settings);
		}
	}

	/**
	 * Re-shows the open editor's current entry with the current project languages. Pending form
	 * edits are committed first.
	 */
	public static void refreshLanguages(Lexicon lexicon) {
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		if (frame != null) {
			// Committing first puts typed text into the session before showEntry rebuilds the form
			// from it.
			frame.mEntryEditor.commitPending();
			String entryId = frame.mEntryEditor.getEntryId();
			if (entryId != null) {
				// With no current entry there is nothing to re-show.
				frame.mEntryEditor.showEntry(frame.mSession, entryId);
			}
		}
	}

	/**
	 * Returns whether the open editor for the lexicon has unsaved edits.
	 */
	public static boolean hasUnsavedChanges(Lexicon lexicon) {
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		boolean result = false;
		if (frame != null) {
			// Committing first means text still sitting in a form field counts as unsaved.
			frame.mEntryEditor.commitPending();
			result = frame.mSession.isDirty();
		}
		return result;
	}

	/**
	 * Returns whether the lexicon currently has an open editor.
	 */
	public static boolean isOpen(Lexicon lexicon) {
		return OPEN_EDITORS.containsKey(lexicon);
	}

	/**
	 * Closes the editor for the lexicon (prompting for unsaved changes). Returns true if closed.
	 */
	public static boolean closeEditor(Lexicon lexicon) {
		LexiconEditorFrame frame = OPEN_EDITORS.get(lexicon);
		// A lexicon with no open editor counts as closed.
		return frame == null || frame.close();
	}

	/**
	 * Closes all open editors (prompting for unsaved changes). Returns false if any editor
	 * remained open.
	 */
	public static boolean closeAllEditors() {
		boolean closed = true;
		// Iterates over a copy, because each close() removes its frame from OPEN_EDITORS; it stops
		// at the first editor the user keeps open and does not try later ones.
		for (LexiconEditorFrame frame : new ArrayList<>(OPEN_EDITORS.values())) {
			if (!frame.close()) {
				closed = false;
				break;
			}
		}
		return closed;
	}

	private LexiconEditorFrame(Window owner, Settings settings, LexiconEditManager manager, LiftEditSession session,
			LexiconEditListener listener) {
		// Builds the table and search controls, then the form tabs, the split pane, the toolbar
		// and status, and finally the shortcuts and window listeners. loadEntries runs last
		// because updateControls needs the toolbar buttons and the status label.
		mSettings = settings;
		mManager = manager;
		mSession = session;
		mListener = listener;
		mFonts = new WritingSystemFonts(manager.getLexicon(), settings);
		mMedia = new LexiconMediaManager(manager.getLexicon());

		if (owner != null) {
			// Reuses the owner's icons; with no owner, the frame keeps the default icon.
			this.setIconImages(owner.getIconImages());
		}

		mEntryTable = new LexiconEntryTablePane(settings, mFonts, manager.getHeadwordLanguage(),
				manager.getGlossLanguage());
		// Table selection drives what the form shows; see onEntrySelected.
		mEntryTable.addSelectionListener(this::onEntrySelected);

		// Search/filter controls
		mSearchField = new SearchField(getString("Lexicon_Editor_Search_Placeholder"),
				getString("Lexicon_Editor_Clear_Search"));
		mTxtSearch = mSearchField.getTextField();
		mCbxSearchField = new JComboBox<>(new String[] { getString("Lexicon_Editor_Search_Any"),
				getString("Lexicon_Editor_Headword"), getString("Lexicon_Editor_Gloss") });
		mCbxSearchField.setSelectedIndex(SEARCH_ANY);
		mCbxFilter = new JComboBox<>(new String[] { getString("Lexicon_Editor_Filter_All"),
				getString("Lexicon_Editor_Filter_Edited"), getString("Lexicon_Editor_Filter_Missing_Gloss") });
		mFilterTimer = new Timer(FILTER_DELAY_MS, e -> applyFilter());
		mFilterTimer.setRepeats(false);
		// Insertions, removals and attribute changes all restart the same one-shot timer.
		mTxtSearch.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				mFilterTimer.restart();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				mFilterTimer.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				mFilterTimer.restart();
			}
		});
		// Combo changes are not delayed; they filter at once.
		mCbxSearchField.addActionListener(e -> applyFilter());
		mCbxFilter.addActionListener(e -> applyFilter());

		// The panel calls back into this frame through EntryEditHost for its edits.
		mEntryEditor = new EntryEditorPanel(manager, mFonts, this);
		JScrollPane editorScrollPane = new JScrollPane(mEntryEditor);
		editorScrollPane.setBorder(null);

		mFormTabs = new JTabbedPane();
		mFormTabs.addTab(getString("Lexicon_Editor_Edit"), editorScrollPane); //$NON-NLS-1$
		// The preview tab exists only when the viewer is enabled in settings.
		if (settings.isViewerEnabled()) {
			mPreviewManager = new EntryPreviewManager(manager.getLexicon(), settings);
			mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
				@Override
				public String onWriteHtmlFilesForViewer() {
					return writePreviewHtml();
				}

				@Override
				public void onAppLinkInViewer(String link) {
					// A link the preview manager cannot map gives null or an unknown id, which
					// goToEntry ignores.
					goToEntry(mPreviewManager.getEntryIdForLink(link));
				}
			});
			mPreview.setAppDefinition(manager.getLexicon());
			mPreview.setAppLinkPattern("^E-\\d+$"); //$NON-NLS-1$
			mFormTabs.addTab(getString("Lexicon_Editor_Preview"), mPreview); //$NON-NLS-1$
		} else {
			mPreviewManager = null;
			mPreview = null;
		}
		mLiftXmlViewer = new XmlViewer();
		mLiftXmlScrollPane = new JScrollPane(mLiftXmlViewer);
		// In core-text-only mode the LIFT XML tab is not added.
		if (!manager.isFieldWorksCoreTextOnly()) {
			mFormTabs.addTab(getString("Lexicon_Editor_Lift_Tab"), mLiftXmlScrollPane); //$NON-NLS-1$
		}
		// Index 0 is the edit tab and needs no change; an index past the tabs built this time is
		// ignored, for example 2 when the preview is disabled and only the edit and XML tabs
		// exist.
		int selectedTab = settings.getIntegerPreference(PREF_SELECTED_TAB, 0);
		if (selectedTab > 0 && selectedTab < mFormTabs.getTabCount()) {
			mFormTabs.setSelectedIndex(selectedTab);
		}
		// Added after the stored tab is restored, so restoring it neither refreshes the preview
		// nor rewrites the preference.
		mFormTabs.addChangeListener(e -> onFormTabChanged());
		JComponent formArea = mFormTabs;
		// Runs refreshPreview, which acts only on the tab showing when the timer fires.
		mPreviewTimer = new Timer(PREVIEW_DELAY_MS, e -> refreshPreview());
		mPreviewTimer.setRepeats(false);

		mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildEntryListPanel(), formArea);
		// The split pane's left side is the entry list with its search controls, and its right
		// side is the tab area.
		mSplitPane.setDividerLocation(settings.getIntegerPreference(PREF_DIVIDER, DEFAULT_DIVIDER));

		mLblStatus = new JLabel();
		mLblStatus.setBorder(new EmptyBorder(3, 6, 3, 6));

		// Space above the form.
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(CONTENT_TOP_SPACE, 0, 0, 0));
		content.add(mSplitPane, BorderLayout.CENTER);

		add(buildToolBar(), BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		add(mLblStatus, BorderLayout.SOUTH);

		registerShortcuts();
		// The close button does not close the window by itself; close() decides, after any
		// unsaved-changes prompt, whether to dispose it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}

			@Override
			public void windowActivated(WindowEvent e) {
				// Each time the window becomes active, the preview settings are reloaded and a
				// refresh is scheduled, which runs only while the preview or XML tab is showing.
				if (mPreviewManager != null) {
					mPreviewManager.refreshSettings();
					schedulePreviewRefresh();
				}
			}
		});
		// Bounds are set before entries load, so the frame has its size when first shown.
		restoreBounds(owner);
		loadEntries(null);
	}

	// --- EntryEditHost ---

	@Override
	public String getText(LiftTextPath path) {
		return mSession.getText(path);
	}

	@Override
	public boolean hasFormatting(LiftTextPath path) {
		// An unknown entry counts as having no formatting.
		LiftEntry entry = mSession.getEntry(path.getEntryId());
		return entry != null && entry.hasFormatting(path);
	}

	@Override
	public boolean commitText(LiftTextPath path, String text) {
		// Text at a formatted location is replaced only after the user confirms; a No leaves the
		// session untouched and returns false.
		boolean accepted = true;
		if (hasFormatting(path)) {
			accepted = confirm(getString("Lexicon_Editor_Formatted_Query"));
		}
		// Only a change reported by setText refreshes the table, controls and preview; the form
		// itself is not rebuilt.
		boolean changed = accepted && mSession.setText(path, text);
		if (changed) {
			onEntryChanged(path.getEntryId());
		}
		return changed;
	}

	@Override
	public List<String> getPartsOfSpeech() {
		return mSession.getPartsOfSpeech();
	}

	@Override
	public void setPartOfSpeech(String entryId, int senseIndex, String value) {
		// Only a reported change refreshes the table and preview; the form is left as it is.
		if (mSession.setPartOfSpeech(entryId, senseIndex, value)) {
			onEntryChanged(entryId);
		}
	}

	@Override
	public void addSense(String entryId) {
		// Commit before adding, because showChangedEntry rebuilds the form from the session; a
		// negative index from addSense means nothing was added.
		mEntryEditor.commitPending();
		int senseIndex = mSession.addSense(entryId);
		if (senseIndex >= 0) {
			// Focus moves to the new sense's gloss in the gloss language, or nowhere when no gloss
			// language is set.
			showChangedEntry(entryId, getFirstGlossPath(entryId, senseIndex));
		}
	}

	@Override
	public void removeSense(String entryId, int senseIndex) {
		// Removals and moves rebuild the whole form with no focus, and only when the session
		// reports a change.
		if (mSession.removeSense(entryId, senseIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void moveSense(String entryId, int senseIndex, int direction) {
		if (mSession.moveSense(entryId, senseIndex, direction)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void addExample(String entryId, int senseIndex) {
		mEntryEditor.commitPending();
		int exampleIndex = mSession.addExample(entryId, senseIndex);
		if (exampleIndex >= 0) {
			// Focus goes to the new example's text in the headword language.
			LiftTextPath focusPath = LiftTextPath.forExample(entryId, LiftTextKind.EXAMPLE, senseIndex,
					exampleIndex, mManager.getHeadwordLanguage());
			showChangedEntry(entryId, focusPath);
		}
	}

	@Override
	public void removeExample(String entryId, int senseIndex, int exampleIndex) {
		if (mSession.removeExample(entryId, senseIndex, exampleIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void moveExample(String entryId, int senseIndex, int exampleIndex, int direction) {
		if (mSession.moveExample(entryId, senseIndex, exampleIndex, direction)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void addVariant(String entryId) {
		mEntryEditor.commitPending();
		int variantIndex = mSession.addVariant(entryId);
		if (variantIndex >= 0) {
			// Focus goes to the new variant's form in the headword language.
			showChangedEntry(entryId, LiftTextPath.forVariant(entryId, variantIndex, mManager.getHeadwordLanguage()));
		}
	}

	@Override
	public void removeVariant(String entryId, int variantIndex) {
		if (mSession.removeVariant(entryId, variantIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void choosePronunciationAudio(String entryId) {
		File file = chooseMediaFile(getString("Lexicon_Editor_Choose_Audio_Title"),
				getString("Lexicon_Editor_Audio_Files"), AUDIO_EXTENSIONS);
		// A cancelled chooser returns null, and nothing happens.
		if (file != null) {
			// Blocks until no app files are being written for this lexicon, and only then copies
			// the file into its media.
			waitForBuildToFinish();
			String filename = mMedia.addAudio(file);
			// A null name means the media manager did not add the file, so the entry is left
			// unchanged and the user is told.
			if (filename == null) {
				showMessage(getStringFormat("Lexicon_Editor_Audio_Not_Added", file.getName()));
			} else if (mSession.setPronunciationAudio(entryId, filename)) {
				showChangedEntry(entryId, null);
			}
		}
	}

	@Override
	public void removePronunciationAudio(String entryId) {
		// Passes an empty filename through the same setter, and the form is rebuilt only if the
		// session reports a change.
		if (mSession.setPronunciationAudio(entryId, "")) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void playAudio(String filename) {
		// A null file means the stored name cannot be resolved, so the user gets a message naming
		// it instead of the file being opened.
		File file = mMedia.getAudioFile(filename);
		if (file != null) {
			FileUtils.openFile(file.getPath());
		} else {
			showMessage(getStringFormat("Lexicon_Editor_Audio_Missing", filename));
		}
	}

	@Override
	public void addPicture(String entryId, int senseIndex) {
		mEntryEditor.commitPending();
		File file = chooseImageFile();
		if (file != null) {
			waitForBuildToFinish();
			String filename = mMedia.addPicture(file);
			if (filename == null) {
				showMessage(getStringFormat("Lexicon_Editor_Picture_Not_Added", file.getName()));
			} else if (mSession.addPicture(entryId, senseIndex, filename)) {
				// Preview settings are reloaded after a picture is added, before showChangedEntry
				// schedules the next preview refresh.
				if (mPreviewManager != null) {
					mPreviewManager.refreshSettings();
				}
				showChangedEntry(entryId, null);
			}
		}
	}

	@Override
	public void removePicture(String entryId, int senseIndex, int pictureIndex) {
		if (mSession.removePicture(entryId, senseIndex, pictureIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void addRelation(String entryId, int senseIndex) {
		mEntryEditor.commitPending();
		// Core-text-only mode offers only the manager's relation types, which carry reverse names
		// and allowed targets; otherwise a free LIFT relation is chosen.
		if (mManager.isFieldWorksCoreTextOnly()) {
			addFieldWorksRelation(entryId, senseIndex);
		} else {
			addLiftRelation(entryId, senseIndex);
		}
	}

	private void addLiftRelation(String entryId, int senseIndex) {
		// A null choice means the chooser was cancelled; the reverse flag from the choice is
		// passed on to the session.
		RelationChooser.Choice choice = RelationChooser.choose(this,
				getString("Lexicon_Editor_Add_Relation_Title"), //$NON-NLS-1$
				mManager, mSession, entryId, null, mFonts);
		if (choice != null) {
			LiftRelation relation = choice.getRelation();
			if (mSession.addRelation(entryId, senseIndex, relation.getType(),
					relation.getRef(), choice.isReverseAdded())) {
				showChangedEntry(entryId, null);
			}
		}
	}

	private void addFieldWorksRelation(String entryId, int senseIndex) {
		// Groups the available types by name, in first-seen order, for the chooser's list, since
		// one name can map to several types; a senseIndex of 0 or more asks for sense-level types,
		// a negative one for entry-level.
		Map<String, List<FlexRelationType>> typesByName = new LinkedHashMap<>();
		for (FlexRelationType type : mManager.getFieldWorksRelationTypes(senseIndex >= 0)) {
			typesByName.computeIfAbsent(type.getName(), key -> new ArrayList<>()).add(type);
		}
		// With no types at this level, the user is told so and no chooser opens.
		if (typesByName.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					getString("Lexicon_Editor_FieldWorks_No_Relation_Types"), mSettings.getProgramName(),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			chooseFieldWorksRelation(entryId, senseIndex, typesByName);
		}
	}

	private void chooseFieldWorksRelation(String entryId, int senseIndex,
			Map<String, List<FlexRelationType>> typesByName) {
		// A name allows entry or sense targets when any type of that name does; a name not in the
		// map allows neither.
		RelationChooser.TargetRule rule = new RelationChooser.TargetRule() {
			@Override
			public boolean allowsEntry(String type) {
				return typesByName.getOrDefault(type, new ArrayList<>()).stream()
						.anyMatch(FlexRelationType::allowsEntries);
			}

			@Override
			public boolean allowsSense(String type) {
				return typesByName.getOrDefault(type, new ArrayList<>()).stream()
						.anyMatch(FlexRelationType::allowsSenses);
			}
		};
		RelationChooser.Choice choice = RelationChooser.choose(
				this, getString("Lexicon_Editor_Add_Relation_Title"), mManager, mSession,
				entryId, null, mFonts, new RelationChooser.Options(new ArrayList<>(typesByName.keySet()),
						false, true, rule, false));
		if (choice != null) {
			LiftRelation relation = choice.getRelation();
			List<FlexRelationType> types = typesByName.get(relation.getType());
			// The reverse name comes from the first type listed under the chosen name, or is null
			// when that name has no types.
			String reverseName = types != null && !types.isEmpty() ? types.get(0).getReverseName() : null;
			if (mSession.addLinkedRelation(entryId, senseIndex, relation.getType(), relation.getRef(),
					reverseName)) {
				showChangedEntry(entryId, null);
			}
		}
	}

	@Override
	public void addComponent(String entryId, boolean complexForm) {
		mEntryEditor.commitPending();
		// Components may target any entry or sense.
		RelationChooser.TargetRule rule = new RelationChooser.TargetRule() {
			@Override
			public boolean allowsEntry(String type) {
				return true;
			}

			@Override
			public boolean allowsSense(String type) {
				return true;
			}
		};
		String title = getString(complexForm
				? "Lexicon_Editor_Add_Complex_Form_Of_Title" : "Lexicon_Editor_Add_Variant_Of_Title"); //$NON-NLS-1$
		java.util.List<String> types = mManager.getFieldWorksEntryTypes(complexForm);
		RelationChooser.Choice choice = RelationChooser.choose(this, title, mManager, mSession, entryId, null,
				mFonts, new RelationChooser.Options(types, false, !types.isEmpty(), rule, false));
		if (choice != null) {
			LiftRelation relation = choice.getRelation();
			// The chosen type becomes the component's only type, and complexForm is kept on the
			// component.
			LiftComponent component = new LiftComponent(relation.getRef(), complexForm,
					Collections.singletonList(relation.getType()));
			if (mSession.addComponent(entryId, component)) {
				showChangedEntry(entryId, null);
			}
		}
	}

	@Override
	public void removeComponent(String entryId, int componentIndex) {
		if (mSession.removeComponent(entryId, componentIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void editRelation(String entryId, int senseIndex, int relationIndex) {
		// Out-of-range relation indices are ignored; the chooser opens on the existing relation so
		// it can be changed.
		java.util.List<LiftRelation> relations = mSession.getEntry(entryId).getRelations(senseIndex);
		if (relationIndex >= 0 && relationIndex < relations.size()) {
			RelationChooser.Choice choice = RelationChooser.choose(this,
					getString("Lexicon_Editor_Edit_Relation_Title"), //$NON-NLS-1$
					mManager, mSession, entryId, relations.get(relationIndex), mFonts);
			if (choice != null) {
				LiftRelation relation = choice.getRelation();
				if (mSession.setRelation(entryId, senseIndex, relationIndex, relation.getType(),
						relation.getRef())) {
					showChangedEntry(entryId, null);
				}
			}
		}
	}

	@Override
	public void viewPicture(File file) {
		ImageViewerDialog dlg = new ImageViewerDialog(this, mManager.getLexicon(), file.getPath(), mSettings);
		dlg.setVisible(true);
	}

	@Override
	public void removeNote(String entryId, int senseIndex, String noteType) {
		if (mSession.removeNote(entryId, senseIndex, noteType)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void addTrait(String entryId, int senseIndex) {
		mEntryEditor.commitPending();
		// The chooser is told whether the trait is for a sense (an index of 0 or more) or for the
		// entry; a null result or a trait the session rejects changes nothing.
		org.renvaren.app.lib.dictionary.parser.lift.LiftTrait trait = TraitChooser.choose(this, mManager, mSession,
				senseIndex >= 0);
		if (trait != null && mSession.addTrait(entryId, senseIndex, trait.getName(), trait.getValue())) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void addEntryField(String entryId) {
		mEntryEditor.commitPending();
		String name = JOptionPane.showInputDialog(this,
				getString("Lexicon_Editor_Custom_Field_Name"), //$NON-NLS-1$
				getString("Lexicon_Editor_Add_Custom_Field_Title"), JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$
		// A cancelled dialog or a blank name adds nothing; the manager adds the field to the
		// session and reports whether anything changed.
		if (StringUtils.isNotBlank(name) && mManager.addEntryCustomField(mSession, name)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void setTraitValue(String entryId, int senseIndex, int traitIndex, String value) {
		if (mSession.setTraitValue(entryId, senseIndex, traitIndex, value)) {
			// Rebuild the form when the value is cleared; otherwise just update the entry in the table.
			if (StringUtils.isBlank(value)) {
				showChangedEntry(entryId, null);
			} else {
				onEntryChanged(entryId);
			}
		}
	}

	@Override
	public void removeTrait(String entryId, int senseIndex, int traitIndex) {
		if (mSession.removeTrait(entryId, senseIndex, traitIndex)) {
			showChangedEntry(entryId, null);
		}
	}

	@Override
	public void removeRelation(String entryId, int senseIndex, int relationIndex) {
		// In core-text-only mode the relation's type name gives its reverse name and whether it is
		// a group. An out-of-range index gives an empty name, and an unknown type uses its own
		// name as the reverse.
		if (mManager.isFieldWorksCoreTextOnly()) {
			java.util.List<LiftRelation> relations = mSession.getEntry(entryId).getRelations(senseIndex);
			String typeName = relationIndex >= 0 && relationIndex < relations.size() ? relations.get(relationIndex).getType() : ""; //$NON-NLS-1$
			FlexRelationType type = mManager.getFieldWorksRelationType(typeName);
			String reverseName = type != null ? type.getReverseName() : typeName;
			if (mSession.removeLinkedRelation(entryId, senseIndex, relationIndex, reverseName,
					type != null && type.isGroup())) {
				showChangedEntry(entryId, null);
			}
		} else {
			removeLiftRelation(entryId, senseIndex, relationIndex);
		}
	}

	private void removeLiftRelation(String entryId, int senseIndex, int relationIndex) {
		// If the related entry holds a reciprocal relation, offer to remove that too;
		// only ask when one exists.
		String reverseEntryId = mSession.findReverseRelationEntryId(entryId, senseIndex, relationIndex);
		// Starts at No, so that when no reciprocal relation exists, the relation alone is removed
		// without a prompt.
		int answer = JOptionPane.NO_OPTION;
		if (reverseEntryId != null) {
			String headword = LexiconEditManager.formatHeadword(
					mManager.getEntrySummary(mSession, reverseEntryId));
			answer = JOptionPane.showConfirmDialog(this,
					getStringFormat("Lexicon_Editor_Relation_Remove_Reverse", headword), //$NON-NLS-1$
					mSettings.getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
		}
		boolean removeReverse = (answer == JOptionPane.YES_OPTION);
		// Cancel or closing the dialog aborts; Yes also removes the reciprocal relation, and No
		// removes only this one.
		if (answer != JOptionPane.CANCEL_OPTION && answer != JOptionPane.CLOSED_OPTION) {
			if (mSession.removeRelation(entryId, senseIndex, relationIndex, removeReverse)) {
				showChangedEntry(entryId, null);
			}
		}
	}

	@Override
	public void goToEntry(String entryId) {
		// Null or unknown ids are ignored. A visible entry is simply selected, while a hidden one
		// has search and filter cleared so it can be shown.
		if (entryId != null && mSession.getEntry(entryId) != null) {
			mEntryEditor.commitPending();
			if (mEntryTable.isEntryShown(entryId)) {
				mEntryTable.selectEntry(entryId);
			} else {
				showAddedEntry(entryId, null);
			}
		}
	}

	private File chooseImageFile() {
		File result = null;
		// Starts in the settings' images folder when it exists, and the chosen file's folder
		// becomes the new default.
		String startDir = mSettings.getDefaultFolder("images"); //$NON-NLS-1$
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(FileUtils.directoryExists(startDir) ? new File(startDir) : null);
		chooser.setDialogTitle(getString("Images_Select_Image")); //$NON-NLS-1$
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(IMAGE_FILTER_DESCRIPTION, IMAGE_EXTENSIONS);
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		DialogUtils.addImagePreviewToFileChooser(chooser, mSettings);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile();
			mSettings.setDefaultFolder("images", FileUtils.filePath(result.getPath())); //$NON-NLS-1$
		}
		return result;
	}

	private File chooseMediaFile(String title, String description, String[] extensions) {
		File result = null;
		String lastDir = mSettings.getPreference(PREF_MEDIA_DIR, ""); //$NON-NLS-1$
		// With no stored folder, the chooser opens at its default directory.
		JFileChooser chooser = new JFileChooser(StringUtils.isNotBlank(lastDir) ? new File(lastDir) : null);
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile();
			// The chosen file's parent folder is remembered for the next audio choice.
			mSettings.setPreference(PREF_MEDIA_DIR, result.getParent());
		}
		return result;
	}

	private void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message, mSettings.getProgramName(), JOptionPane.INFORMATION_MESSAGE);
	}

	private void showChangedEntry(String entryId, LiftTextPath focusPath) {
		// Refreshes the table row, modified set and controls first, then rebuilds the form from
		// the session so structural changes show; focusPath, when given, is focused after the
		// rebuild.
		onEntryChanged(entryId);
		mEntryEditor.showEntry(mSession, entryId);
		if (focusPath != null) {
			mEntryEditor.focusPath(focusPath);
		}
	}

	private LiftTextPath getFirstGlossPath(String entryId, int senseIndex) {
		String glossLang = mManager.getGlossLanguage();
		// Returns null when no gloss language is configured, so callers skip focusing.
		return StringUtils.isNotBlank(glossLang)
				? LiftTextPath.forSense(entryId, LiftTextKind.GLOSS, senseIndex, glossLang) : null;
	}

	private void deleteEntry() {
		mEntryEditor.commitPending();
		String entryId = mEntryEditor.getEntryId();
		// With no current entry, there is nothing to delete.
		if (entryId != null) {
			String headword = mManager.getEntrySummary(mSession, entryId).getHeadword();
			// The entry is deleted only after a Yes; the table then reloads with no id to select,
			// so the first entry is selected if nothing else is.
			if (confirm(getStringFormat("Lexicon_Editor_Delete_Entry_Query", headword))
					&& mSession.deleteEntry(entryId)) {
				loadEntries(null);
			}
		}
	}

	/**
	 * Creates the actions toolbar (new entry, save, undo/redo, delete). The operations also
	 * have keyboard shortcuts, shown in each tooltip.
	 */
	private JToolBar buildToolBar() {
		JToolBar toolBar = new JToolBar();
		// The toolbar is fixed in place and cannot be dragged out.
		toolBar.setFloatable(false);
		// Separator line under the toolbar, drawn by the border.
		Color lineColor = UIManager.getColor("Separator.foreground"); //$NON-NLS-1$
		// Falls back to light gray when the look and feel defines no separator color.
		toolBar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor != null ? lineColor : Color.LIGHT_GRAY),
				new EmptyBorder(2, 2, 2, 2)));

		// Buttons appear in the order they are created, and addToolBarButton puts a separator
		// before each one after the first.
		mBtnNewEntry = addToolBarButton(toolBar, getString("Lexicon_Editor_New_Entry_Button"), //$NON-NLS-1$
				getStringFormat("Lexicon_Editor_New_Entry_Tip", getShortcutText(KeyEvent.VK_N)), this::newEntry); //$NON-NLS-1$
		// The save tip differs in core-text-only mode; both include the platform's shortcut text.
		String saveTip = mManager.isFieldWorksCoreTextOnly() ? "Lexicon_Editor_Save_Tip_FieldWorks" //$NON-NLS-1$
				: "Lexicon_Editor_Save_Tip"; //$NON-NLS-1$
		mBtnSave = addToolBarButton(toolBar, getString("Lexicon_Editor_Save"), //$NON-NLS-1$
				getStringFormat(saveTip, getShortcutText(KeyEvent.VK_S)), this::save);
		mBtnUndo = addToolBarButton(toolBar, getString("Lexicon_Editor_Undo"), //$NON-NLS-1$
				getStringFormat("Lexicon_Editor_Undo_Tip", getShortcutText(KeyEvent.VK_Z)), this::undo); //$NON-NLS-1$
		mBtnUndo.setIcon(new UndoIcon(TOOLBAR_ICON_SIZE));
		mBtnRedo = addToolBarButton(toolBar, getString("Lexicon_Editor_Redo"), //$NON-NLS-1$
				getStringFormat("Lexicon_Editor_Redo_Tip", getShortcutText(KeyEvent.VK_Y)), this::redo); //$NON-NLS-1$
		mBtnRedo.setIcon(new RedoIcon(TOOLBAR_ICON_SIZE));
		mBtnDeleteEntry = addToolBarButton(toolBar, getString("Lexicon_Editor_Delete_Entry"), //$NON-NLS-1$
				getString("Lexicon_Editor_Delete_Entry_Tip"), this::deleteEntry); //$NON-NLS-1$
		return toolBar;
	}

	/**
	 * Returns the platform-appropriate display text for a shortcut key (Cmd+X on macOS, Ctrl+X
	 * on Windows/Linux).
	 */
	private static String getShortcutText(int keyCode) {
		// Uses the toolkit's menu shortcut modifier, the same one registerShortcuts binds, so the
		// tooltip text matches the working keystroke.
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		return KeyEvent.getModifiersExText(menuKey) + "+" + KeyEvent.getKeyText(keyCode); //$NON-NLS-1$
	}

	private void onFormTabChanged() {
		// Switching to the preview or XML tab commits form text and refreshes at once rather than
		// waiting for the timer; every switch stores the new tab index.
		if (isPreviewShown() || isLiftXmlShown()) {
			mEntryEditor.commitPending();
			mPreviewTimer.stop();
			refreshPreview();
		}
		mSettings.setPreference(PREF_SELECTED_TAB, mFormTabs.getSelectedIndex());
	}

	private boolean isPreviewShown() {
		return mPreview != null && mFormTabs.getSelectedComponent() == mPreview;
	}

	private boolean isLiftXmlShown() {
		// Compares with the scroll pane, because that is the tab's component, not the viewer
		// inside it.
		return mFormTabs.getSelectedComponent() == mLiftXmlScrollPane;
	}

	private void schedulePreviewRefresh() {
		// Nothing is scheduled while the edit tab is showing, because onFormTabChanged refreshes
		// directly when the user switches.
		if (isPreviewShown() || isLiftXmlShown()) {
			mPreviewTimer.restart();
		}
	}

	private void refreshPreview() {
		if (isPreviewShown()) {
			mPreview.update();
		} else if (isLiftXmlShown()) {
			refreshLiftXml();
		}
	}

	private void refreshLiftXml() {
		String xml = null;
		// Shows the current entry's XML, the exception message if reading it fails, or null when
		// no entry is shown.
		String entryId = mEntryEditor.getEntryId();
		if (entryId != null) {
			try {
				xml = mSession.getEntryXmlForDisplay(entryId);
			} catch (IOException e) {
				xml = e.getMessage();
			}
		}
		mLiftXmlViewer.setXml(xml);
	}

	/**
	 * Writes the preview HTML for the current entry, looking up related entries by reference.
	 *
	 * @return the result for the viewer, or null if there is no current entry or writing fails.
	 */
	private String writePreviewHtml() {
		String result = null;
		String entryId = mEntryEditor.getEntryId();
		if (entryId != null) {
			try {
				// getRelatedEntryXml is passed so the preview manager can fetch entries it finds
				// by reference.
				result = mPreviewManager.writePreviewHtml(mSession.getEntryXml(entryId), this::getRelatedEntryXml);
			} catch (Exception e) {
				// Failures are printed and give null rather than an error dialog.
				e.printStackTrace();
			}
		}
		return result;
	}

	private String getRelatedEntryXml(String ref) {
		String result = null;
		// A reference matching no entry, or an entry whose XML cannot be read, gives null.
		String entryId = mSession.findEntryIdForRef(ref);
		if (entryId != null) {
			try {
				result = mSession.getEntryXml(entryId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static JButton addToolBarButton(JToolBar toolBar, String text, String toolTip, Runnable action) {
		// Every button except the first is preceded by a separator.
		if (toolBar.getComponentCount() > 0) {
			toolBar.addSeparator();
		}
		JButton button = new JButton(text);
		button.setToolTipText(toolTip);
		// Not focusable, so clicking a button does not take keyboard focus from the form.
		button.setFocusable(false);
		button.addActionListener(e -> action.run());
		toolBar.add(button);
		return button;
	}

	/**
	 * Creates the entry list panel with the search and filter controls above the table.
	 */
	private JPanel buildEntryListPanel() {
		// Two rows: the search field and field combo share the first, and the filter combo spans
		// both columns on the second.
		JPanel controls = new JPanel(new GridBagLayout());
		// Line the controls up with the table's left padding.
		controls.setBorder(new EmptyBorder(4, getTablePaddingLeft(), 0, 4));
		// Field combo keeps its preferred width; the search field absorbs the extra space.
		controls.add(mSearchField, constraints(0, 0, 1.0));
		controls.add(mCbxSearchField, constraints(1, 0, 0.0));
		GridBagConstraints filterConstraints = constraints(0, 1, 1.0);
		filterConstraints.gridwidth = 2;
		// The last row has no bottom inset.
		filterConstraints.insets.bottom = 0;
		controls.add(mCbxFilter, filterConstraints);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(controls, BorderLayout.NORTH);
		panel.add(mEntryTable, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Returns the left padding to use for the list controls so they line up with the
	 * entry table (which has its own left padding), falling back to a default.
	 */
	private int getTablePaddingLeft() {
		// When the table's border is compound, the left inset of its outer border is used; for any
		// other border, or none, CONTROLS_LEFT_SPACE (10) applies.
		int result = CONTROLS_LEFT_SPACE;
		Border border = mEntryTable.getBorder();
		if (border instanceof CompoundBorder) {
			result = ((CompoundBorder) border).getOutsideBorder().getBorderInsets(mEntryTable).left;
		}
		return result;
	}

	private static GridBagConstraints constraints(int x, int y, double weightX) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weightX;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Column 0 has no left inset and later columns have 4 pixels, so controls in a row are 4
		// pixels apart; each cell has 2 pixels above and below.
		c.insets = new Insets(2, x == 0 ? 0 : 4, 2, 0);
		return c;
	}

	/**
	 * Registers the editor's keyboard shortcuts on its root pane (Ctrl/Cmd+N: new entry,
	 * Ctrl/Cmd+S: save, Ctrl/Cmd+Z: undo, Ctrl/Cmd+Y and Ctrl/Cmd+Shift+Z: redo,
	 * Ctrl/Cmd+F: search).
	 */
	private void registerShortcuts() {
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuKey), "newEntry", this::newEntry); //$NON-NLS-1$
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuKey), "save", this::save); //$NON-NLS-1$
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuKey), "undo", this::undo); //$NON-NLS-1$
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menuKey), "redo", this::redo); //$NON-NLS-1$
		// Shift with the undo keystroke is bound to the same "redo" name, so both keystrokes run
		// the same action.
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuKey | InputEvent.SHIFT_DOWN_MASK),
				"redo", this::redo); //$NON-NLS-1$
		// Moves keyboard focus to the search text field.
		registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuKey), "find", //$NON-NLS-1$
				mTxtSearch::requestFocusInWindow);
	}

	private void registerShortcut(KeyStroke keyStroke, String name, Runnable action) {
		JRootPane rootPane = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes each shortcut work wherever focus is inside the frame; a
		// repeated name replaces its action, which is harmless for redo because both bindings use
		// the same action.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
		rootPane.getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	private void loadEntries(String selectId) {
		// Reloads every summary and the modified set from the session and clears the form, then
		// reapplies the filter. selectId is selected only if that entry still exists, and if
		// nothing ends up selected, the first entry is.
		mEntryTable.setEntries(mManager.getEntrySummaries(mSession));
		mEntryTable.setModifiedIds(mSession.getModifiedEntryIds());
		mEntryEditor.showEntry(null, null);
		applyFilter();
		if (selectId != null && mSession.getEntry(selectId) != null) {
			mEntryTable.selectEntry(selectId);
		}
		if (mEntryTable.getSelectedEntryId() == null) {
			mEntryTable.selectFirstEntry();
		}
		updateControls();
		schedulePreviewRefresh();
	}

	private void onEntrySelected(String entryId) {
		// Null ids and reselection of the entry already shown are ignored, so the form is neither
		// committed nor rebuilt needlessly.
		if (entryId != null && !entryId.equals(mEntryEditor.getEntryId())) {
			mEntryEditor.commitPending();
			mEntryEditor.showEntry(mSession, entryId);
			updateControls();
			schedulePreviewRefresh();
		}
	}

	private void onEntryChanged(String entryId) {
		// Updates only this entry's row instead of reloading the table, then the modified set that
		// marks rows and feeds the edited filter.
		schedulePreviewRefresh();
		mEntryTable.updateEntry(mManager.getEntrySummary(mSession, entryId));
		mEntryTable.setModifiedIds(mSession.getModifiedEntryIds());
		// The edited filter depends on which entries are modified.
		if (mCbxFilter.getSelectedIndex() == FILTER_EDITED) {
			applyFilter();
		}
		updateControls();
	}

	/**
	 * Applies the current search text and filter settings to the entry list, keeping the
	 * selected entry selected when it remains in view.
	 */
	private void applyFilter() {
		// The search text is trimmed and lower-cased, and matchesSearch lower-cases the entry
		// text, so matching ignores case; for example "  Dog" finds the headword "hotdog".
		String search = mTxtSearch.getText().trim().toLowerCase();
		int searchField = mCbxSearchField.getSelectedIndex();
		int filter = mCbxFilter.getSelectedIndex();
		String selectedId = mEntryTable.getSelectedEntryId();
		// With no table selection, the form's entry is the one to keep selected.
		if (selectedId == null) {
			selectedId = mEntryEditor.getEntryId();
		}
		Predicate<LiftEntrySummary> predicate = null;
		// No search text with the all filter gives a null predicate, so every entry is shown.
		if (!search.isEmpty() || filter != FILTER_ALL) {
			// The modified set is read once and captured by the predicate.
			Set<String> modifiedIds = mSession.getModifiedEntryIds();
			predicate = summary -> matchesFilter(summary, filter, modifiedIds)
					&& matchesSearch(summary, search, searchField);
		}
		mEntryTable.setFilter(predicate);
		if (selectedId != null) {
			mEntryTable.selectEntry(selectedId);
		}
		updateStatus();
	}

	/**
	 * The edited filter keeps entries in the session's modified set, the missing-gloss filter
	 * keeps entries whose summary gloss is blank, and any other index keeps every entry.
	 */
	private static boolean matchesFilter(LiftEntrySummary summary, int filter, Set<String> modifiedIds) {
		boolean result;
		switch (filter) {
		case FILTER_EDITED:
			result = modifiedIds.contains(summary.getId());
			break;
		case FILTER_MISSING_GLOSS:
			result = StringUtils.isBlank(summary.getGloss());
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

	private boolean matchesSearch(LiftEntrySummary summary, String search, int searchField) {
		boolean result = true;
		// Empty search text matches everything.
		if (!search.isEmpty()) {
			String text;
			switch (searchField) {
			case SEARCH_HEADWORD:
				text = summary.getHeadword();
				break;
			case SEARCH_GLOSS:
				text = summary.getGloss();
				break;
			default:
				// The any choice searches getAllText of the full session entry, not just the
				// summary's headword and gloss.
				text = mSession.getEntry(summary.getId()).getAllText();
				break;
			}
			result = text.toLowerCase().contains(search);
		}
		return result;
	}

	private void undo() {
		// Commits pending text into the session before its history moves; the session returns the
		// location it restored, or null when nothing changed.
		mEntryEditor.commitPending();
		showHistoryChange(mSession.undo());
	}

	private void redo() {
		mEntryEditor.commitPending();
		showHistoryChange(mSession.redo());
	}

	/**
	 * Updates the display after an undo or redo.
	 *
	 * @param path location that was restored.
	 */
	private void showHistoryChange(LiftTextPath path) {
		// A null path means nothing changed. If the entry no longer exists, the table reloads; if
		// it exists but is filtered out, search and filter are cleared so it shows; otherwise it
		// is refreshed, selected, rebuilt and focused in place.
		if (path != null) {
			String entryId = path.getEntryId();
			if (mSession.getEntry(entryId) == null) {
				// The entry no longer exists.
				loadEntries(null);
			} else if (!mEntryTable.isEntryShown(entryId)) {
				// The entry is not in view, so bring it back.
				showAddedEntry(entryId, path);
			} else {
				onEntryChanged(entryId);
				mEntryTable.selectEntry(entryId);
				mEntryEditor.showEntry(mSession, entryId);
				mEntryEditor.focusPath(path);
			}
		}
	}

	private void newEntry() {
		mEntryEditor.commitPending();
		String lang = mManager.getHeadwordLanguage();
		// The prompt field uses the headword writing system's font and text direction.
		JTextField txtLexemeForm = new JTextField(24);
		txtLexemeForm.setFont(mFonts.getFont(lang));
		txtLexemeForm.setComponentOrientation(mFonts.getOrientation(lang));
		// Requests focus once the field is placed in the dialog, so typing goes straight into it.
		txtLexemeForm.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent e) {
				txtLexemeForm.requestFocusInWindow();
			}

			@Override
			public void ancestorRemoved(AncestorEvent e) {
			}

			@Override
			public void ancestorMoved(AncestorEvent e) {
			}
		});
		Object[] message = { getString("Lexicon_Editor_New_Entry_Prompt"), txtLexemeForm }; //$NON-NLS-1$
		int answer = JOptionPane.showConfirmDialog(this, message, getString("Lexicon_Editor_New_Entry"), //$NON-NLS-1$
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		String lexemeForm = txtLexemeForm.getText().trim();
		// Cancel, closing the dialog or blank text adds nothing.
		if (answer == JOptionPane.OK_OPTION && StringUtils.isNotBlank(lexemeForm)) {
			String entryId = mSession.addEntry(lang, lexemeForm);
			// The new entry is shown with search and filter cleared, and focus goes to the part of
			// speech of its first sense (index 0).
			showAddedEntry(entryId, null);
			mEntryEditor.focusPartOfSpeech(entryId, 0);
		}
	}

	/**
	 * Clears the search and filters (so the new or restored entry is visible) and
	 * shows the entry.
	 *
	 * @param entryId   entry to show and select.
	 * @param focusPath location to focus, or null.
	 */
	private void showAddedEntry(String entryId, LiftTextPath focusPath) {
		// Clearing the text restarts the filter timer, so the timer is stopped right after;
		// loadEntries applies the filter anyway.
		mTxtSearch.setText(""); //$NON-NLS-1$
		mFilterTimer.stop();
		mCbxFilter.setSelectedIndex(FILTER_ALL);
		loadEntries(entryId);
		if (focusPath != null) {
			mEntryEditor.focusPath(focusPath);
		}
	}

	/**
	 * Waits, showing a progress dialog, while app files are being written for the lexicon.
	 */
	private void waitForBuildToFinish() {
		Lexicon lexicon = mManager.getLexicon();
		// Returns at once when no build is running. Otherwise a background task checks every
		// BUILD_WAIT_INTERVAL_MS (250 ms) until the build ends or the thread is interrupted.
		if (AppWriter.isWritingFilesForApp(lexicon)) {
			AppWriterProgressDialog dialog = new AppWriterProgressDialog(this,
					mSettings.getProgramName(), mSettings);
			dialog.setIndeterminateProgress(getString("Lexicon_Editor_Waiting_For_Build"), //$NON-NLS-1$
					lexicon.getAppName());
			dialog.runInBackground(() -> {
				while (AppWriter.isWritingFilesForApp(lexicon)) {
					try {
						Thread.sleep(BUILD_WAIT_INTERVAL_MS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and stops waiting.
						Thread.currentThread().interrupt();
						break;
					}
				}
				return Boolean.TRUE;
			});
		}
	}

	/**
	 * Saves the edits.
	 *
	 * @return true if saved.
	 */
	private boolean save() {
		mEntryEditor.commitPending();
		// A session with no changes counts as saved and nothing is written.
		boolean saved = !mSession.isDirty();
		if (!saved) {
			waitForBuildToFinish();
			try {
				LiftSaveResult result = saveSession(false);
				// If the file changed on disk since it was read, the user may overwrite it; a No
				// leaves the result CHANGED_ON_DISK, so save reports false.
				if (result == LiftSaveResult.CHANGED_ON_DISK && confirm(getString("Lexicon_Editor_File_Changed"))) {
					result = saveSession(true);
				}
				// Any result other than SAVED counts as not saved.
				saved = (result == LiftSaveResult.SAVED);
			} catch (IOException e) {
				showError(e);
			}
			if (saved) {
				if (mListener != null) {
					mListener.onLexiconSaved(mManager.getLexicon());
				}
				// A save changes the modified set, so the row marks, the edited filter, the
				// buttons and the title are refreshed.
				mEntryTable.setModifiedIds(mSession.getModifiedEntryIds());
				applyFilter();
				updateControls();
				// In core-text-only mode the status line reports the saved copy until the next
				// updateStatus replaces it.
				if (mManager.isFieldWorksCoreTextOnly()) {
					mLblStatus.setText(getString("Lexicon_Editor_FieldWorks_Copy_Saved"));
				}
			}
		}
		return saved;
	}

	private LiftSaveResult saveSession(boolean overwriteIfChangedOnDisk) throws IOException {
		LiftSaveResult result;
		// In core-text-only mode the save runs under a progress dialog, and failures other than
		// IOException are wrapped so callers handle one type.
		if (mManager.isFieldWorksCoreTextOnly()) {
			try {
				result = TaskProgressDialog.run(this, getString("Lexicon_Editor_Save"), //$NON-NLS-1$
						getString("FieldWorks_Save_Progress"), //$NON-NLS-1$
						progress -> mManager.save(mSession, overwriteIfChangedOnDisk));
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			result = mManager.save(mSession, overwriteIfChangedOnDisk);
		}
		return result;
	}

	private boolean exportLift(boolean forFieldWorks) {
		mEntryEditor.commitPending();
		boolean proceed = true;
		if (mSession.isDirty()) {
			int answer = JOptionPane.showConfirmDialog(this, getString("Lexicon_Editor_Save_Before_Export"), //$NON-NLS-1$
					mSettings.getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes exports only if the save succeeds, No exports the last saved file without
			// saving, and Cancel or closing stops.
			proceed = (answer == JOptionPane.YES_OPTION && save()) || (answer == JOptionPane.NO_OPTION);
		}
		return proceed && exportSavedLift(this, mManager, mSettings, forFieldWorks);
	}

	private void exportFieldWorksTestBackup() {
		mEntryEditor.commitPending();
		if (mSession.isDirty()) {
			int answer = JOptionPane.showConfirmDialog(this, getString("Lexicon_Editor_Save_Before_Export"), //$NON-NLS-1$
					mSettings.getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel, closing, or a Yes whose save fails stops the export; No goes on without
			// saving.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION
					|| (answer == JOptionPane.YES_OPTION && !save())) {
				return;
			}
		}
		exportFieldWorksTestBackup(this, mManager, mSettings);
	}

	private static void exportFieldWorksTestBackup(Window owner, LexiconEditManager manager, Settings settings) {
		// Nothing is done unless the user confirms with Yes.
		if (JOptionPane.showConfirmDialog(owner, getString("Lexicon_Editor_FieldWorks_Test_Backup_Confirm"), //$NON-NLS-1$
				settings.getProgramName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		File sourceFile = new File(manager.getLexicon().getLexiconSourcePath());
		File projectFolder = sourceFile.getParentFile();
		// Starts in the folder above the one holding the lexicon's source path, when there is one.
		File startFolder = projectFolder != null ? projectFolder.getParentFile() : null;
		JFileChooser chooser = new JFileChooser(startFolder);
		chooser.setDialogTitle(getString("Lexicon_Editor_FieldWorks_Test_Backup_Title")); //$NON-NLS-1$
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter(getString("Lexicon_Editor_FieldWorks_Backup_Files") //$NON-NLS-1$
				+ " (*.fwbackup)", "fwbackup")); //$NON-NLS-1$ //$NON-NLS-2$
		// The suggested file lies in the start folder, or in the current directory when there is
		// none.
		chooser.setSelectedFile(new File(startFolder != null ? startFolder : new File("."), //$NON-NLS-1$
				manager.getDefaultFieldWorksTestBackupFilename()));
		if (chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
			File destination = chooser.getSelectedFile();
			String lowerCaseName = destination.getName().toLowerCase();
			// Normalizes the name to end in .fwbackup: "x.fwbackup.zip" becomes "x.fwbackup", and
			// "x" becomes "x.fwbackup".
			if (lowerCaseName.endsWith(".fwbackup.zip")) { //$NON-NLS-1$
				destination = new File(destination.getPath().substring(0,
						destination.getPath().length() - ".zip".length())); //$NON-NLS-1$
			} else if (!lowerCaseName.endsWith(".fwbackup")) { //$NON-NLS-1$
				destination = new File(destination.getPath() + ".fwbackup"); //$NON-NLS-1$
			}
			// This can replace the name entirely, so the replace prompt uses the final name.
			destination = ensureFieldWorksBackupFilename(destination, manager);
			if (destination.exists() && !confirm(owner, settings,
					getStringFormat("Lexicon_Export_Lift_Replace", destination.getName()))) {
				return;
			}
			try {
				// An effectively final copy for the lambda, since destination is reassigned above.
				File backup = destination;
				TaskProgressDialog.run(owner, getString("Lexicon_Editor_FieldWorks_Test_Backup_Title"), //$NON-NLS-1$
						getString("FieldWorks_Backup_Progress"), progress -> {
							manager.exportFieldWorksTestBackup(backup);
							return backup;
						});
				showFieldWorksBackupExportComplete(owner, settings, destination);
			} catch (IOException e) {
				showFieldWorksBackupError(owner, settings, e);
			} catch (Exception e) {
				showFieldWorksBackupError(owner, settings, new IOException(e.getMessage(), e));
			}
		}
	}

	private static File ensureFieldWorksBackupFilename(File destination, LexiconEditManager manager) {
		// Keeps names of the form "<project> yyyy-MM-dd HHmm[ comment].fwbackup", matched ignoring
		// case. Other names are rebuilt: the project prefix and leading spaces or dashes are
		// stripped to leave a comment, and the current time is inserted. For project "Lex", "Lex -
		// test.fwbackup" becomes "Lex <time> test.fwbackup".
		String filename = destination.getName();
		String projectName = new File(manager.getLexicon().getLexiconSourcePath()).getName();
		// Drops the project file's extension; a name without a dot is used whole.
		int extension = projectName.lastIndexOf('.');
		if (extension >= 0) {
			projectName = projectName.substring(0, extension);
		}
		// Pattern.quote keeps characters in the project name from acting as regex syntax.
		boolean hasFieldWorksName = filename.matches("(?i)^" + Pattern.quote(projectName) //$NON-NLS-1$
				+ " \\d{4}-\\d{2}-\\d{2} \\d{4}( .+)?\\.fwbackup$"); //$NON-NLS-1$
		if (!hasFieldWorksName) {
			String comment = filename.toLowerCase().endsWith(".fwbackup.zip") //$NON-NLS-1$
					? filename.substring(0, filename.length() - ".fwbackup.zip".length()) //$NON-NLS-1$
					: filename.substring(0, filename.length() - ".fwbackup".length()); //$NON-NLS-1$
			if (comment.startsWith(projectName)) {
				comment = comment.substring(projectName.length());
			}
			comment = comment.replaceFirst("^[\\s-]+", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// When nothing is left after stripping, a fixed default comment is used.
			if (comment.isEmpty()) {
				comment = "DAB edits"; //$NON-NLS-1$
			}
			// Local time to the minute, in the same layout that the pattern above accepts.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HHmm").format(new Date()); //$NON-NLS-1$
			filename = projectName + " " + timestamp + " " + comment + ".fwbackup"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The rebuilt name stays in the folder the user chose.
		return new File(destination.getParentFile(), filename);
	}

	private static void showFieldWorksBackupExportComplete(Window owner, Settings settings, File destination) {
		JOptionPane.showMessageDialog(owner,
				getStringFormat("Lexicon_Editor_FieldWorks_Test_Backup_Done", destination.getPath()), //$NON-NLS-1$
				settings.getProgramName(), JOptionPane.INFORMATION_MESSAGE);
	}

	private static void showFieldWorksBackupError(Window owner, Settings settings, IOException e) {
		JOptionPane.showMessageDialog(owner,
				getStringFormat("Lexicon_Editor_FieldWorks_Test_Backup_Error", e.getMessage()), //$NON-NLS-1$
				settings.getProgramName(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Exports the saved LIFT of the manager's lexicon to a user-chosen file.
	 *
	 * @param owner    window to place dialogs over (may be null).
	 * @param manager  manager of the lexicon to export.
	 * @param settings settings for folders and the program name.
	 * @return true if the file was written.
	 */
	private static boolean exportSavedLift(Window owner, LexiconEditManager manager, Settings settings, boolean forFieldWorks) {
		boolean exported = false;
		// Starts in the source file's folder, else in the default lexicon folder, else in the
		// chooser's default.
		File startDir = getExportStartDir(manager.getLexicon(), settings);
		JFileChooser chooser = new JFileChooser(startDir);
		chooser.setDialogTitle(
				getString(forFieldWorks ? "Lexicon_Export_Lift_For_FieldWorks_Title" : "Lexicon_Export_Lift_Title")); //$NON-NLS-1$
		chooser.setFileFilter(new FileNameExtensionFilter(
				getString("LIFT_Files") + " (*." + LIFT_EXTENSION + ")", LIFT_EXTENSION)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		chooser.setSelectedFile(new File(startDir, manager.getDefaultExportFilename()));
		if (chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
			File dest = chooser.getSelectedFile();
			// Appends .lift when the name lacks it in any letter case; for example "words" becomes
			// "words.lift", while "Words.LIFT" is kept.
			if (!dest.getName().toLowerCase().endsWith("." + LIFT_EXTENSION)) { //$NON-NLS-1$
				dest = new File(dest.getPath() + "." + LIFT_EXTENSION); //$NON-NLS-1$
			}
			// An existing file is overwritten only after a Yes.
			if (!dest.exists() || confirm(owner, settings,
					getStringFormat("Lexicon_Export_Lift_Replace", dest.getName()))) { //$NON-NLS-1$
				try {
					manager.exportLift(dest);
					exported = true;
					if (forFieldWorks) {
						showFieldWorksLiftExportComplete(owner, settings, dest);
					} else {
						JOptionPane.showMessageDialog(owner,
								getStringFormat("Lexicon_Export_Lift_Done", dest.getPath()), //$NON-NLS-1$
								settings.getProgramName(), JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (IOException e) {
					showError(owner, settings, e);
				}
			}
		}
		return exported;
	}

	private static void showFieldWorksLiftExportComplete(Window owner, Settings settings, File destination) {
		String filePath = destination.getPath();
		// The path is put in square brackets inside the message, and newlines become HTML line
		// breaks for LinkLabel; a clicked link's folder is opened.
		String message = getStringFormat("Lexicon_Export_Lift_For_FieldWorks_Done", //$NON-NLS-1$
				"[" + filePath + "]").replace("\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
		LinkLabel messageLabel = new LinkLabel(message);
		messageLabel.setListener(link -> FileUtils.viewFolder(FileUtils.filePath(link)));
		JOptionPane.showMessageDialog(owner, messageLabel, settings.getProgramName(),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private static File getExportStartDir(Lexicon lexicon, Settings settings) {
		String dir = lexicon.hasLexiconSourcePath() ? FileUtils.filePath(lexicon.getLexiconSourcePath()) : ""; //$NON-NLS-1$
		if (!FileUtils.directoryExists(dir)) {
			dir = settings.getDefaultFolder("lexicon"); //$NON-NLS-1$
		}
		// Null makes the chooser start in its own default folder.
		return FileUtils.directoryExists(dir) ? new File(dir) : null;
	}

	/**
	 * Closes the editor if there are no unsaved edits or the user says so.
	 *
	 * @return true if closed.
	 */
	private boolean close() {
		// Commits pending text so it counts in the unsaved check.
		mEntryEditor.commitPending();
		boolean canClose = true;
		if (mSession.isDirty()) {
			toFront();
			int answer = JOptionPane.showConfirmDialog(this, getString("Lexicon_Editor_Unsaved_Query"), //$NON-NLS-1$
					mSettings.getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes closes only if the save succeeds, No discards the edits, and Cancel or closing
			// keeps the window open.
			canClose = (answer == JOptionPane.YES_OPTION && save()) || (answer == JOptionPane.NO_OPTION);
		}
		if (canClose) {
			// Saves bounds and divider, stops both timers so neither fires on a disposed frame,
			// and unregisters the frame before disposing it.
			saveBounds();
			mFilterTimer.stop();
			mPreviewTimer.stop();
			OPEN_EDITORS.remove(mManager.getLexicon());
			dispose();
		}
		return canClose;
	}

	@Override
	public void onTextTyped() {
		// Marks the window dirty on the first keystroke, before anything is committed; once Save
		// is enabled, later keystrokes do nothing here.
		if (!mBtnSave.isEnabled() && mEntryEditor.hasPendingText()) {
			mBtnSave.setEnabled(true);
			setTitle("*" + getEditorTitle());
		}
	}

	private void updateControls() {
		// Uncommitted form text counts as dirty as well as session changes, so Save and the
		// title's asterisk appear while typing.
		boolean dirty = mSession.isDirty() || (mEntryEditor != null && mEntryEditor.hasPendingText());
		mBtnDeleteEntry.setEnabled(mEntryEditor.getEntryId() != null);
		mBtnUndo.setEnabled(mSession.canUndo());
		mBtnRedo.setEnabled(mSession.canRedo());
		mBtnSave.setEnabled(dirty);
		String title = getEditorTitle();
		setTitle(dirty ? "*" + title : title); //$NON-NLS-1$
		updateStatus();
	}

	private String getEditorTitle() {
		// Core-text-only mode shows the project name; otherwise the title shows the LIFT file
		// name.
		return mManager.isFieldWorksCoreTextOnly() ? getStringFormat("Lexicon_Editor_Title_FieldWorks", //$NON-NLS-1$
				mManager.getFieldWorksProjectName())
				: getStringFormat("Lexicon_Editor_Title", mManager.getLiftFile().getName()); //$NON-NLS-1$
	}

	private void updateStatus() {
		// Reads as visible count of total count; an unsaved count is added when any entry is
		// modified (with a singular message for exactly one) and a note when the source is a
		// backup. Parts are joined by a middle dot between double spaces.
		String status = getStringFormat("Lexicon_Editor_Status", //$NON-NLS-1$
				LexiconEditManager.formatCount(mEntryTable.getVisibleCount()),
				LexiconEditManager.formatCount(mSession.getEntryCount()));
		int modifiedCount = mSession.getModifiedEntryIds().size();
		if (modifiedCount > 0) {
			String unsaved = (modifiedCount == 1)
					? getString("Lexicon_Editor_Status_Unsaved_One") //$NON-NLS-1$
					: getStringFormat("Lexicon_Editor_Status_Unsaved", //$NON-NLS-1$
							LexiconEditManager.formatCount(modifiedCount));
			status = status + "  \u00b7  " + unsaved; //$NON-NLS-1$
		}
		if (mManager.isFieldWorksBackupSource()) {
			status = status + "  \u00b7  " + getString("Lexicon_Editor_FieldWorks_Backup_Lift_Only"); //$NON-NLS-1$
		}
		mLblStatus.setText(status);
	}

	private void restoreBounds(Window owner) {
		Rectangle bounds = parseBounds(mSettings.getPreference(PREF_BOUNDS, "")); //$NON-NLS-1$
		// Saved bounds are used only when they parse and pass isOnScreen; otherwise a default size
		// of 560 by 380 dialog units, converted to pixels, is placed relative to the owner, or
		// centered on screen when the owner is null.
		if (bounds != null && isOnScreen(bounds)) {
			setBounds(bounds);
		} else {
			DefaultUnitConverter uc = DefaultUnitConverter.getInstance();
			setSize(uc.dialogUnitXAsPixel(560, this), uc.dialogUnitYAsPixel(380, this));
			setLocationRelativeTo(owner);
		}
	}

	private void saveBounds() {
		Rectangle b = getBounds();
		// Written as, for example, "100,50,900,600", which parseBounds reads back.
		mSettings.setPreference(PREF_BOUNDS, b.x + "," + b.y + "," + b.width + "," + b.height); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mSettings.setPreference(PREF_DIVIDER, mSplitPane.getDividerLocation());
	}

	private static Rectangle parseBounds(String text) {
		Rectangle result = null;
		java.util.List<String> parts = StringUtils.split(text, ',', true);
		// Anything other than four integer parts, such as "100,50,900" or a non-number, gives null
		// and the default size.
		if (parts.size() == 4) {
			try {
				result = new Rectangle(Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1)),
						Integer.parseInt(parts.get(2)), Integer.parseInt(parts.get(3)));
			} catch (NumberFormatException e) {
				result = null;
			}
		}
		return result;
	}

	private static boolean isOnScreen(Rectangle bounds) {
		boolean result = false;
		// Rejects sizes of 200 by 150 or less, then needs overlap with at least one screen; for
		// example, bounds saved on a screen that is no longer attached overlap none, so the
		// default size is used.
		if (bounds.width > 200 && bounds.height > 150) {
			for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				if (device.getDefaultConfiguration().getBounds().intersects(bounds)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean confirm(String message) {
		return confirm(this, mSettings, message);
	}

	private static boolean confirm(Window owner, Settings settings, String message) {
		int answer = JOptionPane.showConfirmDialog(owner, message, settings.getProgramName(),
				JOptionPane.YES_NO_OPTION);
		// Only Yes counts; No and closing the dialog both give false.
		return answer == JOptionPane.YES_OPTION;
	}

	private void showError(IOException e) {
		// Core-text-only mode shows its own error message; otherwise the shared error dialog is
		// used.
		if (mManager.isFieldWorksCoreTextOnly()) {
			JOptionPane.showMessageDialog(this, getStringFormat("Lexicon_Editor_Error_FieldWorks", e.getMessage()), //$NON-NLS-1$
					mSettings.getProgramName(), JOptionPane.ERROR_MESSAGE);
		} else {
			showError(this, mSettings, e);
		}
	}

	private static void showError(Window owner, Settings settings, IOException e) {
		JOptionPane.showMessageDialog(owner, getStringFormat("Lexicon_Editor_Error", e.getMessage()), //$NON-NLS-1$
				settings.getProgramName(), JOptionPane.ERROR_MESSAGE);
	}

	private static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	private static String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}
}
