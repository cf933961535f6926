package org.renvaren.app.builder.common.utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Looks up an app on the Google Play store by its package name.
 */
public class GooglePlayUtils {
	/**
	 * The package name is appended as it is, without URL encoding.
	 */
	private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

	public static String getPlayStoreUrl(String packageName) {
		return PLAY_STORE_URL + packageName;
	}

	/**
	 * True when the store has a page for the package (the page answers 200).
	 */
	public static boolean isPublishedOnPlayStore(String packageName) {
		// A blank name answers false without a request.
		if (StringUtils.isBlank(packageName)) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getPlayStoreUrl(packageName)).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Only 200 counts; any other status, a failure to connect, or a timeout (15 s each for
			// connecting and reading) gives false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
