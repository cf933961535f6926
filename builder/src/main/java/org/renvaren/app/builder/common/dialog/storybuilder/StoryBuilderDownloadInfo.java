/*
 * Holds the wizard state that the location, download and status pages share: the chosen template
 * folder, the GitHub tag to fetch, and whether its download has finished.
 */
package org.renvaren.app.builder.common.dialog.storybuilder;

import org.renvaren.app.builder.common.settings.GitHubTag;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StoryBuilderDownloadInfo {
  private boolean mDownloaded;
  private String mTempateFolder;
  private GitHubTag mTag;

  public StoryBuilderDownloadInfo() { }

  public boolean isDownloaded() { return mDownloaded; }
  public void setDownloaded(boolean isDownloaded) { mDownloaded = isDownloaded; }

  public String getTemplateFolder() { return mTempateFolder; }
  public void setTemplateFolder(String folder) { mTempateFolder = folder; }
  /**
   * A null, empty or whitespace-only folder counts as missing.
   */
  public boolean hasTemplateFolder() { return StringUtils.isNotBlank(mTempateFolder); }

  public GitHubTag getTag() { return mTag; }
  public void setTag(GitHubTag tag) { mTag = tag; }
}
