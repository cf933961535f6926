/*
 * Builds a verse-of-the-day schedule and stores it in a database table. getVersesToChooseFrom
 * reads candidate verses from verses.txt in the info folder and keeps only those whose book and
 * chapter exist in the first book collection, grouped by category. rebuildVersesOfTheDay fills the
 * library's schedule with dated special-day verses plus one verse for every calendar day.
 * rebuildSelectedVersesOfTheDay re-draws references for verses passed in. Random draws work
 * without replacement per category and refill from a full copy when a pool runs out.
 * createVersesTableInDatabase writes whatever schedule the library holds, so a rebuild must run
 * first for new content to appear.
 */
package org.renvaren.app.builder.scripture.writer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.ChristmasDateTradition;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.EasterDateTradition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.verseoftheday.Verse;
import org.renvaren.app.lib.scripture.verseoftheday.VerseCategory;
import org.renvaren.app.lib.scripture.verseoftheday.Verses;
import org.renvaren.app.lib.scripture.verseoftheday.VersesOfTheDay;

public class VerseOfTheDayBuilder {


    /**
     * Unseeded, so each build produces a different schedule.
     */
    private final Random mRandom;
    private final AppLibrary mLibrary;
    private final Settings mSettings;
    /**
     * Created lazily by getBookManager and reused for every book load.
     */
    private BookManager mBookManager;

    public VerseOfTheDayBuilder(AppLibrary library, Settings settings) {
        mSettings = settings;
        mLibrary = library;
        mRandom = new Random();
    }

    public void rebuildVersesOfTheDay() {
        VersesOfTheDay versesOfTheDay = mLibrary.getVersesOfTheDay();
        // Clears old entries so they are not mixed with the new draw. If no candidates are found
        // below, the schedule stays empty.
        versesOfTheDay.clear();

        //get verses-to-choose-from list by category
        Map<VerseCategory, Verses> versesToChooseFrom = getVersesToChooseFrom();

        //loop through year repeatedly  add a date - with randomly pulled verse - for category
        Map<VerseCategory, Verses> versesToChooseFromFullList = copyVerses(versesToChooseFrom);
        if (!versesToChooseFrom.isEmpty()) {
            Features features = getLibrary().getConfig().getFeatures();
            String ed = features.getValue("verse-of-the-day-easter-date");
            EasterDateTradition easterDateTradition = EasterDateTradition.fromString(ed);
            String cd = features.getValue("verse-of-the-day-christmas-date");
            ChristmasDateTradition christmasDateTradition = ChristmasDateTradition.fromString(cd);

            // Special dates run from the current year through 2040 inclusive. If the current year
            // is past 2040, no special dates are added.
            int currentYear = DateUtils.getCurrentYear();
            for (int year = currentYear; year <= 2040; year++) {
                if (easterDateTradition != EasterDateTradition.NONE) {
                    YearMonthDay easterDate = EasterDateTradition.getDateForYear(easterDateTradition, year);
                    // Good Friday is two days before Easter and Pentecost 49 days after. For
                    // example, if Easter fell on 20 April, these give 18 April and 8 June.
                    YearMonthDay goodFridayDate = easterDate.minusDays(2);
                    YearMonthDay pentecostDate = easterDate.addDays(49);
                    addVerse(versesOfTheDay.getSpecialDateVerses(), versesToChooseFrom, versesToChooseFromFullList, VerseCategory.GOOD_FRIDAY, goodFridayDate);
                    addVerse(versesOfTheDay.getSpecialDateVerses(), versesToChooseFrom, versesToChooseFromFullList, VerseCategory.EASTER_SUNDAY, easterDate);
                    addVerse(versesOfTheDay.getSpecialDateVerses(), versesToChooseFrom, versesToChooseFromFullList, VerseCategory.PENTECOST_SUNDAY, pentecostDate);
                }
                if (christmasDateTradition != ChristmasDateTradition.NONE) {
                    YearMonthDay date = ChristmasDateTradition.getDateForYear(christmasDateTradition, year);
                    addVerse(versesOfTheDay.getSpecialDateVerses(), versesToChooseFrom, versesToChooseFromFullList, VerseCategory.CHRISTMAS_DAY, date);
                }
            }

            // Year 2000 only serves to get Christmas's month and day; getVerseCategory compares
            // just those two fields.
            YearMonthDay christmas = ChristmasDateTradition.getDateForYear(christmasDateTradition, 2000);
            for (int month = 1; month <= 12; month++) {
                // 2000 is a leap year, so February gets 29 days and the loop covers 366 days. Each
                // date is built with year 0; when stored, a date without a year is written with
                // year 0.
                int maxDays = DateUtils.getDaysInMonth(month, 2000);
                for (int day = 1; day <= maxDays; day++) {
                    YearMonthDay date = new YearMonthDay(0, month, day);
                    VerseCategory category = getVerseCategory(versesToChooseFromFullList, christmasDateTradition, christmas, date);

                    // Draws come from the same shared pools as the special dates above. Any-day
                    // picks continue the pool cycle that those draws started.
                    addVerse(versesOfTheDay.getYearVerses(), versesToChooseFrom, versesToChooseFromFullList, category, date);
                }
            }
        }
    }

    /**
     * A blank reference means the category has no candidates, so that date gets no entry.
     */
    private void addVerse(Verses verses, Map<VerseCategory, Verses> versesToChooseFrom, Map<VerseCategory, Verses> versesToChooseFromFullList, VerseCategory category, YearMonthDay date) {
        String verseRef = getRandomVerse(versesToChooseFrom, versesToChooseFromFullList, category);
        if (StringUtils.isNotBlank(verseRef)) {
            verses.add(date, verseRef, EnumSet.of(category));
        }
    }

    /**
     * Keeps each verse's date and replaces only its reference. The Easter tradition is not
     * consulted, so each date maps to Christmas Day or any day. A verse whose category has no
     * candidates gets an empty reference.
     */
    public void rebuildSelectedVersesOfTheDay(Verses verses) {

        //get verses-to-choose-from list by category
        Map<VerseCategory, Verses> versesToChooseFrom = getVersesToChooseFrom();

        //loop through year repeatedly  add a date - with randomly pulled verse - for category
        Map<VerseCategory, Verses> versesToChooseFromFullList = copyVerses(versesToChooseFrom);
        if (!versesToChooseFrom.isEmpty()) {
            Features features = getLibrary().getConfig().getFeatures();
            String cd = features.getValue("verse-of-the-day-christmas-date");
            ChristmasDateTradition christmasDateTradition = ChristmasDateTradition.fromString(cd);

            YearMonthDay christmas = ChristmasDateTradition.getDateForYear(christmasDateTradition, 2000);
            for (Verse verse : verses) {
                VerseCategory category = getVerseCategory(versesToChooseFromFullList, christmasDateTradition, christmas, verse.getDate());

                String verseRef = getRandomVerse(versesToChooseFrom, versesToChooseFromFullList, category);
                verse.setReference(verseRef);
            }
        }
    }

    /**
     * Chooses Christmas Day only when a Christmas tradition is set, the month and day match, and
     * Christmas candidates exist. Any other date falls back to any day, so Christmas never lacks a
     * verse while Christmas candidates exist.
     */
    @NotNull
    private VerseCategory getVerseCategory(Map<VerseCategory, Verses> versesToChooseFromFullList, ChristmasDateTradition christmasDateTradition, YearMonthDay christmas, YearMonthDay date) {
        VerseCategory category;
        if (christmasDateTradition != ChristmasDateTradition.NONE && date.getMonth() == christmas.getMonth() && date.getDay() == christmas.getDay()
                && hasVersesForCategory(versesToChooseFromFullList, VerseCategory.CHRISTMAS_DAY)) {
            category = VerseCategory.CHRISTMAS_DAY;
        } else {
            category = VerseCategory.ANY_DAY;
        }
        return category;
    }

    private boolean hasVersesForCategory(Map<VerseCategory, Verses> versesToChooseFromFullList, VerseCategory category) {
        Verses verses = versesToChooseFromFullList.get(category);
        return (verses != null && !verses.isEmpty());
    }

    /**
     * Draws a random index, takes that reference and removes it from the working pool. With a pool
     * of 3, the picks use nextInt(3), then nextInt(2), then nextInt(1). After the third pick, the
     * pool is refilled, so within a cycle no reference repeats until all have been used. Returns
     * an empty string if the category has no pool.
     */
    private String getRandomVerse(Map<VerseCategory, Verses> versesToChooseFrom, Map<VerseCategory, Verses> versesToChooseFromFullList, VerseCategory category) {
        //     get one at random and remove it from the versesToChooseFrom list
        //       if no more verses, then refill versesToChooseFrom list from the full list

        String verseRef = "";
        Verses versesForCategory = versesToChooseFrom.get(category);
        if (versesForCategory != null && !versesForCategory.isEmpty()) {
            int n = mRandom.nextInt(versesForCategory.size());
            Verse verse = versesForCategory.get(n);
            verseRef = verse.getReference();
            versesForCategory.remove(verse);
            if (versesForCategory.isEmpty()) {
                // Refilling right after the pool empties means the next call never finds it empty.
                // The full list is a separate container, so removals here leave it intact.
                versesForCategory.addAll(versesToChooseFromFullList.get(category));
            }
        }
        return verseRef;
    }

    /**
     * Gives each category a new Verses container so removing from the working pool does not shrink
     * the full list used for refills.
     */
    private Map<VerseCategory, Verses> copyVerses(Map<VerseCategory, Verses> verses) {
        Map<VerseCategory, Verses> result = new HashMap<>();
        for (Map.Entry<VerseCategory, Verses> el : verses.entrySet()) {
            VerseCategory category = el.getKey();
            Verses versesForCategory = new Verses();
            versesForCategory.addAll(el.getValue());
            result.put(category, versesForCategory);
        }
        return result;
    }

    /**
     * Returns an empty map when no line yields a usable verse. A verse listed under several
     * categories is added to the pool of each one.
     */
    private Map<VerseCategory, Verses> getVersesToChooseFrom() {
        String versesFilename = FileUtils.fileSep(getSettings().getInfoDir(), "verses.txt");
        List<String> verseLines = FileUtils.readFileToStringList(versesFilename);
        Verses versesToChooseFrom = new Verses(verseLines);
        Map<VerseCategory, Verses> verses = new HashMap<>();

        BookCollection bc = getLibrary().getFirstBookCollection();
        Book book = null;
        String bookId = "";
        for (Verse verse : versesToChooseFrom) {
            Reference ref = new Reference(verse.getReference());
            // Looks up the book only when the book id changes, so consecutive verses from the same
            // book reuse the last lookup.
            if (!bookId.equals(ref.getBookId())) {
                bookId = ref.getBookId();
                book = bc.getBook(bookId);
            }
            // Verses whose book is missing from the first collection are skipped.
            if (book != null) {
                // Book content is loaded before the chapter check.
                getBookManager().loadBookIfNotAlready(bc, book);
                int chapter = ref.getChapterNumber();
                // Drops references to chapters that are absent or empty in this book.
                if (book.hasNonEmptyChapterNumber(chapter)) {
                    for (VerseCategory category : verse.getCategory()) {
                        Verses versesForCategory = verses.get(category);
                        if (versesForCategory == null) {
                            versesForCategory = new Verses();
                            verses.put(category, versesForCategory);
                        }
                        versesForCategory.add(verse);
                    }
                }
            }
        }
        return verses;
    }


    private BookManager getBookManager() {
        if (mBookManager == null) {
            mBookManager = new BookManager(getLibrary(), getSettings());
        }
        return mBookManager;
    }

    private Settings getSettings() {
        return mSettings;
    }


    /**
     * Creates the verses table keyed on year, month and day. With auto-commit off, all inserts
     * land in one commit. If the table already exists, or an insert repeats a key, the
     * SQLException skips the commit and only its message is printed. Nothing is written when no
     * connection is returned.
     */
    public void createVersesTableInDatabase(String dbFilename) {
        VersesOfTheDay versesOfTheDay = mLibrary.getVersesOfTheDay();
        try {
            Connection conn = FileManager.getDatabaseConnection(dbFilename);
            if (conn != null) {
                Statement stmt = conn.createStatement();
                String sql = "CREATE TABLE verses (\t year INTEGER, \t month INTEGER, \t day INTEGER, \t reference TEXT NOT NULL,\t PRIMARY KEY (year, month, day));";
                stmt.execute(sql);

                conn.setAutoCommit(false);
                sql = "INSERT INTO verses (year, month, day, reference) VALUES (?,?,?,?)";
                PreparedStatement pstmt = conn.prepareStatement(sql);

                // Yearly entries use year 0 and special dates use real years, so the two sets
                // share one table without key clashes between them.
                addVersesToDatabase(pstmt, versesOfTheDay.getYearVerses());
                addVersesToDatabase(pstmt, versesOfTheDay.getSpecialDateVerses());
                pstmt.close();
                stmt.close();
                conn.commit();
                conn.close();
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

    }

    private void addVersesToDatabase(PreparedStatement pstmt, Verses verses) throws SQLException {
        for (Verse verse : verses) {
            // A date without a year is stored as year 0, which marks it as a yearly entry rather
            // than a dated special day.
            pstmt.setInt(1, verse.getDate().hasYear() ? verse.getDate().getYear() : 0);
            pstmt.setInt(2, verse.getDate().getMonth());
            pstmt.setInt(3, verse.getDate().getDay());
            pstmt.setString(4, verse.getReference());
            pstmt.executeUpdate();
        }
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }
}
