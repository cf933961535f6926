/*
 * Last page of the EPUB wizard, reporting the outcome held in CreateEpubInfo. Its labels start
 * empty, and initialise fills them: on failure it shows the exception message, and on success it
 * shows the output folder plus a link that opens it. Back and Cancel are turned off, so the wizard
 * can only be closed from here.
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

class CreateEpubResultsPage extends BaseWizardPage {

    private final CreateEpubInfo mInfo;
    private final JLabel mResultLabel;
    private final JLabel mFolderLabel;
    private final LinkLabel mFolderLink;

    CreateEpubResultsPage(Settings settings, CreateEpubInfo info) {
        super(settings);
        mInfo = info;

        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",       // columns
                "30dlu, pref, 8dlu, pref, 8dlu, pref, 12dlu");  // rows
        setLayout(layout);

        mResultLabel = buildMultiLineLabel("");
        add(mResultLabel, "2, 2, 1, 1");

        mFolderLabel = buildMultiLineLabel("");
        add(mFolderLabel, "2, 4, 1, 1");

        mFolderLink = new LinkLabel("[" + getString("Epub_Wizard_Results_Open_Folder") + "]");
        // The tooltip shows the output folder, and a click opens it only when that path is not
        // blank.
        mFolderLink.setListener(new LinkClickListener() {
            public void onLinkClicked(String link){
                if (StringUtils.isNotBlank(mInfo.getOutputDir())) {
                    FileUtils.viewFolder(mInfo.getOutputDir());
                }
            }

            public String onGetLinkToolTip(String link){
                return mInfo.getOutputDir();
            }
        });
        add(mFolderLink, "2, 6, 1, 1");
    }

    @Override
    public void initialise() {
        // The failure text and exception message are joined with a newline, which
        // buildHtmlLabelText turns into a line break; the folder label is cleared and the link
        // hidden.
        if (mInfo.hasException()) {
            mResultLabel.setText(buildHtmlLabelText(getString("Epub_Wizard_Results_Failed") + "\n"
                    + mInfo.getException().getMessage()));
            mFolderLabel.setText("");
            mFolderLink.setVisible(false);
        } else {
            mResultLabel.setText(buildHtmlLabelText(getString("Epub_Wizard_Results_Completed")));
            // The output folder is passed to StringUtils.format with the localized output-folder
            // text as the pattern.
            mFolderLabel.setText(buildHtmlLabelText(StringUtils.format(getString("Epub_Wizard_Results_Output_Folder"), mInfo.getOutputDir())));
            mFolderLink.setVisible(true);
        }
    }

    /**
     * Wraps text in html tags so the label honours line breaks; null becomes empty, and
     * "Failed\nDisk full" becomes "<html>Failed<br/>Disk full</html>".
     */
    private String buildHtmlLabelText(String text) {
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
        return false;
    }

    @Override
    public boolean canCancel() {
        return false;
    }
}
