/*
 * A wizard page for choosing where phrase files and timing files are written. The constructor
 * builds the form and snapshots its row specs so that rows collapsed by hideOutputFolderLines can
 * be restored later. When the page is shown, initialise reads the folders and options from the
 * shared PhrasesInfo. It collapses the phrase-folder rows when the sync tool is Aero and shows the
 * timing-folder choice only for AENEAS export with multiple tasks. Radio clicks call
 * updateControls, and save copies the controls back into PhrasesInfo on Next.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.phrases.PhrasesExportType;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTaskProcessingMode;
import org.renvaren.app.lib.scripture.phrases.TimingFolderType;

public class PhraseListsOutputPage extends BaseWizardPage {

    //region Members
    private final PhrasesInfo mInfo;
    private final JTextField txtOutputFolder;
    private final JLabel lblOutputTimings;
    private final JTextField txtOutputTimings;
    private final JButton btnBrowseTimingsOutputFolder;
    private final JRadioButton radDataDir;
    private final JRadioButton radOther;
    private final JLabel lblOutputInfo;
    private final JButton btnBrowsePhraseFilesOutputFolder;
    /**
     * These row specs are taken before any row is collapsed, and initialise passes them back to
     * restoreRowHeights.
     */
    private final RowSpec[] mSavedRowHeights;
    //endregion

    //region Constructor and initialisation

    public PhraseListsOutputPage(Settings settings, PhrasesInfo info) {
        super(settings);
        mInfo = info;

        FormLayout layout = new FormLayout("12dlu, 6dlu, 16dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
                "18dlu, pref, 4dlu, 15dlu, 20dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 1dlu, 15dlu, ");
        setLayout(layout);

        // This must run after setLayout and before any call to hideOutputFolderLines, or the
        // snapshot would hold zeroed rows.
        mSavedRowHeights = snapshotRowHeights(layout);

        ActionListener actionListener = e -> {
            updateControls();
        };

        String label = getOutputInfoLabel();
        lblOutputInfo = buildMultiLineLabel(label);
        add(lblOutputInfo, "2, 2, 5, 1");

        txtOutputFolder = new JTextField();
        add(txtOutputFolder, "4, 4, 1, 1");
        // A single column keeps the field's own preferred width tiny, so its width comes from the
        // growing column 4.
        txtOutputFolder.setColumns(1);

        btnBrowsePhraseFilesOutputFolder = new JButton();
        btnBrowsePhraseFilesOutputFolder.setText(getString("Button_Browse"));
        btnBrowsePhraseFilesOutputFolder.addActionListener(e -> selectPhraseFilesOutputFolder());
        add(btnBrowsePhraseFilesOutputFolder, "6, 4, 1, 1");

        lblOutputTimings = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Timings_Output_Info"));
        add(lblOutputTimings, "2, 6, 5, 1");

        ButtonGroup btnGroup = new ButtonGroup();

        // radDataDir starts selected, and the ButtonGroup keeps the two radio buttons mutually
        // exclusive.
        radDataDir = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Timings_Output_Data_Dir"), true);
        radDataDir.addActionListener(actionListener);
        btnGroup.add(radDataDir);
        add(radDataDir, "3, 8, 3, 1");

        radOther = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Timings_Output_Other"), false);
        radOther.addActionListener(actionListener);
        btnGroup.add(radOther);
        add(radOther, "3, 10, 3, 1");

        txtOutputTimings = new JTextField();
        add(txtOutputTimings, "4, 12, 1, 1");

        btnBrowseTimingsOutputFolder = new JButton();
        btnBrowseTimingsOutputFolder.setText(getString("Button_Browse"));
        btnBrowseTimingsOutputFolder.addActionListener(e -> selectTimingFilesOutputFolder());
        add(btnBrowseTimingsOutputFolder, "6, 12, 1, 1");

        // Because radDataDir starts selected, this first call disables the custom timing field and
        // its browse button.
        updateControls();
    }

    /**
     * The chooser starts at the remembered "phrases" folder, or at the parent of the "app.def"
     * folder when that folder does not exist. A cancelled chooser returns null and leaves both the
     * field and the settings unchanged. A chosen folder is remembered for next time.
     */
    private void selectPhraseFilesOutputFolder() {
        String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
        String startDir = getSettings().getDefaultFolder("phrases");
        if (!FileUtils.directoryExists(startDir))
            startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
        String dir = DialogUtils.directoryChooser(startDir, title, this);
        if (dir != null) {
            txtOutputFolder.setText(dir);
            getSettings().setDefaultFolder("phrases", dir);
        }
    }

    /**
     * This follows the same flow as the phrase-folder chooser, using the "timings" settings key
     * and the timing text field.
     */
    private void selectTimingFilesOutputFolder() {
        String title = getString("Audio_Phrase_Lists_Wizard_Timings_Output_Select_Folder");
        String startDir = getSettings().getDefaultFolder("timings");
        if (!FileUtils.directoryExists(startDir))
            startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
        String dir = DialogUtils.directoryChooser(startDir, title, this);
        if (dir != null) {
            txtOutputTimings.setText(dir);
            getSettings().setDefaultFolder("timings", dir);
        }
    }

    /**
     * SINGLE_JOB gets job-specific text, and every other processing mode gets the general output
     * text.
     */
    private String getOutputInfoLabel() {
        String label;
        switch (mInfo.getProcessingMode()) {
            case SINGLE_JOB:
                label = getString("Audio_Phrase_Lists_Wizard_Job_Output_Info");
                break;
            default:
                label = getString("Audio_Phrase_Lists_Wizard_Output_Info");
                break;
        }
        return label;
    }

    /**
     * The custom timing folder is editable only while radOther is selected. This runs from the
     * radio listener, the constructor and initialise.
     */
    private void updateControls() {
        txtOutputTimings.setEnabled(radOther.isSelected());
        btnBrowseTimingsOutputFolder.setEnabled(radOther.isSelected());
    }

    @Override
    public void initialise() {
        // The timing section is shown only when both conditions hold, for example AENEAS export in
        // MULTIPLE_TASKS mode.
        boolean isSyncWizard = mInfo.getExportType() == PhrasesExportType.AENEAS &&
                mInfo.getProcessingMode() == SyncTaskProcessingMode.MULTIPLE_TASKS;

        if (mInfo.getSyncTool().isAero()) {
            hideOutputFolderLines();
        } else {
            // Rows are restored first so that zero heights left from an earlier Aero visit do not
            // persist once the tool changes.
            restoreRowHeights(getFormLayout(), this, mSavedRowHeights);
            txtOutputFolder.setVisible(true);
            txtOutputFolder.setText(mInfo.getOutputFolder());
            // The label is recomputed because the processing mode may have changed since the
            // constructor built it.
            String label = getOutputInfoLabel();
            lblOutputInfo.setVisible(true);
            lblOutputInfo.setText(label);
            btnBrowsePhraseFilesOutputFolder.setVisible(true);
        }

        lblOutputTimings.setVisible(isSyncWizard);
        radDataDir.setVisible(isSyncWizard);
        radOther.setVisible(isSyncWizard);
        txtOutputTimings.setVisible(isSyncWizard);
        btnBrowseTimingsOutputFolder.setVisible(isSyncWizard);
        // Only APP_DATA and OTHER are matched, so any other value leaves the current radio
        // selection unchanged.
        switch(mInfo.getTimingsOutputFolderType()) {
            case APP_DATA:
                radDataDir.setSelected(true);
                break;
            case OTHER:
                radOther.setSelected(true);
                break;
        }
        // The stored timing folder is loaded whatever the folder type, so the field shows it even
        // while disabled.
        txtOutputTimings.setText(mInfo.getTimingsOutputFolder());
        updateControls();
    }

    /**
     * Rows 2 to 5 hold the info label, its gap, the folder field row and the space below it.
     * Zeroing them moves the timing section up.
     */
    private void hideOutputFolderLines() {
        // Hide lblOutputInfo, txtOutputFolder, btnBrowsePhraseFilesOutputFolder.
        setRowToZeroHeight(2);
        setRowToZeroHeight(3);
        setRowToZeroHeight(4);
        setRowToZeroHeight(5);
        // revalidate makes the layout re-read the changed row heights, and repaint redraws the
        // freed area.
        revalidate();
        repaint();
        txtOutputFolder.setVisible(false);
        lblOutputInfo.setVisible(false);
        btnBrowsePhraseFilesOutputFolder.setVisible(false);
    }
    //endregion

    //region Save the data
    @Override
    public void save() {
        // The phrase output folder is always saved, including when its rows are hidden for Aero.
        mInfo.setOutputFolder(txtOutputFolder.getText());
        // The type follows the radio state even when the timing section is hidden. A folder path
        // is written only for OTHER, so APP_DATA leaves the previous path in mInfo untouched.
        if (radDataDir.isSelected()) {
            mInfo.setTimingsOutputFolderType(TimingFolderType.APP_DATA);
        } else {
            mInfo.setTimingsOutputFolderType(TimingFolderType.OTHER);
            mInfo.setTimingsOutputFolder(txtOutputTimings.getText());
        }
    }
    //endregion

    //region Methods to control the contents of the page
    @Override
    public String getPageTitle() {
        return getString("Audio_Phrase_Lists_Wizard_Output_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Phrase_Lists_Wizard_Output_Subtitle");
    }

    @Override
    public String getNextCaption() {
        String caption;
        // Aeneas in SINGLE_JOB mode gives "create job", any other Aeneas mode gives "synchronize",
        // and every non-Aeneas case gives "create files".
        if (mInfo.isAeneas()) {
            switch(mInfo.getProcessingMode()) {
                case SINGLE_JOB:
                    caption = getString("Audio_Phrase_Lists_Wizard_Output_Create_Job");
                    break;
                default:
                    caption = getString("Audio_Phrase_Lists_Wizard_Output_Synchronize");
                    break;
            }
        } else {
            caption = getString("Audio_Phrase_Lists_Wizard_Output_Create_Files");
        }
        return caption;
    }

    @Override
    public boolean isNextButtonDefault() {
        // This reports Next as the default button for this page.
        return true;
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }
    //endregion
}
