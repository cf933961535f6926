/*
 * Edits one audio entry of a reader book. The constructor sizes the dialog in dialog units, builds
 * a form whose fields depend on whether the book is a story book and on its audio mode, and adds
 * the OK/Cancel row from the base class. Browse buttons open file choosers that fill the text
 * fields and remember the last folder in the settings. On confirm, the entered book, chapter and
 * file names are compared with values captured from the table item, and only changes are written
 * back into the book, its chapters and the item. New files are copied or linked according to the
 * include mode in the settings.
 */
package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.TextFieldFilter;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.BookCodeComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;

/**
 * cbxBook, txtChapter and txtTimingFile stay null when the form leaves them out. confirm() checks
 * the chapter and timing fields for null and only reads cbxBook when mIsBookEditable is set.
 */
public class AudioDialog extends BaseDialog {
	private final AudioTableItem mAudioTableItem;
	private final AppLibrary mLibrary;
	private BookCodeComboBox cbxBook;
	/**
	 * Starts as the item's book and is replaced in confirm() when a different book is chosen in
	 * the combo box, or through setBook.
	 */
	private Book mBook;
	private final BookCollection mBookCollection;
	private final boolean mIsBookEditable;
	private JTextField txtAudioFile;
	private JTextField txtTimingFile;
	private JTextField txtChapter;
	private JLabel mLabel;

	public AudioDialog(Window window, Settings settings, String title, AudioTableItem item, AppLibrary library, BookCollection bc, boolean isBookEditable) {
		super(window, title);
		setSettings(settings);
		mAudioTableItem = item;
		mLibrary = library;
		mBook = item.getBook();
		mBookCollection = bc;
		mIsBookEditable = isBookEditable;
		
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is 400 dialog units wide and 185 + 50 = 235 high, converted to pixels for this
		// dialog's font.
		int usedWidth = unitConverter.dialogUnitXAsPixel(400, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(185, this);
		usedHeight += unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		
		setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		addFormPanel(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}

	private void addFormPanel(JPanel mainPanel) {
		// Create the form panel
		JPanel formPanel = new JPanel();
		// The layout has seven columns and fourteen rows, and constraints read "column, row,
		// width, height". For example, "2, 9, 3, 1" spans the 50, 50 and growing 100 dlu columns
		// on row 9, which leaves column 6 free for the Browse button.
		formPanel.setLayout(new FormLayout(
				"12dlu, 50dlu, 50dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
				"12dlu, 15dlu, 4dlu, 15dlu, 12dlu, 12dlu, 12dlu, 1dlu, 15dlu, 10dlu, 12dlu, 12dlu, 1dlu, 15dlu"));
		
		// Book
		JLabel lblBook = buildLabel(getString("Book"));
		formPanel.add(lblBook, "2, 2, 4, 1");

		// An editable book gets a combo box of the first collection's books, preselected to the
		// current book; otherwise the book id is shown as a bold label.
		if (mIsBookEditable) {
			cbxBook = new BookCodeComboBox();
			cbxBook.addBooks(mLibrary.getFirstBookCollection());
			cbxBook.setSelectedItem(mBook.getBookId());
			formPanel.add(cbxBook, "3, 2, 1, 1");
		} else {
			lblBook = buildBoldLabel(mBook.getBookId());
			formPanel.add(lblBook, "3, 2, 1, 1");
		}

		// Chapter or Page

		String label;
		if (mBook.isStoryBook())
			label = mBook.isSingleAudioFileStoryBook() ? getString("Pages") : getString("Page");
		else
			label = getString("Chapter");
		
		JLabel lblChapter = buildLabel(label);
		formPanel.add(lblChapter, "2, 4, 4, 1");
		
		// Only non-story books and story books with one file per page get an editable number.
		// Other story-book modes show a fixed label: "All" for a single file, otherwise the page
		// number.
		boolean isChapterEditable = !mBook.isStoryBook() || mBook.getStoryBookAudioMode() == StoryBookAudioMode.FILE_PER_PAGE;
		if (isChapterEditable)
		{
			txtChapter = new JTextField();
			formPanel.add(txtChapter, "3, 4, 1, 1");

			// Restricts entry to digits, so Integer.parseInt in confirm() only ever sees a digit
			// string or an empty field.
			TextFieldFilter jtff = new TextFieldFilter("0123456789", 3);
			txtChapter.setDocument(jtff);
			
			txtChapter.setText(Integer.toString(mAudioTableItem.getAudioInfo().getChapterNumber()));
		}
		else
		{
			String pageNumber = (mBook.getStoryBookAudioMode() == StoryBookAudioMode.SINGLE_FILE) ? "All" :
				Integer.toString(mAudioTableItem.getAudioInfo().getPageNumber());
			lblChapter = buildLabel(pageNumber);
			formPanel.add(lblChapter, "3, 4, 1, 1");
		}
		
		// Audio filename
		
		JLabel lblAudio = buildBoldLabel(getString("Audio_File"));
		formPanel.add(lblAudio, "2, 6, 4, 1");
		
		// The hint text follows the story-book audio mode; any mode not listed leaves it empty.
		String text = "";
		if (mBook.isStoryBook()) {
			switch (mBook.getStoryBookAudioMode()) {
			case FILE_PER_PAGE:
				text = getString("Audio_Filename_For_Page_Info");
				break;
			case FILE_PER_PHRASE:
				text = getString("Audio_Filename_For_Phrase_Info");
				break;
			case SINGLE_FILE:
				text = getString("Audio_Filename_For_Book_Info");
				break;
			default:
				break;
			}
		} else {
			text = getString("Audio_Filename_For_Chapter_Info");
		}
		JLabel lblAudioInfo = buildLabel(text);
		formPanel.add(lblAudioInfo, "2, 7, 4, 1");

		txtAudioFile = new JTextField();
		formPanel.add(txtAudioFile, "2, 9, 3, 1");
		txtAudioFile.setText(mAudioTableItem.getFileInfo().getFilename());
		
		JButton btnAudioBrowse = new JButton();
		btnAudioBrowse.setText(getString("Button_Browse"));
		btnAudioBrowse.addActionListener(e -> selectAudioFile() );
		formPanel.add(btnAudioBrowse, "6, 9, 1, 1");
		
		// Timing filename
		
		if (!mAudioTableItem.getAudioInfo().hasAudioFiles()) {
			JLabel lblTiming = buildBoldLabel(getString("Timing_File"));
			formPanel.add(lblTiming, "2, 11, 4, 1");
			
			JLabel lblTimingInfo = buildLabel(getString("Audio_Timing_Filename_Info"));
			formPanel.add(lblTimingInfo, "2, 12, 5, 1");

			txtTimingFile = new JTextField();
			formPanel.add(txtTimingFile, "2, 14, 3, 1");
			txtTimingFile.setColumns(1);
			txtTimingFile.setText(mAudioTableItem.getAudioInfo().getTimingFilename());
			
			JButton btnTimingBrowse = new JButton();
			btnTimingBrowse.setText(getString("Button_Browse"));
			btnTimingBrowse.addActionListener(e -> selectTimingFile() );
			formPanel.add(btnTimingBrowse, "6, 14, 1, 1");
		}

		// Puts the caret in the chapter field each time the dialog is activated, when that field
		// exists.
		addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowActivated(WindowEvent e) {
		        super.windowActivated(e);
		        if (txtChapter != null)
		        	txtChapter.requestFocusInWindow();
		    }
		});

		mainPanel.add(formPanel, BorderLayout.CENTER);
	}
	
	private void selectAudioFile() {
		JFileChooser fileChooser = new JFileChooser();
		// Opens in the remembered "audio" folder, or "" when that folder does not exist. On
		// approval the chooser's current directory is saved back under the same key.
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		fileChooser.setCurrentDirectory(new File(startDir));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Audio Files (*.mp3, *.3gp, *.webm)", "mp3", "3gp", "webm");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setDialogTitle(getString("Audio_Select_Audio_File"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
			txtAudioFile.setText(fileChooser.getSelectedFile().getPath());
		}
	}

	private void selectTimingFile() {
		JFileChooser fileChooser = new JFileChooser();
		// Prefers the "audio-timing" folder, then falls back to the "audio" folder, then to "".
		// Saving under "audio-timing" makes the next timing pick open where this one ended.
		String startDir = getSettings().getDefaultFolder("audio-timing");
		if (StringUtils.isBlank(startDir) || !FileUtils.directoryExists(startDir)) {
			startDir = getSettings().getDefaultFolder("audio");
		}
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		fileChooser.setCurrentDirectory(new File(startDir));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Audio Timing Files (*.txt)", "txt");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setDialogTitle(getString("Audio_Select_Timing_File"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("audio-timing", fileChooser.getCurrentDirectory().getPath());
			txtTimingFile.setText(fileChooser.getSelectedFile().getPath());
		}
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		
		AudioInfo info = mAudioTableItem.getAudioInfo();
		// Previous values are captured before anything is edited so changes can be detected. The
		// file names are resolved to full paths against the library data folder, so they compare
		// like for like with the chosen paths.
		int prevChapterNumber = info.getChapterNumber();
		String prevAudioFilename = CommonReaderFileManager.getFullAudioFilename(mAudioTableItem.getFileInfo(), mLibrary.getDataDir());
		String prevTimingFilename = CommonReaderFileManager.getFullTimingFilename(info, mLibrary.getDataDir());
		
		// An empty chapter field keeps the previous chapter number, since the filter allows only
		// digits but does not require any.
		String chapterText = txtChapter != null ? txtChapter.getText().trim() : "";
		// Without a chapter field the number is 1. Otherwise a blank field keeps the previous
		// number (blank with previous 5 gives 5), and "007" gives 7.
		int chapterNumber = txtChapter == null ? 1 : (chapterText.isEmpty() ? prevChapterNumber : Integer.parseInt(chapterText));
		String audioFilename = txtAudioFile.getText().trim();
		String timingFilename = txtTimingFile != null ? txtTimingFile.getText().trim() : "";

		// When another book is picked, the entry is removed from the old book, and a new entry for
		// chapterNumber is created in the new book with the entered file names. If getBook returns
		// null, nothing is added.
		if (mIsBookEditable) {
			String bookId = (String)cbxBook.getSelectedItem();
			if (!mBook.getBookId().equals(bookId)) {
				mBook.removeAudio(info);
				mBook = mBookCollection.getBook(bookId);
				if (mBook != null) {
					info = mBook.addAudio(chapterNumber);
					info.getAudioFile().setFilename(audioFilename);
					info.setTimingFilename(timingFilename);
				}
			}
		}

		// On a chapter change (say 3 to 4), the entry is renumbered, chapter 3 drops its audio
		// link and chapter 4 takes the entry. Chapters the book lacks are skipped.
		if (chapterNumber != prevChapterNumber) {
			info.setChapterNumber(chapterNumber);
			Chapter prevChapter = mBook.getChapter(prevChapterNumber);
			if (prevChapter != null)
				prevChapter.removeAudioInfo();
			Chapter chapter = mBook.getChapter(chapterNumber);
			if (chapter != null)
				chapter.setAudioInfo(info);
		}

		// The comparison ignores case, so a name differing only in letter case counts as
		// unchanged. A blank name clears the stored file. Otherwise only a name with a directory
		// part that exists on disk is stored, after copyOrLinkAudioFile. A bare name or a missing
		// file leaves the stored name untouched.
		if (!audioFilename.equalsIgnoreCase(prevAudioFilename)) {
			if (!FileUtils.fileExists(prevAudioFilename)) {
				CommonReaderFileManager.markFileForDeletion(prevAudioFilename);
			}
			if (StringUtils.isBlank(audioFilename)) {
				mAudioTableItem.getFileInfo().setFilename("");
			} else {
				String path = FileUtils.filePath(audioFilename);
				if (StringUtils.isNotBlank(path) && FileUtils.fileExists(audioFilename)) {
					String destFilename = copyOrLinkAudioFile(audioFilename);
					mAudioTableItem.getFileInfo().setFilename(destFilename);
				}
			}
		}
		
		// Timing files follow the same rules as audio files, but the result is stored on the
		// AudioInfo rather than on the item's file info.
		if (!timingFilename.equalsIgnoreCase(prevTimingFilename)) {
			if (!FileUtils.fileExists(prevTimingFilename)) {
				CommonReaderFileManager.markFileForDeletion(prevTimingFilename);
			}
			if (StringUtils.isBlank(timingFilename)) {
				info.setTimingFilename("");
			} else {
				String path = FileUtils.filePath(timingFilename);
				if (StringUtils.isNotBlank(path) && FileUtils.fileExists(timingFilename)) {
					String destFilename = copyOrLinkAudioFile(timingFilename);
					info.setTimingFilename(destFilename);
				}
			}
		}

		setVisible(false);
	}

	/**
	 * In copy mode the file goes into the data folder's "audio" subfolder when FileManager sees an
	 * audio file, and into "timings" otherwise. The returned name is whatever the copy returns.
	 * Link mode, and any other mode, returns the given path unchanged.
	 */
	private String copyOrLinkAudioFile(String filename) {
		String destFilename;
		switch (getSabSettings().getAudioFileIncludeMode()) {
		case COPY_FILE_TO_APPDEF_DATA:
			String subDir = FileManager.isAudioFile(filename) ? "audio" : "timings";
			destFilename = FileManager.copyFileIntoAppDataDir(filename, mLibrary.getDataDir(), subDir);
			break;
		case LINK_TO_EXISTING_FILE:
		default:
			destFilename = filename;
			break;
		}
		return destFilename;
	}

	public void setBook(Book book) {
		mBook = book;
	}

	/**
	 * Casts the base settings, so the dialog must be given a CommonReaderSettings instance; any
	 * other Settings type throws ClassCastException here.
	 */
	private CommonReaderSettings getSabSettings() {
		return (CommonReaderSettings)getSettings();
	}
}
