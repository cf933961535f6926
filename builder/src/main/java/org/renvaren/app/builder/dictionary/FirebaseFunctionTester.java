package org.renvaren.app.builder.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Tests a deployed online contributions server by making a GET request to its
 * /health endpoint.
 *
 * The HTTP response is classified into Outcome values.
 */
public class FirebaseFunctionTester
{
	/** Possible results of a test. This is a generic classification. */
	public enum Outcome
	{
		/** The connection was successful. */
		WORKING,
		/** The URL couldn't be used as a server URL (not https or malformed). */
		INVALID_URL,
		/** The host wasn't found on the internet (UnknownHostException). */
		HOST_NOT_FOUND,
		/** We got no response from the host (SocketTimeoutException or ConnectException). */
		NO_RESPONSE,
		/** We sent a request, but the endpoint wasn't found (404). */
		NOT_FOUND,
		/** We sent a request, but the server rejected it (401 or 403). */
		REFUSED,
		/** The Firebase project exists but its Storage was never set up (503 storage-missing). */
		STORAGE_MISSING,
		/** Some other failure. The HTTP error code or details hopefully give a clue. */
		FAILED
	}

	/** Results of the test. */
	public static class Result
	{
		private final Outcome mOutcome;
		private final String mDetail;

		Result(Outcome outcome, String detail)
		{
			mOutcome = outcome;
			mDetail = StringUtils.nullToEmpty(detail);
		}

		public Outcome getOutcome()
		{
			return mOutcome;
		}

		/** The HTTP response code or error message, if known. */
		public String getDetail()
		{
			return mDetail;
		}

		/** Whether the function is reachable and listening for connections. */
		public boolean isWorking()
		{
			return mOutcome == Outcome.WORKING;
		}
	}

	/** Milliseconds to wait if the host sends no response. */
	private static final int TIMEOUT_MS = 15000;
	/** Default endpoint under test. */
	private static final String HEALTH_PATH = "health";
	/** The Firebase console address. */
	private static final String CONSOLE_URL = "https://console.firebase.google.com/";
	private static final String CONSOLE_HOST = "google.com";
	/** Distinctive phrase the 503 body carries when a project's Storage is missing. */
	private static final String STORAGE_MISSING = "storage-missing";
	/** Bound on how much of an error body we read. */
	private static final int MAX_BODY_BYTES = 1024;
	/** Default Cloud Functions host, capturing the project id. */
	private static final Pattern PROJECT_URL_PATTERN = Pattern.compile(
		"^[a-z]+-[a-z]+\\d+-(.+)\\.cloudfunctions\\.net$");

	/** Cleaned up and normalized url (without trailing slashes). */
	public static String normalizeUrl(String url)
	{
		String result = StringUtils.nullToEmpty(url).trim();
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/** Whether the url looks like the URL of a Firebase functions server (https). */
	public static boolean isValidUrl(String url)
	{
		return (getUri(url) != null) && !isConsoleUrl(url);
	}

	/** Whether the url points to a google.com host, such as the Firebase console, rather than functions. */
	public static boolean isConsoleUrl(String url)
	{
		boolean result = false;
		final URI uri = getUri(url);
		if (uri != null)
		{
			// getUri only returns URIs with a non-blank host, so this call can't get null.
			final String host = uri.getHost().toLowerCase(Locale.ROOT);
			// The "." prefix matches subdomains such as console.firebase.google.com while
			// rejecting hosts like "notgoogle.com".
			if (host.equals(CONSOLE_HOST) || host.endsWith("." + CONSOLE_HOST))
				result = true;
		}
		return result;
	}

	private static URI getUri(String url)
	{
		URI result = null;
		final String value = normalizeUrl(url);
		if (StringUtils.isNotBlank(value))
		{
			try
			{
				final URI uri = new URI(value);
				if ("https".equalsIgnoreCase(uri.getScheme()) && StringUtils.isNotBlank(uri.getHost()))
					result = uri;
			}
			catch (URISyntaxException ignore)
			{
				result = null;
			}
		}
		return result;
	}

	private static URL getHealthUrl(String url)
	{
		URL result = null;
		final URI uri = getUri(url);
		if ((uri != null) && !isConsoleUrl(url))
		{
			try
			{
				final String path = StringUtils.nullToEmpty(uri.getPath()) + "/" + HEALTH_PATH;
				// The multi-argument constructor quotes illegal characters. Any query or fragment
				// in the entered URL is dropped.
				result = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
					path, null, null).toURL();
			}
			catch (URISyntaxException | MalformedURLException ignore)
			{
				result = null;
			}
		}
		return result;
	}

	/** Tests whether the functions server is reachable and listening for connections. */
	public static Result test(String url)
	{
		final URL healthUrl = getHealthUrl(url);
		Result result;
		if (healthUrl == null)
		{
			result = new Result(Outcome.INVALID_URL, null);
		}
		else
		{
			HttpURLConnection conn = null;
			try
			{
				conn = (HttpURLConnection)healthUrl.openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				conn.setRequestMethod("GET");
				conn.setInstanceFollowRedirects(true);
				result = getResult(conn);
			}
			catch (UnknownHostException ex)
			{
				result = new Result(Outcome.HOST_NOT_FOUND, ex.getMessage());
			}
			catch (SocketTimeoutException | ConnectException ex)
			{
				result = new Result(Outcome.NO_RESPONSE, ex.getMessage());
			}
			catch (IOException ex)
			{
				result = new Result(Outcome.FAILED, ex.getMessage());
			}
			finally
			{
				// Runs on every path, including classification failures, so the connection is
				// released.
				if (conn != null)
					conn.disconnect();
			}
		}
		return result;
	}

	/** Classifies an open connection; reading the response code sends the request. */
	private static Result getResult(HttpURLConnection conn) throws IOException
	{
		final int responseCode = conn.getResponseCode();
		final Outcome outcome;
		if ((responseCode >= 200) && (responseCode < 300))
			outcome = Outcome.WORKING;
		else if (responseCode == 404)
			outcome = Outcome.NOT_FOUND;
		else if ((responseCode == 401) || (responseCode == 403))
			outcome = Outcome.REFUSED;
		else if ((responseCode == 503) && getErrorBody(conn).contains(STORAGE_MISSING))
			outcome = Outcome.STORAGE_MISSING;
		else
			outcome = Outcome.FAILED;
		// The detail is the bare code, e.g. "503", for every HTTP outcome including WORKING.
		return new Result(outcome, Integer.toString(responseCode));
	}

	private static String getErrorBody(HttpURLConnection conn)
	{
		String result = "";
		try (InputStream err = conn.getErrorStream())
		{
			if (err != null)
			{
				final byte[] bytes = new byte[MAX_BODY_BYTES];
				// Only the first read is examined, so the phrase is found only within the first
				// 1024 bytes that arrive at once.
				final int length = err.read(bytes);
				if (length > 0)
					result = new String(bytes, 0, length, StandardCharsets.UTF_8);
			}
		}
		catch (IOException ignore)
		{
			result = "";
		}
		return result;
	}

	/** Project id from the default address, for building console.firebase.google.com urls. */
	public static String getProjectId(String url)
	{
		String result = null;
		final URI uri = getUri(url);
		if (uri != null)
		{
			final Matcher matcher = PROJECT_URL_PATTERN.matcher(uri.getHost().toLowerCase(Locale.ROOT));
			if (matcher.matches())
				result = matcher.group(1);
		}
		return result;
	}

	/** The Storage page of the Firebase console for the project behind the url, if we can tell. */
	public static String getContributionsConsoleUrl(String url)
	{
		final String projectId = getProjectId(url);
		return (projectId != null) ?
			"https://console.firebase.google.com/project/" + projectId + "/storage" :
			"https://console.firebase.google.com/";
	}
}
