/*
 * Queries a paged JSON web API for the languages of a country, the video films of a language, the
 * book IDs in a film's fileset, and the clips of a fileset, and turns each clip into a Video with
 * an ID, an online URL, a thumbnail, a title and one placement reference. Every query goes through
 * getPagedResponseFromDBPServer, which fetches page after page with getResponseFromDBPServer and
 * hands each page's "data" array to a callback that collects results in the calling method.
 * Thumbnails are copied from local still images when one matches, and only otherwise downloaded
 * from the clip's thumbnail URL. A 401 or 403 on such a download turns remote thumbnails off for
 * the rest of the manager's life. Covenant clips (C01 to C12) take their title and placement from
 * a fixed table, Acts clips go before verse 1, and single-verse gospel clips count as end-of-book
 * credits.
 */
package org.renvaren.app.builder.common.reader.video;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.TimerLogger;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class GospelFilmsVideoManager {
    /**
     * Default API root, used when the system property is absent; each request appends a path such
     * as "/languages" to it.
     */
    private static final String BASE_URL = "https://4.dbt.io/api";
    /**
     * Still image used as the thumbnail for every credits clip; it is resolved in the Gospel Films
     * images directory like the other stills.
     */
    private static final String CREDITS_FILENAME = "gf_credits.jpg";
    /**
     * Compared with the upper-cased book ID by isCredits, so lower-case IDs from the server still
     * match.
     */
    private static final List<String> BOOKS_WITH_END_OF_BOOK_CREDITS = Arrays.asList("MAT", "MRK", "LUK", "JHN");
    public static final String BOOK_ID_MATTHEW = "MAT";
    public static final String BOOK_ID_MARK = "MRK";
    public static final String BOOK_ID_LUKE = "LUK";
    public static final String BOOK_ID_JOHN = "JHN";
    public static final String BOOK_ID_ACTS = "ACT";
    /**
     * Matches "C" plus exactly two digits: "C07" passes, "C7" and "C100" do not.
     */
    private static final Pattern COVENANT_BOOK_ID_PATTERN = Pattern.compile("^C[0-9]{2}$");
    /**
     * Built once at class load; a hit on the upper-cased clip book ID changes both the clip's
     * title and its placement in addVideoClip.
     */
    private static final Map<String, CovenantClipReference> COVENANT_CLIP_REFERENCES = buildCovenantClipReferences();

    /**
     * Only the keys C01 to C12 exist, so any other ID, even one that fits the covenant pattern,
     * gets the normal reference title and placement.
     */
    private static Map<String, CovenantClipReference> buildCovenantClipReferences() {
        Map<String, CovenantClipReference> refs = new LinkedHashMap<>();
        refs.put("C01", new CovenantClipReference("GEN", 1, "Add_Video_Wizard_Covenant_Clip_Title_01"));
        refs.put("C02", new CovenantClipReference("GEN", 6, "Add_Video_Wizard_Covenant_Clip_Title_02"));
        refs.put("C03", new CovenantClipReference("GEN", 17, "Add_Video_Wizard_Covenant_Clip_Title_03"));
        refs.put("C04", new CovenantClipReference("GEN", 22, "Add_Video_Wizard_Covenant_Clip_Title_04"));
        refs.put("C05", new CovenantClipReference("GEN", 37, "Add_Video_Wizard_Covenant_Clip_Title_05"));
        refs.put("C06", new CovenantClipReference("GEN", 41, "Add_Video_Wizard_Covenant_Clip_Title_06"));
        refs.put("C07", new CovenantClipReference("EXO", 1, "Add_Video_Wizard_Covenant_Clip_Title_07"));
        refs.put("C08", new CovenantClipReference("EXO", 4, "Add_Video_Wizard_Covenant_Clip_Title_08"));
        refs.put("C09", new CovenantClipReference("EXO", 12, "Add_Video_Wizard_Covenant_Clip_Title_09"));
        refs.put("C10", new CovenantClipReference("EXO", 17, "Add_Video_Wizard_Covenant_Clip_Title_10"));
        refs.put("C11", new CovenantClipReference("EXO", 35, "Add_Video_Wizard_Covenant_Clip_Title_11"));
        refs.put("C12", new CovenantClipReference("DEU", 1, "Add_Video_Wizard_Covenant_Clip_Title_12"));
        return refs;
    }

    /**
     * Where a covenant clip is placed (before verse 1 of this book and chapter) and the string key
     * of its localized title.
     */
    private static final class CovenantClipReference {
        private final String bookId;
        private final int chapter;
        private final String titleKey;

        private CovenantClipReference(String bookId, int chapter, String titleKey) {
            this.bookId = bookId;
            this.chapter = chapter;
            this.titleKey = titleKey;
        }
    }
    private final AppLibrary mLibrary;
    private final CommonReaderSettings mSettings;
    private final String mApiKey;
    /**
     * Null until the first getVideoStills call and never refreshed afterwards, so images added to
     * the directory later are not seen by this instance.
     */
    private List<String> mVideoStills;
    /**
     * Set by grabThumbnail on 401 or 403 and never cleared; from then on a clip gets a thumbnail
     * only if a local still matches.
     */
    private boolean mRemoteThumbnailAccessFailed;
    /**
     * Passed on as the first-page flag of each query; false suppresses every server error dialog.
     */
    private boolean mShowWarnings = true;

    /** The audio-Bible API's address; the dbp4.api.url setting (as for DBP4) points it elsewhere. */
    private static String getBaseUrl() {
        String url = System.getProperty("dbp4.api.url");
        // Trailing slashes are trimmed before "/api" is appended, so a property value ending in
        // "/" gives no double slash.
        return (url != null) ? url.replaceAll("/+$", "") + "/api" : BASE_URL;
    }

    /**
     * The API key is inserted into every request URL and into each clip's online URL.
     */
    public GospelFilmsVideoManager(AppLibrary library, CommonReaderSettings settings, String apiKey) {
        mLibrary = library;
        mSettings = settings;
        mApiKey = apiKey;
    }

    private CommonReaderSettings getSettings() {
        return mSettings;
    }

    /**
     * Affects later requests only; even when true, only the first page of a query can show a
     * server dialog.
     */
    public void setShowWarnings(boolean showWarnings) {
        mShowWarnings = showWarnings;
    }

    /**
     * No-op closeable returned by createTimer when timing is off, so callers can always use
     * try-with-resources.
     */
    static class EmptyAutoCloseable implements AutoCloseable {
        @Override
        public void close() throws Exception {
            
        }
    }

    /**
     * Called once per received page with that page's "data" array; implementations add to
     * collections captured from the calling method.
     */
    private interface PagedResponseCallback {
        void onData(JsonArray data);
    }

    /**
     * Returns a TimerLogger named after the task when the settings contain this key, otherwise a
     * no-op; each query method opens one in a try-with-resources block around its work.
     */
    private AutoCloseable createTimer(String taskName) {
        if (getSettings().hasKey("B9C6-5871-41A9-A68E"))
            return new TimerLogger(taskName);
        else
            return new EmptyAutoCloseable();
    }

    /**
     * Never returns null: a failed fetch yields an empty GospelFilmLanguages.
     */
    public GospelFilmLanguages getAllLanguagesForCountry(String countryCode) {
        GospelFilmLanguages languages = fetchLanguagesForCountry(countryCode);
        return (languages != null) ? languages : new GospelFilmLanguages();
    }

    /**
     * Returns null when no page produced a non-blank body or when an exception escaped, and a
     * list, possibly empty, when at least one page arrived, so callers can tell a failure from a
     * country with no languages.
     */
    public GospelFilmLanguages fetchLanguagesForCountry(String countryCode) {
        GospelFilmLanguages result = null;
        GospelFilmLanguages languages = new GospelFilmLanguages();
        try (AutoCloseable timer = createTimer("GospelFilm: Languages for Country")) {
            String requestUrl = getBaseUrl() + "/languages?key=" + mApiKey + "&v=4&country=" + countryCode;
            // Entries are added in server order across all pages, with no de-duplication.
            boolean received = getPagedResponseFromDBPServer(requestUrl, data -> {
                for (Object obj : data) {
                    JsonObject jso = (JsonObject) obj;
                    String name = jso.getValueAsString("name");
                    String iso = jso.getValueAsString("iso");
                    String id = jso.getValueAsString("id");
                    GospelFilmLanguage lang = new GospelFilmLanguage();
                    lang.setName(name);
                    lang.setIsoCode(iso);
                    lang.setLanguageId(id);
                    languages.add(lang);
                }
            });
            if (received)
                result = languages;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null language or blank ISO code returns an empty list without a request; on a network or
     * parse error the films collected so far are returned.
     */
    public List<GospelFilm> getFilmsForLanguage(GospelFilmLanguage language) {
        List<GospelFilm> films = new ArrayList<GospelFilm>();
        if (language == null || StringUtils.isBlank(language.getIsoCode()))
            return films;
        try (AutoCloseable timer = createTimer("GospelFilm: Films For Language")) {
            String requestUrl = getBaseUrl() + "/bibles?key=" + mApiKey + "&v=4&media=video_stream&language_code=" + language.getIsoCode();
            String isoCode = language.getIsoCode();
            getPagedResponseFromDBPServer(requestUrl, data -> {
                for (Object obj : data) {
                    JsonObject jso = (JsonObject) obj;
                    String iso = jso.getValueAsString("iso");
                    // Entries whose "iso" differs from the requested code, ignoring case, are
                    // dropped even when the server returned them.
                    if (isoCode.equalsIgnoreCase(iso))
                        addFilmsForLanguage(jso, iso, films);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return films;
    }

    /**
     * Builds one GospelFilm from a bible entry using its name, vname, "abbr" as bible ID and the
     * ID of the first "dbp-vid" fileset. Entries with no "filesets" object are reported on
     * standard output and skipped; entries without a "dbp-vid" array are skipped silently.
     */
    private void addFilmsForLanguage(JsonObject jso, String iso, List<GospelFilm> films) {
        String name = jso.getValueAsString("name");
        String vname = jso.getValueAsString("vname");
        JsonObject filesets = jso.getValueAsObject("filesets");
        if (filesets == null) {
            System.out.format("Missing Video: Name=%s, VName=%s, iso=%s", name, vname, iso);
            return;
        }
        JsonArray vids = filesets.getValueAsArray("dbp-vid"); // TODO: What if there is a second appearance of this for a second film?
        if (vids != null)
        {
            // Only the first element is used; any further dbp-vid filesets of the same bible are
            // ignored.
            JsonObject vid = (JsonObject) vids.get(0);
            String filesetId = vid.getValueAsString("id");
            GospelFilm film = new GospelFilm();
            film.setName(name);
            film.setVName(vname);
            film.setFilesetId(filesetId);
            film.setBibleId(jso.getValueAsString("abbr"));
            films.add(film);
        }
    }

    public static boolean isCovenantFilmBookId(String bookId) {
        // Null-safe and case-insensitive: "c12" gives true, "C1" gives false.
        return bookId != null && COVENANT_BOOK_ID_PATTERN.matcher(bookId.toUpperCase()).matches();
    }

    /**
     * Collects the fileset's book IDs upper-cased and de-duplicated in first-seen order, skipping
     * blank ones; a null film returns an empty set without a request.
     */
    public Set<String> getAvailableBookIdsForFilm(GospelFilm film) {
        Set<String> bookIds = new LinkedHashSet<>();
        if (film == null)
            return bookIds;
        try (AutoCloseable timer = createTimer("GospelFilm: Available Books For Film")) {
            String requestUrl = getBaseUrl() + "/bibles/filesets/" + film.getFilesetId() + "?key=" + mApiKey + "&v=4";
            getPagedResponseFromDBPServer(requestUrl, data -> {
                for (Object obj : data) {
                    JsonObject jso = (JsonObject) obj;
                    String bookId = jso.getValueAsString("book_id");
                    if (StringUtils.isNotBlank(bookId))
                        bookIds.add(bookId.toUpperCase());
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bookIds;
    }

    public Videos getVideoClipsForLanguage(GospelFilmLanguage lang, String bookCollectionId,
            String metadataLanguageTag, Set<String> selectedBookIds) {
        Videos videos = new Videos();
        String filesetId = lang.getFilesetId();
        BookCollection bc = mLibrary.getBookCollection(bookCollectionId);
        String videoFolder = FileManager.getDataVideoDir(mLibrary);
        // The folder must exist before paging starts, because thumbnails are written into it while
        // each page is processed.
        FileUtils.makeDirectories(videoFolder);
        try (AutoCloseable timer = createTimer("GospelFilm: Video Clips For Language")) {
            String requestUrl = getBaseUrl() + "/bibles/filesets/" + filesetId + "?key=" + mApiKey + "&v=4";
            // A one-element array so the lambda can advance the counter. It starts at 1 on every
            // call and rises only for clips that pass the book filter, across all pages, so IDs
            // run without gaps.
            int[] clipIndex = new int[] { 1 };
            getPagedResponseFromDBPServer(requestUrl, data -> {
                for (Object obj : data) {
                    JsonObject jso = (JsonObject) obj;
                    addVideoClip(bookCollectionId, jso, videos, clipIndex, filesetId, videoFolder, bc, selectedBookIds,
                            metadataLanguageTag);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Turns one clip entry into a Video: it skips the entry when a selection is given and lacks
     * its book, then sets the ID, URL, thumbnail, title and a single placement, and finally
     * advances clipIndex.
     */
    private void addVideoClip(String bookCollectionId, JsonObject jso, Videos videos, int[] clipIndex, String filesetId, String videoFolder, BookCollection bc, Set<String> selectedBookIds, String metadataLanguageTag) {
        String bookId = jso.getValueAsString("book_id");
        // A null selection keeps every book; the check uses the upper-cased ID, so the set must
        // hold upper-case IDs, as getAvailableBookIdsForFilm produces.
        if (selectedBookIds != null && !selectedBookIds.contains(bookId.toUpperCase()))
            return;
        int chapterStart = jso.getValueAsInteger("chapter_start");
        int verseStart = jso.getValueAsInteger("verse_start");
        int verseEnd = jso.getValueAsInteger("verse_end");
        String thumbnail = jso.getValueAsString("thumbnail");
        String path = jso.getValueAsString("path");
        Video video = videos.add();
        String paddedIndex = StringUtils.padWithInitialZeros(clipIndex[0], 3);
        // The index restarts at 1 on each getVideoClipsForLanguage call, so IDs are unique only
        // within one fileset's result.
        String videoId = "VGF_" + filesetId + "_" + paddedIndex;
        video.setId(videoId);
        String url = path + "?v=4&key=" + mApiKey;
        video.setOnlineVideoUrl(url);
        // Local stills take precedence; the remote thumbnail is fetched only when no local still
        // could be found and copied.
        if (!findThumbnail(bookId, chapterStart, verseStart, verseEnd, videoFolder, videoId, video))
            grabThumbnail(thumbnail, videoFolder, videoId, video);
        CovenantClipReference covenantReference = COVENANT_CLIP_REFERENCES.get(bookId.toUpperCase());
        String title;
        if (covenantReference != null) {
            // Without a metadata language tag the covenant title is left empty instead of being
            // localized.
            title = StringUtils.isNotBlank(metadataLanguageTag) ?
                    getString("Add_Video_Wizard_Gospel_Film_Covenant", metadataLanguageTag)
                            + ": " + getString(covenantReference.titleKey, metadataLanguageTag)
                    : "";
        }
        else {
            // A verseEnd of 0 or less gives a single verse: verses 3 and 0 give "3", while 3 and 9
            // give "3-9".
            String verseRange = (verseEnd > 0) ? verseStart + "-" + verseEnd : "" + verseStart;
            Reference reference = new Reference(bookCollectionId, bookId, chapterStart, verseRange);
            title = mLibrary.getReferenceDisplayString(bc, reference);
        }
        video.setTitle(title);

        // Default placement: after the clip's first verse, in its own book and chapter.
        PlacementPosition placementPosition = PlacementPosition.AFTER;
        String placementBookId = bookId;
        int placementChapter = chapterStart;
        int placementVerse = verseStart;

        if (covenantReference != null) {
            placementPosition = PlacementPosition.BEFORE;
            placementBookId = covenantReference.bookId;
            placementChapter = covenantReference.chapter;
            placementVerse = 1;
        }
        else if (BOOK_ID_ACTS.equalsIgnoreCase(bookId)) {
            placementPosition = PlacementPosition.BEFORE;
            placementVerse = 1;
        }
        else if (isCredits(bookId, chapterStart, verseStart, verseEnd)) {
            placementVerse -= 1; // Show credits after the last verse before the credits
        }

        // Builds text such as "MAT 5:3", prefixed by the collection ID and "|" when a collection
        // ID is given.
        String ref = placementBookId + " " + placementChapter + ":" + placementVerse;
        if (StringUtils.isNotBlank(bookCollectionId))
            ref = bookCollectionId + "|" + ref;
        video.getPlacements().add(placementPosition, ref);
        // Advanced only after the Video has been added, so skipped entries use no number.
        clipIndex[0]++;
    }

    /**
     * Lists the Gospel Films images directory once, keeping old-style names such as
     * "gf_mat_05_03.jpg" (book, chapter, verse) and new-style names such as "act_02.jpg"
     * (three-character book, chapter); later calls reuse the list.
     */
    private List<String> getVideoStills() {
        if (mVideoStills == null) {
            String videoStillsDir = getSettings().getGospelFilmsImagesDir();
            String regexGospelFilmVideoStill = "gf_(mat|mrk|luk|jhn)_[0-9][0-9]_[0-9][0-9]\\.jpg|[A-Za-z0-9]{3}_[0-9][0-9]\\.jpg";
            mVideoStills = FileUtils.getFilenameListUsingFilter(videoStillsDir, (dir, name) -> name.matches(regexGospelFilmVideoStill));
        }
        return mVideoStills;
    }

    /**
     * Copies the first matching local still into the video folder as videoId plus
     * ".videoStill.jpg", replacing any earlier copy, and stores its size in the Video. When
     * nothing matches and the settings contain this key, a dialog reports the missing still before
     * the caller falls back to the server. It returns false on no match or on any error.
     */
    private boolean findThumbnail(String bookId, int chapterStart, int verseStart, int verseEnd, String videoFolder, String videoId, Video video) {
        boolean success = false;
        try {
            List<String> videoStills = getVideoClipStillImageFilenames(bookId, chapterStart, verseStart, verseEnd);
            if (!videoStills.isEmpty()) {
                Path srcFilename = Paths.get(getVideoClipStillImageSourcePath(videoStills.get(0)));
                String thumbnailFilename = videoId + ".videoStill.jpg";
                Path destFilename = Paths.get(FileUtils.fileSep(videoFolder, thumbnailFilename));
                Files.copy(srcFilename, destFilename, StandardCopyOption.REPLACE_EXISTING);
                Dimension dim = ImageUtils.getImageDimension(destFilename.toString());
                video.setThumbnailFilename(thumbnailFilename);
                video.setWidth(dim.width);
                video.setHeight(dim.height);
                success = true;
            }
            else if (getSettings().hasKey("EB13-CED0-4F4D-912F")) {
                String[] message = new String[] {
                    String.format("Thumbnail missing for %s %d:%d-%d.", bookId, chapterStart, verseStart, verseEnd),
                    "Requesting chapter thumbnail from server."
                };
                JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private String getVideoClipStillImageSourcePath(String imgFilename) {
        String gfImagesDir = getSettings().getGospelFilmsImagesDir();
        return FileUtils.fileSep(gfImagesDir, imgFilename);
    }

    /**
     * A credits clip maps to the single credits image. Old-style stills match on book, equal
     * chapter and a verse from verseStart to verseEnd; new-style stills match on book and chapter
     * alone, so one chapter image serves every clip in that chapter. Results keep the directory's
     * listing order.
     */
    private List<String> getVideoClipStillImageFilenames(String bookId, int chapterStart, int verseStart, int verseEnd) {
        List<String> result = new ArrayList<String>();
        if (isCredits(bookId, chapterStart, verseStart, verseEnd)) {
            result.add(CREDITS_FILENAME);
            return result;
        }
        List<String> videoStills = getVideoStills();
        for (String videoStill: videoStills) {
            if (videoStill.startsWith("gf_")) {
                // Old-style names use fixed offsets: in "gf_mat_05_03.jpg", characters 3 to 6 are
                // "mat", 7 to 9 are "05" and 10 to 12 are "03"; so a MAT 5:1-12 clip matches that
                // still.
                if (videoStill.substring(3, 6).compareToIgnoreCase(bookId) == 0) {
                    int chapter = Integer.parseInt(videoStill.substring(7,9));
                    int verse = Integer.parseInt(videoStill.substring(10,12));
                    if (chapter == chapterStart && verse >= verseStart && verse <= verseEnd) {
                        result.add(videoStill);
                    }
                }
            }
            else if (isNewStyleVideoStillForChapter(videoStill, bookId, chapterStart)) {
                result.add(videoStill);
            }
        }
        return result;
    }

    /**
     * Splits at the first underscore: "ACT_02.jpg" gives book "ACT" and chapter text "02", which
     * parses to 2. Chapter text that cannot be parsed becomes -1 and never equals a real chapter.
     */
    private boolean isNewStyleVideoStillForChapter(String videoStill, String bookId, int chapterStart) {
        boolean matches = false;
        int underscoreIndex = videoStill.indexOf('_');
        if (underscoreIndex > 0) {
            String stillBookId = videoStill.substring(0, underscoreIndex);
            if (stillBookId.compareToIgnoreCase(bookId) == 0) {
                String chapterStr = videoStill.substring(underscoreIndex + 1, videoStill.length() - ".jpg".length());
                matches = StringUtils.parseToInt(chapterStr, -1) == chapterStart;
            }
        }
        return matches;
    }

    /**
     * A gospel clip whose start and end verses are equal counts as credits, for example LUK
     * 24:54-54; the book ID is compared upper-cased.
     */
    private boolean isCredits(String bookId, int chapterStart, int verseStart, int verseEnd) {
        return BOOKS_WITH_END_OF_BOOK_CREDITS.contains(bookId.toUpperCase()) &&
                verseStart == verseEnd;
    }

    /**
     * Downloads the clip's remote thumbnail into the video folder with 10-second connect and read
     * timeouts. It returns false without a request when the URL is blank or remote access was
     * already disabled; other error codes from 400 up fail only this clip.
     */
    private boolean grabThumbnail(String url, String videoFolder, String videoId, Video video) {
        boolean success = false;
        if (mRemoteThumbnailAccessFailed || StringUtils.isBlank(url))
            return false;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.connect();
            int responseCode = con.getResponseCode();
            // Remembered in the field, so all later clips skip the request instead of being
            // refused one by one.
            if (responseCode == 403 || responseCode == 401) {
                mRemoteThumbnailAccessFailed = true;
                return false;
            }
            if (responseCode >= 400)
                return false;
            String thumbnailFilename = videoId + ".videoStill.jpg";
            String destFilename = FileUtils.fileSep(videoFolder, thumbnailFilename);
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, Paths.get(destFilename), StandardCopyOption.REPLACE_EXISTING);
            }
            Dimension dim = ImageUtils.getImageDimension(destFilename);
            video.setThumbnailFilename(thumbnailFilename);
            video.setWidth(dim.width);
            video.setHeight(dim.height);
            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Follows pagination. Each page body has its escaped slashes "\/" turned into "/" and is
     * parsed, and its "data" array goes to the callback. A next-page URL found under
     * meta.pagination continues the loop; a blank body, unparseable JSON or a missing next page
     * ends it. Returns true if any page had a non-blank body, even one that failed to parse.
     */
    private boolean getPagedResponseFromDBPServer(String requestUrl, PagedResponseCallback callback) {
        boolean done = false;
        boolean received = false;
        String url = requestUrl;
        boolean firstPage = true;
        while (!done) {
            // Dialogs are allowed only for the first page, so a failure partway through paging
            // ends the loop silently.
            String result = getResponseFromDBPServer(url, firstPage && mShowWarnings);
            firstPage = false;
            if (StringUtils.isNotBlank(result)) {
                received = true;
            }
            if (!StringUtils.isBlank(result)) {
                String unescapeResult = result.replace("\\/", "/");
                JsonParser parser = new JsonParser();
                JsonObject json = parser.parse(unescapeResult);
                if (json != null) {
                    JsonArray data = json.getValueAsArray("data");
                    JsonObject meta = json.getValueAsObject("meta");
                    if (data != null)
                        callback.onData(data);
                    done = true;
                    if (meta != null) {
                        JsonObject pagination = meta.getValueAsObject("pagination");
                        if (pagination != null) {
                            // The next URL is derived from the original request, not from the
                            // current page URL, so "&page=" is never appended twice.
                            String nextPageUrl = getNextPageUrl(requestUrl, pagination);
                            if (StringUtils.isNotBlank(nextPageUrl)) {
                                url = nextPageUrl;
                                done = false;
                            }
                        }
                    }
                }
                else
                    done = true;
            }
            else
                done = true;
        }
        return received;
    }

    /**
     * Prefers "next_page_url", then "next". Failing both, it appends "&page=" plus current_page +
     * 1 when current_page is below total_pages, or below last_page if total_pages is blank: page 2
     * of 5 gives "&page=3", and page 5 of 5 gives a blank result, which ends paging. A non-numeric
     * value throws NumberFormatException, which reaches the calling query's catch.
     */
    private String getNextPageUrl(String requestUrl, JsonObject pagination) {
        String nextPageUrl = pagination.getValueAsString("next_page_url");
        if (StringUtils.isBlank(nextPageUrl))
            nextPageUrl = pagination.getValueAsString("next");
        if (StringUtils.isBlank(nextPageUrl)) {
            String currentPageStr = pagination.getValueAsString("current_page");
            String totalPagesStr = pagination.getValueAsString("total_pages");
            String lastPageStr = pagination.getValueAsString("last_page");
            if (StringUtils.isNotBlank(currentPageStr)) {
                int currentPage = Integer.parseInt(currentPageStr);
                String lastPageValue = StringUtils.isNotBlank(totalPagesStr) ? totalPagesStr : lastPageStr;
                if (StringUtils.isNotBlank(lastPageValue)) {
                    int lastPage = Integer.parseInt(lastPageValue);
                    if (currentPage < lastPage)
                        nextPageUrl = requestUrl + "&page=" + (currentPage + 1);
                }
            }
        }
        return nextPageUrl;
    }

    /**
     * Sends one GET with JSON accept headers and 10-second timeouts and returns the whole body
     * read as UTF-8, or "" on a status of 400 or more or on any exception. With showWarnings, a
     * bad status or a general exception shows the server-error text plus the code or message, and
     * an unknown host shows the connection text; FileNotFoundException is only printed.
     */
    private String getResponseFromDBPServer(String url, boolean showWarnings) {
        String result = "";
        try (AutoCloseable timer = createTimer(url)) {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode >= 400) {
                if (showWarnings) {
                    String message = getString("Video_Bible_Brain_Server_Error") + responseCode;
                    JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
                }
                return "";
            }

            InputStream response = con.getInputStream();
            // The "\A" delimiter makes the Scanner return the entire stream as one token; an empty
            // body gives "".
            Scanner s = new Scanner(response, "UTF-8").useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        }
        catch (UnknownHostException e) {
            if (showWarnings) {
                JOptionPane.showMessageDialog(null, getString("Video_Bible_Brain_Unable_To_Connect"), getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (showWarnings) {
                String message = getString("Video_Bible_Brain_Server_Error") + e.getMessage();
                JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
        }
        return result;
    }

    /**
     * Looks up UI text in the default language; the two-argument form below takes an explicit
     * language tag.
     */
    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    private String getString(String id, String lang) {
        return StringManager.INSTANCE.getString(id, lang);
    }
}
