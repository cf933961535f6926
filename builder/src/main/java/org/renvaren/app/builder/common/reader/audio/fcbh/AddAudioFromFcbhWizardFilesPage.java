package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.LoadingStatusPanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Page of the add-audio-from-FCBH wizard. Lets the user choose whether to
 * download audio files, timing files, or both.
 *
 * Used both standalone and within the audio-only add-books wizard. In the
 * latter case an {@link AddBooksInfo} is supplied so this page is only shown
 * when an audio-only add from FCBH was selected.
 */
public class AddAudioFromFcbhWizardFilesPage extends BaseWizardPage {

	private final AddAudioFromFcbhInfo mInfo;
	private final AddBooksInfo mBooksInfo;
	private final JCheckBox chkAudioFiles;
	private final JCheckBox chkTimingFiles;
	private final JLabel mLblNoTiming;
	private final LoadingStatusPanel mLoadingPanel;

	private boolean mCheckingTiming = false;
	/**
	 * Counter for timing checks; each worker keeps the value it started with so only the latest
	 * check's result is applied.
	 */
	private int mTimingCheckId = 0;

	/** Constructor for standalone use. */
	public AddAudioFromFcbhWizardFilesPage(Settings settings,
			AddAudioFromFcbhInfo info) {
		this(settings, info, null);
	}

	/** Constructor for use within the audio-only add-books wizard. */
	public AddAudioFromFcbhWizardFilesPage(Settings settings,
			AddAudioFromFcbhInfo info, AddBooksInfo booksInfo) {
		super(settings);

		mInfo = info;
		mBooksInfo = booksInfo;

		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 240dlu, 20dlu:grow, 20dlu", //$NON-NLS-1$
				"18dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu, 20dlu, pref"); //$NON-NLS-1$
		setLayout(layout);

		ActionListener actionListener = e -> { updateSelection(); };

		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Files_Page_Info"));
		add(lblPageInfo, "2, 2, 3, 1"); //$NON-NLS-1$

		chkAudioFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Audio_Files"), mInfo.isDownloadAudioFiles());
		add(chkAudioFiles, "3, 4, 1, 1"); //$NON-NLS-1$
		chkAudioFiles.addActionListener(actionListener);

		chkTimingFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Timing_Files"), mInfo.isDownloadTimingFiles());
		add(chkTimingFiles, "3, 6, 1, 1"); //$NON-NLS-1$
		chkTimingFiles.addActionListener(actionListener);

		mLblNoTiming = buildLabel(getString("Add_Audio_From_FCBH_Wizard_No_Timing_Files"));
		mLblNoTiming.setVisible(false);
		add(mLblNoTiming, "2, 8, 3, 1"); //$NON-NLS-1$

		// Shows the progress of the timing availability check. It shares a row
		// with mLblNoTiming since only one of them is visible at any moment.
		mLoadingPanel = new LoadingStatusPanel(settings, false);
		add(mLoadingPanel, "2, 8, 3, 1"); //$NON-NLS-1$
	}

	@Override
	public void initialise() {
		chkAudioFiles.setSelected(mInfo.isDownloadAudioFiles());

		// Check timing availability for the selected fileset unless it has
		// already been checked
		String filesetId = getFilesetId();
		// Only a non-blank fileset not yet checked starts a check; while one is running the
		// checkbox is left disabled.
		if (StringUtils.isNotBlank(filesetId) && !filesetId.equals(mInfo.getTimingCheckedFilesetId()))
			checkTimingAvailability(filesetId);
		else if (!mCheckingTiming)
			updateTimingCheckbox();

		notifyPageContentsChanged();
	}

	/** The selected audio-bible fileset id, or empty if none is available. */
	private String getFilesetId() {
		FcbhAudioBible audioBible = mInfo.getAudioBible();
		return (audioBible != null && audioBible.getFilesetId() != null) ? audioBible.getFilesetId() : "";
	}

	/**
	 * Determine whether timing files are available for the selected fileset.
	 * Previously fetched timing fileset ids are reused; otherwise they are
	 * fetched in a background worker and the result is stored in
	 * AddAudioFromFcbhInfo.
	 */
	private void checkTimingAvailability(String filesetId) {
		// The timing id set is the same for every fileset, so once fetched it is reused and only
		// this fileset's availability is recomputed.
		if (mInfo.getTimingFilesetIds() != null) {
			// Timing data already fetched; just recompute against this fileset
			mInfo.updateTimingAvailability(filesetId);
			mCheckingTiming = false;
			mLoadingPanel.stopLoading();
			updateTimingCheckbox();
		} else {
			mCheckingTiming = true;
			// Makes any worker still running stale, so its done() returns without applying its
			// result.
			mTimingCheckId++;
			chkTimingFiles.setEnabled(false);
			mLblNoTiming.setVisible(false);
			mLoadingPanel.startLoading(getString("Add_Audio_From_FCBH_Wizard_Checking_Timing"));
			new TimingFilesetsLoader(filesetId, mTimingCheckId).execute();
		}
	}

	/** Called on the UI thread when the timing-fileset check completes. */
	private void onTimingFilesetsLoaded(String filesetId, Set<String> timingFilesetIds) {
		mCheckingTiming = false;
		if (timingFilesetIds != null) {
			mInfo.setTimingFilesetIds(timingFilesetIds);
			mInfo.updateTimingAvailability(filesetId);
			mLoadingPanel.stopLoading();
		} else {
			// The check itself failed rather than finding that no timing
			// fileset exists. Don't disable the timing option; show a
			// retryable failure notice instead.
			mInfo.setTimingAvailable(true);
			// Clearing the checked id makes the next initialise run the check again.
			mInfo.setTimingCheckedFilesetId("");
			mLoadingPanel.showFailure(getString("Add_Audio_From_FCBH_Wizard_Connection_Failed"),
					() -> checkTimingAvailability(getFilesetId()));
		}
		updateTimingCheckbox();
		notifyPageContentsChanged();
	}

	/**
	 * Enable and tick the timing checkbox, and show or hide the no-timing
	 * label, based on whether timing files are available for the selected
	 * fileset.
	 */
	private void updateTimingCheckbox() {
		boolean available = mInfo.isTimingAvailable();
		chkTimingFiles.setEnabled(available);
		mLblNoTiming.setVisible(!available);
		if (available)
			chkTimingFiles.setSelected(mInfo.isDownloadTimingFiles());
		else {
			chkTimingFiles.setSelected(false);
			// Clears the stored choice too, so an unavailable timing download is never saved as
			// requested.
			mInfo.setDownloadTimingFiles(false);
		}
	}

	private void updateSelection() {
		save();
		notifyPageContentsChanged();
	}

	@Override
	public boolean isPageShown() {
		// Within the wizard, only relevant when the audio-only add was chosen
		// with the audio-from-FCBH source. Standalone, always shown.
		if (mBooksInfo != null)
			return (mBooksInfo.getType() == AddBooksType.AUDIO_ONLY && mBooksInfo.isDownloadFromFcbh());
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		// Returns false when nothing is selected, so the wizard stays on this page.
		return canNext();
	}

	@Override
	public boolean canNext() {
		// Don't advance while the timing check is still running and the
		// timing option is selected.
		boolean waitingForTiming = mCheckingTiming && chkTimingFiles.isSelected();
		// At least one of audio or timing files must be chosen.
		return (chkAudioFiles.isSelected() || chkTimingFiles.isSelected()) && !waitingForTiming;
	}

	@Override
	public void save() {
		mInfo.setDownloadAudioFiles(chkAudioFiles.isSelected());
		mInfo.setDownloadTimingFiles(chkTimingFiles.isSelected());
	}

	// Background worker that fetches the timing fileset ids so the page can
	// determine whether the selected audio Bible has timing available. Only
	// runs when no timing data is stored yet.
	private class TimingFilesetsLoader extends SwingWorker<Set<String>, Void> {

		private final String mFilesetId;
		private final int mCheckId;

		TimingFilesetsLoader(String filesetId, int checkId) {
			mFilesetId = filesetId;
			mCheckId = checkId;
		}

		@Override
		protected Set<String> doInBackground() {
			FcbhAudioManager manager = new FcbhAudioManager(
					mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
			return manager.getTimingFilesetIds();
		}

		@Override
		protected void done() {
			// Ignore the result if a newer check has since been started
			if (mCheckId != mTimingCheckId)
				return;

			// Stays null on failure, which onTimingFilesetsLoaded reads as a failed check and not
			// as no timing.
			Set<String> timingFilesetIds = null;
			try {
				timingFilesetIds = get();
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
			onTimingFilesetsLoaded(mFilesetId, timingFilesetIds);
		}
	}
}
