/*
 * Lists a repository directory through the GitHub contents endpoint. The shorter overloads pass an
 * empty path and no ref. buildContentsUrl assembles the URL from owner, repo, the segment-encoded
 * path and an optional ref query, and HttpUtils fetches it with the GitHub JSON media type. Only a
 * body that is a JSON array is parsed by Gson into GitHubContentItems; any other reply yields an
 * empty list, so the result is never null.
 */
package org.renvaren.app.builder.common.github;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class GitHubContentsApi {
	private static final String API_BASE_URL = "https://api.github.com/repos";
	private static final String ACCEPT_MIME_TYPE = "application/vnd.github+json";

	public static GitHubContentItems listContents(String owner, String repo) {
		return listContents(owner, repo, "", null);
	}
	public static GitHubContentItems listContents(String owner, String repo, String path) {
		return listContents(owner, repo, path, null);
	}
	public static GitHubContentItems listContents(String owner, String repo, String path, String ref) {
		GitHubContentItems items = new GitHubContentItems();
		String url = buildContentsUrl(owner, repo, path, ref);
		String json = HttpUtils.downloadContent(url, ACCEPT_MIME_TYPE);
		// A blank body or one that is not a JSON array, such as an object, is not parsed, leaving
		// the list empty.
		if ((StringUtils.isNotBlank(json)) && (json.trim().startsWith("["))) {
			Gson gson = new Gson();
			GitHubContentItems parsedItems = gson.fromJson(json, GitHubContentItems.class);
			if (parsedItems != null) {
				items.addAll(parsedItems);
			}
		}
		return items;
	}
	private static String buildContentsUrl(String owner, String repo, String path, String ref) {
		// The base URL can be overridden with the github.api.url system property. For example,
		// owner "a", repo "b", path "docs/my file" and ref "v1" give
		// .../a/b/contents/docs/my%20file?ref=v1.
		StringBuilder url = new StringBuilder(System.getProperty("github.api.url", API_BASE_URL))
				.append("/")
				.append(owner)
				.append("/")
				.append(repo)
				.append("/contents");
		if (StringUtils.isNotBlank(path)) {
			url.append("/").append(encodePath(path));
		}
		if (StringUtils.isNotBlank(ref)) {
			url.append("?ref=").append(urlEncode(ref));
		}
		return url.toString();
	}
	/**
	 * Encodes each segment on its own so the slashes between segments survive. URLEncoder turns
	 * spaces into '+', which is swapped for %20 because a '+' in a URL path is read literally.
	 * split drops a trailing slash.
	 */
	private static String encodePath(String path) {
		String[] segments = path.split("/");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				result.append("/");
			}
			result.append(urlEncode(segments[i]).replace("+", "%20"));
		}
		return result.toString();
	}
	/**
	 * The fallback to the raw value is never reached in practice, because the Java platform must
	 * support UTF-8.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
