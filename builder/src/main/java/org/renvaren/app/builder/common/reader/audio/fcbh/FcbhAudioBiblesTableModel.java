package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainTableModel;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is a table model for the dialog which shows the FCBH audio Bibles
 * available in one country. It has a row per fileset rather than a row per
 * language, as a language can have many audio Bibles.
 *
 * <p>
 * The rows arrive in batches from the background country scanner. The book
 * count, length, size, download flag and contents stay empty on each row until
 * the details for that fileset arrive.
 * </p>
 */
class FcbhAudioBiblesTableModel
    extends BibleBrainTableModel<FcbhAudioBibleRow> {
    public static final int COL_LANGUAGE = 0;
    public static final int COL_LANGUAGE_CODE = 1;
    public static final int COL_AUDIO_BIBLE = 2;
    public static final int COL_FILESET_ID = 3;
    public static final int COL_TYPE = 4;
    public static final int COL_BOOK_COUNT = 5;
    public static final int COL_LENGTH = 6;
    public static final int COL_SIZE = 7;
    public static final int COL_TIMING = 8;
    public static final int COL_DOWNLOAD = 9;
    public static final int COL_CONTENTS = 10;

    /**
     * Shown in the Contents column until the fileset's details arrive.
     */
    private static final String LOADING_TEXT = "...";

    private final List<FcbhAudioBibleRow> mRows = new ArrayList<>();
    /**
     * Gives one row per fileset; a fileset found again under another language is merged into its
     * existing row.
     */
    private final Map<String, FcbhAudioBibleRow> mRowsByFilesetId = new HashMap<>();
    /**
     * Holds details by fileset even when no row exists yet, as details can arrive before their
     * row.
     */
    private final Map<String, FcbhFilesetDetails> mDetailsByFilesetId = new HashMap<>();
    private final Map<FcbhAudioLanguage, List<FcbhAudioBible>> mAudioBiblesByLanguage = new HashMap<>();

    // The ISO codes of the preferred languages. Rows with any of these codes
    // are reported as preferred rows; empty if there are none.
    private final List<String> mPreferredIsoCodes = new ArrayList<>();

    /**
     * Whole testament book totals, used to tell a full testament from a partial one.
     */
    private final int mOldTestamentTotal = FcbhAudioBookRanges.getOldTestamentTotal();
    private final int mNewTestamentTotal = FcbhAudioBookRanges.getNewTestamentTotal();

    // The fileset IDs which have timing data or null if not known yet.
    private Set<String> mTimingFilesetIds;

    private final String[] mColumnNames = new String[] {
        getString("Language"),
        getString("Add_Audio_From_FCBH_Bibles_Dialog_Code"),
        getString("Add_Audio_From_FCBH_Wizard_Audio_Bible"),
        getString("Add_Audio_From_FCBH_Bibles_Dialog_Fileset_Id"),
        getString("Add_Audio_From_FCBH_Bibles_Dialog_Type"),
        getString("Books"),
        getString("Bible_Brain_Grid_Length"),
        getString("Bible_Brain_Grid_Size"),
        getString("Add_Audio_From_FCBH_Bibles_Dialog_Timing"),
        getString("Bible_Brain_Grid_Download"),
        getString("Bible_Brain_Grid_Contents")
    };

    private final String mDramaName = getString("Add_Audio_From_FCBH_Bibles_Dialog_Type_Drama");
    private final String mNonDramaName = getString("Add_Audio_From_FCBH_Bibles_Dialog_Type_Non_Drama");

    @Override
    public void clear() {
        mRows.clear();
        mRowsByFilesetId.clear();
        mDetailsByFilesetId.clear();
        mAudioBiblesByLanguage.clear();
        // Set back to null so the Timing column shows as not known until the next scan reports it.
        mTimingFilesetIds = null;
        fireTableDataChanged();
    }

    @Override
    public FcbhAudioBibleRow getRow(int index) {
        return mRows.get(index);
    }

    @Override
    public int getRowIndex(String filesetId) {
        FcbhAudioBibleRow row = mRowsByFilesetId.get(filesetId);
        // A linear search of the rows; -1 when the fileset has no row.
        return row != null ? mRows.indexOf(row) : -1;
    }

    /**
     * Adds the audio Bibles found for one language as rows. If a row for an
     * audio Bible's fileset already exists, the language is added to that row
     * instead of adding a new row.
     */
    public void addAudioBibles(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles) {
        // A second batch for the same language replaces the first list stored for it.
        mAudioBiblesByLanguage.put(language, audioBibles);

        for (FcbhAudioBible audioBible : audioBibles) {
            String filesetId = audioBible.getFilesetId();
            FcbhAudioBibleRow row = mRowsByFilesetId.get(filesetId);
            if (row != null) {
                row.addLanguage(language);
                int index = mRows.indexOf(row);
                // Only the merged row is redrawn; no row is inserted, so the row count stays the
                // same.
                fireTableRowsUpdated(index, index);
            } else {
                row = new FcbhAudioBibleRow(language, audioBible);

                // Use any details already received for this fileset
                FcbhFilesetDetails details = mDetailsByFilesetId.get(filesetId);
                if (details != null) {
                    row.setDetails(details);
                }
                mRows.add(row);
                mRowsByFilesetId.put(filesetId, row);
                fireTableRowsInserted(mRows.size() - 1, mRows.size() - 1);
            }
        }
    }

    /**
     * Gets the audio Bibles found for the given language.
     */
    public List<FcbhAudioBible> getAudioBiblesForLanguage(FcbhAudioLanguage language) {
        List<FcbhAudioBible> audioBibles = mAudioBiblesByLanguage.get(language);
        return audioBibles != null ? audioBibles : new ArrayList<>();
    }

    /**
     * Adds the details for a fileset when they arrive.
     */
    public void setDetails(String filesetId, FcbhFilesetDetails details) {
        // Stored even when no row exists yet, so addAudioBibles can apply it when the row arrives.
        mDetailsByFilesetId.put(filesetId, details);
        FcbhAudioBibleRow row = mRowsByFilesetId.get(filesetId);
        if (row != null) {
            row.setDetails(details);
            int index = mRows.indexOf(row);
            fireTableRowsUpdated(index, index);
        }
    }

    /**
     * Sets the list of fileset IDs which have timing data available.
     */
    public void setTimingFilesetIds(Set<String> filesetIds) {
        mTimingFilesetIds = filesetIds;
        if (!mRows.isEmpty()) {
            // Every row is redrawn, as the Timing cell of any of them may change.
            fireTableRowsUpdated(0, mRows.size() - 1);
        }
    }

    // Sets the ISO codes of the preferred languages, replacing any set before.
    public void setPreferredIsoCodes(List<String> isoCodes) {
        mPreferredIsoCodes.clear();
        // Copied into the model's own list, so later changes to the caller's list have no effect.
        mPreferredIsoCodes.addAll(isoCodes);
    }

    @Override
    public boolean isPreferredRow(int index) {
        // Checking for an empty list first skips the row lookup when no language is preferred.
        return !mPreferredIsoCodes.isEmpty() && mRows.get(index).hasIsoCode(mPreferredIsoCodes);
    }

    /**
     * Indicates whether timing is available for the given row.
     *
     * @return true if timing is available, false if not available and null if
     * not known yet.
     */
    public Boolean hasTiming(FcbhAudioBibleRow row) {
        Boolean timing = null;
        if (mTimingFilesetIds != null) {
            // The fileset ID is looked up in upper case
            String filesetId = StringUtils.nullToEmpty(row.getFilesetId()).toUpperCase(Locale.ROOT);
            timing = mTimingFilesetIds.contains(filesetId);
        }
        return timing;
    }

    public String getTypeName(String type) {
        String result = StringUtils.nullToEmpty(type);
        // Types other than these two are shown unchanged; a null type shows as empty.
        if (result.equalsIgnoreCase("audio_drama")) {
            result = mDramaName;
        } else if (result.equalsIgnoreCase("audio")) {
            result = mNonDramaName;
        }
        return result;
    }

    /**
     * Gets the contents (the scope) of a fileset: full Bible, OT, NT or a
     * partial testament, with the book ranges added for a partial testament.
     * If none of these apply then it just uses the book ranges.
     */
    public String getContents(List<String> bookIds, String bookRanges) {
        int otCount = FcbhAudioBookRanges.countOldTestamentBooks(bookIds);
        int ntCount = FcbhAudioBookRanges.countNewTestamentBooks(bookIds);
        // A testament that has some but not all of its books, e.g. 27 NT books is full but 4 is
        // partial.
        boolean isPartialTestament = (otCount > 0 && otCount < mOldTestamentTotal)
            || (ntCount > 0 && ntCount < mNewTestamentTotal);
        String contents;
        // At or above the totals is treated as full, so extra or repeated book IDs still count as
        // a full Bible.
        if (otCount >= mOldTestamentTotal && ntCount >= mNewTestamentTotal) {
            contents = getString("Bible_Brain_Grid_Contents_Full_Bible");
        } else {
            List<String> parts = new ArrayList<>();
            if (otCount >= mOldTestamentTotal) {
                parts.add(getString("Bible_Brain_Grid_Contents_OT"));
            } else if (otCount > 0) {
                parts.add(getString("Bible_Brain_Grid_Contents_Partial_OT"));
            }
            if (ntCount >= mNewTestamentTotal) {
                parts.add(getString("Bible_Brain_Grid_Contents_NT"));
            } else if (ntCount > 0) {
                parts.add(getString("Bible_Brain_Grid_Contents_Partial_NT"));
            }
            // A full OT with a partial NT gives the two names joined by " + ".
            contents = String.join(" + ", parts);
        }

        // If the contents are not simple OT and NT then show the exact book
        // ranges
        if (contents.isEmpty()) {
            // No book counted in either testament, so the raw ranges are all there is to show.
            contents = StringUtils.nullToEmpty(bookRanges);
        } else if (isPartialTestament && StringUtils.isNotBlank(bookRanges)) {
            // The ranges are added only for a partial testament; a full testament alone shows no
            // ranges.
            contents = contents + " (" + bookRanges + ")";
        }
        return contents;
    }

    @Override
    public int getRowCount() {
        return mRows.size();
    }

    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Boolean columns show a check box and the number columns right align in the default
        // renderers; Length and Size are replaced by the dialog's own renderers.
        Class<?> type;
        switch (column) {
        case COL_TIMING:
        case COL_DOWNLOAD:
            type = Boolean.class;
            break;
        case COL_BOOK_COUNT:
            type = Integer.class;
            break;
        case COL_LENGTH:
        case COL_SIZE:
            type = Long.class;
            break;
        default:
            type = String.class;
            break;
        }
        return type;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FcbhAudioBibleRow fcbhRow = mRows.get(rowIndex);
        FcbhFilesetDetails details = fcbhRow.getDetails();
        Object value;
        switch (columnIndex) {
        case COL_LANGUAGE:
            value = fcbhRow.getLanguageNames();
            break;
        case COL_LANGUAGE_CODE:
            value = fcbhRow.getIsoCodes();
            break;
        case COL_AUDIO_BIBLE:
            value = fcbhRow.getAudioBibleName();
            break;
        case COL_FILESET_ID:
            value = fcbhRow.getFilesetId();
            break;
        case COL_TYPE:
            value = getTypeName(fcbhRow.getAudioBible().getType());
            break;
        case COL_BOOK_COUNT:
            // The number of books in this fileset, once the details are known
            value = details != null ? details.getBookIds().size() : null;
            break;
        case COL_LENGTH:
            // Null while the details to know the length haven't arrived yet,
            // whereas zero means it is none
            value = details != null ? details.getDurationSeconds() : null;
            break;
        case COL_SIZE:
            value = details != null ? details.getSizeBytes() : null;
            break;
        case COL_TIMING:
            value = hasTiming(fcbhRow);
            break;
        case COL_DOWNLOAD:
            // Null means the details have not arrived; the dialog shows a cross for false.
            value = details != null ? details.getDownloadAllowed() : null;
            break;
        case COL_CONTENTS:
            value = details != null ? getContents(details.getBookIds(), fcbhRow.getBookRanges()) : LOADING_TEXT;
            break;
        default:
            value = "";
            break;
        }
        return value;
    }

    private static String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
