/*
 * A wizard page for picking the file a new app's lexicon is imported from. The source kind (LIFT,
 * XHTML, FieldWorks or Toolbox) comes from the supplier given to the constructor and is read again
 * on each use. Two CardLayout panels switch the instructions and the file-selection area.
 * FieldWorks shows a table of discovered project files and a backup-file row, and every other kind
 * shows a single filename row. Text edits, radio changes and table selections call save, which
 * writes the chosen path into the Lexicon's database field and notifies the wizard. canNext checks
 * that path for the chosen kind, and Next loads the lexicon except for Toolbox.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.FieldWorksProjectDiscovery;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppLexiconFilePanel extends BaseWizardPage {
    /**
     * Queried on every use instead of being cached, so this page follows whatever the source page
     * currently reports.
     */
    private final Supplier<LexiconSourceChoice> mSourceChoice;
    private final JTextField mFilename;
    private final JTextField mBackupFilename;
    private final JPanel mInstructions;
    private final JPanel mFieldWorksInstructions;
    private final JPanel mFieldWorksOptions;
    private final JPanel mFileSelection;
    private final JPanel mKnownFilesPanel;
    private final JLabel mNoKnownFiles;
    private final JTable mKnownFilesTable;
    private final JRadioButton mSelectKnownProject;
    private final JRadioButton mImportBackup;
    private final JPanel mBackupFileRow;
    private final JPanel mStandardFileRow;
    private final JButton mStandardBrowse;
    private final JButton mBackupBrowse;
    /**
     * Starts null. updateSourceMode compares the supplied choice with this value and clears inputs
     * and Lexicon source fields only when they differ.
     */
    private LexiconSourceChoice mCurrentChoice;

    public NewAppLexiconFilePanel(Settings settings, Lexicon lexicon,
            Supplier<LexiconSourceChoice> sourceChoice) {
        super(settings);
        setAppDefinition(lexicon);
        mSourceChoice = sourceChoice;
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(dialogUnitYToPixels(12), dialogUnitXToPixels(12),
                dialogUnitYToPixels(12), dialogUnitXToPixels(12)));

        // Cards are keyed by the enum constant names so that updateSourceMode can show one with
        // choice.name(). CREATE_NEW has no card, because isPageShown hides the page for that
        // choice.
        mInstructions = new JPanel(new CardLayout());
        mInstructions.add(buildLiftInstructions(), LexiconSourceChoice.LIFT.name());
        mInstructions.add(buildMultiLineLabel(getString("New_App_Lexicon_Database_Info_3")),
                LexiconSourceChoice.XHTML.name());
        mFieldWorksInstructions = new JPanel(new BorderLayout());
        mFieldWorksInstructions.add(buildMultiLineLabel(
                getString("New_App_Lexicon_Source_FieldWorks_Info")), BorderLayout.NORTH);
        mInstructions.add(mFieldWorksInstructions, LexiconSourceChoice.FIELDWORKS.name());
        mInstructions.add(buildMultiLineLabel(getString("New_App_Lexicon_Source_Toolbox_File_Info")),
                LexiconSourceChoice.TOOLBOX.name());

        mFilename = new JTextField();
        // Saving on each document change keeps the Lexicon path and the Next state in step with
        // typing. The setText("") calls in updateSourceMode also trigger this save.
        mFilename.getDocument().addDocumentListener((SimpleDocumentListener) e -> save());
        mBackupFilename = new JTextField();
        mBackupFilename.getDocument().addDocumentListener((SimpleDocumentListener) e -> save());
        mStandardBrowse = new JButton(getString("Button_Browse"));
        // Both Browse buttons run the same selectFile, which uses the current source choice to
        // decide which text field receives the path.
        mStandardBrowse.addActionListener(e -> selectFile());
        mBackupBrowse = new JButton(getString("Button_Browse"));
        mBackupBrowse.addActionListener(e -> selectFile());
        mStandardFileRow = buildFileRow(mFilename, mStandardBrowse);
        mBackupFileRow = buildFileRow(mBackupFilename, mBackupBrowse);
        DefaultTableModel model = new DefaultTableModel(new Object[] {
                getString("New_App_FieldWorks_Project"),
                getString("New_App_FieldWorks_File") }, 0) {
            // Cells are read-only, so the table serves only for picking a row. Column 1 holds the
            // absolute path that getSelectedSourceFilename reads.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mKnownFilesTable = new JTable(model);
        mKnownFilesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mKnownFilesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        mKnownFilesTable.getColumnModel().getColumn(0).setMaxWidth(180);
        mKnownFilesTable.getSelectionModel().addListSelectionListener(this::onKnownFileSelected);
        ButtonGroup fieldWorksSourceGroup = new ButtonGroup();
        mSelectKnownProject = new JRadioButton(getString("New_App_FieldWorks_Select_Project"));
        mImportBackup = new JRadioButton(getString("New_App_FieldWorks_Import_Backup"));
        fieldWorksSourceGroup.add(mSelectKnownProject);
        fieldWorksSourceGroup.add(mImportBackup);
        // Known-project mode is the default, and updateSourceMode restores it whenever the source
        // choice changes.
        mSelectKnownProject.setSelected(true);
        mSelectKnownProject.addActionListener(e -> updateFieldWorksSelectionMode());
        mImportBackup.addActionListener(e -> updateFieldWorksSelectionMode());
        mNoKnownFiles = buildLabel(getString("New_App_FieldWorks_No_Known_Files"));
        int fieldWorksContentIndent = dialogUnitXToPixels(20);
        mKnownFilesPanel = new JPanel(new BorderLayout());
        mKnownFilesPanel.setBorder(new EmptyBorder(0, fieldWorksContentIndent, 0, 0));
        mKnownFilesPanel.add(new JScrollPane(mKnownFilesTable), BorderLayout.CENTER);
        mKnownFilesPanel.add(mNoKnownFiles, BorderLayout.SOUTH);
        mKnownFilesPanel.setPreferredSize(new Dimension(520, 150));
        // mNoKnownFiles must already exist here, because loading the rows sets its visibility.
        loadKnownFieldWorksFiles(model);

        mBackupFileRow.setBorder(new EmptyBorder(0, fieldWorksContentIndent, 0, 0));
        JPanel projectOption = new JPanel(new BorderLayout(0, 6));
        projectOption.add(mSelectKnownProject, BorderLayout.NORTH);
        projectOption.add(mKnownFilesPanel, BorderLayout.CENTER);
        projectOption.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel backupOption = new JPanel(new BorderLayout(0, 6));
        backupOption.add(mImportBackup, BorderLayout.NORTH);
        backupOption.add(mBackupFileRow, BorderLayout.CENTER);
        backupOption.setAlignmentX(Component.LEFT_ALIGNMENT);
        mFieldWorksOptions = new JPanel();
        mFieldWorksOptions.setLayout(new BoxLayout(mFieldWorksOptions, BoxLayout.Y_AXIS));
        mFieldWorksOptions.add(projectOption);
        mFieldWorksOptions.add(Box.createVerticalStrut(12));
        mFieldWorksOptions.add(backupOption);

        JPanel standardFileOption = new JPanel(new BorderLayout());
        standardFileOption.add(mStandardFileRow, BorderLayout.NORTH);
        // The card names "fieldworks" and "standard" must match the strings used in
        // updateSourceMode.
        mFileSelection = new JPanel(new CardLayout());
        mFileSelection.add(mFieldWorksOptions, "fieldworks");
        mFileSelection.add(standardFileOption, "standard");

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.add(mInstructions, BorderLayout.NORTH);
        content.add(mFileSelection, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
        // At construction mCurrentChoice is still null, so a non-null supplied choice takes the
        // reset branch and selects the matching cards.
        updateSourceMode();
    }

    @Override
    public String getPageTitle() {
        // The generic title remains when the choice is null or CREATE_NEW.
        String result = getString("New_App_Lexicon_Source_Page_Title");
        LexiconSourceChoice choice = mSourceChoice.get();
        if (choice == LexiconSourceChoice.LIFT) {
            result = getString("New_App_Lexicon_Source_LIFT_Page_Title");
        } else if (choice == LexiconSourceChoice.XHTML) {
            result = getString("New_App_Lexicon_Source_XHTML_Page_Title");
        } else if (choice == LexiconSourceChoice.FIELDWORKS) {
            result = getString("New_App_Lexicon_Source_FieldWorks_Page_Title");
        } else if (choice == LexiconSourceChoice.TOOLBOX) {
            result = getString("New_App_Lexicon_Source_Toolbox_Page_Title");
        }
        return result;
    }

    @Override
    public String getPageSubtitle() {
        String result = getString("New_App_Lexicon_Source_Page_Subtitle");
        LexiconSourceChoice choice = mSourceChoice.get();
        if (choice == LexiconSourceChoice.LIFT) {
            result = getString("New_App_Lexicon_Source_LIFT_Page_Subtitle");
        } else if (choice == LexiconSourceChoice.XHTML) {
            result = getString("New_App_Lexicon_Source_XHTML_Page_Subtitle");
        } else if (choice == LexiconSourceChoice.FIELDWORKS) {
            result = getString("New_App_Lexicon_Source_FieldWorks_Page_Subtitle");
        } else if (choice == LexiconSourceChoice.TOOLBOX) {
            result = getString("New_App_Lexicon_Source_Toolbox_Page_Subtitle");
        }
        return result;
    }

    @Override
    public boolean isPageShown() {
        return mSourceChoice.get() != LexiconSourceChoice.CREATE_NEW;
    }

    @Override
    public void update() {
        // Re-reads the supplied choice, so a source changed on the earlier page clears this page's
        // fields before it is shown.
        updateSourceMode();
    }

    @Override
    public void save() {
        // Stores an empty string when nothing is picked yet, for example when no table row is
        // selected in known-project mode.
        getLexicon().setLexiconDb(getSelectedSourceFilename());
        notifyPageContentsChanged();
    }

    @Override
    public boolean canNext() {
        LexiconSourceChoice choice = mSourceChoice.get();
        // This extension matters only for LIFT, XHTML and Toolbox. Comparisons ignore case, so a
        // name ending in .LIFT passes for LIFT. Whether the file exists is not checked.
        String extension = StringUtils.getFilenameExt(mFilename.getText().trim());
        boolean result = (choice == LexiconSourceChoice.LIFT && "lift".equalsIgnoreCase(extension));
        result = result
                || (choice == LexiconSourceChoice.XHTML && "xhtml".equalsIgnoreCase(extension));
        // FieldWorks needs a selected table row in known-project mode, or a backup field ending in
        // .fwbackup or .fwbackup.zip in backup mode.
        result = result
                || (choice == LexiconSourceChoice.FIELDWORKS && (isKnownProjectSelected()
                        ? mKnownFilesTable.getSelectedRow() >= 0
                        : isFieldWorksBackupFile(mBackupFilename.getText())));
        result = result || (choice == LexiconSourceChoice.TOOLBOX && isToolboxExtension(extension));
        return result;
    }

    @Override
    protected boolean onNextButtonClick() {
        // The path is stored again and any Toolbox import options are cleared. Toolbox returns
        // true without loading here, while the other kinds return the result of loadLexicon.
        getLexicon().setLexiconDb(getSelectedSourceFilename());
        getLexicon().setToolboxImportOptions(null);
        return isToolboxLexiconSelected() || loadLexicon();
    }

    private void updateSourceMode() {
        LexiconSourceChoice choice = mSourceChoice.get();
        // Resetting only on a real change keeps the user's input when the page is revisited with
        // the same source.
        if (choice != mCurrentChoice) {
            mCurrentChoice = choice;
            mFilename.setText("");
            mBackupFilename.setText("");
            mKnownFilesTable.clearSelection();
            mSelectKnownProject.setSelected(true);
            getLexicon().setLexiconDb("");
            getLexicon().setLexiconSourcePath("");
            getLexicon().setLexiconSourceChecksum("");
            getLexicon().setToolboxImportOptions(null);
        }
        CardLayout layout = (CardLayout) mInstructions.getLayout();
        if (choice != null) {
            layout.show(mInstructions, choice.name());
        }
        boolean fieldWorksSelected = choice == LexiconSourceChoice.FIELDWORKS;
        // A CardLayout's preferred size is that of its largest card, so without this the short
        // FieldWorks text would reserve the height of the tallest other card.
        if (fieldWorksSelected) {
            // Shrink the instructions area to the height of the FieldWorks card
            Dimension preferredSize = mInstructions.getPreferredSize();
            mInstructions.setPreferredSize(new Dimension(preferredSize.width,
                    mFieldWorksInstructions.getPreferredSize().height));
        } else {
            // Passing null returns the instructions panel to its layout-computed preferred size.
            mInstructions.setPreferredSize(null);
        }
        CardLayout fileSelectionLayout = (CardLayout) mFileSelection.getLayout();
        fileSelectionLayout.show(mFileSelection, fieldWorksSelected ? "fieldworks" : "standard");
        mKnownFilesPanel.setVisible(true);
        mBackupFileRow.setVisible(true);
        // Only the row that belongs to the active card accepts input. The other row's field and
        // button are disabled so that a hidden field cannot be edited.
        mBackupBrowse.setEnabled(fieldWorksSelected);
        mBackupFilename.setEnabled(fieldWorksSelected);
        mStandardFileRow.setVisible(!fieldWorksSelected);
        mStandardBrowse.setEnabled(!fieldWorksSelected);
        mFilename.setEnabled(!fieldWorksSelected);
        // Visibility, enabled state and preferred size have changed, so the layout must be
        // recomputed.
        revalidate();
        repaint();
    }

    private void loadKnownFieldWorksFiles(DefaultTableModel model) {
        // The project column shows the parent folder's name. For example, a file in a folder named
        // Sample is listed as Sample, and a file without a parent falls back to its own name.
        List<File> files = FieldWorksProjectDiscovery.findKnownDataFiles();
        for (File file : files) {
            String name = file.getParentFile() == null ? file.getName()
                    : file.getParentFile().getName();
            model.addRow(new Object[] { name, file.getAbsolutePath() });
        }
        // The "no known files" label shows only when discovery returns an empty list.
        mNoKnownFiles.setVisible(files.isEmpty());
    }

    private JPanel buildLiftInstructions() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        LiftProgramLinkLabel links = new LiftProgramLinkLabel(
                getString("New_App_Lexicon_Database_Info_2"),
                getString("New_App_Lexicon_Database_Info_2_Or"), "");
        links.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(links);
        panel.add(Box.createVerticalStrut(dialogUnitYToPixels(8)));
        JLabel exportInstructions = buildMultiLineLabel(
                getString("New_App_Lexicon_Database_Info_2_Export"));
        exportInstructions.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(exportInstructions);
        return panel;
    }

    private void onKnownFileSelected(ListSelectionEvent event) {
        // Waits for the last event of a selection gesture. A cleared selection (row -1) neither
        // switches mode nor saves.
        if (!event.getValueIsAdjusting()) {
            int row = mKnownFilesTable.getSelectedRow();
            if (row >= 0) {
                // Picking a row switches the radio back to known-project mode, in case the backup
                // option was selected.
                mSelectKnownProject.setSelected(true);
                updateFieldWorksSelectionMode();
            }
        }
    }

    /**
     * Called from both radio buttons and from table selection, so the Lexicon path follows the
     * mode through save.
     */
    private void updateFieldWorksSelectionMode() {
        boolean fieldWorksSelected = mSourceChoice.get() == LexiconSourceChoice.FIELDWORKS;
        mKnownFilesPanel.setVisible(true);
        mBackupFileRow.setVisible(true);
        mBackupBrowse.setEnabled(fieldWorksSelected);
        mBackupFilename.setEnabled(fieldWorksSelected);
        save();
        revalidate();
        repaint();
    }

    private boolean isKnownProjectSelected() {
        return mSelectKnownProject.isSelected();
    }

    private String getSelectedSourceFilename() {
        String result = "";
        // Known-project mode takes the trimmed column 1 path of the selected row, backup mode
        // takes the backup field, and every other kind takes the standard filename field.
        if (mSourceChoice.get() == LexiconSourceChoice.FIELDWORKS && isKnownProjectSelected()) {
            int row = mKnownFilesTable.getSelectedRow();
            if (row >= 0) {
                result = ((String) mKnownFilesTable.getValueAt(row, 1)).trim();
            }
        } else if (mSourceChoice.get() == LexiconSourceChoice.FIELDWORKS) {
            result = mBackupFilename.getText().trim();
        } else {
            result = mFilename.getText().trim();
        }
        return result;
    }

    private boolean isFieldWorksBackupFile(String filename) {
        // A null name counts as empty and is rejected. Lowercasing lets .FWBACKUP and
        // .FWBACKUP.ZIP match as well.
        String fileName = filename != null ? filename.toLowerCase() : "";
        return fileName.endsWith(".fwbackup") || fileName.endsWith(".fwbackup.zip");
    }

    private void selectFile() {
        // The last folder used for lexicons is the starting point, and an empty path replaces it
        // when that folder no longer exists.
        String startDir = getSettings().getDefaultFolder("lexicon");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(getString("New_App_Lexicon_Database_Select_File"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the all-files filter removed, only files of the current kind are listed. The LIFT
        // filter in the final branch also covers a null choice.
        chooser.setAcceptAllFileFilterUsed(false);
        LexiconSourceChoice choice = mSourceChoice.get();
        if (choice == LexiconSourceChoice.XHTML) {
            chooser.setFileFilter(
                    new FileNameExtensionFilter(getString("FLEx_XHTML_Files") + " (*.xhtml)",
                            "xhtml"));
        } else if (choice == LexiconSourceChoice.FIELDWORKS) {
            // A custom filter is needed because FileNameExtensionFilter matches only the last
            // extension and cannot express .fwbackup.zip. Directories are accepted so the user can
            // navigate.
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() || isFieldWorksBackupFile(file.getName());
                }

                @Override
                public String getDescription() {
                    return getString("New_App_FieldWorks_Backup_Files")
                            + " (*.fwbackup, *.fwbackup.zip)";
                }
            });
        } else if (choice == LexiconSourceChoice.TOOLBOX) {
            chooser.setFileFilter(new FileNameExtensionFilter(
                    getString("Toolbox_Files") + " (*.db, *.txt, *.sfm)", "db", "txt", "sfm"));
        } else {
            chooser.setFileFilter(
                    new FileNameExtensionFilter(getString("LIFT_Files") + " (*.lift)", "lift"));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The folder is remembered only when the user approves a file, not when the dialog is
            // cancelled.
            getSettings().setDefaultFolder("lexicon", chooser.getCurrentDirectory().getPath());
            // Setting the text fires the document listener, so the chosen path is saved
            // immediately.
            if (choice == LexiconSourceChoice.FIELDWORKS) {
                mBackupFilename.setText(chooser.getSelectedFile().getAbsolutePath());
            } else {
                mFilename.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    private JPanel buildFileRow(JTextField filename, JButton browse) {
        // The text field grows from a 100dlu minimum, with a 6dlu gap before a 60dlu Browse
        // button.
        JPanel result = new JPanel(new FormLayout("100dlu:grow, 6dlu, 60dlu", "pref"));
        result.add(filename, "1, 1");
        result.add(browse, "3, 1");
        return result;
    }

    private boolean loadLexicon() {
        // Clearing first means entries and writing systems from an earlier load on this page are
        // not kept alongside the new ones.
        getLexicon().clearEntriesAndWritingSystems();
        DabFileManager fileManager = new DabFileManager();
        boolean success = fileManager.loadLexicon(getLexicon(), DabFileManager.NEW_APP);
        // On failure the manager's error text follows a generic message, and nullToEmpty covers a
        // manager that has no message.
        if (!success) {
            String message = getString("Message_Failed_Load_Lexicon") + "\n"
                    + StringUtils.nullToEmpty(fileManager.getErrorMessage());
            JOptionPane.showMessageDialog(this, message, getSettings().getProgramName(),
                    JOptionPane.WARNING_MESSAGE);
        }
        return success;
    }

    public boolean isToolboxLexiconSelected() {
        return mSourceChoice.get() == LexiconSourceChoice.TOOLBOX;
    }

    public String getToolboxSourceFilename() {
        // Toolbox paths always come from the standard filename field. Any other kind yields an
        // empty string.
        return isToolboxLexiconSelected() ? mFilename.getText().trim() : "";
    }

    private boolean isToolboxExtension(String extension) {
        return "db".equalsIgnoreCase(extension) || "txt".equalsIgnoreCase(extension)
                || "sfm".equalsIgnoreCase(extension);
    }

    /**
     * The cast holds because the constructor always passes a Lexicon to setAppDefinition.
     */
    private Lexicon getLexicon() {
        return (Lexicon) getAppDefinition();
    }
}
