/*
 * Wizard page where the user picks one book file for a new book tab, either by typing a path or by
 * browsing with a file chooser. Typing in the field and approving a file in the chooser both call
 * notifyPageContentsChanged. That tells the base page the contents changed. canNext allows moving
 * on only when the trimmed path is not blank. On Next, save copies the trimmed path into the
 * shared AddBookTabInfo, which the tab type page also fills. Browsing starts in the remembered
 * "books" folder and stores the chosen file's parent folder as the new default.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtab;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AddBookTabBookPage extends BaseWizardPage {

    /**
     * Wizard state shared with the other pages; this page writes only the book filename into it,
     * and only in save.
     */
    private final AddBookTabInfo mInfo;
    private final JTextField txtBookFilename;

    /**
     * Create a new instance of this wizard panel.
     * @param settings - application settings
     * @param info - wizard information
     */
    public AddBookTabBookPage(Settings settings, AddBookTabInfo info) {
        // Setup the settings
        super(settings);
        mInfo = info;

        // Setup the layout
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu",  // Columns
                "18dlu, pref, 8dlu, 15dlu");    // Rows
        setLayout(layout);

        // Setup the document listener
        SimpleDocumentListener listener = (e) -> {
            // Runs on changes to the filename field's document, so typed or pasted paths are
            // reported as well as ones set by the browse button.
            notifyPageContentsChanged();
        };

        // Add the heading
        JLabel lbl = buildMultiLineLabel(getString("Add_Book_Tab_Wizard_Book_Info"));
        // Spans columns 2 to 6, so the heading covers the text field, the gap and the browse
        // button columns.
        add(lbl, "2, 2, 5, 1");    // Col, Row, Width, Height

        // Book Filename
        txtBookFilename = new JTextField();
        add(txtBookFilename, "4, 4, 1, 1"); // Col, Row, Width, Height
        // A one-column preferred width keeps the field from widening the layout; the growing
        // 100dlu column decides its actual width.
        txtBookFilename.setColumns(1);
        txtBookFilename.getDocument().addDocumentListener(listener);

        // Setup the browse button
        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        btnBrowse.addActionListener( (e) -> {
            selectFile();
        });
        add(btnBrowse, "6, 4, 1, 1"); // Col, Row, Width, Height
    }

    /**
     * Select a file
     */
    private void selectFile() {
        // Setup the default directory
        String startDir = getSettings().getDefaultFolder("books");
        // A remembered folder that no longer exists is replaced by an empty path, so the chooser
        // opens in its default folder instead.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }

        // Setup the file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Select_File"));
        initFileTypeFilters(fileChooser);

        // Show the dialog
        int returnVal = fileChooser.showOpenDialog(this);
        // Cancelling or closing the dialog leaves both the text field and the remembered folder
        // unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getPath();

            // Save the last book folder
            getSettings().setDefaultFolder("books",
                    FileUtils.getParentDirOfFile(filename));

            // Set the filename field
            txtBookFilename.setText(filename);
            notifyPageContentsChanged();
        }
    }

    /**
     * Setup the file type filters for open file dialog<br>
     * @param fileChooser - file chooser to add the filters to
     */
    private void initFileTypeFilters(JFileChooser fileChooser) {
        // Two filter sets are built. The SAB set also covers USX, PTX and SFC files. In both sets
        // the first "Books" filter accepts every extension the narrower filters accept, which is
        // why it is added first and selected as the initial filter.
        if (getSettings().isSab()) {
            // SAB: Add the file filters
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    getString("Books") + " (*.sfm, *.usfm, *.usx, *.docx, *.html, *.chordpro)",
                    "sfm", "sfc", "usfm", "ptx", "usx", "txt", "docx", "html", "htm", "xhtml",
                    "cho", "chordpro", "chopro", "crd", "pro");
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("USFM_Files") + " (*.sfm, *.usfm, *.ptx)",
                    "sfm", "sfc", "usfm", "ptx"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("USX_Files") + " (*.usx)",
                    "usx"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("Word_Documents") + " (*.docx)",
                    "docx"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("HTML_Files") + " (*.html, *.htm, *.xhtml)",
                    "html", "htm", "xhtml"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("ChordPro_Files") + " (*.cho, *.chordpro, *.chopro, *.crd, *.pro)",
                    "cho", "chordpro", "chopro", "crd", "pro"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("Text_Files") + " (*.txt)",
                    "txt"));
            fileChooser.setFileFilter(filter);
        } else {
            // Add the file filters
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    getString("Books") + " (*.docx, *.html, *.sfm, *.chordpro)",
                    "docx", "sfm", "usfm", "txt", "html", "htm", "xhtml",
                    "cho", "chordpro", "chopro", "crd", "pro");
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("Word_Documents") + " (*.docx)",
                    "docx"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("SFM_Files") + " (*.sfm, *.usfm)",
                    "sfm","usfm"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("HTML_Files") + " (*.html, *.htm, *.xhtml)",
                    "html", "htm", "xhtml"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("ChordPro_Files") + " (*.cho, *.chordpro, *.chopro, *.crd, *.pro)",
                    "cho", "chordpro", "chopro", "crd", "pro"));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    getString("Text_Files") + " (*.txt)",
                    "txt"));
            fileChooser.setFileFilter(filter);
        }
        // With the accept-all filter removed, the chooser shows only files matching one of the
        // listed extensions. A path typed into the field is not checked against these extensions.
        fileChooser.setAcceptAllFileFilterUsed(false);
    }

    @Override
    public void save() {
        // The path is trimmed so spaces around a typed or pasted value do not reach the info
        // object that the wizard later hands to the book manager.
        mInfo.setBookFilename(txtBookFilename.getText().trim());
    }

    /**
     * Nothing to load, so the field keeps its text when the user moves back to this page.
     */
    @Override
    public void initialise() {
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Book_Tab_Wizard_Book_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Book_Tab_Wizard_Book_Page_Subtitle");
    }

    @Override
    public boolean canNext() {
        String filename = txtBookFilename.getText().trim();
        // A whitespace-only entry counts as empty, matching the trim applied in save.
        return (StringUtils.isNotBlank(filename));
    }

    @Override
    protected boolean onNextButtonClick() {
        // Saving here puts the current path into the shared info before the wizard's final step
        // reads it.
        save();
        return true;
    }

}
