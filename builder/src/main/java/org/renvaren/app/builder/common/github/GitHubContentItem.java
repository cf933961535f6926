package org.renvaren.app.builder.common.github;

/**
 * One entry of a GitHub contents listing; the field names are the JSON keys, filled by Gson.
 */
public class GitHubContentItem {
	public String name;
	public String path;
	public String type;
	public long size;
	public String download_url;
	public String url;

	public boolean isFile() {
		return "file".equals(type);
	}

	public boolean isDirectory() {
		return "dir".equals(type);
	}
}
