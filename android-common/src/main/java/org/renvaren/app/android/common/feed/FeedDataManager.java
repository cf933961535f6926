/*
 * Fetches, stores and renders feeds. readFeed requests the feed's URL in the background through
 * FeedFetcherService, parses the reply into the Feed object, records its ETag and Last-Modified
 * headers and writes the XML to a feeds folder in the app data folder. loadFeedFromFile later
 * reads that copy, or else the asset copy through FileManager.loadStringFromCompressedFile.
 * getHtmlForFeed and getHtmlForFeedItem pair the items with image files found in the assets and
 * hand both to the FeedDisplayWriter, which must be set before either is called.
 * scheduleFeedRefreshWorkManagers registers a periodic background refresh, and downloadImage saves
 * one image on its own thread.
 */
package org.renvaren.app.android.common.feed;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedDisplayWriter;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.feed.FeedItems;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.FeedParser;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the app's feeds: fetches them from the web (keeping a copy on the device), loads the
 * stored copy or the one in the app assets, gives the HTML for them and schedules their refresh
 * in the background.
 */
public class FeedDataManager {

    private static final String LOG_TAG_RSS_MANAGER = "AB-RSS-Manager";
    /**
     * HTTP status returned to a conditional request when the resource has not changed since the
     * validators sent.
     */
    private static final int HTTP_NOT_MODIFIED_304 = 304;
    private static final String FEEDS_FOLDER = "feeds";
    /**
     * Unique work name; used with the KEEP policy, it means only one periodic refresh schedule
     * exists.
     */
    private static final String FEED_REFRESH_WORK_NAME = "feed-refresh";
    private static final long FEED_REFRESH_INTERVAL_HOURS = 6;

    private final AppDefinition mApp;
    private final FileManager mFileManager;
    /**
     * Null until setFeedDisplayWriter is called. The HTML methods use it without a check, so it
     * must be set before they are called.
     */
    private FeedDisplayWriter mFeedDisplayWriter = null;

    public FeedDataManager(AppDefinition app, FileManager fileManager) {
        mApp = app;
        mFileManager = fileManager;
    }

    public void setFeedDisplayWriter(FeedDisplayWriter writer) {
        mFeedDisplayWriter = writer;
    }

    /**
     * Fetches the feed, sending the validators of the last fetch so an unchanged feed gives
     * onNotModified. A new version replaces the feed's items and is stored on the device.
     */
    public void readFeed(Feed feed, FeedListener listener) {

        FeedFetcherService feedService = FeedFetcherClient.getInstance().create(FeedFetcherService.class);
        // Validators the feed lacks are passed as null rather than as empty strings.
        String etag = feed.hasEtag() ? feed.getEtag() : null;
        String lastModified = feed.hasLastModified() ? feed.getLastModified() : null;
        // The request runs asynchronously. Each outcome ends in onSuccess, onNotModified or
        // onFailure on the listener.
        feedService.getRssFeed(feed.getFeedUrl(), etag, lastModified).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NotNull Call<ResponseBody> call,
                    @NotNull Response<ResponseBody> response) {
                // A 304 is not successful, since isSuccessful covers only 200 to 299, so it falls
                // through to the next branch.
                if (response.isSuccessful() && (response.body() != null)) {
                    try {
                        String xml = response.body().string();
                        // Clears the items so the parser fills a fresh list rather than adding to
                        // the old one. If parsing then throws, the stored file and the validators
                        // stay as they were.
                        feed.setItems(new FeedItems());
                        FeedParser parser = new FeedParser();
                        parser.setFeed(feed);
                        parser.parseString(xml);
                        // Missing headers are stored as empty strings rather than null.
                        feed.setEtag(StringUtils.nullToEmpty(response.headers().get("ETag")));
                        feed.setLastModified(StringUtils.nullToEmpty(response.headers().get("Last-Modified")));
                        // Saved only after a successful parse, so a reply that fails to parse
                        // never replaces the stored copy.
                        saveFeedToFile(feed, xml);
                        listener.onSuccess(feed, xml);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailure(feed, "Failed to read RSS feed: " + e.getMessage());
                    }
                } else if (response.code() == HTTP_NOT_MODIFIED_304) {
                    listener.log("Feed has not changed since the last fetch.");
                    listener.onNotModified(feed);
                } else {
                    // Other statuses, such as 404 or 500, are reported with the code and the feed
                    // URL.
                    listener.onFailure(feed, "HTTP " + response.code() + ": " + feed.getFeedUrl());
                }
            }

            @Override
            public void onFailure(
                    @NotNull Call<ResponseBody> call,
                    @NotNull Throwable t) {
                // Failures with no HTTP response, such as no connection or a timeout, end here.
                listener.log("Failed to fetch RSS feed" + t);
                listener.onFailure(feed, "Failed to fetch RSS feed");
            }
        });
    }

    private String getFeedFilename(Feed feed) {
        // The path is the app data folder, then the feeds folder, then the feed's file name.
        return FileUtils.fileSep(mFileManager.getAppSpecificDataFolder(), FEEDS_FOLDER, feed.getFilename());
    }

    private void saveFeedToFile(Feed feed, String xml) {
        String filename = getFeedFilename(feed);
        // Creates the parent folders first, because the feeds folder does not exist before the
        // first save.
        FileUtils.makeDirectories(FileUtils.filePath(filename));
        FileUtils.writeToFile(xml, filename);
    }

    /**
     * Reads the feed's items from the copy last fetched on this device or, failing that, from
     * the copy the app was built with.
     */
    public void loadFeedFromFile(Feed feed) {
        String filename = getFeedFilename(feed);
        FeedParser parser = new FeedParser();
        parser.setFeed(feed);
        // The copy stored on the device wins over the asset copy. Items are cleared only when a
        // source can be read, so with neither source the feed keeps its current items.
        if (FileUtils.fileExists(filename)) {
            feed.setItems(new FeedItems());
            parser.parseFile(filename);
        } else if (feed.hasAssetsFilename()) {
            String xml = mFileManager.loadStringFromCompressedFile(feed.getAssetsFilename());
            if (xml != null) {
                feed.setItems(new FeedItems());
                parser.parseString(xml);
            }
        }
    }

    /**
     * Image files of the feed's items that the app assets hold, as paths in the assets.
     */
    public List<String> getImageFilenamesForFeed(Feed feed) {
        // Each item with an image URL adds the first asset file that matches it. Items with no
        // match add nothing, so the list can be shorter than the items, and its order follows the
        // items.
        List<String> result = new ArrayList<>();
        if (feed.hasAssetsFilename()) {
            String imagesDir = feed.getAssetsImagesDir();
            String[] assetFiles = null;
            try {
                assetFiles = mFileManager.getContext().getAssets().list(imagesDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (assetFiles != null) {
                for (FeedItem item : feed.getItems()) {
                    if (item.hasImageUrl()) {
                        for (String assetFile : assetFiles) {
                            if (FeedImageFilenameHelper.matchesImageFilename(assetFile, item.getImageUrl())) {
                                result.add(FileUtils.fileSep(imagesDir, assetFile));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getHtmlForFeed(Feed feed) {
        // The image list is rebuilt on each call, since a fetch can replace the feed's items.
        mFeedDisplayWriter.setImageFilenames(getImageFilenamesForFeed(feed));
        return mFeedDisplayWriter.getHtmlForFeed(feed);
    }

    public String getHtmlForFeedItem(Feed feed, FeedItem feedItem) {
        mFeedDisplayWriter.setImageFilenames(getImageFilenamesForFeed(feed));
        return mFeedDisplayWriter.getHtmlForFeedItem(feed, feedItem);
    }

    /**
     * Schedules FeedRefreshWorker to refresh the feeds periodically while the device is online;
     * an existing schedule is kept.
     */
    public void scheduleFeedRefreshWorkManagers(Context context) {
        // The work runs only while the device has a network connection.
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(FeedRefreshWorker.class,
                FEED_REFRESH_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing schedule as it is, so calling this at every app start does not
        // restart the six-hour interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(FEED_REFRESH_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public void downloadImage(String imageUrl, String destDir, ImageDownloadListener listener) {
        // Each call starts a new thread, so the listener is called on that thread, not on the UI
        // thread.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(imageUrl).build();

            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    File picturesDir = new File(destDir);
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs();
                    }
                    // The file is named from StringUtils.filenameWithoutPath of the URL;
                    // FileOutputStream overwrites an existing file of that name.
                    String destFilename = StringUtils.filenameWithoutPath(imageUrl);
                    File imageFile = new File(picturesDir, destFilename);

                    try (InputStream inputStream = response.body().byteStream();
                         OutputStream outputStream = new FileOutputStream(imageFile)) {

                        // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        listener.log("Image saved: " + imageFile.getAbsolutePath());
                        listener.onSuccess(imageFile.getAbsolutePath());
                    }
                } else {
                    listener.onFailure("Failed to download image: " + response.code());
                }
            } catch (Exception e) {
                listener.log("Error downloading image: " + e);
                listener.onFailure("Error downloading image: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Callbacks for downloadImage, called on the download thread.
     */
    public interface ImageDownloadListener {
        void onSuccess(String imagePath);
        void onFailure(String errorMessage);
        void log(String statusMessage);
    }
}
