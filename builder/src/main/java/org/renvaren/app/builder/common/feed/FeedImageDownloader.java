package org.renvaren.app.builder.common.feed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.utils.HttpStatus;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Downloads feed item images into a local folder.
 */
public class FeedImageDownloader {
    /**
     * 10 s to connect and 15 s per read, so one unresponsive host cannot stall the whole feed.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Scan the feed items for images and download them if they have not
     * already been downloaded.
     * @param feed Feed containing items
     */
    public void downloadImages(Feed feed, String imageFolder, String preloadedImageFolder) {
        // Per image: use a file already in imageFolder, else copy one from the preload folder,
        // else download. An image already present is never fetched again.
        for (FeedItem item : feed.getItems()) {
            if (item.hasImage()) {
                String destFilename = findExistingFilename(item.getImageUrl(), imageFolder);
                if (StringUtils.isBlank(destFilename)
                    && preloadedImageFolder != null
                    && FileUtils.directoryExists(preloadedImageFolder)) {
                    // map centrally pre-loaded files to our rss-images folder
                    String srcFilename = findExistingFilename(item.getImageUrl(), preloadedImageFolder);
                    if (StringUtils.isNotBlank(srcFilename) && FileUtils.fileExists(srcFilename)) {
                        FileUtils.makeDirectories(imageFolder);
                        // Keeps the preloaded file's own name so the name match finds it next
                        // time.
                        destFilename = FileUtils.fileSep(imageFolder, FileUtils.filenameWithoutPath(srcFilename));
                        FileUtils.copy(srcFilename, destFilename);
                    }
                }
                if (StringUtils.isBlank(destFilename) || !FileUtils.fileExists(destFilename)) {
                    // The result is ignored, so a failed download is silent and is retried on the
                    // next run.
                    downloadImage(item.getImageUrl(), imageFolder);
                }
            }
        }
    }

    /** Download a remote image into the given folder. */
    public String downloadImage(String imageUrl, String assetsDir)
    {
        if (imageUrl == null || imageUrl.isBlank()) return null;

        try {
            Path dir = Path.of(assetsDir);
            Files.createDirectories(dir);

            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not follow a redirect that switches protocol, e.g. http to
            // https. Such a response is then rejected by the status check.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "AB-FeedFetcher");

            int status = conn.getResponseCode();
            if (!HttpStatus.isSuccess(status)) {
                return null;
            }

            // Only accept image/* content types
            String contentType = conn.getContentType();
            // startsWith also accepts parameters, e.g. "image/png; charset=binary".
            if (contentType == null || !contentType.startsWith("image")) {
                return null;
            }

            // The name is derived from the URL and content type so findExistingFilename can match
            // it later.
            String filename = FeedImageFilenameHelper.getImageFilename(imageUrl, contentType);
            Path targetFile = dir.resolve(filename);

            try (InputStream in = conn.getInputStream()) {
                // Overwrites any existing file with the same name.
                Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
            }

            return targetFile.toAbsolutePath().toString();
        } catch (Exception e) {
            // Return null on any error (do not crash feed processing)
            return null;
        }
    }

    /**
     * Look at the image folder to see if a file with this image URL's name
     * is already there.
     * @param imageUrl URL of image to download
     * @param targetDir Local folder where image will be downloaded; useful to
     *                  check preload folder with copied images or standard
     *                  images folder with downloaded images.
     * @return full path of the matching file, or an empty string if none is found
     */
    private String findExistingFilename(String imageUrl, String targetDir) {
        // Returns an empty string, not null, when nothing matches. The first match in listing
        // order wins.
        String filename = "";
        if (StringUtils.isNotBlank(imageUrl) && FileUtils.directoryExists(targetDir)) {
            List<String> filenames = FileUtils.getFilenameList(targetDir);
            for (String name : filenames) {
                if (FeedImageFilenameHelper.matchesImageFilename(name, imageUrl)) {
                    filename = FileUtils.fileSep(targetDir, name);
                    break;
                }
            }
        }
        return filename;
    }
}
