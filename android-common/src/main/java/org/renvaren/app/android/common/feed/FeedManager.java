package org.renvaren.app.android.common.feed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.FeedParser;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedManager {

    private static final String LOG_TAG_RSS_MANAGER = "AB-RSS-Manager";
    private String mEtag = null;
    private String mLastModified = null;
    private static final int HTTP_NOT_MODIFIED_304 = 304;

    public void readFeed(Feed feed, FeedListener listener) {

        FeedFetcherService feedService = FeedFetcherClient.getInstance().create(FeedFetcherService.class);
        feedService.getRssFeed(feed.getFeedUrl(), mEtag, mLastModified).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NotNull Call<ResponseBody> call,
                    @NotNull Response<ResponseBody> response) {
                if (response.isSuccessful() && (response.body() != null)) {
                    // Validators are captured only from the first successful response, so later
                    // responses never refresh them.
                    if ((mEtag == null) && (mLastModified == null)) {
                        mEtag = response.headers().get("ETag");
                        mLastModified = response.headers().get("Last-Modified");
                    }
                    try {
                        // string() reads and closes the body, so it can be consumed only once.
                        String xml = response.body().string();
                        FeedParser parser = new FeedParser();
                        parser.setFeed(feed);
                        parser.parseString(xml);
                        listener.onSuccess(feed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == HTTP_NOT_MODIFIED_304) {
                    listener.log("Feed has not changed since the last fetch.");
                } else {
                    listener.log("Error");
                }
            }

            @Override
            public void onFailure(
                    @NotNull Call<ResponseBody> call,
                    @NotNull Throwable t) {
                listener.log("Failed to fetch RSS feed" + t);
                listener.onFailure("Failed to fetch RSS feed");
            }
        });
    }

    /**
     * Runs on a new background thread, so every listener callback arrives off the main thread and
     * must not touch views directly.
     */
    public void downloadImage(String imageUrl, String destDir, ImageDownloadListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(imageUrl).build();

            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    File picturesDir = new File(destDir);
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs();
                    }
                    // The file is named after the last URL segment; images with the same name
                    // overwrite each other in destDir.
                    String destFilename = StringUtils.filenameWithoutPath(imageUrl);
                    File imageFile = new File(picturesDir, destFilename);

                    try (InputStream inputStream = response.body().byteStream();
                         OutputStream outputStream = new FileOutputStream(imageFile)) {

                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        listener.log("Image saved: " + imageFile.getAbsolutePath());
                        listener.onSuccess(imageFile.getAbsolutePath());
                    }
                } else {
                    // A non-2xx status reports its code, for example "Failed to download image:
                    // 404".
                    listener.onFailure("Failed to download image: " + response.code());
                }
            } catch (Exception e) {
                listener.log("Error downloading image: " + e);
                listener.onFailure("Error downloading image: " + e.getMessage());
            }
        }).start();
    }

    public interface ImageDownloadListener {
        void onSuccess(String imagePath);
        void onFailure(String errorMessage);
        void log(String statusMessage);
    }
}
