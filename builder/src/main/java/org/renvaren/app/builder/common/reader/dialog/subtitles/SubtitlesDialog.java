/*
 * Runs a two-page wizard that gathers subtitle options into one SubtitlesInfo and, on finishing,
 * writes subtitle files from the timings of the given book collection and audio list. The
 * constructor seeds a default output folder, overlays saved preferences, sizes the dialog and adds
 * the format and output pages, which share that info object. goNext steps through the pages; on
 * the last one it saves preferences, writes the files, opens the output folder and hides the
 * dialog marked successful. Enum preferences are stored by their text and parsed back with
 * fromString.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Cursor;
import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class SubtitlesDialog extends BaseWizardDialog implements WizardPageChangeListener {

	protected static final String PANEL_TYPE = "Type";
	protected static final String PANEL_OUTPUT = "Output";

	private static final String SUBTITLES_FORMAT = "subtitles-format";
	private static final String SUBTITLES_FOLDER_TYPE = "subtitles-folder-type";
	private static final String SUBTITLES_FOLDER = "subtitles-folder";
	private static final String SUBTITLES_SUB_FOLDER = "subtitles-sub-folder";
	private static final String SUBTITLES_CLEAN_FOLDER = "subtitles-clean-folder";
	
	private final AppLibrary mApp;
	private final SubtitlesInfo mSubtitlesInfo;
	private final BookCollection mBookCollection;
	private final List<AudioInfo> mAudioList;
	
	public SubtitlesDialog(Window window, Settings settings, AppLibrary app, BookCollection bc, List<AudioInfo> audioList) {
		// The title comes from a static method because instance methods cannot be used before the
		// super constructor call.
		this(window, settings, app, bc, audioList, getDialogTitle());
	}

	public SubtitlesDialog(Window window, Settings settings, AppLibrary app, BookCollection bc, List<AudioInfo> audioList, String title) {
		super(window, title, settings);
		
		mApp = app;
		mBookCollection = bc;
		mAudioList = audioList;
		
		mSubtitlesInfo = new SubtitlesInfo();
		// The default is set before loadPreferences, so a missing or blank saved folder leaves it
		// in place.
		mSubtitlesInfo.setOutputFolder(getDefaultOutputFolder());
		loadPreferences();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units are converted using this window's font, with a floor of 400 by 600 pixels.
		// For example, if 260 vertical units come to 390 pixels, the height becomes 400.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		addPages();
		showFirstPage();
	}
	
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Subtitles_Wizard");
	}
	
	protected void addPages() {
		SubtitlesFormatPage typePanel = new SubtitlesFormatPage(getSettings(), mSubtitlesInfo);
		addPage(typePanel, PANEL_TYPE);
		SubtitlesOutputPage outputPanel = new SubtitlesOutputPage(getSettings(), mSubtitlesInfo);
		addPage(outputPanel, PANEL_OUTPUT);
	}
	
	@Override
	protected void goNext() {
		// On the final page, Next acts as Finish: the files are written, the dialog is marked
		// successful and then hidden. On earlier pages it only advances.
		if (isFinalPage()) {
			writeSubtitles();
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	private void writeSubtitles() {
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		// The wait cursor stays up while the files are written on this thread, until the default
		// cursor is restored below.
		setCursor(waitCursor);
		
		// Preferences are saved from the info as it stands when Finish is pressed, before any
		// files are written.
		savePreferences();
		SubtitlesFileWriter writer = new SubtitlesFileWriter(getLibrary());
		writer.writeTimingsAsSubtitles(getBookCollection(), mAudioList, getSubtitlesInfo());
		// The folder opened is the one the writer reports, not the folder read directly from the
		// info.
		FileUtils.viewFolder(writer.getOutputFolder());

		setCursor(Cursor.getDefaultCursor());
	}

	private BookCollection getBookCollection() {
		return mBookCollection;
	}

	private AppLibrary getLibrary() {
		return mApp;
	}

	protected SubtitlesInfo getSubtitlesInfo() {
		return mSubtitlesInfo;
	}

	protected void savePreferences() {
		// Enums are stored by getText so that fromString in loadPreferences can turn them back
		// into values.
		getSettings().setPreference(SUBTITLES_FORMAT, mSubtitlesInfo.getFormat().getText());
		getSettings().setPreference(SUBTITLES_FOLDER_TYPE, mSubtitlesInfo.getFolderType().getText());
		getSettings().setPreference(SUBTITLES_FOLDER, mSubtitlesInfo.getOutputFolder());
		getSettings().setPreference(SUBTITLES_SUB_FOLDER, mSubtitlesInfo.isPackageSubFolder());
		getSettings().setPreference(SUBTITLES_CLEAN_FOLDER, mSubtitlesInfo.isCleanFolder());
	}

	protected void loadPreferences() {
		String format = getSettings().getPreference(SUBTITLES_FORMAT);
		// A missing preference, or one that fromString cannot parse, leaves the info's current
		// value unchanged.
		if (format != null) {
			SubtitlesFormat fmt = SubtitlesFormat.fromString(format);
			if (fmt != null) {
				mSubtitlesInfo.setFormat(fmt);
			}
		}
		String fdrType = getSettings().getPreference(SUBTITLES_FOLDER_TYPE);
		if (fdrType != null) {
			SubtitlesOutputFolderType oft = SubtitlesOutputFolderType.fromString(fdrType);
			if (oft != null) {
				mSubtitlesInfo.setFolderType(oft);
			}
		}
		String folder = getSettings().getPreference(SUBTITLES_FOLDER);
		if (StringUtils.isNotBlank(folder)) {
			mSubtitlesInfo.setOutputFolder(folder);
		}
		// The info's current value is passed as the fallback, so a missing boolean preference
		// keeps what the info already holds.
		boolean value = getSettings().getBooleanPreference(SUBTITLES_SUB_FOLDER, mSubtitlesInfo.isPackageSubFolder());
		mSubtitlesInfo.setPackageSubFolder(value);
		value = getSettings().getBooleanPreference(SUBTITLES_CLEAN_FOLDER, mSubtitlesInfo.isCleanFolder());
		mSubtitlesInfo.setCleanFolder(value);
	}

	private String getDefaultOutputFolder() {
		// The default is a "Subtitles" folder inside the apps folder under the user's documents.
		return FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "Subtitles");
	}

	protected CommonReaderSettings getSabSettings() {
		// The cast succeeds only when the dialog was built with a CommonReaderSettings instance;
		// otherwise it throws ClassCastException.
		return (CommonReaderSettings)getSettings();
	}

}
