package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AudioChangeListener;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTablePane;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;

/** The page within the Add Audio Book wizard where the user selects the audio files. */
@SuppressWarnings("serial")
public class AddAudioBooksFilesPage extends BaseWizardPage implements AudioChangeListener {
    /**
     * Table the user fills with audio files; it reports changes back to this page through the
     * AudioChangeListener callback.
     */
    private final AudioTablePane mAudioFilesPane;
    private final AddBooksInfo mInfo;

    /**
     * Initializes a new instance of the {@link AddAudioBooksFilesPage} class.
     * @param settings the settings
     * @param info the Add Books info
     */
    public AddAudioBooksFilesPage(Settings settings, AddBooksInfo info) {
        super(settings);
        mInfo = info;

        // Build the page
        setLayout(new BorderLayout());

        // Top panel
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", // columns
            "8dlu, pref, 6dlu"); // rows
        infoPanel.setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Audio_Add_Audio_Info_Audio_Only"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new BorderLayout());
        btnPanel.setBorder(new EmptyBorder(8, 0, 12, 12));
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Audio_Add_Audio_Files"));
        btnPanel.add(btnAdd, BorderLayout.SOUTH);
        topPanel.add(infoPanel, BorderLayout.CENTER);
        topPanel.add(btnPanel, BorderLayout.EAST);

        add(topPanel, BorderLayout.NORTH);

        // Audio files table
        mAudioFilesPane = new AudioTablePane((CommonReaderSettings)settings, this);
        mAudioFilesPane.setBorder(SwingUtils.createLineBorderWithPadding(
            0, 12, 3, 12, Color.LIGHT_GRAY));
        add(mAudioFilesPane, BorderLayout.CENTER);

        // The button is created before the table, so its listener is attached only once the table
        // field has been assigned.
        btnAdd.addActionListener(e -> {
            mAudioFilesPane.selectAudioFilesToAdd();
        });
    }

    /** Initialises the page. */
    @Override
    public void initialise() {
        // The table is bound on each initialise rather than in the constructor, because the book
        // collection is only known once earlier pages have run.
        mAudioFilesPane.setAppDefinition(mInfo.getLibrary());
        mAudioFilesPane.setBookCollection(mInfo.getBookCollection());

        // Targets the last book in the collection, which is where the previous page's addAudioBook
        // appends the new audio book.
        mAudioFilesPane.setBook(mInfo.getBookCollection().getLastBook());
    }

    /** Called when the audio table has been updated. */
    @Override
    public void onAudioTableUpdated(AppDefinition app) {
        // Nothing to do
    }

    private String getDataDir() {
        return getAppDefinition().hasDataDir() ?
            getAppDefinition().getDataDir() :
            FileManager.getTempNewAppFolder();
    }

    /**
     * Gets the page title.
     * @return the page title
     */
    @Override
    public String getPageTitle() {
        return getString("Add_Books_Wizard_Audio_Files_Page_Title");
    }

    /**
     * Gets the page sub-title.
     * @return the page sub-title
     */
    @Override
    public String getPageSubtitle() {
        return getString("Add_Books_Wizard_Audio_Files_Page_Subtitle");
    }

    /**
     * Checks whether this page should be shown within the wizard.
     * @return <c>true</c> if the page should be shown; otherwise <c>false</c>
     */
    @Override
    public boolean isPageShown() {
        // Only the single "other" audio book takes files here; Bible book types are filled by
        // their own pages or by download.
        return (mInfo.getType() == AddBooksType.AUDIO_ONLY &&
            mInfo.getAudioBookType() == AudioBookType.OTHER_AUDIO_BOOK);
    }

    /** Saves updates. */
    @Override
    protected boolean onNextButtonClick() {
        // Calls save before moving on and always returns true, so this page never blocks the Next
        // button.
        save();
        return true;
    }
}
