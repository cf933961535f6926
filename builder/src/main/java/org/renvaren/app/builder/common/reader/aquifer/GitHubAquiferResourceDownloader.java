/*
 * Builds an Aquifer resource text file for one collection and language from a GitHub repository
 * folder. writeResourceCollectionFile lists the language folder, downloads and parses
 * metadata.json, and then downloadContentItems fetches each JSON ingredient the metadata names,
 * listing each parent folder only once. The parsed items are sorted by their first passage
 * reference and passed to writeResourceFile. It writes a commented header, tag lines for the
 * collection and one tagged block per item. Progress goes to an optional callback, and the
 * instance holds no state between calls.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.builder.common.github.GitHubContentItem;
import org.renvaren.app.builder.common.github.GitHubContentItems;
import org.renvaren.app.builder.common.github.GitHubContentsApi;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferContentItem;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferContentParser;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferHtmlContentConverter;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferMetadata;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferMetadataParser;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferPassageRef;
import org.renvaren.app.lib.scripture.parser.aquifer.AquiferResourceMetadataInfo;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoIngredient;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;

public class GitHubAquiferResourceDownloader {
    private final static String NEWLINE = "\r\n";
    private final static String METADATA_FILENAME = "metadata.json";

    /**
     * Each subfolder directly under basePath counts as one language, and its folder name is used
     * as given.
     */
    public List<String> listAvailableLanguages(String owner, String repo, String basePath) {
        List<String> languages = new ArrayList<>();
        GitHubContentItems items = GitHubContentsApi.listContents(owner, repo, basePath);
        for (GitHubContentItem folder : items.getFolders()) {
            languages.add(folder.name);
        }
        return languages;
    }

    /**
     * Returns the number of items written. It returns 0 without writing any file when the language
     * folder has no metadata.json or that entry has no download URL.
     */
    public int writeResourceCollectionFile(String resourceCollectionCode, String owner, String repo, String basePath,
            String language, String resourcesDir, ProgressCallback progressCallback) {
        // Download the base folder contents (JSON array)
        reportProgress(progressCallback, getString("Aquifer_Progress_Resource_Contents"), -1);
        // With basePath "aquifer" and language "en" this yields "aquifer/en", and a blank basePath
        // yields just "en".
        String languageBasePath = joinPath(basePath, language);
        GitHubContentItems baseFolderItems = GitHubContentsApi.listContents(owner, repo, languageBasePath);
        GitHubContentItem metadataItem = findByName(baseFolderItems, METADATA_FILENAME);
        if (metadataItem == null || StringUtils.isBlank(metadataItem.download_url)) {
            return 0;
        }
        String metadataJson = HttpUtils.downloadContent(metadataItem.download_url);

        AquiferMetadataParser metadataParser = new AquiferMetadataParser();
        AquiferMetadata metadata = metadataParser.parse(metadataJson);
        List<AquiferContentItem> items = downloadContentItems(owner, repo, languageBasePath, metadata, progressCallback);
        // Sorting must come before writing, because writeResourceFile emits the items in list
        // order.
        sortItemsByPassage(items);
        writeResourceFile(items, metadata.getResourceMetadata(), resourceCollectionCode, language, resourcesDir);

        return items.size();
    }

    /**
     * The items come back in ingredient order, and each content file may add several items. An
     * ingredient whose file is not in its folder listing, or has no download URL, is skipped but
     * still counts toward progress.
     */
    private List<AquiferContentItem> downloadContentItems(String owner, String repo, String languageBasePath,
            AquiferMetadata metadata, ProgressCallback progressCallback) {
        // Download ingredient JSON content files, incorporating progress into individual file downloads.
        List<AquiferContentItem> items = new ArrayList<>();
        AquiferContentParser contentParser = new AquiferContentParser();

        // Cache directory listings to avoid repeated /contents calls for the same folder
        Map<String, GitHubContentItems> folderListings = new HashMap<>();

        List<BurritoIngredient> jsonIngredients = metadata.getScriptureBurrito().getIngredients().getJsonIngredients();
        int totalSteps = jsonIngredients.size();
        int completedSteps = 0;
        for (BurritoIngredient ingredient : jsonIngredients) {
            // parentFolder returns a leading slash, so "notes/gen/01.json" under "aquifer/en"
            // lists "aquifer/en/notes/gen" and looks for "01.json".
            String folderPath = languageBasePath + parentFolder(ingredient.getPath());
            String filename = filenameOf(ingredient.getPath());
            // The computeIfAbsent lambda captures listingPath.
            final String listingPath = folderPath;
            GitHubContentItems folderItems = folderListings.computeIfAbsent(listingPath, path ->
                    GitHubContentsApi.listContents(owner, repo, path)
            );

            GitHubContentItem fileItem = findByName(folderItems, filename);
            if (fileItem != null && StringUtils.isNotBlank(fileItem.download_url)) {
                String contentJson = HttpUtils.downloadContent(fileItem.download_url);
                items.addAll(contentParser.parse(contentJson));
            }
            completedSteps++;

            // Progress is a percentage of ingredients done: 3 of 4 gives 75.0. When there are no
            // JSON ingredients the loop never runs, so totalSteps is never a zero divisor.
            double progress = (double) (completedSteps * 100) / totalSteps;
            reportProgress(progressCallback, getString("Aquifer_Progress_Resource_Contents"), progress);
        }
        return items;
    }

    /**
     * A null callback silently drops progress, so the callback is optional.
     */
    private void reportProgress(ProgressCallback progressCallback, String message, double percent) {
        if (progressCallback != null) {
            progressCallback.onProgress(message, percent);
        }
    }

    private String getString(String stringId) {
        return StringManager.INSTANCE.getString(stringId);
    }

    /**
     * Items are ordered by book sort index, then start chapter, then start verse. Null items and
     * items without a first passage reference go to the end. List.sort is stable, so items with
     * equal references keep their download order.
     */
    private void sortItemsByPassage(List<AquiferContentItem> items) {
        Comparator<AquiferContentItem> comparator = (aquiferContentItem1, aquiferContentItem2) -> {
            AquiferPassageRef ref1 = aquiferContentItem1 != null ? aquiferContentItem1.getFirstPassageRef() : null;
            AquiferPassageRef ref2 = aquiferContentItem2 != null ? aquiferContentItem2.getFirstPassageRef() : null;

            if (ref1 == null && ref2 == null) return 0;
            if (ref1 == null) return 1; // no ref sorts last
            if (ref2 == null) return -1;

            int bookComparison = Integer.compare(
                    BookCodes.getSortIndexFromBookCode(ref1.getStartBookCode()),
                    BookCodes.getSortIndexFromBookCode(ref2.getStartBookCode())
            );
            if (bookComparison != 0) return bookComparison;

            int chapterComparison = Integer.compare(ref1.getStartChapter(), ref2.getStartChapter());
            if (chapterComparison != 0) return chapterComparison;

            return Integer.compare(ref1.getStartVerse(), ref2.getStartVerse());
        };
        items.sort(comparator);
    }

    /**
     * The header lines begin with '#', and every line ends with CRLF. The id combines the
     * collection's short name and the language. It is written in the \id tag and also names the
     * output file in resourcesDir.
     */
    private void writeResourceFile(List<AquiferContentItem> items, AquiferResourceMetadataInfo resourceMetadata,
            String resourceCollectionCode, String language, String resourcesDir) {
        StringBuilder sb = new StringBuilder();
        AquiferHtmlContentConverter contentConverter = new AquiferHtmlContentConverter();

        String copyrightDates = resourceMetadata.getLicenseInfo().getCopyright().getDates();
        String copyrightHolder = resourceMetadata.getLicenseInfo().getCopyright().getHolder().getName();
        sb.append("# ").append(resourceMetadata.getTitle()).append(" - in ").append(language).append(NEWLINE);
        sb.append("# Copyright ").append('\u00a9').append(' ').append(copyrightDates);
        sb.append(", ").append(copyrightHolder).append(NEWLINE);
        sb.append("# Retrieved from GitHub on ").append(getDateStringForComments()).append(NEWLINE);

        sb.append(NEWLINE);

        // For a short name "abc" and language "en" the id is "abc-en", and the file becomes
        // "Aquifer-abc-en.txt".
        String id = AquiferCollections.getCollectionShortName(resourceCollectionCode) +
                "-" + language;
        sb.append("\\id ").append(id).append(NEWLINE);
        sb.append("\\title ").append(resourceMetadata.getCollectionTitle()).append(NEWLINE);
        sb.append("\\collection ").append(resourceCollectionCode).append(NEWLINE);
        sb.append("\\copyright ").append(copyrightDates).append(", ").append(copyrightHolder).append(NEWLINE);
        sb.append("\\lang ").append(language).append(NEWLINE);
        sb.append("\\date ").append(getDateStringForData()).append(NEWLINE);
        sb.append(NEWLINE);

        for (AquiferContentItem item : items) {
            // Every item block starts with \rid and ends with a blank line. The \aid, \rname and
            // \ref lines appear only when the reference id is positive, the title is not blank, or
            // a first passage reference exists.
            sb.append("\\rid ").append(item.getContentId()).append(NEWLINE);
            if (item.getReferenceId() > 0) {
                sb.append("\\aid ").append(item.getReferenceId()).append(NEWLINE);
            }
            if (StringUtils.isNotBlank(item.getTitle())) {
                sb.append("\\rname ").append(item.getTitle()).append(NEWLINE);
            }
            AquiferPassageRef passageRef = item.getFirstPassageRef();
            if (passageRef != null) {
                sb.append("\\ref ").append(passageRef.getUsfmReferenceString()).append(NEWLINE);
            }
            // The converter turns the item's content into a list of lines, and each is written on
            // its own line.
            for (String line : contentConverter.convert(item.getContent())) {
                sb.append(line).append(NEWLINE);
            }
            sb.append(NEWLINE);
        }

        String resourceFilename = FileUtils.fileSep(resourcesDir, "Aquifer-" + id + ".txt");
        FileUtils.writeToFile(sb.toString(), resourceFilename);
    }

    /**
     * Returns the first entry whose name equals the given name exactly, or null when none matches.
     */
    private GitHubContentItem findByName(GitHubContentItems items, String name) {
        GitHubContentItem result = null;
        for (GitHubContentItem item : items) {
            if (name.equals(item.name)) {
                result = item;
                break;
            }
        }
        return result;
    }

    private String joinPath(String basePath, String segment) {
        return StringUtils.isBlank(basePath) ? segment : basePath + "/" + segment;
    }

    /**
     * Gives the folder part with a leading slash, ready to append to a base path: "a/b/c.json"
     * gives "/a/b" and "c.json" gives "".
     */
    private String parentFolder(String path) {
        int slashPos = path.lastIndexOf('/');
        return slashPos >= 0 ? "/" + path.substring(0, slashPos) : "";
    }

    /**
     * Gives the text after the last slash, or the whole path when there is no slash: "a/b/c.json"
     * gives "c.json".
     */
    private String filenameOf(String path) {
        int slashPos = path.lastIndexOf('/');
        return slashPos >= 0 ? path.substring(slashPos + 1) : path;
    }

    /**
     * Uses the system default time zone and English weekday and month names. The result is the
     * full weekday, a two-digit day, the full month name and a four-digit year.
     */
    private String getDateStringForComments() {
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale.ENGLISH);
        return currentDate.format(formatter);
    }

    private String getDateStringForData() {
        // Save in UTC format
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
        // ISO_INSTANT renders the UTC time with a trailing 'Z', which makes the \date value
        // independent of the build machine's time zone.
        return utcNow.format(DateTimeFormatter.ISO_INSTANT);
    }

    /**
     * Percent is -1 before any ingredient is counted and then runs from above 0 up to 100.
     */
    public interface ProgressCallback {
        void onProgress(String message, double percent);
    }
}
