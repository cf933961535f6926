package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainGridDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This dialog lists the Faith Comes by Hearing audio Bibles available in a
 * single country so the user can pick one. The table shows the language, code,
 * audio Bible, fileset ID, type, book count, length, size, timing, downloadable
 * flag and contents of each fileset.
 *
 * <p>
 * The audio Bibles are found by a {@link FcbhAudioCountryScanner}, which
 * reports them as they are found, so the table fills in over time. The list is
 * kept in a {@link FcbhAudioCountryCache} for the country and can be forgotten
 * when the user asks for a rescan. The selected row's language and audio Bible
 * are read from the table afterwards.
 * </p>
 */
class FcbhAudioBiblesDialog
    extends BibleBrainGridDialog<FcbhAudioBibleRow, FcbhAudioBiblesTableModel> {
    // FCBH audio Bible browser preferences keys.
    private static final String PREF_PREFIX = "fcbh-audio-bibles";
    // The selected audio format ("mp3" or "opus16"), remembered between runs
    // as a preference.
    private static final String PREF_AUDIO_FORMAT = "audio-format";

    /**
     * These are the values stored as the preference; the combo box itself holds localized text.
     */
    private static final String AUDIO_FORMAT_MP3 = "mp3";
    private static final String AUDIO_FORMAT_OPUS16 = "opus16";

    /**
     * Index into the audio format combo box of the MP3 format. This and
     * {@link #FORMAT_OPUS16} are the combo box item indices, not the value
     * stored as the preference.
     */
    private static final int FORMAT_MP3 = 0;
    /**
     * The order must match the items added to the combo box in the constructor.
     */
    private static final int FORMAT_OPUS16 = 1;

    /**
     * Shown in the Download column when downloading is not allowed, in place of an unticked box.
     */
    private static final String CROSS = String.valueOf('\u2717');

    private final String mCountryCode;

    private final FcbhAudioManager mManager;
    private final FcbhAudioCountryCache mCache;

    // The picker for which of the two audio formats the list shows. The mp3
    // and opus16 versions of an audio Bible have different fileset IDs, so
    // only the rows in the chosen format are shown.
    private final JComboBox<String> cbxAudioFormat;

    /**
     * Replaced on each rescan; only the most recent scanner can be cancelled through this field.
     */
    private FcbhAudioCountryScanner mScanner;

    /**
     * Creates the dialog for a single country.
     *
     * @param parent the window over which to center the dialog.
     * @param manager the object which accesses the FCBH audio Bible data.
     * @param countryCode the ISO code of the country whose audio Bibles are
     * listed.
     * @param countryName the name of the country, shown in the dialog title.
     * @param preferredIsoCodes the ISO codes of the languages whose rows are
     * treated as preferred.
     * @param currentFilesetId the fileset ID of the audio Bible currently
     * chosen, if known. It also decides the initial audio format.
     * @param settings the application settings.
     */
    public FcbhAudioBiblesDialog(Window parent, FcbhAudioManager manager, String countryCode, String countryName,
        List<String> preferredIsoCodes, String currentFilesetId, Settings settings) {

        // The current fileset ID passed here is what getCurrentFilesetId later returns, so
        // isOpus16Initially can use it before the combo box is built.
        super(parent, getDialogTitle(countryName), settings, PREF_PREFIX, currentFilesetId);

        mCountryCode = countryCode;
        mManager = manager;
        mCache = new FcbhAudioCountryCache(settings);

        // Add the audio format picker beside the information label. The
        // selection changes which rows are shown, so a change simply re-runs
        // the row filter.
        JLabel lblFormat = buildLabel(getString("Add_Audio_From_FCBH_Bibles_Dialog_Audio_Format"));
        cbxAudioFormat = new JComboBox<>(
            new String[] {getString("Add_Audio_From_FCBH_Bibles_Dialog_Format_MP3"),
                getString("Add_Audio_From_FCBH_Bibles_Dialog_Format_Opus16")});
        // Must be set before the action listener is added, so the initial selection does not
        // re-run the row filter before the table exists.
        cbxAudioFormat.setSelectedIndex(isOpus16Initially() ? FORMAT_OPUS16 : FORMAT_MP3);
        cbxAudioFormat.addActionListener(e -> updateRowFilter());

        FcbhAudioBiblesTableModel tableModel = new FcbhAudioBiblesTableModel();

        // Remember which languages' rows are preferred. It is set before
        // buildDialog so the model has it before any rows are added.
        tableModel.setPreferredIsoCodes(preferredIsoCodes);

        // The table exists only after this call, so the renderers below and the first row filter
        // must come after it.
        buildDialog(tableModel, getString("Add_Audio_From_FCBH_Bibles_Dialog_Info"), lblFormat, cbxAudioFormat);

        // Add renderers (that only need the table to exist).
        getTable().getColumnModel().getColumn(6).setCellRenderer(new LengthRenderer());
        getTable().getColumnModel().getColumn(7).setCellRenderer(new SizeRenderer());

        // The scan is started last, so its callbacks always find the model, table and renderers in
        // place.
        startScan();
    }

    /**
     * Static because it is called in the super constructor call, before any instance fields exist.
     */
    private static String getDialogTitle(String countryName) {
        String title = StringManager.INSTANCE.getString("Add_Audio_From_FCBH_Bibles_Dialog_Title");
        if (StringUtils.isNotBlank(countryName)) {
            title = title + " - " + countryName;
        }
        return title;
    }

    @Override
    protected int[] getDefaultColumnWidths() {
        // The widths are in model column order and must keep the same count and order as the
        // model's column names.
        int[] uiColumnWidths = new int[] {
            dialogUnitXToPixels(70), // Language
            dialogUnitXToPixels(25), // Code
            dialogUnitXToPixels(150), // Audio Bible
            dialogUnitXToPixels(65), // Fileset Id
            dialogUnitXToPixels(45), // Type
            dialogUnitXToPixels(28), // Books
            dialogUnitXToPixels(40), // Length
            dialogUnitXToPixels(40), // Size
            dialogUnitXToPixels(30), // Timing
            dialogUnitXToPixels(38), // Download
            dialogUnitXToPixels(120), // Contents
        };
        return uiColumnWidths;
    }

    @Override
    protected int getFilesetIdColumn() {
        return FcbhAudioBiblesTableModel.COL_FILESET_ID;
    }

    @Override
    protected void startScanner(int generation) {
        // The generation is kept by the listener so that results from a cancelled or older scan
        // are dropped by runIfCurrent.
        mScanner = new FcbhAudioCountryScanner(mManager, mCache, new ScannerListener(generation));
        mScanner.start(mCountryCode);
    }

    @Override
    protected void cancelScanner() {
        // Null before the first scan has been started.
        if (mScanner != null) {
            mScanner.cancel();
        }
    }

    @Override
    protected void forgetSavedList() {
        // Forgetting the cached list makes the next scan fetch the audio Bibles again rather than
        // reuse the saved ones.
        mCache.remove(mCountryCode);
    }

    @Override
    protected String getFinishedStatus(String rowCount, String languageCount) {
        return getStringFormat("Add_Audio_From_FCBH_Bibles_Dialog_Finished", rowCount, languageCount);
    }

    @Override
    protected String getNoMatchesMessage() {
        return getString("Add_Audio_From_FCBH_Bibles_Dialog_No_Matches");
    }

    @Override
    protected String getNoneFoundMessage() {
        return getString("Add_Audio_From_FCBH_Wizard_Message_Cannot_Get_Languages");
    }

    @Override
    protected boolean includeRow(FcbhAudioBibleRow row) {
        // A row is shown only when its fileset's format matches the picker, so mp3 and opus16
        // versions of the same audio Bible never appear together.
        return FcbhAudioManager.isOpus16FilesetId(row.getFilesetId()) == isOpus16Selected();
    }

    @Override
    protected String getTooltip(FcbhAudioBibleRow row, int modelColumn) {
        String tooltip = null;
        switch (modelColumn) {
        case FcbhAudioBiblesTableModel.COL_LANGUAGE:
            tooltip = row.getLanguageNames();
            break;
        case FcbhAudioBiblesTableModel.COL_AUDIO_BIBLE:
            tooltip = row.getAudioBibleName();
            break;
        case FcbhAudioBiblesTableModel.COL_DOWNLOAD:
            tooltip = getString("Bible_Brain_Grid_Download_Info");
            break;
        case FcbhAudioBiblesTableModel.COL_SIZE:
            FcbhFilesetDetails sizeDetails = row.getDetails();
            // Sizes that are exact get no tooltip; null details mean the size is not known yet.
            if (sizeDetails != null && sizeDetails.isSizeEstimated()) {
                tooltip = getString("Bible_Brain_Grid_Size_Estimated");
            }
            break;
        case FcbhAudioBiblesTableModel.COL_CONTENTS:
            // Book IDs are null until known, and then no tooltip is shown.
            tooltip = row.getBookIds() != null ? getBookNames(row.getBookIds()) : null;
            break;
        default:
            break;
        }
        return tooltip;
    }

    @Override
    protected String getFalseText(int modelColumn) {
        // Other false Boolean columns, such as Timing, show nothing.
        return modelColumn == FcbhAudioBiblesTableModel.COL_DOWNLOAD ? CROSS : "";
    }

    @Override
    protected void saveExtraSettings() {
        // Stores the format name rather than the combo box index, so a change to the item order
        // does not misread old preferences.
        setPreference(PREF_AUDIO_FORMAT,
            isOpus16Selected() ? AUDIO_FORMAT_OPUS16 : AUDIO_FORMAT_MP3);
    }

    private boolean isOpus16Selected() {
        return cbxAudioFormat.getSelectedIndex() == FORMAT_OPUS16;
    }

    /**
     * Indicates whether the opus16 format starts selected. This follows the
     * current fileset when one is known, else the audio format remembered as a
     * preference.
     */
    private boolean isOpus16Initially() {
        boolean opus16;
        // A known current fileset decides the format so that its row can be shown and selected;
        // the preference applies only when there is none.
        if (StringUtils.isNotBlank(getCurrentFilesetId())) {
            opus16 = FcbhAudioManager.isOpus16FilesetId(getCurrentFilesetId());
        } else {
            opus16 = AUDIO_FORMAT_OPUS16.equals(getPreference(PREF_AUDIO_FORMAT, AUDIO_FORMAT_MP3));
        }
        return opus16;
    }

    private String getBookNames(List<String> bookIds) {
        List<String> names = new ArrayList<String>();
        // The IDs are sorted first so the names follow book order rather than the order the IDs
        // were received.
        for (String bookId : FcbhAudioBookRanges.getSortedBookIds(bookIds)) {
            names.add(getLocalizedBookName(bookId));
        }
        return String.join(", ", names);
    }

    // A sample plays the first chapter of a book by opening its stream URL.
    @Override
    protected boolean supportsSample() {
        return true;
    }

    @Override
    protected boolean canPlaySample(FcbhAudioBibleRow row) {
        // A sample needs at least one book to pick from.
        return row.getBookIds() != null && !row.getBookIds().isEmpty();
    }

    @Override
    protected void playSample(FcbhAudioBibleRow row) {
        String filesetId = row.getFilesetId();
        String bookId = getSampleBookId(row.getBookIds());
        // The wait cursor is reset in done, which runs on the event thread whether the lookup
        // succeeded or threw.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        (new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Runs off the event thread, as getting the stream URL may need a network request.
                return mManager.getChapterStreamUrl(filesetId, bookId, 1);
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                String audioUrl = "";
                try {
                    audioUrl = get();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (StringUtils.isNotBlank(audioUrl)) {
                    launchWebsite(audioUrl);
                } else {
                    JOptionPane.showMessageDialog(FcbhAudioBiblesDialog.this,
                        getString("Bible_Brain_Grid_Sample_Failed"),
                        FcbhAudioBiblesDialog.this.getTitle(), JOptionPane.WARNING_MESSAGE);
                }
            }
        }).execute();
    }

    // ------------------------------------------------------------
    // Results of the dialog

    /**
     * Returns the language chosen for the selected row, for the dialog's
     * country, or null if no row was chosen. If the row is a combined row with
     * a language from another country, only the language for the dialog's
     * country is returned.
     */
    public FcbhAudioLanguage getSelectedLanguage() {
        FcbhAudioBibleRow row = getChosenRow();
        // A combined row can hold languages from several countries; only the one for this dialog's
        // country is returned.
        return row != null ? row.getLanguageForCountry(mCountryCode) : null;
    }

    /**
     * Returns the audio Bible chosen for the selected row, or null if no row
     * was chosen.
     */
    public FcbhAudioBible getSelectedAudioBible() {
        FcbhAudioBibleRow row = getChosenRow();
        return row != null ? row.getAudioBible() : null;
    }

    // Audio Bibles for the chosen language. Needed because
    // getSelectedAudioBible may not be the only audio Bible possible.
    public List<FcbhAudioBible> getSelectedLanguageAudioBibles() {
        FcbhAudioLanguage language = getSelectedLanguage();
        // Returns an empty list rather than null when no row is chosen, so callers can iterate
        // over it directly.
        return language != null ? getModel().getAudioBiblesForLanguage(language) : new ArrayList<FcbhAudioBible>();
    }

    /**
     * Renders the length in hours, minutes and seconds.
     */
    private class LengthRenderer extends DefaultTableCellRenderer {
        LengthRenderer() {
            setHorizontalAlignment(SwingConstants.TRAILING);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            String text;
            if (value == null) {
                text = getUnknownText();
            } else {
                // The model gives Long for this column; null means the details have not arrived
                // yet.
                long seconds = (long) value;
                // Zero or less shows blank. Seconds become milliseconds in an int, so lengths over
                // about 596 hours (2,147,483 seconds) would overflow, e.g. 3,600 seconds gives
                // 3,600,000 ms.
                text = seconds > 0 ? StringUtils.formatMillisecondsAsHoursMinutesSeconds((int) (seconds * 1000)) : "";
            }

            return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Renders the file size, prefixed with ~ when the size is only an
     * estimate.
     */
    private class SizeRenderer extends DefaultTableCellRenderer {
        SizeRenderer() {
            setHorizontalAlignment(SwingConstants.TRAILING);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            String text;
            if (value == null) {
                text = getUnknownText();
            } else {
                long bytes = (long) value;
                text = bytes > 0 ? StringUtils.getFileSizeAsString(bytes) : "";
                // The view row index is converted to the model index, as the table is sorted and
                // filtered.
                FcbhAudioBibleRow fcbhRow = getModel().getRow(table.convertRowIndexToModel(row));
                FcbhFilesetDetails details = fcbhRow.getDetails();
                // The ~ is added only to a non-blank size; an estimated zero stays blank.
                if (bytes > 0 && details != null && details.isSizeEstimated()) {
                    text = "~" + text;
                }
            }

            return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Each callback runs through runIfCurrent, so results from a replaced scan never reach the
     * model.
     */
    private class ScannerListener implements FcbhAudioCountryScanner.Listener {
        private final int mGeneration;

        ScannerListener(int generation) {
            mGeneration = generation;
        }

        @Override
        public void onLanguagesFound(int languageCount) {
            runIfCurrent(mGeneration, () -> showScanningStatus(0, languageCount));
        }

        @Override
        public void onLanguagesFailed() {
            runIfCurrent(mGeneration, () -> onScanFailed());
        }

        @Override
        public void onAudioBiblesFound(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles) {
            runIfCurrent(mGeneration, () -> {
                getModel().addAudioBibles(language, audioBibles);
                onRowsAdded();
            });
        }

        @Override
        public void onDetailsFound(String filesetId, FcbhFilesetDetails details) {
            runIfCurrent(mGeneration, () -> getModel().setDetails(filesetId, details));
        }

        @Override
        public void onTimingFilesetsFound(Set<String> filesetIds) {
            runIfCurrent(mGeneration, () -> getModel().setTimingFilesetIds(filesetIds));
        }

        @Override
        public void onLanguageScanned(int scannedCount, int languageCount) {
            runIfCurrent(mGeneration, () -> showScanningStatus(scannedCount, languageCount));
        }

        @Override
        public void onFinished(long listTime) {
            runIfCurrent(mGeneration, () -> onScanFinished(listTime));
        }
    }
}
