/*
 * Holds a list of GitHub contents entries and splits it into files and folders, each accessor
 * testing every entry's own isFile or isDirectory flag.
 */
package org.renvaren.app.builder.common.github;

import java.util.ArrayList;
import java.util.List;

public class GitHubContentItems extends ArrayList<GitHubContentItem> {
	/**
	 * Builds a fresh list on each call, so adding to or removing from the result leaves this
	 * collection unchanged.
	 */
	public List<GitHubContentItem> getFiles() {
		List<GitHubContentItem> result = new ArrayList<GitHubContentItem>();
		for (GitHubContentItem item : this) {
			if (item.isFile()) {
				result.add(item);
			}
		}
		return result;
	}
	public List<GitHubContentItem> getFolders() {
		List<GitHubContentItem> result = new ArrayList<GitHubContentItem>();
		for (GitHubContentItem item : this) {
			if (item.isDirectory()) {
				result.add(item);
			}
		}
		return result;
	}		
}
