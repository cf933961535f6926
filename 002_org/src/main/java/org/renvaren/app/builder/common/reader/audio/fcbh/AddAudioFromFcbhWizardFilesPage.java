/*
 * Wizard page where the user chooses whether to download audio files, timing files, or both. The
 * checkbox states are read from the shared AddAudioFromFcbhInfo and written back to it. Each click
 * saves both flags and notifies the wizard, so whether Next is allowed gets checked again. Each
 * time the page is entered, the timing checkbox is enabled or disabled from the info's
 * timing-available flag. Inside the add-books flow, the page is shown only for audio-only FCBH
 * downloads.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;

public class AddAudioFromFcbhWizardFilesPage extends BaseWizardPage
{
    private final AddAudioFromFcbhInfo mInfo;
    /**
     * Null when built with the two-argument constructor; isPageShown then always returns true.
     */
    private final AddBooksInfo mBooksInfo;
    private final JCheckBox chkAudioFiles;
    private final JCheckBox chkTimingFiles;
    private final JLabel mLblNoTiming;

    public AddAudioFromFcbhWizardFilesPage(Settings settings, AddAudioFromFcbhInfo info)
    {
        this(settings, info, null);
    }

    public AddAudioFromFcbhWizardFilesPage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo)
    {
        super(settings);
        mInfo = info;
        mBooksInfo = booksInfo;

        FormLayout layout = new FormLayout(
            "12dlu, 6dlu, 240dlu, 20dlu:grow, 20dlu",
            "18dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu, 20dlu, pref");
        setLayout(layout);

        // One listener serves both checkboxes, because any change re-saves both flags.
        ActionListener actionListener = e -> updateSelection();

        // Add page info label.
        JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Files_Page_Info"));
        add(lblPageInfo, "2, 2, 3, 1");

        // Add checkboxes for Audio and Timing file selection.

        chkAudioFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Audio_Files"), mInfo.isDownloadAudioFiles());
        add(chkAudioFiles, "3, 4, 1, 1");
        chkAudioFiles.addActionListener(actionListener);

        chkTimingFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Timing_Files"), mInfo.isDownloadTimingFiles());
        add(chkTimingFiles, "3, 6, 1, 1");
        chkTimingFiles.addActionListener(actionListener);

        mLblNoTiming = buildLabel(getString("Add_Audio_From_FCBH_Wizard_No_Timing_Files"));
        // Stays hidden until updateTimingCheckbox finds that timing files are unavailable.
        mLblNoTiming.setVisible(false);
        add(mLblNoTiming, "2, 8, 3, 1");
    }

    @Override
    public void initialise()
    {
        // Resyncs the audio box from the info each time the page is entered; the timing box needs
        // the availability check, so it is handled separately.
        chkAudioFiles.setSelected(mInfo.isDownloadAudioFiles());
        updateTimingCheckbox();
        notifyPageContentsChanged();
    }

    private void updateTimingCheckbox()
    {
        boolean available = mInfo.isTimingAvailable();
        chkTimingFiles.setEnabled(available);
        mLblNoTiming.setVisible(!available);

        if (available)
        {
            // If timing is available, restore user preference.
            chkTimingFiles.setSelected(mInfo.isDownloadTimingFiles());
        }
        else
        {
            // If timing not available, uncheck and clear user preference.
            chkTimingFiles.setSelected(false);
            // Also clears the stored preference, so the info never asks for timing files for a
            // Bible without them, even before save runs.
            mInfo.setDownloadTimingFiles(false);
        }
    }

    private void updateSelection()
    {
        // Saves before notifying, so anything reacting to the change reads the current choice from
        // the info.
        save();
        notifyPageContentsChanged();
    }

    @Override
    public boolean isPageShown()
    {
        if (mBooksInfo != null)
        {
            return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY &&
                mBooksInfo.isDownloadFromFcbh();
        }
        return true;
    }

    @Override
    public String getPageTitle()
    {
        return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Title");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick()
    {
        // Saves even when advancing is refused; with both boxes unticked this returns false and
        // the wizard stays on the page.
        save();
        return canNext();
    }

    @Override
    public boolean canNext()
    {
        // A disabled timing box has been unticked, so when timing is unavailable only the audio
        // box can satisfy this.
        return chkAudioFiles.isSelected() || chkTimingFiles.isSelected();
    }

    @Override
    public void save()
    {
        mInfo.setDownloadAudioFiles(chkAudioFiles.isSelected());
        mInfo.setDownloadTimingFiles(chkTimingFiles.isSelected());
    }
}
