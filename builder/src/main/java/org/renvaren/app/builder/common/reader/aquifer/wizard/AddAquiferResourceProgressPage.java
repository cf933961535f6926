/*
 * Downloads each selected resource collection in turn, in the chosen language, and adds a matching
 * entry to the library. initialise resets the index and the cancel flag and starts the first
 * download. Each success callback, run on the event thread, records the collection and then either
 * starts the next code or moves to the next page after the last one. Progress, error and failure
 * callbacks also go through the event thread and are ignored once cancel has been pressed; cancel
 * also stops the manager's requests. An error leaves the page where it is.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.aquifer.AquiferManager;
import org.renvaren.app.builder.common.reader.aquifer.AquiferResponseListener;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;

public class AddAquiferResourceProgressPage extends BaseWizardPage {
	private final AddAquiferResourceInfo mInfo;
	private final JLabel mCollectionLabel;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private AquiferManager mAquiferManager;
	/**
	 * Index into mInfo's collection codes of the download in progress. addResourceCollection reads
	 * it, so it must advance only after the entry has been added.
	 */
	private int mCollectionIndex = 0;
	/**
	 * Written by the cancel handler and read in callbacks that run later on the event thread;
	 * volatile so a write from one thread is seen by the others.
	 */
	private volatile boolean mCancelled;

	public AddAquiferResourceProgressPage(Settings settings, AddAquiferResourceInfo info) {
		super(settings);
		mInfo = info;
		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu",
				"30dlu, 12dlu, 4dlu, 12dlu, 2dlu, 20dlu");
		setLayout(layout);

		mCollectionLabel = buildBoldLabel("");
		add(mCollectionLabel, "2, 2, 1, 1");

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 4, 1, 1");

		// A 0–1000 range gives tenth-of-a-percent steps.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Also sets the look-and-feel default, so progress bars created after this use the program
		// colour too.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");
	}

	private void startDownload() {
		String collectionCode = mInfo.getCollectionCodes().get(mCollectionIndex);
		String collectionName = AquiferCollections.getCollectionDisplayName(collectionCode);
		mCollectionLabel.setText(collectionName);
		mProgressBar.setVisible(true);
		mProgressLabel.setVisible(true);
		// Starts indeterminate with a blank string until a progress report with a percentage
		// arrives.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setStringPainted(true);
		mProgressBar.setString(" ");
		mProgressBar.setValue(0);
		AquiferResponseListener listener = new AquiferResponseListener() {
			@Override
			public void onResponseSuccess(AquiferResponse response) {
				SwingUtilities.invokeLater(() -> {
					if (!mCancelled) {
						doAfterDownloadSuccess(response);
					}
				});
			}

			@Override
			public void onResponseError(String error) {
				SwingUtilities.invokeLater(() -> {
					if (!mCancelled) {
						JOptionPane.showMessageDialog(AddAquiferResourceProgressPage.this, error,
								getString("Add_Aquifer_Resource_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
					}
				});
			}

			@Override
			public void onFailure(String message) {
				SwingUtilities.invokeLater(() -> {
					if (!mCancelled) {
						JOptionPane.showMessageDialog(AddAquiferResourceProgressPage.this, message,
								getString("Add_Aquifer_Resource_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
					}
				});
			}

			@Override
			public void onProgress(String message, double percent) {
				SwingUtilities.invokeLater(() -> {
					if (!mCancelled) {
						updateProgress(message, percent);
					}
				});
			}
		};
		// Each collection gets a fresh manager, held in the field so the cancel handler and
		// addResourceCollection use the current one.
		mAquiferManager = new AquiferManager(getSettings());
		String resourcesDir = FileUtils.fileSep(mInfo.getLibrary().getDataDir(), "resources");
		mAquiferManager.writeAquiferResources(collectionCode, mInfo, listener, resourcesDir);
	}

	private void updateProgress(String message, double percent) {
		mProgressLabel.setText(message);
		// A negative percent switches the bar back to indeterminate with a blank string. Otherwise
		// a null string lets the bar paint its own percentage.
		if (percent < 0) {
			mProgressBar.setIndeterminate(true);
			mProgressBar.setStringPainted(true);
			mProgressBar.setString(" ");
		} else {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setStringPainted(true);
			mProgressBar.setString(null);
			// Progress bar range is 0-1000, so a percentage is scaled by 10
			mProgressBar.setValue((int) (percent * 10));
		}
	}

	private void doAfterDownloadSuccess(AquiferResponse response) {
		addResourceCollection(response);
		// With two codes, the first success (index 0) starts index 1, and the second success moves
		// to the next page.
		if (mCollectionIndex < mInfo.getCollectionCodes().size() - 1) {
			mCollectionIndex++;
			startDownload();
		} else {
			moveToNextPage();
		}
	}

	private void addResourceCollection(AquiferResponse response) {
		ResourceCollection resourceCollection = new ResourceCollection();
		String collectionCode = mInfo.getCollectionCodes().get(mCollectionIndex);
		// The id is built from both the collection code and the language, and the filename is
		// derived from that id.
		String id = mAquiferManager.getResourceCollectionId(collectionCode, mInfo.getLanguage());
		resourceCollection.setId(id);
		resourceCollection.setCollectionCode(collectionCode);
		resourceCollection.setLanguage(mInfo.getLanguage());
		// The title found with the language list belongs to the first collection; a further one
		// (Biblica's key terms) takes its own name.
		resourceCollection.setTitle(mCollectionIndex == 0 ? mInfo.getCollectionTitle()
				: AquiferCollections.getCollectionDisplayName(collectionCode));
		// The item count is the number of resource responses in this download.
		resourceCollection.setItemCount(response.getResourceResponses().size());
		resourceCollection.setFilename(mAquiferManager.getResourceCollectionFilename(id));
		mInfo.getLibrary().getResourceCollections().add(resourceCollection);
	}

	@Override
	public void initialise() {
		mCollectionIndex = 0;
		mCancelled = false;
		startDownload();
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Aquifer_Resource_Wizard_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Aquifer_Resource_Wizard_Progress_Page_Subtitle");
	}

	@Override
	protected boolean onCancelButtonClick() {
		// The flag is set before requests are cancelled, so callbacks already queued on the event
		// thread are dropped. Returning true lets the cancel go ahead.
		mCancelled = true;
		if (mAquiferManager != null) {
			mAquiferManager.cancelAllRequests();
		}
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		// Always refuses a manual Next; doAfterDownloadSuccess moves on once the last collection
		// is done.
		return false;
	}
}
