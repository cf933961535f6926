/*
 * Runs an audio conversion wizard in one of two modes that share a single ConvertAudioInfo. For
 * app files, it records the files and their timing flag, replaces files in place, sets the output
 * and backup folders, and shows options, output, progress and results pages. For arbitrary files,
 * it fixes mp3 at 64 kbps written beside each source with unique names, and shows an app-format
 * page before progress and results. After the final page the dialog is hidden and may open the
 * output folder.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioDialog extends BaseWizardDialog
{
	private static final String PANEL_OPTIONS = "Options";
	private static final String PANEL_APP_FORMAT = "AppFormat";
	private static final String PANEL_OUTPUT = "Output";
	private static final String PANEL_PROGRESS = "Progress";
	private static final String PANEL_RESULTS = "Results";
	/**
	 * The single state object handed to every page. It is created at field initialisation, so it
	 * exists before any constructor fills it.
	 */
	private final ConvertAudioInfo mInfo = new ConvertAudioInfo();

	public ConvertAudioDialog(Window window, Settings settings, List<ConvertAudioFile> appFiles,
		Runnable filesReplacedListener)
	{
		this(window, StringManager.INSTANCE.getString("Convert_Audio_Wizard"), settings,
				appFiles, filesReplacedListener);
		// Page creation and sizing happen here rather than in the protected constructor, so
		// anything using that constructor must call initialiseDialog itself.
		initialiseDialog(window);
	}

	protected ConvertAudioDialog(Window window, String title, Settings settings,
		List<ConvertAudioFile> appFiles, Runnable filesReplacedListener)
	{
		super(window, title, settings);
		mInfo.setAppFiles(appFiles);
		mInfo.setFilesReplacedListener(filesReplacedListener);
		// This is true if at least one app file has a timing file.
		mInfo.setHasTimingFiles(hasTimingFiles(appFiles));
		mInfo.setInputFiles(getInputFiles(appFiles));
		// Replacing in place is the default here, and it also stops shouldOpenOutputFolder from
		// opening anything.
		mInfo.setReplaceExistingFiles(true);
		// The output folder is set first because the backup folder is derived from it.
		initOutputFolderIfBlank();
		initBackupFolderIfBlank();
		loadPreferences();
	}

	/**
	 * Constructor for non-App Files (Random files).
	 */
	public ConvertAudioDialog(Window window, Settings settings, List<File> files)
	{
		// No app files are set in this mode, so getAppFiles stays null and hasAppFiles returns
		// false.
		super(window, StringManager.INSTANCE.getString("Convert_Audio_Wizard"), settings);
		mInfo.setInputFiles(files);
		mInfo.setUseSourceFolderForOutput(true);
		mInfo.setUniqueOutputFilenames(true);
		mInfo.setAcceptedAppFormatsOnly(true);
		// These defaults are what ConvertAudioAppFormatPage loads when it initialises.
		mInfo.getAudioOptions().setFileFormat("mp3");
		mInfo.getAudioOptions().setAudioCodec("libmp3lame");
		mInfo.getAudioOptions().setBitrate(64 * 1000);
		initialiseDialog(window);
	}

	protected ConvertAudioInfo getInfo()
	{
		return mInfo;
	}

	protected void addPages()
	{
		// The arbitrary-files constructor sets this flag; the app-file constructor leaves it
		// false.
		if (mInfo.isAcceptedAppFormatsOnly())
		{
			addPage(new ConvertAudioAppFormatPage(getSettings(), mInfo), PANEL_APP_FORMAT);
			addProgressPages();
		}
		else
		{
			addPage(new ConvertAudioOptionsPage(getSettings(), mInfo.getAudioOptions()), PANEL_OPTIONS);
			addOutputPages();
		}
	}

	protected void addOutputPages()
	{
		addPage(new ConvertAudioOutputPage(getSettings(), mInfo), PANEL_OUTPUT);
		addProgressPages();
	}

	private void addProgressPages()
	{
		addPage(new ConvertAudioProgressPage(getSettings(), mInfo), PANEL_PROGRESS);
		addPage(new ConvertAudioResultsPage(getSettings(), mInfo), PANEL_RESULTS);
	}

	@Override
	protected void goNext()
	{
		// On the last page the dialog marks success and hides instead of advancing.
		if (isFinalPage())
		{
			setSuccessful(true);
			setVisible(false);
			openOutputFolderIfNeeded();
		}
		else
		{
			showNextPage();
		}
	}

	private void openOutputFolderIfNeeded()
	{
		if (shouldOpenOutputFolder())
			FileUtils.viewFolder(mInfo.getOutputFolder());
	}

	private boolean shouldOpenOutputFolder()
	{
		// The folder opens only in options mode, only when files are not replaced in place, and
		// only when the output folder is set and exists. With the app-file constructor's default
		// of replacing files, it stays closed.
		return !mInfo.isAcceptedAppFormatsOnly() && !mInfo.isReplaceExistingFiles() && StringUtils.isNotBlank(mInfo.getOutputFolder()) && FileUtils.directoryExists(mInfo.getOutputFolder());
	}

	private void initOutputFolderIfBlank()
	{
		// The stored default always replaces the current value. The computed fallback applies only
		// when that stored default is blank.
		mInfo.setOutputFolder(getSettings().getDefaultFolder("convert.audio"));
		if (StringUtils.isBlank(mInfo.getOutputFolder()))
		{
			String outputDir = getDefaultOutputFolder(); //build folder from app path.
			mInfo.setOutputFolder(outputDir);
		}
	}

	private void initBackupFolderIfBlank()
	{
		if (StringUtils.isBlank(mInfo.getBackupFolder()))
			mInfo.setBackupFolder(FileUtils.fileSep(mInfo.getOutputFolder(), "backups"));
	}

	private String getDefaultOutputFolder()
	{
		// Builds an Audio folder inside the parent of the default folder stored under app.def.
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")), "Audio");
	}

	private void savePreferences()
	{
	}

	private void loadPreferences()
	{
	}

	protected void initialiseDialog(Window window)
	{
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Converts the size from dialog units to pixels, with a floor of 600 by 400. For example,
		// if 400 horizontal units come to 700 px the width is 700; if they come to 500 px the
		// width is 600.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(280, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(400, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		// Pages must be added before the first one can be shown.
		addPages();
		showFirstPage();
	}

	private List<File> getInputFiles(List<ConvertAudioFile> appFiles)
	{
		List<File> files = new ArrayList<File>();
		for (ConvertAudioFile appFile : appFiles)
			files.add(appFile.getFile());

		return files;
	}

	private boolean hasTimingFiles(List<ConvertAudioFile> appFiles)
	{
		boolean result = false;
		for (ConvertAudioFile appFile : appFiles)
		{
			if (appFile.hasTimingFile())
			{
				result = true;
				// Stops at the first match.
				break;
			}
		}
		return result;
	}

	public List<File> getConvertedFiles()
	{
		// Contains only the output files of successful results.
		return mInfo.getConvertedFiles();
	}
}
