/*
 * Decides whether a book collection's verse numbering follows a non-default versification and, if
 * so, adds the matching mappings to the collection. On first use, the built-in .vrs resources are
 * loaded into a shared static list of profiles. Each profile holds parsed mappings and a table of
 * the highest verse number for every book and chapter. inferWithResult compares each chapter's
 * last verse against the "org" profile and every other profile, and applies the best-scoring
 * profile only if its counts pass the confidence thresholds. Failing that, it looks for Psalms
 * that are one verse short of "org" and maps those, or else reports why nothing was added.
 */
package org.renvaren.app.builder.common.reader.books;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationParser;

public class BookCollectionVersificationInferrer {
    /**
     * Baseline profile that every candidate is measured against; getBestCandidateMatch skips it,
     * so it is never applied as a mapping itself.
     */
    private static final String ORIGINAL_PROFILE_ID = "org";
    private static final String PSALMS_BOOK_ID = "PSA";
    /**
     * Thresholds read by CandidateMatch.isConfident and isConfidentPsalmTitleVerseShift; raising
     * any of them makes inference rarer.
     */
    private static final int MIN_PROFILE_CHAPTERS_FOR_CONFIDENCE = 20;
    private static final int MIN_DISTINCTIVE_CHAPTERS_FOR_CONFIDENCE = 3;
    private static final int MIN_SHIFTED_PSALMS_FOR_CONFIDENCE = 5;
    /**
     * Finds "chapter:maxVerse" pairs in a .vrs line, so "3:24" gives chapter 3 with a highest
     * verse of 24.
     */
    private static final java.util.regex.Pattern CHAPTER_VERSE_PATTERN = Pattern.compile("(\\d+):(\\d+)");
    /**
     * Stays null until getProfiles first runs, then is shared by every later call; a profile whose
     * resource could not be read is simply absent from it.
     */
    private static List<VersificationProfile> sProfiles = null;

    /**
     * Only the static entry points are meant to be used, so no instances are created.
     */
    private BookCollectionVersificationInferrer() { }
    
    /** Reasons BookCollectionVersificationInferrer may or may not add versification mappings */
    public enum InferenceStatus {
        /**
         * The only status for which mappings were added to the collection.
         */
        INFERRED,
        DEFAULT,
        NO_PROFILES,
        NO_COMPARABLE_CHAPTERS,
        NEW_TESTAMENT_NOT_INFERRED,
        /**
         * Returned for a null collection, or when neither a profile nor the Psalms shift could be
         * applied and neither the default nor the New Testament-only case applies.
         */
        NOT_INFERRED;
    }
    
    /** Result details for a versification inference attempt */
    public static class InferenceResult {
        private final InferenceStatus mStatus;
        private final String mProfileId;

        /**
         * Results without an applied profile carry an empty profile ID.
         */
        InferenceResult(InferenceStatus status) {
            this(status, "");
        }

        InferenceResult(InferenceStatus status, String profileId) {
            mStatus = status;
            mProfileId = profileId;
        }
        
        public InferenceStatus getStatus() {
            return mStatus;
        }

        /** Returns the ID of the profile used for inferred versification mappings, or an empty string. */
        public String getProfileId() {
            return mProfileId;
        }
        
        public boolean hasMappings() {
            return mStatus == InferenceStatus.INFERRED;
        }
    }
    
    /** Applies carefully inferred versification mappings to one book collection, if appropriate. */
    public static boolean infer(BookCollection bc) {
        return inferWithResult(bc).hasMappings();
    }

    /** Applies carefully inferred versification mappings and returns the reason for doing or not doing so. */
    public static InferenceResult inferWithResult(BookCollection bc) {
        // Starts as NOT_INFERRED so that a null collection and any branch that assigns nothing
        // return this status.
        InferenceResult result = new InferenceResult(InferenceStatus.NOT_INFERRED);
        if (bc != null) {
            VersificationProfile originalProfile = getOriginalProfile();
            if (originalProfile == null) {
                // Be conservative if an internal built-in versification resource is unavailable.
                result = new InferenceResult(InferenceStatus.NO_PROFILES);
            } else {
                // Scoring "org" against itself never records distinctive chapters; only its
                // compared and mismatch counts are used below.
                CandidateMatch originalMatch = scoreCandidate(bc, originalProfile, originalProfile);
                // Can be null when "org" is the only profile that loaded.
                CandidateMatch bestMatch = getBestCandidateMatch(bc, originalProfile);
                if (!originalMatch.hasComparedChapters()) {
                    // We can't make any version claim from this collection.
                    result = new InferenceResult(InferenceStatus.NO_COMPARABLE_CHAPTERS);
                } else if (bestMatch != null && bestMatch.isConfident()) {
                    // Prefer full-book profile evidence over the narrower English Psalms pattern.
                    bc.addVersification(bestMatch.getProfile().getVersification());
                    result = new InferenceResult(InferenceStatus.INFERRED, bestMatch.getProfile().getId());
                } else {
                    // Reached only when no full profile was confident enough, so the narrower
                    // Psalms check never overrides a profile match.
                    Versification versification = inferEnglishPsalmTitleVerseShift(bc, originalProfile);
                    if (versification.hasMappings()) {
                        // English-style psalm titles move verses, but that alone cannot identify a book profile.
                        bc.addVersification(versification);
                        // This ID labels the Psalms fallback and is not one of the profile IDs
                        // registered in getProfiles.
                        result = new InferenceResult(InferenceStatus.INFERRED, "psalm-title-shift");
                    } else if (originalMatch.isDefaultVersification()) {
                        // The contents already match the built-in default versification profile.
                        result = new InferenceResult(InferenceStatus.DEFAULT);
                    } else if (isNewTestamentOnlyBookCollection(bc)) {
                        // New Testament-only collections are reported separately when nothing was inferred.
                        result = new InferenceResult(InferenceStatus.NEW_TESTAMENT_NOT_INFERRED);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Walks the profiles in list order and keeps an earlier match on an equal score unless the
     * later one fits the collection's language better. "lsg" and "kjv" load the same file, so they
     * always tie. An "en" collection therefore ends on "kjv", while "fr" or any other language
     * keeps "lsg", which comes first.
     */
    private static CandidateMatch getBestCandidateMatch(BookCollection bc, VersificationProfile originalProfile) {
        CandidateMatch bestMatch = null;
        for (VersificationProfile profile : getProfiles()) {
            if (!ORIGINAL_PROFILE_ID.equals(profile.getId())) {
                CandidateMatch match = scoreCandidate(bc, profile, originalProfile);
                if (bestMatch == null || match.getScore() > bestMatch.getScore() ||
                        (match.getScore() == bestMatch.getScore() && isBetterLanguageMatch(bc, match, bestMatch))) {
                    bestMatch = match;
                }
            }
        }
        return bestMatch;
    }
    
    /**
     * Returns true only when the language is known, the new profile declares that language and the
     * current best does not; a blank language never displaces the current best.
     */
    private static boolean isBetterLanguageMatch(BookCollection bc, CandidateMatch match,
            CandidateMatch bestMatch) {
        boolean result = false;
        String languageCode = getBookCollectionLanguageCode(bc);
        if (StringUtils.isNotBlank(languageCode)) {
            if (match.getProfile().matchesLanguage(languageCode) &&
                    !bestMatch.getProfile().matchesLanguage(languageCode)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Gives the lowercased first part of the writing system's code, or an empty string when there
     * is no writing system or language tag, which turns off language tie-breaking.
     */
    private static String getBookCollectionLanguageCode(BookCollection bc) {
        String result = "";
        if (bc != null && (bc.getWritingSystem() != null) && bc.getWritingSystem().hasLanguageTag()) {
            result = bc.getWritingSystem().getFirstPartOfCode().toLowerCase(Locale.ROOT);
        }
        return result;
    }
    
    /**
     * A chapter counts as compared only when both the content and the candidate profile give it a
     * positive last verse. It counts as distinctive only when "org" also lists it with a different
     * value. For example, if the profile says 30, "org" says 31 and the content ends at 30, that
     * is a match and also a distinctive match, but not an "org" match.
     */
    private static CandidateMatch scoreCandidate(BookCollection bc, VersificationProfile profile,
            VersificationProfile originalProfile) {
        CandidateMatch result = new CandidateMatch(profile);
        if (bc != null) {
            for (Book book : bc.getBooks()) {
                final String bookId = book.getBookId();
                for (Chapter chapter : book.getChapters()) {
                    final int chapterNumber = chapter.getChapterNumber();
                    // Score how close the content is to the candidate profile and note whether it is still distinct from Original.
                    final int observedLastVerse = chapter.getLastVerseNumber();
                    final int profileLastVerse = profile.getMaxVerseNumber(bookId, chapterNumber);
                    final int originalLastVerse = originalProfile.getMaxVerseNumber(bookId, chapterNumber);
                    // A zero from getMaxVerseNumber means the profile does not list that book or
                    // chapter, so such chapters neither help nor hurt the score.
                    if (observedLastVerse > 0 && profileLastVerse > 0) {
                        result.addComparedChapter(observedLastVerse == profileLastVerse);
                        if (originalLastVerse > 0 && profileLastVerse != originalLastVerse) {
                            // Distinctive chapters are those where the candidate profile differs from Original.
                            result.addDistinctiveChapter(observedLastVerse == profileLastVerse, observedLastVerse == originalLastVerse);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty Versification unless enough psalms show the one-verse shift, and the caller
     * tests hasMappings to tell which case occurred.
     */
    private static Versification inferEnglishPsalmTitleVerseShift(BookCollection bc, VersificationProfile originalProfile) {
        Versification versification = new Versification();
        Book psalms = (bc != null) ? bc.getBook(PSALMS_BOOK_ID) : null;
        if (psalms != null) {
            List<PsalmShift> shifts = new ArrayList<PsalmShift>();
            int conflictingPsalms = 0;
            for (Chapter chapter : psalms.getChapters()) {
                final int chapterNumber = chapter.getChapterNumber();
                final int originalLastVerse = originalProfile.getMaxVerseNumber(PSALMS_BOOK_ID, chapterNumber);
                // Only psalms that "org" lists and that contain verse numbers are judged; all
                // other chapters are ignored entirely.
                if (originalLastVerse > 0 && chapter.hasVerseNumbers()) {
                    final int observedLastVerse = chapter.getLastVerseNumber();
                    if (isEnglishPsalmTitleVerseShift(chapter, originalLastVerse, observedLastVerse)) {
                        shifts.add(new PsalmShift(chapterNumber, originalLastVerse, observedLastVerse));
                    } else if (observedLastVerse > 0 && observedLastVerse != originalLastVerse) {
                        // Mixed violations mean the content may use a different versification (e.g., RSO).
                        conflictingPsalms++;
                    }
                }
            }
            // Mappings are added for all collected shifts or for none. For example, 40 shifts
            // against 10 conflicts qualifies, but 4 shifts with no conflicts does not.
            if (isConfidentPsalmTitleVerseShift(shifts.size(), conflictingPsalms)) {
                for (PsalmShift shift : shifts) {
                    // Map verses 1..n of a title-shifted chapter to verses 2..n+1 of the same chapter in Original.
                    Reference thisRef = new Reference(PSALMS_BOOK_ID, shift.getChapterNumber(), "1-" + shift.getObservedLastVerse());
                    Reference originalRef = new Reference(PSALMS_BOOK_ID, shift.getChapterNumber(),
                            "2-" + shift.getOriginalLastVerse());
                    versification.addMapping(thisRef, originalRef);
                }
            }
        }
        return versification;
    }
    
    /**
     * Book IDs that are not Bible books are ignored, so the result is true only when at least one
     * New Testament book is present and no other Bible book is.
     */
    private static boolean isNewTestamentOnlyBookCollection(BookCollection bc) {
        boolean result = false;
        if (bc != null) {
            boolean hasNewTestamentBook = false;
            boolean hasOtherBibleBook = false;
            for (Book book : bc.getBooks()) {
                final String bookId = book.getBookId();
                if (BookCodes.isBibleBook(bookId)) {
                    if (BookCodes.isNewTestamentBook(bookId)) {
                        hasNewTestamentBook = true;
                    } else {
                        hasOtherBibleBook = true;
                    }
                }
            }
            result = hasNewTestamentBook && !hasOtherBibleBook;
        }
        return result;
    }

    /**
     * Requires the content to end exactly one verse before "org" and to contain both verse 1 and
     * its own last verse. If "org" has 9 verses, the chapter must end at 8 and have verses "1" and
     * "8".
     */
    private static boolean isEnglishPsalmTitleVerseShift(Chapter chapter, int originalLastVerse, int observedLastVerse) {
        return (observedLastVerse == originalLastVerse - 1) &&
                chapter.hasVerse("1") &&
                chapter.hasVerse(Integer.toString(observedLastVerse));
    }

    /**
     * Strictly more shifts than conflicts are needed, so a tie is not treated as confident.
     */
    private static boolean isConfidentPsalmTitleVerseShift(int shiftedPsalms, int conflictingPsalms) {
        return (shiftedPsalms >= MIN_SHIFTED_PSALMS_FOR_CONFIDENCE) &&
                (shiftedPsalms > conflictingPsalms);
    }

    /**
     * Returns null when the "org" resource failed to load, which inferWithResult reports as
     * NO_PROFILES.
     */
    private static VersificationProfile getOriginalProfile() {
        VersificationProfile result = null;
        for (VersificationProfile profile : getProfiles()) {
            if (ORIGINAL_PROFILE_ID.equals(profile.getId())) {
                result = profile;
                break;
            }
        }
        return result;
    }
    
    /**
     * The order of registration matters because getBestCandidateMatch keeps the earlier profile
     * when scores and languages tie.
     */
    private static List<VersificationProfile> getProfiles() {
        if (sProfiles == null) {
            // Initialize the built-in profile list once.
            sProfiles = new ArrayList<VersificationProfile>();
            addProfile(sProfiles, ORIGINAL_PROFILE_ID, "/versification/org.vrs");
            addProfile(sProfiles, "eng", "/versification/eng.vrs");
            // Shares kjv.vrs with "kjv"; the two profiles differ only in their language code.
            addProfile(sProfiles, "lsg", "/versification/kjv.vrs", "fr");
            addProfile(sProfiles, "kjv", "/versification/kjv.vrs", "en");
            addProfile(sProfiles, "lxx", "/versification/lxx.vrs");
            addProfile(sProfiles, "rsc", "/versification/rsc.vrs");
            addProfile(sProfiles, "rso", "/versification/rso.vrs");
        }
        return sProfiles;
    }
    
    private static void addProfile(List<VersificationProfile> profiles, String id, String resourceName) {
        addProfile(profiles, id, resourceName, "");
    }
    
    /**
     * The same lines are parsed twice: once by VersificationParser for the mappings, and once for
     * the per-chapter verse counts. An empty line list, as from a missing resource, registers no
     * profile at all.
     */
    private static void addProfile(List<VersificationProfile> profiles, String id, String resourceName, String languageCode) {
        List<String> lines = readResourceLines(resourceName);
        if (!lines.isEmpty()) {
            Versification versification = new Versification();
            VersificationParser parser = new VersificationParser(versification);
            parser.parse(lines);
            VersificationProfile profile = new VersificationProfile(id, versification, languageCode);
            profile.parseChapterVerseCounts(lines);
            profiles.add(profile);
        }
    }
    
    /**
     * A missing resource makes getResourceAsStream return null, which gives an empty list here.
     */
    private static List<String> readResourceLines(String resourceName) {
        List<String> result = new ArrayList<String>();
        try (InputStream stream = BookCollectionVersificationInferrer.class.getResourceAsStream(resourceName)) {
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    while (line != null) {
                        result.add(line);
                        line = reader.readLine();
                    }
                }
            }
        } catch (IOException e) {
            // Built-in versification resources are expected in normal builds; skip a missing or unreadable one.
        }
        return result;
    }

    /**
     * Pairs a profile ID and an optional language with its parsed mappings and a table of book ID
     * to chapter number to highest verse, filled by parseChapterVerseCounts.
     */
    private static class VersificationProfile {
        private final String mId;
        private final String mLanguageCode;
        private final Versification mVersification;
        private final Map<String, Map<Integer, Integer>> mMaxVerses;

        VersificationProfile(String id, Versification versification, String languageCode) {
            mId = id;
            // A null language becomes empty, and matchesLanguage then never reports a match.
            mLanguageCode = StringUtils.nullToEmpty(languageCode).toLowerCase(Locale.ROOT);
            mVersification = versification;
            mMaxVerses = new HashMap<String, Map<Integer, Integer>>();
        }
        
        public String getId() {
            return mId;
        }
        
        public Versification getVersification() {
            return mVersification;
        }
        
        public boolean matchesLanguage(String languageCode) {
            return StringUtils.isNotBlank(mLanguageCode) &&
                mLanguageCode.equalsIgnoreCase(languageCode);
        }

        /**
         * Gives 0 for an unknown book or chapter, and every caller treats 0 as "not listed".
         */
        public int getMaxVerseNumber(String bookId, int chapterNumber) {
            int result = 0;
            Map<Integer, Integer> chapters = mMaxVerses.get(bookId);
            if (chapters != null) {
                Integer maxVerse = chapters.get(chapterNumber);
                if (maxVerse != null) {
                    result = maxVerse;
                }
            }
            return result;
        }

        public void parseChapterVerseCounts(List<String> lines) {
            for (String line : lines) {
                addChapterVerseCounts(line);
            }
        }

        /**
         * Blank lines, lines starting with "#" and lines containing "=" are skipped. The book ID
         * is the text before the first space, so "GEN 1:31 2:25" stores GEN with chapter 1 mapped
         * to 31 and chapter 2 mapped to 25. A later line for the same book replaces the earlier
         * table.
         */
        private void addChapterVerseCounts(String input) {
            String line = input.trim();
            if (StringUtils.isNotBlank(line) && !line.startsWith("#") && !line.contains("=")) {
                int spacePos = line.indexOf(' ');
                if (spacePos > 0) {
                    String bookId = line.substring(0, spacePos);
                    String chaptersText = line.substring(spacePos + 1);
                    Matcher matcher = CHAPTER_VERSE_PATTERN.matcher(chaptersText);
                    Map<Integer, Integer> chapters = new HashMap<Integer, Integer>();
                    while (matcher.find()) {
                        int chapterNumber = StringUtils.getIntFromString(matcher.group(1));
                        int maxVerseNumber = StringUtils.getIntFromString(matcher.group(2));
                        chapters.put(chapterNumber, maxVerseNumber);
                    }
                    if (!chapters.isEmpty()) {
                        mMaxVerses.put(bookId, chapters);
                    }
                }
            }
        }
    }
    
    /**
     * Holds the counters that scoreCandidate builds up for one profile; getScore ranks profiles,
     * and isConfident decides whether the best one may be applied.
     */
    private static class CandidateMatch {
        private final VersificationProfile mProfile;
        private int mComparedChapters;
        private int mMatchingChapters;
        private int mMismatchingChapters;
        private int mDistinctiveChapters;
        private int mDistinctiveMatches;
        private int mDistinctiveOriginalMatches;
        
        CandidateMatch(VersificationProfile profile) {
            mProfile = profile;
        }
        
        public VersificationProfile getProfile() {
            return mProfile;
        }
        
        public void addComparedChapter(boolean isMatch) {
            mComparedChapters++;
            if (isMatch) {
                mMatchingChapters++;
            } else {
                mMismatchingChapters++;
            }
        }
        
        public void addDistinctiveChapter(boolean matchesCandidate, boolean matchesOriginal) {
            mDistinctiveChapters++;
            if (matchesCandidate) {
                mDistinctiveMatches++;
            }
            if (matchesOriginal) {
                mDistinctiveOriginalMatches++;
            }
        }

        /**
         * Mismatches cost more than plain matches earn. For example, 25 matches, 4 distinctive
         * matches and 2 mismatches give 50 + 12 - 6 = 56.
         */
        public int getScore() {
            return mMatchingChapters * 2 + mDistinctiveMatches * 3 - mMismatchingChapters * 3;
        }
        
        /**
         * All four conditions must hold. For instance, 20 compared chapters with 15 matches fail
         * if only 2 of them are distinctive, or if the content agrees with "org" on at least as
         * many distinctive chapters as with the candidate.
         */
        public boolean isConfident() {
            return mComparedChapters >= MIN_PROFILE_CHAPTERS_FOR_CONFIDENCE &&
                mMatchingChapters > mMismatchingChapters &&
                mDistinctiveChapters >= MIN_DISTINCTIVE_CHAPTERS_FOR_CONFIDENCE &&
                mDistinctiveMatches > mDistinctiveOriginalMatches;
        }

        public boolean hasComparedChapters() {
            return mComparedChapters > 0;
        }

        public boolean isDefaultVersification() {
            // True when every compared chapter's last verse equals the profile's value, with at
            // least one chapter compared.
            return hasComparedChapters() && mMismatchingChapters == 0;
        }
    }

    /**
     * Records one title-shifted psalm: its chapter number, the last verse in "org" and the last
     * verse found in the content, which is one less.
     */
    private static class PsalmShift {
        private final int mChapterNumber;
        private final int mOriginalLastVerse;
        private final int mObservedLastVerse;

        PsalmShift(int chapterNumber, int originalLastVerse, int observedLastVerse) {
            mChapterNumber = chapterNumber;
            mOriginalLastVerse = originalLastVerse;
            mObservedLastVerse = observedLastVerse;
        }
        
        public int getChapterNumber() {
            return mChapterNumber;
        }
        
        public int getOriginalLastVerse() {
            return mOriginalLastVerse;
        }
        
        public int getObservedLastVerse() {
            return mObservedLastVerse;
        }
    }
}
