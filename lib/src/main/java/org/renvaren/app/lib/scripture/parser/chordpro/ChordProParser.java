package org.renvaren.app.lib.scripture.parser.chordpro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Converts ChordPro source lines into USFM-style song lines.
 * Known metadata directives are converted to USFM-ish display lines instead of
 * being preserved as ChordPro directives, while ordinary song lines are emitted
 * as poetry lines.
 */
public class ChordProParser
{

    // Non-breaking space used to keep metadata labels and values together.
    private static final String NON_BREAKING_SPACE = "\u00A0";

    // Display order for grouped musical metadata when several of these
    // ChordPro directives appear in the source file.
    private static final String[] MUSIC_METADATA_ORDER = new String[] {
            "key", "capo", "tempo", "time"
    };

    /**
     * Matches one ChordPro directive such as {title: My Song} or
     * {start_of_chorus}. The name is group 1 and an optional value is group 2.
     */
    private static final Pattern DIRECTIVE_PATTERN = Pattern
            .compile("^\\s*\\{([^}:]+)(?::\\s*(.*?))?}\\s*$");

    /**
     * Creates a new ChordProParser.
     */
    public ChordProParser()
    {
    }

    /**
     * Get the first title usable as the song title for the given ChordPro lines.
     * @param lbLines ChordPro source lines
     * @param sDefaultTitle default title to use if no title is found
     * @return song title
     */
    public String getTitle(List<String> lbLines, String sDefaultTitle)
    {
        // The first {title} or {t} with a non-blank value wins. Later titles still become \s lines
        // in the body.
        String sTitle = "";

        if (lbLines != null)
        {
            // Use the first title directive that has a non-blank value.
            for (String sLine : lbLines)
            {
                Directive dr = getDirective(sLine);
                if (dr != null && isTitleDirective(dr.getName()) && StringUtils.isNotBlank(dr.getValue()))
                {
                    sTitle = dr.getValue();
                    break;
                }
            }
        }

        if (StringUtils.isBlank(sTitle))
        {
            // Returns an empty string rather than null when neither a title nor a default is
            // given.
            sTitle = StringUtils.nullToEmpty(sDefaultTitle);
        }

        return sTitle;
    }

    /**
     * Convert ChordPro lines to a minimal song Scripture file representation.
     * @param lbChordProLines lines in ChordPro format
     * @param sBookId USFM book id for this song file
     * @param sDefaultTitle title to use if no formal title directive is found
     * @return list of lines in USFM-ish Scripture file format
     */
    public List<String> getUsfmLinesFromChordProLines(List<String> lbChordProLines, String sBookId,
            String sDefaultTitle)
    {
        List<String> lbLines = new ArrayList<String>();
        String sTitle = getTitle(lbChordProLines, sDefaultTitle);
        ParseState ps = new ParseState(lbLines, sTitle);

        // The header lines are written before any song, so the song start index recorded later
        // never points into them.
        lbLines.add("\\id " + StringUtils.nullToEmpty(sBookId));
        lbLines.add("\\toc2 " + sTitle);
        lbLines.add("\\toc3 " + getShortTitle(sTitle));
        lbLines.add("");

        if (lbChordProLines != null)
        {
            for (String sLine : lbChordProLines)
            {
                Directive dr = getDirective(sLine);
                if (dr != null)
                {
                    processDirective(dr, ps);
                }
                else
                {
                    processSongLine(sLine, ps);
                }
            }
        }

        // Input with no song content, including null input, still yields one song with a \c and \s
        // line.
        if (!ps.hasSong())
        {
            ps.startSong(sTitle);
        }
        // Flush the grouped metadata of the final song.
        ps.finishSong();

        return lbLines;
    }

    /**
     * Decide whether the lines appear to contain a ChordPro file rather than
     * already-prepared Scripture source.
     * @param lbLines lines from a content file
     * @return true if the content contains ChordPro directives or chord lines
     */
    public boolean isChordProFile(List<String> lbLines)
    {
        int nDirectives = 0;
        int nChordLines = 0;
        boolean fHasTitle = false;
        boolean fHasNumber = false;

        if (lbLines != null)
        {
            for (String sLine : lbLines)
            {
                Directive dr = getDirective(sLine);
                if (dr != null && isRecognisedDirective(dr.getName()))
                {
                    nDirectives++;
                    if (isTitleDirective(dr.getName()))
                    {
                        fHasTitle = true;
                    }
                    else if ("number".equals(dr.getName()))
                    {
                        fHasNumber = true;
                    }
                }
                else if (hasChordAnnotation(sLine))
                {
                    nChordLines++;
                }
            }
        }

        // Any title or number directive is enough on its own. Otherwise a file needs two
        // recognised directives, one directive plus a chord line, or more than two chord lines.
        // Unknown directives never count.
        return fHasTitle || fHasNumber || (nDirectives > 1) || (nDirectives > 0 && nChordLines > 0) || nChordLines > 2;
    }

    /**
     * Update the song state from a ChordPro directive.
     * @param dr parsed ChordPro directive
     * @param ps parse state
     */
    private void processDirective(Directive dr, ParseState ps)
    {
        if (dr == null || ps == null)
        {
            return;
        }

        String sName = dr.getName();
        String sValue = dr.getValue();

        if (isTitleDirective(sName))
        {
            ps.addTitle(sValue);
        }
        else if ("number".equals(sName))
        {
            ps.setSongNumber(sValue);
        }
        else if ("subtitle".equals(sName) || "st".equals(sName))
        {
            ps.addHeading("s2", sValue);
        }
        else if ("comment".equals(sName) || "c".equals(sName))
        {
            ps.addLeftAlignedBold(sValue);
        }
        else if ("comment_italic".equals(sName) || "ci".equals(sName))
        {
            ps.addLeftAlignedItalic(sValue);
        }
        else if ("start_of_chorus".equals(sName) || "soc".equals(sName))
        {
            ps.startChorus(sValue);
        }
        else if ("end_of_chorus".equals(sName) || "eoc".equals(sName))
        {
            ps.finishChorus();
        }
        else if ("start_of_bridge".equals(sName) || "sob".equals(sName))
        {
            // An empty {sob} value gives the heading "Bridge", and {sot} likewise gives "Tab".
            ps.addHeading("s2", getDirectiveHeading(sValue, "Bridge"));
        }
        else if ("end_of_bridge".equals(sName) || "eob".equals(sName)
                || "end_of_verse".equals(sName) || "eov".equals(sName)
                || "end_of_tab".equals(sName) || "eot".equals(sName))
        {
            ps.addBlankLine();
        }
        else if ("start_of_tab".equals(sName) || "sot".equals(sName))
        {
            ps.addHeading("s2", getDirectiveHeading(sValue, "Tab"));
        }
        else if ("new_page".equals(sName) || "np".equals(sName))
        {
            ps.addBlankLine();
        }
        else if ("new_song".equals(sName) || "ns".equals(sName))
        {
            // Ending a song here does not start the next one. The next content line or title
            // starts it lazily.
            ps.finishSong();
        }
        else if (isMusicMetadataDirective(sName))
        {
            ps.addMusicMetadata(sName, sValue);
        }
        else if (isBottomMetadataDirective(sName))
        {
            ps.addBottomMetadata(sName, sValue);
        }
        else if (isInlineMetadataDirective(sName))
        {
            // Artist, composer and lyricist are written as \d lines with just their value, where
            // they appear in the body.
            ps.addHeading("d", getInlineMetadataText(sName, sValue));
        }
    }

    /**
     * Add a song lyric line or blank line to the current song.
     * @param sLine raw source line
     * @param ps parse state
     */
    private void processSongLine(String sLine, ParseState ps)
    {
        if (ps == null)
        {
            return;
        }

        String sSource = StringUtils.nullToEmpty(sLine);
        String sTrimmed = sSource.trim();

        if (StringUtils.isBlank(sTrimmed))
        {
            ps.addBlankLine();
        }
        else if (!sTrimmed.startsWith("#"))
        {
            // The untrimmed line is kept, so any leading indentation reaches the poetry line.
            ps.addSongLine(sSource);
        }
    }

    /**
     * Parse one ChordPro directive from a line.
     * @param sLine source line
     * @return a Directive, or null if the line is not a directive
     */
    private Directive getDirective(String sLine)
    {
        Matcher mtch = DIRECTIVE_PATTERN.matcher(StringUtils.nullToEmpty(sLine));
        if (!mtch.matches())
        {
            return null;
        }

        String sName = normaliseDirectiveName(mtch.group(1));
        // A missing value becomes an empty string, so callers never see null. For example, "{soc}"
        // gives name "soc" and value "".
        String sValue = StringUtils.nullToEmpty(mtch.group(2)).trim();

        return new Directive(sName, sValue);
    }

    /**
     * Check whether the directive names a song title.
     * @param sName normalised directive name
     * @return true for {title} or {t}
     */
    private boolean isTitleDirective(String sName)
    {
        return "title".equals(sName) || "t".equals(sName);
    }

    /**
     * Check whether the directive can be implemented as a blank poetry line
     * rather than a named USFM heading.
     * @param sName normalised directive name
     * @return true for known line-break directives
     */
    private boolean isBlankLineDirective(String sName)
    {
        return "end_of_verse".equals(sName) || "eov".equals(sName)
                || "end_of_bridge".equals(sName) || "eob".equals(sName)
                || "end_of_tab".equals(sName) || "eot".equals(sName)
                || "new_page".equals(sName) || "np".equals(sName);
    }

    /**
     * Check whether a directive contains metadata text that should be
     * converted to a \d line in the song body.
     * @param sName normalised directive name
     * @return true for songwriting and performance metadata
     */
    private boolean isInlineMetadataDirective(String sName)
    {
        return "artist".equals(sName) || "composer".equals(sName) || "lyricist".equals(sName);
    }

    /**
     * Check whether a directive contains musical metadata that should be grouped
     * near the start of the song.
     * @param sName normalised directive name
     * @return true for key, capo, tempo and time signature directives
     */
    private boolean isMusicMetadataDirective(String sName)
    {
        return "key".equals(sName) || "capo".equals(sName)
                || "tempo".equals(sName) || "time".equals(sName);
    }

    /**
     * Check whether a directive contains licensing or publishing metadata that
     * should be grouped at the end of the song.
     * @param sName normalised directive name
     * @return true for copyright, footer and CCLI directives
     */
    private boolean isBottomMetadataDirective(String sName)
    {
        return "copyright".equals(sName) || "footer".equals(sName)
                || "ccli_license".equals(sName) || "ccli".equals(sName);
    }

    /**
     * Check whether a directive is known to the ChordPro detector.
     * @param sName normalised directive name
     * @return true for known structural, display or metadata directives
     */
    private boolean isRecognisedDirective(String sName)
    {
        return isTitleDirective(sName)
                || "subtitle".equals(sName) || "st".equals(sName)
                || "comment".equals(sName) || "c".equals(sName)
                || "comment_italic".equals(sName) || "ci".equals(sName)
                || "start_of_chorus".equals(sName) || "soc".equals(sName)
                || "end_of_chorus".equals(sName) || "eoc".equals(sName)
                || "start_of_bridge".equals(sName) || "sob".equals(sName)
                || "start_of_tab".equals(sName) || "sot".equals(sName)
                || "new_song".equals(sName) || "ns".equals(sName)
                || "number".equals(sName)
                || isBlankLineDirective(sName)
                || isMusicMetadataDirective(sName)
                || isBottomMetadataDirective(sName)
                || isInlineMetadataDirective(sName);
    }

    /**
     * Check whether a lyric line contains a chord annotation like [C#m7].
     * @param sLine source line
     * @return true if a chord annotation is present
     */
    private boolean hasChordAnnotation(String sLine)
    {
        // The bracket must start with a letter A to G, optionally followed by # or b. "[Am7]" and
        // "[F#]" match, while "[x]" and "[chorus]" do not.
        return StringUtils.nullToEmpty(sLine).matches(".*\\[[A-G](#|b)?[^\\]]*\\].*");
    }

    /**
     * Build a readable label for metadata directives.
     * @param sName directive name
     * @return readable label
     */
    private static String getMetadataLabel(String sName)
    {
        String sSource = StringUtils.nullToEmpty(sName);
        String sLabel = sSource.replace('_', ' ');

        if (sSource.equals("ccli"))
        {
            sLabel = "CCLI";
        }
        else if (sSource.equals("ccli_license"))
        {
            sLabel = "CCLI License";
        }
        else if (!sLabel.isEmpty())
        {
            // Only the first letter is capitalised after underscores become spaces, e.g. "time"
            // becomes "Time".
            sLabel = sLabel.substring(0, 1).toUpperCase(Locale.ROOT) + sLabel.substring(1);
        }

        return sLabel;
    }

    /**
     * Build the text for metadata lines that stand alone in the song body.
     * @param sName directive name
     * @param sValue directive value
     * @return displayed metadata text
     */
    private static String getInlineMetadataText(String sName, String sValue)
    {
        String sValueText = StringUtils.nullToEmpty(sValue);
        if (isUnlabelledInlineMetadataDirective(sName))
        {
            return sValueText;
        }

        return getMetadataLabel(sName) + ": " + sValueText;
    }

    /**
     * Check whether the inline metadata line should display only its value,
     * without adding the directive name.
     * @param sName normalised directive name
     * @return true for artist, composer and lyricist directives
     */
    private static boolean isUnlabelledInlineMetadataDirective(String sName)
    {
        return "artist".equals(sName) || "composer".equals(sName) || "lyricist".equals(sName);
    }

    /**
     * Get a heading for a start-of-section directive, using the default text
     * when no value is supplied.
     * @param sValue optional directive value
     * @param sDefaultHeading default text when no value is supplied
     * @return heading text
     */
    private String getDirectiveHeading(String sValue, String sDefaultHeading)
    {
        String sHeading = sValue;

        if (StringUtils.isBlank(sHeading))
        {
            sHeading = sDefaultHeading;
        }

        return sHeading;
    }

    /**
     * Normalise a directive name for comparison.
     * @param sName raw directive text before optional colon/value
     * @return lower-case directive name without surrounding whitespace, with
     * hyphens replaced by underscores
     */
    private String normaliseDirectiveName(String sName)
    {
        // For example, " Start-Of-Chorus " becomes "start_of_chorus", so hyphenated and mixed-case
        // spellings match the same checks.
        return StringUtils.nullToEmpty(sName).trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Produce the short title for the \toc3 line.
     * @param sTitle full song title
     * @return short title used by the Scripture file
     */
    private String getShortTitle(String sTitle)
    {
        String sShortTitle = StringUtils.nullToEmpty(sTitle);
        if (sShortTitle.length() > 20)
        {
            // For example, a 25-character title keeps its first 20 characters, and trailing spaces
            // from the cut are trimmed.
            sShortTitle = sShortTitle.substring(0, 20).trim();
        }
        return sShortTitle;
    }

    /**
     * Interpret the value of a ChordPro {number} directive.
     * @param sValue value supplied in the directive
     * @return positive song number, or 0 if the value is absent or invalid
     */
    private static int getSongNumberFromDirectiveValue(String sValue)
    {
        int nSongNumber = 0;
        String sTrimmed = StringUtils.nullToEmpty(sValue).trim();

        // Ignore decorated or textual values; only plain digits are used.
        if (sTrimmed.matches("[0-9]+"))
        {
            try
            {
                nSongNumber = Integer.parseInt(sTrimmed);
            }
            catch (NumberFormatException num)
            {
                nSongNumber = 0;
            }
        }

        return nSongNumber;
    }

    /**
     * Build one label/value pair in the grouped musical metadata line.
     * @param sName directive name
     * @param sValue directive value
     * @return display text for a \d line
     */
    private static String getMusicMetadataText(String sName, String sValue)
    {
        // The label, separator and value are joined with non-breaking spaces, e.g. "Key - G" with
        // every space non-breaking, so the renderer cannot split one pair across lines.
        return getNonBreakingText(getMetadataLabel(sName)) + NON_BREAKING_SPACE + "-"
                + NON_BREAKING_SPACE + getNonBreakingText(sValue);
    }

    /**
     * Build the text for a grouped bottom metadata line.
     * @param md stored metadata item
     * @return display text for a \d line
     */
    private static String getBottomMetadataText(MetadataItem md)
    {
        String sText = "";
        if (md != null)
        {
            sText = md.getValue();
            // Footer and copyright values are shown without a label.
            if ("ccli".equals(md.getName()))
            {
                // For example, value "12345" gives "CCLI Song # 12345".
                sText = "CCLI Song # " + sText;
            }
            else if (!"footer".equals(md.getName()) && !"copyright".equals(md.getName()))
            {
                // Other names get a label, e.g. ccli_license "678" gives "CCLI License - 678".
                sText = getMetadataLabel(md.getName()) + " - " + sText;
            }
        }

        return sText;
    }

    /**
     * Trim the text and replace its ordinary spaces with non-breaking spaces.
     * @param sText text to harden
     * @return text with spaces converted to non-breaking spaces
     */
    private static String getNonBreakingText(String sText)
    {
        return StringUtils.nullToEmpty(sText).trim().replace(" ", NON_BREAKING_SPACE);
    }

    /**
     * Extract displayable text from a line in the minimal Scripture file that
     * ChordProParser emits, dropping the leading marker and any character
     * markers.
     * @param sLine output line
     * @return text content
     */
    private static String getOutputLineText(String sLine)
    {
        String sText = StringUtils.nullToEmpty(sLine).trim();
        if (sText.startsWith("\\"))
        {
            int nSpace = sText.indexOf(' ');
            if (nSpace >= 0)
            {
                sText = sText.substring(nSpace + 1);
            }
            else
            {
                sText = "";
            }
        }

        return sText.replaceAll("\\\\[A-Za-z0-9]+\\*?", "").trim();
    }

    /**
     * Normalise displayed metadata for comparison.
     * @param sText displayed text
     * @return lower-case text containing only letters and digits
     */
    private static String normaliseMetadataText(String sText)
    {
        // Non-breaking spaces are turned back into spaces, then only letters and digits are kept.
        // For example, "CCLI Song # 12345" becomes "cclisong12345", so spacing and punctuation
        // differences still match.
        String sValue = StringUtils.nullToEmpty(sText).replace(NON_BREAKING_SPACE, " ");
        sValue = sValue.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();

        for (int nIndex = 0; nIndex < sValue.length(); nIndex++)
        {
            char ch = sValue.charAt(nIndex);
            if (Character.isLetterOrDigit(ch))
            {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * State for converting ChordPro directives into USFM-style output lines
     * while remembering enough context to group metadata and keep song
     * boundaries.
     */
    private static class ParseState
    {
        private final List<String> mOutput;
        private final String mDefaultTitle;
        private final Map<String, String> mMusicMetadata = new LinkedHashMap<String, String>();
        private final List<MetadataItem> mBottomMetadata = new ArrayList<MetadataItem>();

        private int mSongNumber = 0;
        private int mPendingSongNumber = 0;
        private int mSongStartOutputIndex = 0;
        private int mMusicMetadataInsertIndex = -1;
        private boolean mSongStarted = false;
        private boolean mSongHasBody = false;
        private boolean mSongTitled = false;
        private boolean mLastLineBlank = false;
        private boolean mInChorus = false;

        /**
         * Create a parse state writing to the supplied output list.
         * @param output destination list of USFM-ish Scripture lines
         * @param defaultTitle fallback title for a song that starts before an
         * explicit title directive
         */
        ParseState(List<String> output, String defaultTitle)
        {
            // A null list is replaced by a private list, and its lines are not returned to the
            // caller.
            mOutput = output != null ? output : new ArrayList<String>();
            mDefaultTitle = StringUtils.nullToEmpty(defaultTitle);
        }

        /**
         * Whether processing has reached song content yet.
         * @return true after the first song has started
         */
        boolean hasSong()
        {
            // Song numbers are always at least 1 once a song starts, so a zero number means
            // nothing has started yet.
            return mSongNumber > 0;
        }

        /**
         * Start a new song with the supplied title.
         * @param title explicit title, or a fallback default title
         */
        void startSong(String title)
        {
            mSongNumber = getNextSongNumber();
            mSongStarted = true;
            mSongHasBody = false;
            mSongTitled = false;
            // startSong clears all per-song state, including any pending number, so a {number}
            // applies to one song only.
            mLastLineBlank = false;
            mInChorus = false;
            mSongStartOutputIndex = mOutput.size();
            mMusicMetadataInsertIndex = -1;
            mMusicMetadata.clear();
            mBottomMetadata.clear();
            mPendingSongNumber = 0;

            mOutput.add("\\c " + mSongNumber);
            mOutput.add("\\s " + getSongTitle(title));
        }

        /**
         * Finish the current song and flush grouped metadata in a valid order.
         */
        void finishSong()
        {
            if (mSongStarted)
            {
                // Insertion runs before the duplicate removal. The recorded insert index was taken
                // from the output size at that time, and removing tail lines first could leave the
                // index past the end of the list.
                insertMusicMetadataLine();
                removeDuplicateBottomMetadataLines();
                addBottomMetadataLines();
                mSongStarted = false;
                // Clearing these flags makes a second finishSong call a no-op. That lets both
                // {new_song} and the final flush call it.
                mSongHasBody = false;
                mInChorus = false;
                mMusicMetadataInsertIndex = -1;
                mMusicMetadata.clear();
                mBottomMetadata.clear();
            }
        }

        /**
         * Apply a title directive. A title arriving before the first lyric line
         * replaces a fallback title or adds another \s line to the current song
         * rather than starting a second song.
         * @param title title text
         */
        void addTitle(String title)
        {
            // A title seen before any lyric line belongs to the current song, replacing a fallback
            // title or else as an extra \s line. A title after lyrics always begins a new song.
            if (!mSongStarted || mSongHasBody)
            {
                startSong(title);
                mSongTitled = StringUtils.isNotBlank(title);
            }
            else if (!mSongTitled && StringUtils.isNotBlank(title))
            {
                mOutput.set(mSongStartOutputIndex + 1, "\\s " + title);
                mSongTitled = true;
                mLastLineBlank = false;
            }
            else if (StringUtils.isNotBlank(title))
            {
                mOutput.add("\\s " + title);
                mLastLineBlank = false;
            }
        }

        /**
         * Apply a ChordPro song number directive.
         * @param sValue directive value containing a song number
         */
        void setSongNumber(String sValue)
        {
            int nSongNumber = getSongNumberFromDirectiveValue(sValue);
            if (nSongNumber > 0)
            {
                // A number seen before any song starts is held and used by the next startSong.
                // Inside a song it renumbers that song's existing \c line in place.
                if (mSongStarted)
                {
                    updateCurrentSongNumber(nSongNumber);
                }
                else
                {
                    mPendingSongNumber = nSongNumber;
                }
            }
        }

        /**
         * Add a USFM-ish heading line.
         * @param sMarker heading marker, such as s2 or d
         * @param sText heading text
         */
        void addHeading(String sMarker, String sText)
        {
            if (StringUtils.isNotBlank(sText))
            {
                ensureSongStarted();
                mOutput.add("\\" + sMarker + " " + sText);
                mLastLineBlank = false;
            }
        }

        /**
         * Store musical metadata for the grouped line near the start of the song.
         * @param sName directive name
         * @param sValue directive value
         */
        void addMusicMetadata(String sName, String sValue)
        {
            if (StringUtils.isNotBlank(sValue))
            {
                ensureSongStarted();
                if (mMusicMetadataInsertIndex < 0)
                {
                    // Remember where the first music directive appeared; the
                    // grouped line is inserted there when the song finishes.
                    mMusicMetadataInsertIndex = mOutput.size();
                }
                // The map keeps one value per name, so a repeated directive keeps its first
                // position but its last value, e.g. {key: C} then {key: D} shows only D.
                mMusicMetadata.put(sName, sValue);
            }
        }

        /**
         * Store bottom metadata for the grouped line after the song lyrics.
         * @param sName directive name
         * @param sValue directive value
         */
        void addBottomMetadata(String sName, String sValue)
        {
            if (StringUtils.isNotBlank(sValue))
            {
                ensureSongStarted();
                mBottomMetadata.add(new MetadataItem(sName, sValue));
            }
        }

        /**
         * Add a left-aligned italic line.
         * @param sText text to italicise
         */
        void addLeftAlignedItalic(String sText)
        {
            if (StringUtils.isNotBlank(sText))
            {
                ensureSongStarted();
                mOutput.add("\\m \\it " + sText + "\\it*");
                mLastLineBlank = false;
            }
        }

        /**
         * Add a left-aligned bold line.
         * @param sText text to emphasise
         */
        void addLeftAlignedBold(String sText)
        {
            if (StringUtils.isNotBlank(sText))
            {
                ensureSongStarted();
                mOutput.add("\\m \\bd " + sText + "\\bd*");
                mLastLineBlank = false;
            }
        }

        /**
         * Start a chorus and add an optional chorus heading.
         * @param sHeading optional {soc} label
         */
        void startChorus(String sHeading)
        {
            // A blank {soc} value adds no heading but still switches lyrics to q2.
            addHeading("s2", sHeading);
            mInChorus = true;
        }

        /**
         * End a chorus by restoring the following lyrics to ordinary poetry.
         */
        void finishChorus()
        {
            // The blank line is added before leaving the chorus. The flag matters only for later
            // lyric lines.
            addBlankLine();
            mInChorus = false;
        }

        /**
         * Add a paragraph separator when meaningful. Empty songs and consecutive
         * blank lines are suppressed to avoid invalid or untidy output.
         */
        void addBlankLine()
        {
            // No \b is written before the first lyric line of a song, and never twice in a row.
            // Directives such as {eov} at the top of a song therefore produce nothing.
            if (mSongStarted && mSongHasBody && !mLastLineBlank)
            {
                mOutput.add("\\b");
                mLastLineBlank = true;
            }
        }

        /**
         * Add one ordinary lyric line.
         * @param sLine lyric line
         */
        void addSongLine(String sLine)
        {
            ensureSongStarted();
            mOutput.add("\\" + getPoetryMarker() + " " + StringUtils.nullToEmpty(sLine));
            mSongHasBody = true;
            mLastLineBlank = false;
        }

        /**
         * Choose the next song number: a pending {number} value if there is one,
         * otherwise one more than the previous song number.
         * @return next song number
         */
        private int getNextSongNumber()
        {
            int nSongNumber;

            if (mPendingSongNumber > 0)
            {
                nSongNumber = mPendingSongNumber;
            }
            else
            {
                // With no pending number the first song is 1, and each later song is one more than
                // the previous. After {number: 10} the next unnumbered song is 11.
                nSongNumber = mSongNumber + 1;
            }

            return nSongNumber;
        }

        /**
         * Apply a {number} directive to the song that is currently being parsed.
         * @param nSongNumber song number from the directive
         */
        private void updateCurrentSongNumber(int nSongNumber)
        {
            mSongNumber = nSongNumber;
            // The \c line is always the first line written by startSong, so this index points at
            // it. The bounds check leaves the output untouched if the list is shorter than
            // expected.
            if (mSongStartOutputIndex >= 0 && mSongStartOutputIndex < mOutput.size())
            {
                mOutput.set(mSongStartOutputIndex, "\\c " + mSongNumber);
            }
        }

        /**
         * Insert grouped musical metadata at the recorded deferred position.
         * Names are emitted in MUSIC_METADATA_ORDER rather than source-file order.
         */
        private void insertMusicMetadataLine()
        {
            List<String> lbMetadata = new ArrayList<String>();
            // Iteration follows MUSIC_METADATA_ORDER, so {time} before {key} in the source still
            // gives e.g. "Key - G | Time - 3/4".
            for (String sName : MUSIC_METADATA_ORDER)
            {
                String sValue = mMusicMetadata.get(sName);
                if (StringUtils.isNotBlank(sValue))
                {
                    lbMetadata.add(getMusicMetadataText(sName, sValue));
                }
            }

            if (!lbMetadata.isEmpty())
            {
                // A negative index means no music directive set a position, so the line is
                // appended at the end of the song.
                int nInsertIndex = mMusicMetadataInsertIndex;
                if (nInsertIndex < 0)
                {
                    nInsertIndex = mOutput.size();
                }
                // Inserting at the recorded index shifts every later line down by one. This is
                // safe only because no index recorded for this song is used after this point.
                mOutput.add(nInsertIndex, "\\d " + String.join(" | ", lbMetadata));
            }
        }

        /**
         * Add grouped bottom metadata after the song body.
         */
        private void addBottomMetadataLines()
        {
            if (!mBottomMetadata.isEmpty())
            {
                // The blank separator is skipped when the song has no lyrics, so a song holding
                // only metadata gets no leading \b.
                if (mSongHasBody && !isLastOutputLineBlank())
                {
                    mOutput.add("\\b");
                }

                for (MetadataItem md : mBottomMetadata)
                {
                    mOutput.add("\\d " + getBottomMetadataText(md));
                }
                // Metadata lines are not blank, so later blank handling must be able to add a
                // separator after them.
                mLastLineBlank = false;
            }
        }

        /**
         * Remove lines at the end of the current song that repeat stored bottom
         * metadata, together with the blank lines following them, so the same
         * metadata is not shown twice.
         */
        private void removeDuplicateBottomMetadataLines()
        {
            // Walks back from the end of the current song, never past its \c line. Each pass skips
            // trailing \b lines, then removes the first non-blank line it finds, together with
            // those blanks, if that line repeats a stored bottom item. It stops at the first line
            // that is not a repeat. This must run before addBottomMetadataLines, or it would
            // remove the grouped lines that method has just added.
            boolean fRemoved = false;
            int nEnd = mOutput.size() - 1;

            while (nEnd >= mSongStartOutputIndex)
            {
                int nStart = nEnd;
                while (nStart >= mSongStartOutputIndex && isOutputLineBlank(mOutput.get(nStart)))
                {
                    nStart--;
                }

                if (nStart < mSongStartOutputIndex || !isDuplicateBottomMetadataLine(mOutput.get(nStart)))
                {
                    break;
                }

                for (int nIndex = nEnd; nIndex >= nStart; nIndex--)
                {
                    mOutput.remove(nIndex);
                }
                fRemoved = true;
                nEnd = mOutput.size() - 1;
            }

            if (fRemoved)
            {
                // Removal can leave a \b or a non-blank line at the end, so the blank flag is
                // recalculated from the actual last line.
                mLastLineBlank = isLastOutputLineBlank();
            }
        }

        /**
         * Decide whether one output line duplicates a stored grouped-metadata
         * item.
         * @param sLine output line
         * @return true if the line should be removed
         */
        private boolean isDuplicateBottomMetadataLine(String sLine)
        {
            String sMetadataText = normaliseMetadataText(getOutputLineText(sLine));
            boolean fDuplicate = false;

            for (MetadataItem md : mBottomMetadata)
            {
                if (matchesBottomMetadataLine(sMetadataText, md))
                {
                    fDuplicate = true;
                    break;
                }
            }

            return fDuplicate;
        }

        /**
         * Match an output line against one stored metadata item, including
         * common labelled forms of CCLI and copyright values.
         * @param sMetadataText normalised output line text
         * @param md stored metadata item
         * @return true if the text represents the metadata item
         */
        private boolean matchesBottomMetadataLine(String sMetadataText, MetadataItem md)
        {
            boolean fDuplicate = false;

            // A blank line text never matches, so lines reduced to nothing by normalisation are
            // never removed.
            if (md != null && StringUtils.isNotBlank(sMetadataText))
            {
                String sName = md.getName();
                String sValue = md.getValue();

                fDuplicate = sMetadataText.equals(normaliseMetadataText(sValue))
                        || sMetadataText.equals(normaliseMetadataText(getBottomMetadataText(md)));

                if (!fDuplicate && "ccli".equals(sName))
                {
                    fDuplicate = sMetadataText.equals(normaliseMetadataText("CCLI " + sValue))
                            || sMetadataText.equals(normaliseMetadataText("CCLI #" + sValue));
                }
                else if (!fDuplicate && "ccli_license".equals(sName))
                {
                    fDuplicate = sMetadataText.equals(normaliseMetadataText("CCLI License " + sValue))
                            || sMetadataText.equals(normaliseMetadataText("CCLI License #" + sValue));
                }
                else if (!fDuplicate && "copyright".equals(sName))
                {
                    fDuplicate = sMetadataText.equals(normaliseMetadataText("Copyright " + sValue));
                }
            }

            return fDuplicate;
        }

        /**
         * Check whether the final emitted line is a blank paragraph separator.
         * @return true if the last output line is \b
         */
        private boolean isLastOutputLineBlank()
        {
            return !mOutput.isEmpty() && isOutputLineBlank(mOutput.get(mOutput.size() - 1));
        }

        /**
         * Check whether an output line represents a blank paragraph.
         * @param sLine output line
         * @return true for a blank \b line, ignoring surrounding whitespace
         */
        private boolean isOutputLineBlank(String sLine)
        {
            return StringUtils.nullToEmpty(sLine).trim().equals("\\b");
        }

        /**
         * Lazily start a song so input without explicit song markers still
         * produces one coherent song.
         */
        private void ensureSongStarted()
        {
            if (!mSongStarted)
            {
                // Content before any title still lands inside a song, which is titled with the
                // default title or "Song N".
                startSong(mDefaultTitle);
            }
        }

        /**
         * Select the poetry marker used for ordinary lyric lines: q2 inside
         * choruses, q1 otherwise.
         * @return marker name for a poetry line
         */
        private String getPoetryMarker()
        {
            // The chorus state is reset by startSong and finishSong, so an unclosed chorus does
            // not carry into the next song.
            return mInChorus ? "q2" : "q1";
        }

        /**
         * Decide the title text for a newly-started song.
         * @param title explicit title directive, if present
         * @return title to use, falling back to the default title or song number
         */
        private String getSongTitle(String title)
        {
            String sTitle = title;
            if (StringUtils.isBlank(sTitle))
            {
                sTitle = mDefaultTitle;
            }
            if (StringUtils.isBlank(sTitle))
            {
                // Uses the number already assigned in startSong, e.g. "Song 3".
                sTitle = "Song " + mSongNumber;
            }
            return sTitle;
        }
    }

    /**
     * A metadata directive collected during a song and emitted later in grouped
     * bottom metadata output.
     */
    private static class MetadataItem
    {
        private final String mName;
        private final String mValue;

        /**
         * Create a metadata item.
         * @param sName normalised directive name
         * @param sValue directive value
         */
        MetadataItem(String sName, String sValue)
        {
            mName = StringUtils.nullToEmpty(sName);
            mValue = StringUtils.nullToEmpty(sValue);
        }

        /**
         * Get the normalised metadata directive name.
         * @return directive name
         */
        String getName()
        {
            return mName;
        }

        /**
         * Get the metadata value.
         * @return directive value
         */
        String getValue()
        {
            return mValue;
        }
    }

    /**
     * One parsed ChordPro directive split into normalised name and value.
     */
    private static class Directive
    {
        private final String mName;
        private final String mValue;

        /**
         * Create a directive value object.
         * @param sName normalised directive name
         * @param sValue directive value, possibly empty
         */
        Directive(String sName, String sValue)
        {
            mName = StringUtils.nullToEmpty(sName);
            mValue = StringUtils.nullToEmpty(sValue);
        }

        /**
         * Get the normalised directive name.
         * @return directive name, lower-case with underscores
         */
        String getName()
        {
            return mName;
        }

        /**
         * Get the directive value.
         * @return directive value, or an empty string
         */
        String getValue()
        {
            return mValue;
        }
    }

}
