/*
 * Static lookups over one fixed table of book codes, each row giving a book id, OSIS code, English
 * name, sort index, Paratext number, group, sub-group and chapter count. A static block builds
 * three maps from the table at class load: id to row, Paratext number to id and OSIS code to id.
 * Most lookups go through these maps and return a neutral value (empty string, 0, 1000 or null)
 * for unknown input. Group tests sort ids into OT, NT or DC, and the positional lookups walk the
 * table itself, so its row order matters.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BookCodes {

    /*----------------------------------------------------------------------------------------------
     Members
    ----------------------------------------------------------------------------------------------*/

    private static final String[][] BOOK_CODES = {
            {"FRT", "", "Front Matter", "1", "A0", "", "", ""},
            {"INT", "", "Introduction Matter", "2", "A7", "", "", ""},
            {"GEN", "Gen", "Genesis", "11", "01", "OT", "Pentateuch", "50"},
            {"EXO", "Exod", "Exodus", "12", "02", "OT", "Pentateuch", "40"},
            {"LEV", "Lev", "Leviticus", "13", "03", "OT", "Pentateuch", "27"},
            {"NUM", "Num", "Numbers", "14", "04", "OT", "Pentateuch", "36"},
            {"DEU", "Deut", "Deuteronomy", "15", "05", "OT", "Pentateuch", "34"},
            {"JOS", "Josh", "Joshua", "16", "06", "OT", "Historical", "24"},
            {"JDG", "Judg", "Judges", "17", "07", "OT", "Historical", "21"},
            {"RUT", "Ruth", "Ruth", "18", "08", "OT", "Historical", "4"},
            {"1SA", "1Sam", "1 Samuel", "19", "09", "OT", "Historical", "31"},
            {"2SA", "2Sam", "2 Samuel", "20", "10", "OT", "Historical", "25"},
            {"1KI", "1Kgs", "1 Kings", "21", "11", "OT", "Historical", "22"},
            {"2KI", "2Kgs", "2 Kings", "22", "12", "OT", "Historical", "25"},
            {"1CH", "1Chr", "1 Chronicles", "23", "13", "OT", "Historical", "29"},
            {"2CH", "2Chr", "2 Chronicles", "24", "14", "OT", "Historical", "36"},
            {"EZR", "Ezra", "Ezra", "25", "15", "OT", "Historical", "10"},
            {"NEH", "Neh", "Nehemiah", "26", "16", "OT", "Historical", "13"},
            {"EST", "Esth", "Esther", "27", "17", "OT", "Historical", "16"},
            {"JOB", "Job", "Job", "28", "18", "OT", "PoetryWisdom", "42"},
            {"PSA", "Ps", "Psalms", "29", "19", "OT", "PoetryWisdom", "150"},
            {"PRO", "Prov", "Proverbs", "30", "20", "OT", "PoetryWisdom", "31"},
            {"ECC", "Eccl", "Ecclesiastes", "31", "21", "OT", "PoetryWisdom", "14"},
            {"SNG", "Song", "Song of Songs", "32", "22", "OT", "PoetryWisdom", "8"},
            {"ISA", "Isa", "Isaiah", "33", "23", "OT", "MajorProphet", "66"},
            {"JER", "Jer", "Jeremiah", "34", "24", "OT", "MajorProphet", "52"},
            {"LAM", "Lam", "Lamentations", "35", "25", "OT", "MajorProphet", "5"},
            {"EZK", "Ezek", "Ezekiel", "36", "26", "OT", "MajorProphet", "48"},
            {"DAN", "Dan", "Daniel", "37", "27", "OT", "MajorProphet", "14"},
            {"HOS", "Hos", "Hosea", "38", "28", "OT", "MinorProphet", "14"},
            {"JOL", "Joel", "Joel", "39", "29", "OT", "MinorProphet", "4"},
            {"AMO", "Amos", "Amos", "40", "30", "OT", "MinorProphet", "9"},
            {"OBA", "Obad", "Obadiah", "41", "31", "OT", "MinorProphet", "1"},
            {"JON", "Jonah", "Jonah", "42", "32", "OT", "MinorProphet", "4"},
            {"MIC", "Mic", "Micah", "43", "33", "OT", "MinorProphet", "7"},
            {"NAM", "Nah", "Nahum", "44", "34", "OT", "MinorProphet", "3"},
            {"HAB", "Hab", "Habbakuk", "45", "35", "OT", "MinorProphet", "3"},
            {"ZEP", "Zeph", "Zephaniah", "46", "36", "OT", "MinorProphet", "3"},
            {"HAG", "Hag", "Haggai", "47", "37", "OT", "MinorProphet", "2"},
            {"ZEC", "Zech", "Zechariah", "48", "38", "OT", "MinorProphet", "14"},
            {"MAL", "Mal", "Malachi", "49", "39", "OT", "MinorProphet", "4"},
            {"TOB", "Tob", "Tobit", "80", "68", "DC", "Deuterocanonical", "14"},
            {"JDT", "Jdt", "Judith", "81", "69", "DC", "Deuterocanonical", "16"},
            {"ESG", "EsthGr", "Greek Esther", "82", "70", "DC", "Deuterocanonical", "10"},
            {"WIS", "Wis", "Wisdom", "83", "71", "DC", "Deuterocanonical", "19"},
            {"SIR", "Sir", "Sirach", "84", "72", "DC", "Deuterocanonical", "51"},
            {"BAR", "Bar", "Baruch", "85", "73", "DC", "Deuterocanonical", "6"},
            {"LJE", "EpJer", "Letter of Jeremiah", "86", "74", "DC", "Deuterocanonical", "1"},
            {"S3Y", "PsAzar", "Prayer of Azariah", "87", "75", "DC", "Deuterocanonical", "1"},
            {"SUS", "Sus", "Susanna", "88", "76", "DC", "Deuterocanonical", "1"},
            {"BEL", "Bel", "Bel and the Dragon", "89", "77", "DC", "Deuterocanonical", "1"},
            {"1MA", "1Macc", "1 Maccabees", "90", "78", "DC", "Deuterocanonical", "16"},
            {"2MA", "2Macc", "2 Maccabees", "91", "79", "DC", "Deuterocanonical", "15"},
            {"1ES", "1Esd", "1 Esdras", "92", "82", "DC", "Deuterocanonical", "9"},
            {"MAN", "PrMan", "Prayer of Manasseh", "93", "84", "DC", "Deuterocanonical", "1"},
            {"PS2", "AddPs", "Psalm 151", "94", "85", "DC", "Deuterocanonical", "1"},
            {"3MA", "3Macc", "3 Maccabees", "95", "80", "DC", "Deuterocanonical", "7"},
            {"2ES", "2Esd", "2 Esdras", "96", "83", "DC", "Deuterocanonical", "16"},
            {"4MA", "4Macc", "4 Maccabees", "97", "81", "DC", "Deuterocanonical", "18"},
            {"ODA", "Odes", "Odes", "98", "86", "DC", "Deuterocanonical", "14"},
            {"PSS", "PssSol", "Psalms of Solomon", "99", "87", "DC", "Deuterocanonical", "18"},
            {"MAT", "Matt", "Matthew", "140", "41", "NT", "Gospel", "28"},
            {"MRK", "Mark", "Mark", "141", "42", "NT", "Gospel", "16"},
            {"LUK", "Luke", "Luke", "142", "43", "NT", "Gospel", "24"},
            {"JHN", "John", "John", "143", "44", "NT", "Gospel", "21"},
            {"ACT", "Acts", "Acts", "144", "45", "NT", "Acts", "28"},
            {"ROM", "Rom", "Romans", "145", "46", "NT", "PaulineEpistle", "16"},
            {"1CO", "1Cor", "1 Corinthians", "146", "47", "NT", "PaulineEpistle", "16"},
            {"2CO", "2Cor", "2 Corinthians", "147", "48", "NT", "PaulineEpistle", "13"},
            {"GAL", "Gal", "Galatians", "148", "49", "NT", "PaulineEpistle", "6"},
            {"EPH", "Eph", "Ephesians", "149", "50", "NT", "PaulineEpistle", "6"},
            {"PHP", "Phil", "Philippians", "150", "51", "NT", "PaulineEpistle", "4"},
            {"COL", "Col", "Colossians", "151", "52", "NT", "PaulineEpistle", "4"},
            {"1TH", "1Thess", "1 Thessalonians", "152", "53", "NT", "PaulineEpistle", "5"},
            {"2TH", "2Thess", "2 Thessalonians", "153", "54", "NT", "PaulineEpistle", "3"},
            {"1TI", "1Tim", "1 Timothy", "154", "55", "NT", "PaulineEpistle", "6"},
            {"2TI", "2Tim", "2 Timothy", "155", "56", "NT", "PaulineEpistle", "4"},
            {"TIT", "Titus", "Titus", "156", "57", "NT", "PaulineEpistle", "3"},
            {"PHM", "Phlm", "Philemon", "157", "58", "NT", "PaulineEpistle", "1"},
            {"HEB", "Heb", "Hebrews", "158", "59", "NT", "GeneralEpistle", "13"},
            {"JAS", "Jas", "James", "159", "60", "NT", "GeneralEpistle", "5"},
            {"1PE", "1Pet", "1 Peter", "160", "61", "NT", "GeneralEpistle", "5"},
            {"2PE", "2Pet", "2 Peter", "161", "62", "NT", "GeneralEpistle", "3"},
            {"1JN", "1John", "1 John", "162", "63", "NT", "GeneralEpistle", "5"},
            {"2JN", "2John", "2 John", "163", "64", "NT", "GeneralEpistle", "1"},
            {"3JN", "3John", "3 John", "164", "65", "NT", "GeneralEpistle", "1"},
            {"JUD", "Jude", "Jude", "165", "66", "NT", "GeneralEpistle", "1"},
            {"REV", "Rev", "Revelation", "166", "67", "NT", "Revelation", "22"},
            {"BAK", "", "Back Matter", "500", "A1", "", "", ""},
            {"OTH", "", "Other Matter", "501", "A1", "", "", ""},
            {"CNC", "", "Concordance", "502", "A8", "", "", ""},
            {"GLO", "", "Glossary", "503", "A9", "", "", ""},
            {"TDX", "", "Topical Index", "504", "B0", "", "", ""},
            {"NDX", "", "Names Index", "505", "B1", "", "", ""}
    };
    /**
     * Column positions within each BOOK_CODES row; every row has eight entries, so each index here
     * is in range.
     */
    private static final int COLUMN_BOOK_ID = 0;
    private static final int COLUMN_OSIS = 1;
    private static final int COLUMN_BOOK_NAME = 2;
    private static final int COLUMN_SORT_INDEX = 3;
    private static final int COLUMN_PARATEXT_NUMBER = 4;
    private static final int COLUMN_GROUP = 5;
    private static final int COLUMN_SUB_GROUP = 6;
    private static final int COLUMN_NUMBER_CHAPTERS = 7;
    /**
     * Keyed by book id; the values are the table rows themselves, shared by all lookups.
     */
    private static final Map<String, String[]> bookIdMap = new HashMap<>();
    /**
     * Some front and back matter rows share a Paratext number, for example A1 for BAK and OTH; the
     * later row overwrites the earlier one, so A1 maps to OTH.
     */
    private static final Map<String, String> paratextNumberToBookIdMap = new HashMap<>();
    /**
     * Every row without an OSIS code shares the empty key, so after loading the empty string maps
     * to NDX, the last such row.
     */
    private static final Map<String,String> osisToBookIdMap = new HashMap<>();

    static {
        // Build the lookup maps from the book table.
        for (String[] str_arr : BOOK_CODES) {
            // Ids are unique in the table, so bookIdMap gets one entry per row; the two reverse
            // maps keep only the last row for any repeated key.
            bookIdMap.put(str_arr[COLUMN_BOOK_ID], str_arr);
            paratextNumberToBookIdMap.put(str_arr[COLUMN_PARATEXT_NUMBER], str_arr[COLUMN_BOOK_ID]);
            osisToBookIdMap.put(str_arr[COLUMN_OSIS], str_arr[COLUMN_BOOK_ID]);
        }
    }

    /*----------------------------------------------------------------------------------------------
     General Methods
    ----------------------------------------------------------------------------------------------*/

    public static int getSortIndexFromBookCode(String bookCode) {
        // Unknown codes give 1000, above the largest index in the table (505), so they sort after
        // every listed book. The lookup is case-sensitive, so gen counts as unknown.
        String[] str_arr = bookIdMap.get(bookCode);
        return (str_arr != null) ? Integer.parseInt(str_arr[COLUMN_SORT_INDEX]) : 1000;
    }

    public static String getGroupFromBookCode(String bookCode) {
        String[] str_arr = bookIdMap.get(bookCode);
        // Front and back matter rows have an empty group, the same value returned for an unknown
        // code; isFrontOrBackMatterBook tells the two apart with isRecognisedBookId.
        return (str_arr != null) ? str_arr[COLUMN_GROUP] : "";
    }

    public static boolean isRecognisedBookId(String bookCode){
        return bookIdMap.containsKey(bookCode);
    }

    public static boolean isBibleBook(String bookCode) {
        // Each test looks up the row again; unknown codes and front or back matter give an empty
        // group and so false.
        return (isNewTestamentBook(bookCode) || isOldTestamentBook(bookCode) ||
                isDeuterocanonicalBook(bookCode));
    }

    public static boolean isNewTestamentBook(String bookCode) {
        String group = getGroupFromBookCode(bookCode);
        return group.equals("NT");
    }

    public static boolean isOldTestamentBook(String bookCode) {
        String group = getGroupFromBookCode(bookCode);
        return group.equals("OT");
    }

    public static boolean isDeuterocanonicalBook(String bookCode) {
        String group = getGroupFromBookCode(bookCode);
        return group.equals("DC");
    }

    /**
     * The front and back matter rows (front matter, introductions, back and other matter,
     * concordance, glossary and indexes) are the listed codes with no group.
     */
    public static boolean isFrontOrBackMatterBook(String bookCode) {
        return isRecognisedBookId(bookCode) && getGroupFromBookCode(bookCode).isEmpty();
    }

    public static String getSubGroupFromBookCode(String bookCode) {
        String[] str_arr = bookIdMap.get(bookCode);
        return (str_arr != null) ? str_arr[COLUMN_SUB_GROUP] : "";
    }

    public static String getParatextNumberFromBookCode(String code) {
        String[] str_arr = bookIdMap.get(code);
        // Returns the table's two-character number as text, such as 01 for GEN or 41 for MAT; an
        // unknown code gives an empty string.
        return (str_arr != null) ? str_arr[COLUMN_PARATEXT_NUMBER] : "";
    }

    public static String getBookCodeFromParatextNumber(String num) {
        // The lookup is on exact text, so 1 does not find GEN, whose number is stored as 01.
        String str = paratextNumberToBookIdMap.get(num);
        return (str != null) ? str : "";
    }

    public static String getEnglishBookNameFromBookCode(String bookCode) {
        String[] str_arr = bookIdMap.get(bookCode);
        // Always the English name from the table, unlike getBookNameFromBookCode, which looks up a
        // localised string.
        return (str_arr != null) ? str_arr[COLUMN_BOOK_NAME] : "";
    }

    public static String getBookNameFromBookCode(String bookCode, String uiLanguageCode) {
        // Only OT, NT and DC books get a name; the key is built from the code, such as
        // Bible_Book_GEN, and resolved for the UI language. Front and back matter and unknown
        // codes give an empty string.
        if (isBibleBook(bookCode)) {
            return StringManager.INSTANCE.getString("Bible_Book_" + bookCode, uiLanguageCode);
        } else {
            return "";
        }
    }

    public static int getNumChaptersFromBookCode(String code) {
        int num = 0;
        String[] str_arr = bookIdMap.get(code);
        // Front and back matter rows have no chapter count and unknown codes have no row; both
        // give 0 rather than parsing an empty string, which would throw NumberFormatException.
        if ((str_arr != null) && !str_arr[COLUMN_NUMBER_CHAPTERS].isEmpty()) {
            num = Integer.parseInt(str_arr[COLUMN_NUMBER_CHAPTERS]);
        }
        return num;
    }

    public static String getOsisBookCodeFromParatextBookCode(String bookCode) {
        String[] str_arr = bookIdMap.get(bookCode);
        // Returns null for an unknown code but an empty string for a recognised row with no OSIS
        // code, such as FRT, so callers must handle both.
        return (str_arr != null) ? str_arr[COLUMN_OSIS] : null;
    }

    public static String getParatextBookCodeFromOsisBookCode(String osisBookCode) {
        String str = osisToBookIdMap.get(osisBookCode);
        // Unknown OSIS codes give an empty string, while an empty argument finds NDX through the
        // shared empty key in osisToBookIdMap.
        return (str != null) ? str : "";
    }

    /**
     * Aquifer numbers the 66 books of the Protestant canon in order, 1 (or "01") for GEN to 66
     * for REV. Other numbers give "".
     */
    public static String getBookCodeFromAquiferBookNumber(String num) {
        // Unparsable text becomes 0, which falls outside both ranges and gives an empty string; 01
        // parses to 1 and gives GEN. Numbers above 39 are shifted to a position within the NT
        // group: 40 gives NT book 1, MAT, and 66 gives NT book 27, REV.
        int bookNum = StringUtils.parseToInt(num, 0);
        String result = "";
        if (bookNum >= 1 && bookNum <= 39) {
            result = getBookIdFromOTBookNumber(bookNum);
        } else if (bookNum >= 40 && bookNum <= 66) {
            result = getBookIdFromNTBookNumber(bookNum - 39);
        }
        return result;
    }

    public static String getBookIdFromNTBookNumber(int bookNum) {
        return getBookIdFromGroupBookNumber("NT", bookNum);
    }

    public static String getBookIdFromOTBookNumber(int bookNum) {
        return getBookIdFromGroupBookNumber("OT", bookNum);
    }

    /**
     * Counts, in table order, the rows whose group matches ignoring case and returns the id of the
     * bookNum-th one; OT 1 gives GEN and NT 27 gives REV. A bookNum of 0 or less, or above the
     * group size, never matches and gives an empty string. An empty bookGroup counts the front and
     * back matter rows, and reordering table rows changes every result.
     */
    public static String getBookIdFromGroupBookNumber(String bookGroup, int bookNum) {
        String result = "";
        int groupIndex = 0;
        // iterate over the table in sequence to find the book at the given position in the group
        for (String[] data : BOOK_CODES) {
            String g = data[COLUMN_GROUP];
            if (g.equalsIgnoreCase(bookGroup)) {
                groupIndex++;
                if (groupIndex == bookNum) {
                    result = data[COLUMN_BOOK_ID];
                    break;
                }
            }
        }
        return result;
    }

    public static List<String> getRecognisedBookCodes(){
        // Builds a new list of every id in table order, front and back matter included, so callers
        // can change it without touching the table.
        List<String> bookCodes = new ArrayList<>();
        for(String[] d : BOOK_CODES){
            bookCodes.add(d[COLUMN_BOOK_ID]);
        }
        return bookCodes;
    }

    public static BookSelectionItems getBibleBookSelections(){
        BookSelectionItems bookSelections = new BookSelectionItems();
        for(String[] d : BOOK_CODES){
            // Only OT and NT rows are offered, so DC books and front or back matter are left out;
            // items carry the English name in table order, GEN through MAL and then MAT through
            // REV.
            if(d[COLUMN_GROUP].equals("OT") || d[COLUMN_GROUP].equals("NT")){
                BookSelectionItem item = new BookSelectionItem(d[COLUMN_BOOK_ID], d[COLUMN_BOOK_NAME]);
                bookSelections.add(item);
            }
        }
        return bookSelections;
    }
}
