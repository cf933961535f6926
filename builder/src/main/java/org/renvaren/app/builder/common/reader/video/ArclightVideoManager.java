/*
 * Builds video lists for the Jesus Film clips from a web video API and local files. Language
 * lookups, session setup and clip titles each go through getResponseFromArclightServer, which
 * returns the raw JSON text or an empty string on any failure; the JSON is then walked
 * defensively, so a failed request yields an empty or partial result rather than an exception.
 * getJesusFilmVideoClipsForLanguage walks the fixed clip table and, for each clip, builds a Video
 * with a player URL, a title, an optional thumbnail and a scripture placement. The settings object
 * supplies the info directory, the language-name lookup and the still-image folder.
 */
package org.renvaren.app.builder.common.reader.video;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.ArclightLanguage;
import org.renvaren.app.lib.common.video.ArclightLanguages;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ArclightVideoManager
{
    /**
     * Used only to find the app's video data folder, where clip thumbnails are copied.
     */
    private final AppLibrary mLibrary;
    /**
     * Source of the info directory, the language code-to-name lookup and the folder of clip still
     * images.
     */
    private final CommonReaderSettings mSettings;

    public ArclightVideoManager(AppLibrary library, CommonReaderSettings settings)
    {
        mLibrary = library;
        mSettings = settings;
    }

    /**
     * Default API address, used unless the arclight.api.url system property is set.
     */
    private final static String BASE_URL = "https://api.arclight.org";
    /**
     * Sent as the apiKey query parameter on the API requests built here; the player URLs built for
     * clips do not carry it.
     */
    private final static String API_KEY = "YOUR_ARCLIGHT_API_KEY";

    /** The video API's address; the arclight.api.url setting points it elsewhere. */
    private static String getBaseUrl()
    {
        return System.getProperty("arclight.api.url", BASE_URL);
    }
    /**
     * Fixed list of clips in playback order: each row pairs a clip id, used to build the player
     * refId, with the scripture reference the clip is placed after. A row's position, counted from
     * 1, is the clip index that the thumbnail, title and video-id helpers use.
     */
    private final static String[][] JF_CLIPS = {
        { "jf6101-0-0", "LUK 1:4" },
        { "jf6102-0-0", "LUK 2:20" },
        { "jf6103-0-0", "LUK 2:52" },
        { "jf6104-0-0", "LUK 3:22" },
        { "jf6105-0-0", "LUK 4:13" },
        { "jf6106-0-0", "LUK 4:30" },
        { "jf6107-0-0", "LUK 18:14" },
        { "jf6108-0-0", "LUK 5:11" },
        { "jf6109-0-0", "LUK 8:56" },
        { "jf6110-0-0", "LUK 6:16" },
        { "jf6111-0-0", "LUK 6:26" },
        { "jf6112-0-0", "LUK 6:36" },
        { "jf6113-0-0", "LUK 11:28" },
        { "jf6114-0-0", "LUK 7:50" },
        { "jf6115-0-0", "LUK 8:3" },
        { "jf6116-0-0", "LUK 7:17" },
        { "jf6117-0-0", "LUK 8:15" },
        { "jf6118-0-0", "LUK 8:18" },
        { "jf6119-0-0", "LUK 8:25" },
        { "jf6120-0-0", "LUK 8:39" },
        { "jf6121-0-0", "LUK 9:17" },
        { "jf6122-0-0", "LUK 9:22" },
        { "jf6123-0-0", "LUK 9:36" },
        { "jf6124-0-0", "LUK 9:43" },
        { "jf6125-0-0", "LUK 11:4" },
        { "jf6126-0-0", "LUK 12:31" },
        { "jf6127-0-0", "LUK 17:4" },
        { "jf6128-0-0", "LUK 13:19" },
        { "jf6129-0-0", "LUK 5:32" },
        { "jf6130-0-0", "LUK 13:17" },
        { "jf6131-0-0", "LUK 10:37" },
        { "jf6132-0-0", "LUK 18:43" },
        { "jf6133-0-0", "LUK 19:10" },
        { "jf6134-0-0", "LUK 18:34" },
        { "jf6135-0-0", "LUK 19:38" },
        { "jf6136-0-0", "LUK 19:44" },
        { "jf6137-0-0", "LUK 19:48" },
        { "jf6138-0-0", "LUK 21:4" },
        { "jf6139-0-0", "LUK 20:8" },
        { "jf6140-0-0", "LUK 20:19" },
        { "jf6141-0-0", "LUK 20:26" },
        { "jf6142-0-0", "LUK 22:23" },
        { "jf6143-0-0", "LUK 22:38" },
        { "jf6144-0-0", "LUK 22:53" },
        { "jf6145-0-0", "LUK 22:62" },
        { "jf6146-0-0", "LUK 22:71" },
        { "jf6147-0-0", "LUK 23:7" },
        { "jf6148-0-0", "LUK 23:12" },
        { "jf6149-0-0", "LUK 23:25" },
        { "jf6150-0-0", "LUK 23:31" },
        { "jf6151-0-0", "LUK 23:34" },
        { "jf6152-0-0", "LUK 23:34" },
        { "jf6153-0-0", "LUK 23:38" },
        { "jf6154-0-0", "LUK 23:43" },
        { "jf6155-0-0", "LUK 23:49" },
        { "jf6156-0-0", "LUK 23:56" },
        { "jf6157-0-0", "LUK 24:8" },
        { "jf6158-0-0", "LUK 24:12" },
        { "jf6159-0-0", "LUK 24:49" },
        { "jf6160-0-0", "LUK 24:53" },
        { "jf6161-0-0", "LUK 24:53" },
    };

    /**
     * Returns the sorted languages that the API lists for a country, one entry per language id,
     * skipping entries whose name cannot be resolved to a non-blank value. Returns an empty list
     * if the request or the JSON fails.
     */
    public ArclightLanguages getLanguagesForCountry(String countryCode)
    {
        ArclightLanguages langs = new ArclightLanguages();
        Set<String> seenLanguageIds = new HashSet<String>();

        // The country code is uppercased before it goes into the path, so a null code throws here.
        String url = getBaseUrl() + "/v2/media-countries/" + countryCode.toUpperCase() +
            "?apiKey=" + API_KEY + "&expand=mediaLanguages&metadataLanguageTags=en";
        String result = getResponseFromArclightServer(url);

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(result);
        if (obj != null) {
            JsonObject embedded = obj.getValueAsObject("_embedded");
            if (embedded != null) {
                JsonArray mediaLangs = embedded.getValueAsArray("mediaLanguages");
                if (mediaLangs != null) {
                    // A first pass over the same array counts the distinct language ids per ISO
                    // code, so the naming pass below knows which codes are shared.
                    Map<String, Integer> variantCounts = getVariantCountsByIsoCode(mediaLangs);
                    for (Object mediaLang : mediaLangs) {
                        JsonObject jso = (JsonObject)mediaLang;
                        String iso3 = jso.getValueAsString("iso3");
                        String langId = jso.getValueAsString("languageId");
                        boolean hasVariants = variantCounts.getOrDefault(iso3, 0) > 1;
                        String name = getLanguageName(jso, hasVariants);
                        // A language id already added is skipped, so a duplicate entry in the
                        // response cannot produce two rows.
                        if (StringUtils.isNotBlank(name) && !seenLanguageIds.contains(langId)) {
                            seenLanguageIds.add(langId);
                            ArclightLanguage lang = new ArclightLanguage();
                            lang.setName(name);
                            lang.setIsoCode(iso3);
                            lang.setLanguageId(langId);
                            langs.add(lang);
                        }
                    }
                    langs.sort();
                }
            }
        }

        return langs;
    }

    /**
     * Maps each ISO code to the number of distinct language ids that carry it. For example, two
     * entries with code "abc" and ids 10 and 11, plus a repeat of id 10, give abc → 2.
     */
    private Map<String, Integer> getVariantCountsByIsoCode(JsonArray mediaLangs) {
        Map<String, Set<String>> languageIdsByIsoCode = new HashMap<String, Set<String>>();
        for (Object mediaLang : mediaLangs) {
            JsonObject jso = (JsonObject)mediaLang;
            String iso3 = jso.getValueAsString("iso3");
            String langId = jso.getValueAsString("languageId");
            languageIdsByIsoCode.computeIfAbsent(iso3, k -> new HashSet<String>()).add(langId);
        }
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Map.Entry<String, Set<String>> entry : languageIdsByIsoCode.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }

    /**
     * Uses the API's name when it is present. Otherwise it looks up a name by ISO code in the
     * settings and falls back to the native name, or to the alternate name when the native name is
     * blank. When the code has variants and the native name differs, both names are combined:
     * lookup "Foo" with native "Bar" gives "Foo (Bar)", which keeps variant rows apart.
     */
    private String getLanguageName(JsonObject jso, boolean hasVariants) {
        String name = jso.getValueAsString("name");
        if (StringUtils.isBlank(name)) {
            String nativeName = jso.getValueAsString("nameNative");
            if (StringUtils.isBlank(nativeName)) {
                nativeName = jso.getValueAsString("alternateLanguageName");
            }
            name = getSettings().getLangCodes().getLangNameFromCode(jso.getValueAsString("iso3"));
            if (StringUtils.isBlank(name))
                name = nativeName;
            else if (hasVariants && StringUtils.isNotBlank(nativeName) && !nativeName.equalsIgnoreCase(name))
                name = name + " (" + nativeName + ")";
        }
        return name;
    }

    /**
     * Lists every metadata language tag the API offers, with the tag stored as the ISO code. The
     * result is sorted even when empty, and no entries are filtered.
     */
    public ArclightLanguages getMetadataLanguages()
    {
        ArclightLanguages langs = new ArclightLanguages();

        String url = getBaseUrl() + "/v2/metadata-language-tags?apiKey=" + API_KEY;
        String result = getResponseFromArclightServer(url);

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(result);
        if (obj != null) {
            JsonObject embedded = obj.getValueAsObject("_embedded");
            if (embedded != null) {
                JsonArray metadataLangs = embedded.getValueAsArray("metadataLanguageTags");
                if (metadataLangs != null) {
                    for (Object metadataLang : metadataLangs) {
                        JsonObject jso = (JsonObject)metadataLang;
                        String name = jso.getValueAsString("name");
                        String code = jso.getValueAsString("tag");
                        ArclightLanguage lang = new ArclightLanguage();
                        lang.setName(name);
                        lang.setIsoCode(code);
                        langs.add(lang);
                    }
                }
            }
        }

        langs.sort();
        return langs;
    }

    /**
     * Reads the metadata languages from the local clip-title localisation file instead of the API,
     * taking each translation's text as the name and its language as the code.
     */
    public ArclightLanguages getSavedMetadataLanguages()
    {
        ArclightLanguages langs = new ArclightLanguages();
        TranslationMappings mappings = new TranslationMappings();
        String localisationStrings = FileUtils.fileSep(getSettings().getInfoDir(), "jesus-film.txt");
        // When the file is missing from the configured info directory, one fixed substitution in
        // the path gives a second location to try; that path is loaded without checking whether it
        // exists.
        if (!FileUtils.fileExists(localisationStrings))
            localisationStrings = localisationStrings.replace("App Builder", "SAB");
        FileManager.loadLocalisationStrings(mappings, localisationStrings);
        for (Translation tr : mappings.getLanguages()) {
            ArclightLanguage lang = new ArclightLanguage();
            lang.setName(tr.getText());
            lang.setIsoCode(tr.getLanguage());
            langs.add(lang);
        }
        return langs;
    }

    /**
     * Builds one Video for each row of the clip table for the given language. It uses one session
     * id, a title in the requested metadata language when a tag is given, a copied thumbnail when
     * the still image exists, and a placement after the row's reference. The video folder is
     * created first because thumbnails are copied into it.
     */
    public Videos getJesusFilmVideoClipsForLanguage(ArclightLanguage lang, String bookCollectionId, String metadataLanguageTag)
    {
        Videos videos = new Videos();

        String langId = lang.getLanguageId();

        String videoFolder = FileManager.getDataVideoDir(mLibrary);
        FileUtils.makeDirectories(videoFolder);

        TranslationMappings mappings = new TranslationMappings();
        FileManager.loadLocalisationStrings(mappings, FileUtils.fileSep(getSettings().getInfoDir(), "jesus-film.txt"));

        // One session ID, fetched for the first clip, is used for all clips
        String sessionId = getSessionId(lang, 1);
        int clipIndex = 1;

        for (String[] clip : JF_CLIPS) {
            Video video = videos.add();
            String paddedIndex = StringUtils.padWithInitialZeros(clipIndex, 2);
            // For example, ISO code "eng" at clip index 3 gives the id "VJF_ENG_03".
            String videoId = "VJF_" + lang.getIsoCode().toUpperCase() + "_" + paddedIndex;
            video.setId(videoId);
            String clipId = clip[0];
            // The refId joins the language id and the clip id; for example, language 529 with the
            // first row gives "1_529-jf6101-0-0".
            String refId = "1_" + langId + "-" + clipId;
            String url = getBaseUrl() + "/videoPlayerUrl?refId=" + refId +
                "&apiSessionId=" + sessionId + "&player=bc.vanilla5&dtm=0&playerStyle=vanilla";
            video.setOnlineVideoUrl(url); 

            // With a blank tag no title is set. Otherwise the local localisation file is tried
            // first, and only a missing entry costs a server request.
            if (StringUtils.isNotBlank(metadataLanguageTag)) {
                String title = mappings.getTranslatedString("Jesus_Film_Clip_Title_" + paddedIndex, metadataLanguageTag);
                if (StringUtils.isBlank(title))
                    title = getJesusFilmClipTitle(clipIndex, metadataLanguageTag); 
                video.setTitle(title);
            }

            String imgFilename = getVideoClipStillImageFilename(clipIndex);
            String srcFilename = getVideoClipStillImageSourcePath(imgFilename);
            // A thumbnail is set only if the still image exists in the configured images folder;
            // it is copied next to the app's videos and given a fixed 480×270 size.
            if (FileUtils.fileExists(srcFilename)) {
                String destFilename = FileUtils.fileSep(videoFolder, imgFilename);
                FileUtils.copy(srcFilename, destFilename);
                video.setThumbnailFilename(imgFilename);
                video.setWidth(480);
                video.setHeight(270);
            }

            String ref = clip[1];
            // With a collection id the placement becomes "id|ref", for example "C01|LUK 1:4";
            // without one the bare reference is used.
            if (StringUtils.isNotBlank(bookCollectionId))
                ref = bookCollectionId + "|" + ref;
            video.getPlacements().add(PlacementPosition.AFTER, ref);

            ++clipIndex;
        }

        return videos;
    }

    /**
     * Asks the API for a session id for the language, using the media component of the given clip
     * index. Returns an empty string when the request fails or the field is blank, and that empty
     * value then goes into every player URL.
     */
    private String getSessionId(ArclightLanguage lang, final int clipIndex)
    {
        String sessionId = "";

        String mediaComponentId = getVideoClipMediaComponentId(clipIndex);
        String url = getBaseUrl() + "/v2/media-components/" + mediaComponentId + "/languages/" + lang.getLanguageId() +
            "?apiKey=" + API_KEY + "&platform=web";
        String result = getResponseFromArclightServer(url);

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(result);
        if (obj != null) {
            String apiSessionId = obj.getValueAsString("apiSessionId");
            if (StringUtils.isNotBlank(apiSessionId))
                sessionId = apiSessionId;
        }

        return sessionId;
    }

    /**
     * Fetches one clip's title in the given metadata language from the first media component
     * returned. Returns an empty string when the response or its embedded list is missing.
     */
    public String getJesusFilmClipTitle(final int clipIndex, String metadataLanguageTag)
    {
        String title = "";
        String mediaComponentId = getVideoClipMediaComponentId(clipIndex);
        String url = getBaseUrl() + "/v2/media-components?ids=" + mediaComponentId + "&metadataLanguageTags=" +
            metadataLanguageTag + "&apiKey=" + API_KEY;
        String result = getResponseFromArclightServer(url);

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(result);
        if (obj != null) {
            JsonObject embedded = obj.getValueAsObject("_embedded");
            if (embedded != null) {
                JsonArray mediaComps = embedded.getValueAsArray("mediaComponents");
                if (mediaComps != null) {
                    JsonObject jso = (JsonObject)mediaComps.get(0);
                    title = jso.getValueAsString("title");
                }
            }
        }
        return title;
    }

    /**
     * Writes the title of each clip in every metadata language the API lists to a fixed output
     * file. Each clip gets a blank line, a "$ Jesus_Film_Clip_Title_NN" header and one "code:
     * title" line per language, which are the keys that getJesusFilmVideoClipsForLanguage looks
     * up.
     */
    public void saveJesusFilmClipTitles()
    {
        ArclightLanguages langs = getMetadataLanguages();
        List<String> lines = new ArrayList<String>();
        // Indexes 1 to 61 match the 61 rows of the clip table; each clip and language pair is a
        // separate request.
        for (int clipIndex = 1; clipIndex <= 61; ++clipIndex) {
            lines.add("");
            lines.add("$ Jesus_Film_Clip_Title_" + StringUtils.padWithInitialZeros(clipIndex, 2));
            for (ArclightLanguage lang : langs) {
                String title = getJesusFilmClipTitle(clipIndex, lang.getIsoCode());
                lines.add(lang.getIsoCode() + ": " + title);
            }
        }
        FileUtils.writeToFile(lines, "C:\\temp\\jf-clip-titles.txt");
    }

    private String getVideoClipStillImageSourcePath(String imgFilename)
    {
        String jfImagesDir = getSettings().getJesusFilmImagesDir();
        return FileUtils.fileSep(jfImagesDir, imgFilename);
    }

    /**
     * For example, clip index 7 gives "1_jf6107-0-0"; the index is padded to two digits.
     */
    private String getVideoClipMediaComponentId(final int clipIndex)
    {
        return "1_jf61" + StringUtils.padWithInitialZeros(clipIndex, 2) + "-0-0";
    }

    /**
     * The image name is the media component id plus a fixed suffix, which must match the file
     * names in the images folder.
     */
    private String getVideoClipStillImageFilename(final int clipIndex)
    {
        return getVideoClipMediaComponentId(clipIndex) + ".videoStill.jpg";
    }

    /**
     * Downloads the still image of each clip that the API lists under the film into destFolder.
     * Entries without an image URL are skipped, and a request failure leaves nothing downloaded.
     */
    public void downloadVideoClipStillImages(String destFolder)
    {
        String url = getBaseUrl() + "/v2/media-component-links/1_jf-0-0?rel=contains&" +
            "expand=mediaComponents&metadataLanguageTags=en&apiKey=" + API_KEY;
        String clipsInfo = getResponseFromArclightServer(url);
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(clipsInfo);
        if (obj != null) {
            JsonObject embedded = obj.getValueAsObject("_embedded");
            if (embedded != null) {
                JsonArray clips = embedded.getValueAsArray("contains");
                if (clips != null) {
                    for (Object clip : clips) {
                        JsonObject jso = (JsonObject)clip;
                        JsonObject imageUrls = jso.getValueAsObject("imageUrls");
                        if (imageUrls != null) {
                            String src = imageUrls.getValueAsString("videoStill");
                            if (StringUtils.isNotBlank(src))
                                downloadImage(src, destFolder);
                        }
                    }
                }
            }
        }
    }

    private void downloadImage(String srcUrl, String destFolder)
    {
        try {
            InputStream in = new URL(srcUrl).openStream();
            FileUtils.makeDirectories(destFolder);
            // The local file is named after the last path segment of the source URL, and an
            // existing file of that name is replaced.
            String destFilename = FileUtils.fileSep(destFolder, FileUtils.filenameWithoutPath(srcUrl));
            Files.copy(in, Paths.get(destFilename), StandardCopyOption.REPLACE_EXISTING);
        } catch (UnknownHostException e) {
            // no Internet connection ==> ignore exception
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            // TODO: need to notify user
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Performs a GET request and returns the whole body as text. Any exception is printed and an
     * empty string is returned, which the callers treat like an empty result. Only a 10-second
     * connect timeout is set.
     */
    private String getResponseFromArclightServer(String url)
    {
        String result = "";
        try
        {
            final URL u = new URL(url);
            final HttpURLConnection con = (HttpURLConnection)u.openConnection();
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            con.connect();
            InputStream response = con.getInputStream();
            // The "\A" delimiter makes the Scanner read the entire stream as a single token; an
            // empty body yields "".
            Scanner s = new Scanner(response).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        } catch (UnknownHostException e) {
            // no Internet connection ==> ignore exception
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            // TODO: need to notify user
            e.printStackTrace();
        }
        catch (Exception el)
        {
            el.printStackTrace();
        }
        return result;
    }

    private CommonReaderSettings getSettings()
    {
        return mSettings;
    }
}
