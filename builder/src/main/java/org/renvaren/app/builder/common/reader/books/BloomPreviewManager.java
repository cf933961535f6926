package org.renvaren.app.builder.common.reader.books;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Previews a Bloom book through a local web server, using the Bloom player
 * inside a phone frame.
 */
public class BloomPreviewManager
{
    private static final String FOLDER_PREVIEW = "bloom-preview";
    private static final String PREVIEW_FILENAME = "index.html";
    private static final String FONTS_CSS_FILENAME = "fonts.css";
    private static final String PATH_PLAYER = "/bloom-player/";
    private static final String PATH_HOST_FONTS = "/bloom-player/host/fonts/";
    private static final String PATH_BOOK = "/book/";
    private static final String PATH_FONTS = "/fonts/";
    private static final String ANDIKA_FONT_FAMILY = "Andika";
    private static final String PLAYER_BACKGROUND_COLOR = "#2E2E2E";
    /** Matches Bloom book paths: /<id>/<filename>. */
    private static final Pattern BLOOM_ID_PATH = Pattern.compile(".*/([0-9a-fA-F-]{8,})/(.+)");
    // Class attribute of the first element with the bloom-page class.
    private static final Pattern FIRST_PAGE_CLASSES = Pattern.compile(
        "class=\"((?:[^\"]*\\s)?bloom-page(?:\\s[^\"]*)?)\"");
    // The opening body tag, checked for a data-bfcanrotate attribute.
    private static final Pattern BODY_TAG = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final int TOKEN_BYTES = 16;

    private final Settings mSettings;
    private LocalWebServer mServer;
    private volatile String mToken = "";

    // The current book, resolved when the preview is built.
    private volatile AppLibrary mLibrary;
    private volatile String mBookDir;
    private volatile String mBookFilename;
    private volatile String mBloomId;
    private volatile String mPreviewDir;
    private boolean mLandscape;

    public BloomPreviewManager(Settings settings)
    {
        mSettings = settings;
    }

    /**
     * Starts the preview server if needed, prepares the preview page for the
     * given book, and returns the localhost URL to show (with a cache-busting
     * query so a reused server still picks up the new book).
     * @param contentMaxWidth[in] width used for the phone-frame size.
     * @param screenHeight[in] height used for the phone-frame size.
     * @return Preview URL or empty string on error.
     */
    public String getPreviewUrl(AppLibrary library, BookCollection bc, Book book,
        int contentMaxWidth, int screenHeight)
    {
        String result = "";
        String dataDir = FileManager.getDataDir(library);
        mLibrary = library;
        mBookDir = CommonReaderFileManager.getFullPathForBookFolder(bc, book, dataDir);
        mBookFilename = book.getFilename();
        mBloomId = BookManager.getBloomBookInstanceId(dataDir, bc, book);
        mPreviewDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), FOLDER_PREVIEW,
            StringUtils.isNotBlank(library.getPackageName()) ? library.getPackageName() : "app");
        FileUtils.makeDirectories(mPreviewDir);
        // Computed before the HTML is built, because getPreviewHtml reads mLandscape to choose the
        // frame orientation.
        mLandscape = isLandscapeBook();
        if (startServer())
        {
            // Written before the HTML and URL are returned, so fonts.css exists when the player
            // first asks for it.
            writeFontsCss();
            FileUtils.writeToFile(getPreviewHtml(book, contentMaxWidth, screenHeight),
                FileUtils.fileSep(mPreviewDir, PREVIEW_FILENAME));
            result = mServer.getServerUrl() + getBasePath() + PREVIEW_FILENAME +
                "?t=" + System.currentTimeMillis();
        }
        return result;
    }

    /** True iff the book contains <video> content. */
    public static boolean hasVideo(AppLibrary library, BookCollection bc, Book book)
    {
        String bookDir = CommonReaderFileManager.getFullPathForBookFolder(bc, book,
            FileManager.getDataDir(library));
        String html = FileUtils.readFileToString(FileUtils.fileSep(bookDir, book.getFilename()));
        return html != null && html.toLowerCase(Locale.ROOT).contains("<video");
    }

    /** True iff the current book has a landscape first page that can't rotate. */
    public boolean isLandscape()
    {
        return mLandscape;
    }

    /**
     * A book is landscape if its first page is landscape and the body lacks
     * a data-bfcanrotate attribute.
     */
    private boolean isLandscapeBook()
    {
        boolean result = false;
        String html = FileUtils.readFileToString(FileUtils.fileSep(mBookDir, mBookFilename));
        if (html != null)
        {
            Matcher page = FIRST_PAGE_CLASSES.matcher(html);
            Matcher body = BODY_TAG.matcher(html);
            // Only the first bloom-page class attribute is checked; later landscape pages do not
            // count.
            boolean isLandscapePage = page.find() && page.group(1).contains("Landscape");
            // Only the first body tag is checked, and the match is on the attribute name alone,
            // whatever its value.
            boolean canRotate = body.find() && body.group().contains("data-bfcanrotate");
            result = isLandscapePage && !canRotate;
        }
        return result;
    }

    /** Stops the local server. */
    public void stop()
    {
        if (mServer != null)
        {
            mServer.stop();
            mServer = null;
            // Clearing the token makes resolvePath reject all requests until a new server and
            // token exist.
            mToken = "";
        }
    }

    private boolean startServer()
    {
        // The server and its token are reused across previews; only the book fields change.
        if (mServer == null)
        {
            // Requests are only served when their path starts with this random token.
            mToken = newToken();
            LocalWebServer server = new LocalWebServer(this::resolvePath);
            try
            {
                // Port 0 lets the system choose a free port, which getServerUrl then reports.
                server.start(0);
                mServer = server;
            }
            catch (IOException e)
            {
                // Leave mServer null so callers can report the error.
                server.stop();
            }
        }
        return mServer != null;
    }

    private static String newToken()
    {
        byte[] bytes = new byte[TOKEN_BYTES];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        // Each byte gives two hex digits, so 16 bytes give a 32-character token.
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private String getBasePath()
    {
        return "/" + mToken + "/";
    }

    /** The wrapper page: just the Bloom player iframe, inside the phone frame. */
    private String getPreviewHtml(Book book, int contentMaxWidth, int screenHeight)
    {
        String basePath = getBasePath();
        String bookUrl = basePath + PATH_BOOK.substring(1) +
            book.getFilename().replace(" ", "%20");
        String playerUrl = basePath + PATH_PLAYER.substring(1) + "bloomplayer.htm" +
            "?url=" + bookUrl +
            "&allowToggleAppBar=true&initiallyShowAppBar=false" +
            "&centerVertically=true&hideFullScreenButton=true&independent=false";
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n" +
            "<title>" + encodeForHtml(book.getName()) + "</title>\n</head>\n<body>\n" +
            // Landscape books switch the phone frame to landscape.
            (mLandscape ? "<script type=\"text/javascript\">setPhoneLandscape(true);</script>\n" : "") +
            "<iframe id=\"bloom-player\" src=\"" + playerUrl +
            "\" allow=\"autoplay; fullscreen\"></iframe>\n" +
            "</body>\n</html>\n";
        String css = "html, body { margin: 0; height: 100%; background: " + PLAYER_BACKGROUND_COLOR + "; }\n" +
            "#bloom-player { display: block; width: 100%; height: 100vh; border: 0; }\n" +
            "html.phone-frame .screen { overflow: hidden; }\n" +
            "html.phone-frame #bloom-player { height: 100%; }";
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(mLibrary.getConfig());
        phone.setShowBars(false);
        return phone.insertIntoHtml(html, "", null,
            contentMaxWidth, screenHeight, PLAYER_BACKGROUND_COLOR, css);
    }

    /** Writes fonts.css for the book iframe, pointing at the served fonts. */
    private void writeFontsCss()
    {
        StringBuilder sb = new StringBuilder();
        // fonts.css is served from /book/, so the fonts are found at ../fonts/.
        Fonts fonts = new Fonts();
        for (Font font : mLibrary.getConfig().getFonts())
        {
            Font fontCopy = new Font(font);
            // The false flag keeps this relative path as given; the copy leaves the configured
            // font's own filename unchanged.
            fontCopy.setFilename("../fonts/" +
                FileUtils.filenameWithoutPath(font.getFilename()), false);
            fonts.add(fontCopy);
        }
        new BaseWriter().writeFontsToCss(fonts, "", sb, false);
        // Also include the book's own fonts.css.
        String bookFontsCss = FileUtils.fileSep(mBookDir, FONTS_CSS_FILENAME);
        if (FileUtils.fileExists(bookFontsCss))
            sb.append(StringUtils.nullToEmpty(FileUtils.readFileToString(bookFontsCss)));
        FileUtils.writeToFile(sb.toString(), FileUtils.fileSep(mPreviewDir, FONTS_CSS_FILENAME));
    }

    /** Resolves a URI path under the preview to a file on disk, or null if none. */
    private Path resolvePath(String requestPath)
    {
        Path result = null;
        String basePath = getBasePath();
        // A blank token means the server is stopped or not yet started, so every request resolves
        // to nothing instead of matching a bare "//" prefix.
        if (StringUtils.isNotBlank(mToken) && requestPath.startsWith(basePath))
            result = resolvePathAfterToken("/" + requestPath.substring(basePath.length()));
        return result;
    }

    /** Resolves a path (relative to the preview, as a URI path) to a local file. */
    private Path resolvePathAfterToken(String path)
    {
        Path result = null;
        String playerDir = FileUtils.fileSep(mSettings.getBuildEnv().getAdkHtmlDir(), "bloom");
        if (path.equals("/" + PREVIEW_FILENAME))
        {
            result = Paths.get(mPreviewDir, PREVIEW_FILENAME);
        }
        else if (path.startsWith(PATH_HOST_FONTS))
        {
            result = resolveHostFont(path.substring(PATH_HOST_FONTS.length()), playerDir);
        }
        else if (path.startsWith(PATH_PLAYER))
        {
            // The player files (from ADK's html/bloom folder).
            result = resolveInFolder(playerDir, path.substring(PATH_PLAYER.length()));
        }
        else if (path.equalsIgnoreCase(PATH_BOOK + FONTS_CSS_FILENAME))
        {
            result = Paths.get(mPreviewDir, FONTS_CSS_FILENAME);
        }
        else if (path.startsWith(PATH_BOOK))
        {
            // Book files.
            result = resolveInFolder(mBookDir, path.substring(PATH_BOOK.length()));
        }
        else if (path.startsWith(PATH_FONTS))
        {
            // Configured app fonts, referenced from the generated fonts.css.
            result = resolveAppFont(path.substring(PATH_FONTS.length()));
        }
        // Any path the fixed prefixes leave unresolved, including a missing file under /book/,
        // falls back to the Bloom id form.
        if (result == null)
            result = resolveBloomIdPath(path);
        return result;
    }

    /**
     * Resolves /<id>/<filename> to a file in the book, when the id matches
     * the book's Bloom instance id.
     */
    private Path resolveBloomIdPath(String path)
    {
        Path result = null;
        Matcher matcher = BLOOM_ID_PATH.matcher(path);
        if (matcher.matches() && StringUtils.isNotBlank(mBloomId) &&
            mBloomId.equalsIgnoreCase(matcher.group(1)))
        {
            String filename = matcher.group(2);
            // A request for index.htm opens the book's own file.
            if (filename.startsWith("index.htm") && !mBookFilename.equalsIgnoreCase("index.htm"))
                filename = mBookFilename;
            result = resolveInFolder(mBookDir, filename);
        }
        return result;
    }

    /** Resolves a font request (from bloom-player/host/fonts/) to a file. */
    private Path resolveHostFont(String name, String playerDir)
    {
        Path result = resolveInFolder(
            FileUtils.fileSep(playerDir, "host", "fonts"), name);
        if (result == null)
        {
            // Andika New Basic maps to the app's AndikaNewBasic-<R|B|I|BI>.ttf font.
            if (name.startsWith("Andika New Basic"))
            {
                String style = getBloomFontStyle(name.substring("Andika New Basic".length()));
                if (style != null)
                    result = resolveAppFont("AndikaNewBasic-" + style.replaceAll("[a-z]", "") + ".ttf");
            }
            else if (name.startsWith(ANDIKA_FONT_FAMILY))
            {
                String style = getBloomFontStyle(name.substring(ANDIKA_FONT_FAMILY.length()));
                if (style != null)
                {
                    String webFontDir = FileUtils.fileSep(mSettings.getFontSourceDir(),
                        ANDIKA_FONT_FAMILY, "web");
                    result = resolveInFolder(webFontDir, ANDIKA_FONT_FAMILY + "-" +
                        style + ".woff2");
                }
            }
        }
        return result;
    }

    /** Returns the font style name for the style word(s), or null if not a style. */
    private static String getBloomFontStyle(String styleWords)
    {
        // Only exact words are styles, after trimming: "Bold Italic" maps to "BoldItalic", while
        // "Italic Bold" or other words return null.
        switch (styleWords.trim())
        {
            case "": return "Regular";
            case "Bold": return "Bold";
            case "Italic": return "Italic";
            case "Bold Italic": return "BoldItalic";
            default: return null;
        }
    }

    /** Resolves a font filename (without directory) to the configured font. */
    private Path resolveAppFont(String filename)
    {
        Path result = null;
        String dataDir = FileManager.getDataDir(mLibrary);
        for (Font font : mLibrary.getConfig().getFonts())
        {
            // The first configured font with a matching file name wins; later matches are ignored.
            if (result == null && FileUtils.filenameWithoutPath(font.getFilename())
                .equalsIgnoreCase(filename))
            {
                String fontFilename = FileManager.getFullFontFilename(font, dataDir);
                if (StringUtils.isNotBlank(fontFilename))
                    result = Paths.get(fontFilename);
            }
        }
        return result;
    }

    /** Resolves a path within a folder, checking it stays within the folder. */
    private static Path resolveInFolder(String folder, String relativePath)
    {
        Path result = null;
        if (StringUtils.isNotBlank(folder) && StringUtils.isNotBlank(relativePath))
        {
            Path base = Paths.get(folder).toAbsolutePath().normalize();
            // Normalizing both paths before the startsWith check means "a/../../x" cannot escape
            // base.
            Path file = base.resolve(relativePath).normalize();
            // Guard against ".." escapes from the requested folder.
            if (file.startsWith(base) && file.toFile().isFile())
                result = file;
        }
        return result;
    }

    private static String encodeForHtml(String text)
    {
        // Ampersands are replaced first; doing it later would double-escape the entities added for
        // < and >.
        return StringUtils.nullToEmpty(text).replace("&", "&amp;")
            .replace("<", "&lt;").replace(">", "&gt;");
    }
}
