package org.renvaren.app.builder.common.feed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.FeedItems;
import org.renvaren.app.lib.common.feed.FeedParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Fetches the RSS feeds of an app and reads the copies kept in its data folder. A fetch sends the
 * feed's ETag and Last-Modified, so an unchanged feed answers "not modified".
 */
public class FeedManager {

	public enum Mode {
		/** The fetch runs in the calling thread, which waits for it. */
		SYNC,
		/** The fetch runs in a thread of its own; the listener is called from there. */
		ASYNC
	}

	/**
	 * A fetch under way; once cancelled its listener is no longer called.
	 */
	public static class FeedFetchHandle {
		private volatile boolean mCancelled;
		private volatile Thread mThread;

		public void cancel() {
			mCancelled = true;
			Thread thread = mThread;
			if (thread != null) {
				thread.interrupt();
			}
		}

		public boolean isCancelled() {
			return mCancelled;
		}
	}

	private static final int TIMEOUT_MILLIS = 30000;

	private final AppDefinition mApp;
	private final Settings mSettings;

	public FeedManager(AppDefinition app, Settings settings) {
		mApp = app;
		mSettings = settings;
	}

	public FeedFetchHandle readFeed(Feed feed, FeedListener listener, Mode mode) {
		FeedFetchHandle handle = new FeedFetchHandle();
		if (mode == Mode.ASYNC) {
			Thread thread = new Thread(() -> fetch(feed, listener, handle), "feed-fetch");
			thread.setDaemon(true);
			handle.mThread = thread;
			thread.start();
		} else {
			fetch(feed, listener, handle);
		}
		return handle;
	}

	private void fetch(Feed feed, FeedListener listener, FeedFetchHandle handle) {
		if (!feed.hasFeedUrl()) {
			listener.onFailure(feed, "No feed address");
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(feed.getFeedUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setInstanceFollowRedirects(true);
			// Only ask for a changed feed when the copy of the last fetch is still there.
			if (FileUtils.fileExists(getFeedFilename(feed))) {
				if (feed.hasEtag()) {
					connection.setRequestProperty("If-None-Match", feed.getEtag());
				}
				if (feed.hasLastModified()) {
					connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
				}
			}
			int status = connection.getResponseCode();
			if (handle.isCancelled()) {
				return;
			}
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				listener.log("Feed has not changed since the last fetch: " + feed.getFeedUrl());
				if (feed.isEmpty()) {
					loadFeedFromFile(feed);
				}
				listener.onNotModified(feed);
			} else if (status >= 200 && status < 300) {
				String xml;
				try (InputStream in = connection.getInputStream()) {
					xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				String etag = connection.getHeaderField("ETag");
				String lastModified = connection.getHeaderField("Last-Modified");
				feed.setItems(new FeedItems());
				FeedParser parser = new FeedParser();
				parser.setFeed(feed);
				if (!parser.parseString(xml)) {
					listener.onFailure(feed, "The feed could not be read: " + feed.getFeedUrl());
					return;
				}
				feed.setEtag(StringUtils.nullToEmpty(etag));
				feed.setLastModified(StringUtils.nullToEmpty(lastModified));
				if (!handle.isCancelled()) {
					listener.onSuccess(feed, xml);
				}
			} else {
				listener.onFailure(feed, "HTTP " + status + ": " + feed.getFeedUrl());
			}
		} catch (IOException | RuntimeException e) {
			if (!handle.isCancelled()) {
				listener.log("Failed to fetch feed " + feed.getFeedUrl() + ": " + e);
				listener.onFailure(feed, e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String getFeedFilename(Feed feed) {
		return FileUtils.fileSep(FileManager.getFullFeedsFolder(mApp.getDataDir()), feed.getFilename());
	}

	/**
	 * Reads the items of the feed from the copy kept in the app's data folder, when there is one.
	 */
	public void loadFeedFromFile(Feed feed) {
		String filename = getFeedFilename(feed);
		if (FileUtils.fileExists(filename)) {
			feed.setItems(new FeedItems());
			FeedParser parser = new FeedParser();
			parser.setFeed(feed);
			parser.parseFile(filename);
		}
	}
}
