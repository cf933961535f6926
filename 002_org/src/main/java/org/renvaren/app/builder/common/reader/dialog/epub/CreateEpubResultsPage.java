/*
 * Shows the outcome of the eBook export once it has run. initialise reads the shared
 * CreateEpubInfo: on failure it shows a failure message plus the exception's message; on success
 * it shows a completion message, the output folder and a link that opens that folder. Back and
 * Cancel are both disabled on this page.
 */
package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Wizard page class for displaying the results of creating the eBook
 * documents.
 */
class CreateEpubResultsPage extends BaseWizardPage {
	private final CreateEpubInfo mInfo;
	private final JLabel mResultLabel;
	private final JLabel mFolderLabel;
	private final LinkLabel mFolderLink;

	/**
	 * Creates the page.
	 * @param settings The settings
	 * @param info Information being obtained
	 */
	CreateEpubResultsPage(Settings settings, CreateEpubInfo info) {
		super(settings);
		mInfo = info;

		// Three columns give 12dlu margins around a growing centre column; rows 2, 4 and 6 hold
		// the result label, folder label and link, with 8dlu gaps between them.
		FormLayout layout = new FormLayout(
				"12dlu, " +
				"10dlu:grow, " +
				"12dlu",
				"30dlu, " +
				"pref, " +
				"8dlu, " +
				"pref, " +
				"8dlu, " +
				"pref, " +
				"12dlu");
		setLayout(layout);

		// Left empty because initialise fills both labels from mInfo each time the page is shown.
		mResultLabel = buildMultiLineLabel("");
		add(mResultLabel, "2, 2, 1, 1");

		mFolderLabel = buildMultiLineLabel("");
		add(mFolderLabel, "2, 4, 1, 1");

		mFolderLink = new LinkLabel('[' + getString("Epub_Wizard_Results_Open_Folder") + ']');
		mFolderLink.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				// Opening is skipped when no output directory is recorded, as mInfo starts with an
				// empty string.
				if (StringUtils.isNotBlank(mInfo.getOutputDir())) {
					FileUtils.viewFolder(mInfo.getOutputDir());
				}
			}

			@Override
			public String onGetLinkToolTip(String link) {
				return mInfo.getOutputDir();
			}
		});
		add(mFolderLink, "2, 6, 1, 1");
	}

	/**
	 * Initialises the page before it is displayed.
	 */
	@Override
	public void initialise() {
		if (mInfo.hasException()) {
			// The newline becomes a line break through buildHtmlLabelText, so the exception
			// message appears on its own line.
			mResultLabel.setText(buildHtmlLabelText(getString("Epub_Wizard_Results_Failed") + "\n" +
					mInfo.getException().getMessage()));
			mFolderLabel.setText("");
			// initialise sets the link's visibility in both branches, so it is hidden on failure
			// and shown again on success.
			mFolderLink.setVisible(false);
		} else {
			mResultLabel.setText(buildHtmlLabelText(getString("Epub_Wizard_Results_Completed")));
			mFolderLabel.setText(buildHtmlLabelText(String.format(getString("Epub_Wizard_Results_Output_Folder"),
					mInfo.getOutputDir())));
			mFolderLink.setVisible(true);
		}
	}
	
	/**
	 * Builds HTML label text.
	 * @param text The text
	 * @return The HTML text
	 */
	private String buildHtmlLabelText(String text) {
		// The html wrapper makes the Swing label render markup, and null text yields
		// "<html></html>"; for example "Failed\nDisk full" becomes "<html>Failed<br/>Disk
		// full</html>".
		return "<html>" + StringUtils.nullToEmpty(text).replace("\n", "<br/>") + "</html>";
	}

	@Override
	public String getPageTitle() {
		return getString("Epub_Wizard_Results_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Epub_Wizard_Results_Page_Subtitle");
	}

	@Override
	public boolean canBack() {
		// No going back from here is allowed
		return false;
	}

	@Override
	public boolean canCancel() {
		// No cancelling from this page
		return false;
	}
}
