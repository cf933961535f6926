package org.renvaren.app.builder.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP helpers: reading a web resource as text, and splitting a query string.
 */
public class HttpUtils {

	public static String downloadContent(String url) {
		return downloadContent(url, null);
	}

	/**
	 * The body of a GET request as text (UTF-8), asking for the given type; null when the request
	 * fails or the status is not 2xx.
	 */
	public static String downloadContent(String url, String acceptMimeType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setInstanceFollowRedirects(true);
			// Without a type, the connection's default Accept header is sent.
			if (acceptMimeType != null) {
				connection.setRequestProperty("Accept", acceptMimeType);
			}
			int status = connection.getResponseCode();
			// A 3xx that was not followed also ends here and gives null.
			if (status < 200 || status >= 300) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				// The body is decoded as UTF-8 whatever charset the server names.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Splits "a=1&b=2&a=3" (or a request line or URL holding it after "?") into names and their
	 * decoded values, in order.
	 */
	public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, List<String>> result = new LinkedHashMap<>();
		if (query == null) {
			return result;
		}
		String q = query;
		// The query starts after the first '?'; without one the whole string is taken as the
		// query.
		int question = q.indexOf('?');
		if (question >= 0) {
			q = q.substring(question + 1);
		}
		// Everything from the first space on is dropped, so a request line loses its protocol
		// part.
		int space = q.indexOf(' ');
		if (space >= 0) {
			// "GET /path?x=1 HTTP/1.1"
			q = q.substring(0, space);
		}
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// URLDecoder also turns '+' into a space, so "a+b=1" gives the name "a b".
			String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
			// A pair without '=' keeps a null value: "a&b=" gives a=[null] and b=[""].
			String value = (eq >= 0) ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : null;
			// Repeated names collect their values in order: "a=1&b=2&a=3" gives a=[1, 3], b=[2].
			result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return result;
	}
}
