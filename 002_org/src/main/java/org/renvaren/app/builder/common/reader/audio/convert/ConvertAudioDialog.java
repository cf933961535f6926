/*
 * Runs the audio conversion wizard in one of two modes, with every page sharing one
 * ConvertAudioInfo. The library constructor resolves table items to files under the app's data
 * directory, turns on replacing existing files and sets the output and backup folders. The
 * file-list constructor writes beside the sources with unique names, fixes the output to mp3 at
 * 64000 bit/s and limits the pages to accepted app formats. mInfo must be complete before
 * initialiseDialog, because the pages are built there and read it.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ConvertAudioDialog extends BaseWizardDialog {

	private static final String PANEL_OPTIONS = "Options";
	private static final String PANEL_APP_FORMAT = "AppFormat";
	private static final String PANEL_OUTPUT = "Output";
	private static final String PANEL_PROGRESS = "Progress";
	private static final String PANEL_RESULTS = "Results";

	private final AppLibrary mApp;
	private final ConvertAudioInfo mInfo;

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Convert_Audio_Wizard");
	}

	@SuppressWarnings("NonSerializableFieldInSerializableClass")
	public ConvertAudioDialog(Window window, Settings settings, AppLibrary app,
			List<AudioTableItem> items) {
		super(window, getDialogTitle(), settings);

		// mApp must be set before getInputFiles runs, because it supplies the data directory.
		mApp = app;
		mInfo = new ConvertAudioInfo();
		mInfo.setLibrary(app);
		mInfo.setItems(items);
		mInfo.setInputFiles(getInputFiles(items));
		mInfo.setReplaceExistingFiles(true);
		
		// The output folder comes first because the backup folder is derived from it.
		initOutputFolderIfBlank();
		initBackupFolderIfBlank();

		loadPreferences();

		initialiseDialog(window);
	}

	@SuppressWarnings("NonSerializableFieldInSerializableClass")
	public ConvertAudioDialog(Window window, Settings settings, List<File> files) {
		super(window, getDialogTitle(), settings);

		mApp = null;
		mInfo = new ConvertAudioInfo();
		mInfo.setInputFiles(files);
		mInfo.setUseSourceFolderForOutput(true);
		mInfo.setUniqueOutputFilenames(true);
		mInfo.setAcceptedAppFormatsOnly(true);
		mInfo.getAudioOptions().setFileFormat("mp3");
		mInfo.getAudioOptions().setAudioCodec("libmp3lame");
		mInfo.getAudioOptions().setBitrate(64000);

		initialiseDialog(window);
	}

	/**
	 * App-format mode shows AppFormat, Progress and Results. Otherwise the pages are Options,
	 * Output, Progress and Results. The options page receives only the MediaOptions object, which
	 * it shares with mInfo.
	 */
	protected void addPages() {
		if (mInfo.isAcceptedAppFormatsOnly()) {
			addPage(new ConvertAudioAppFormatPage(getSettings(), mInfo), ConvertAudioDialog.PANEL_APP_FORMAT);
		} else {
			addPage(new ConvertAudioOptionsPage(getSettings(), mInfo.getAudioOptions()), ConvertAudioDialog.PANEL_OPTIONS);
			addPage(new ConvertAudioOutputPage(getSettings(), mInfo), ConvertAudioDialog.PANEL_OUTPUT);
		}
		addPage(new ConvertAudioProgressPage(getSettings(), mInfo), ConvertAudioDialog.PANEL_PROGRESS);
		addPage(new ConvertAudioResultsPage(getSettings(), mInfo), ConvertAudioDialog.PANEL_RESULTS);
	}

	@Override
	protected void goNext() {
		// On the final page the wizard is marked successful and hidden before any folder window
		// opens.
		if (isFinalPage()) {
			this.setSuccessful(true);
			this.setVisible(false);
			
			openOutputFolderIfNeeded();
		} else {
			showNextPage();
		}
	}
	
	private void openOutputFolderIfNeeded() {
		if (shouldOpenOutputFolder()) {
			FileUtils.viewFolder(mInfo.getOutputFolder());
		}
	}
	
	/**
	 * True only in library mode with replacement off and a non-blank output folder that exists.
	 * The library constructor turns replacement on, so this stays false unless that flag is
	 * cleared later.
	 */
	private boolean shouldOpenOutputFolder() {
		return (!mInfo.isAcceptedAppFormatsOnly()
			&& !mInfo.isReplaceExistingFiles()
			&& StringUtils.isNotBlank(mInfo.getOutputFolder())
			&& FileUtils.directoryExists(mInfo.getOutputFolder()));
	}
	
	private void initOutputFolderIfBlank() {
		// The settings value always replaces the initial empty folder. Only if that value is blank
		// is an Audio folder inside the parent of the "app.def" default folder used.
		mInfo.setOutputFolder(getSettings().getDefaultFolder("convert.audio"));
		if (StringUtils.isBlank(mInfo.getOutputFolder())) {
			String outputDir = getDefaultOutputFolder();
			mInfo.setOutputFolder(outputDir);
		}
	}
	
	private void initBackupFolderIfBlank() {
		if (StringUtils.isBlank(mInfo.getBackupFolder())) {
			mInfo.setBackupFolder(FileUtils.fileSep(mInfo.getOutputFolder(), "backups"));
		}
	}
	
	private String getDefaultOutputFolder() {
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")), "Audio");
	}

	private void savePreferences() {
	}

	private void loadPreferences() {
	}

	private void initialiseDialog(Window window) {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Each side is the larger of a pixel floor and a dialog-unit size. For example, if 400
		// horizontal dialog units convert to 560 pixels, the width stays 600.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(280, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(400, this));
		setSize(width, height);

		setLocationRelativeTo(window);
		addPages();
		showFirstPage();
	}
	
	private List<File> getInputFiles(List<AudioTableItem> items) {
		List<File> files = new ArrayList<>();
		for (AudioTableItem item : items) {
			String inputFilename = CommonReaderFileManager.getFullAudioFilename(item.getFileInfo().getFilename(), mApp.getDataDir());
			files.add(new File(inputFilename));
		}
		return files;
	}
	
	public List<File> getConvertedFiles() {
		return mInfo.getConvertedFiles();
	}
}
