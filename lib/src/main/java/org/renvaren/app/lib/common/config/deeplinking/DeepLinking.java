/*
 * Holds deep-linking settings: an enabled flag, whether Branch is used along with its key, and a
 * UriFormats list created once by the constructor and shared through getUriFormats. Because that
 * list is final, formats are added to the returned list rather than set. hasBranchKey treats a
 * blank key as absent.
 */
package org.renvaren.app.lib.common.config.deeplinking;

import org.renvaren.app.lib.common.utils.StringUtils;

public class DeepLinking {
  public static final Integer BRANCH_MIN_SDK_VERSION = 21; // Android 5.0, for Branch IO lib

  private boolean mEnabled;
  private final UriFormats mUriFormats;
  private boolean mUsingBranch;
  private String mBranchKey;

  public DeepLinking() {
    mEnabled = false;
    mUriFormats = new UriFormats();
    mUsingBranch = false;
  }

  public boolean isEnabled() {return mEnabled;}
  public void setEnabled(boolean value) {mEnabled = value;}

  public UriFormats getUriFormats() {return mUriFormats;}
  public boolean hasUriFormats() {return !mUriFormats.isEmpty();}

  public boolean isUsingBranch() {return mUsingBranch;}
  public void setUsingBranch(boolean value) {mUsingBranch = value;}

  public String getBranchKey() {return mBranchKey;}
  public boolean hasBranchKey() {return StringUtils.isNotBlank(mBranchKey);}
  public void setBranchKey(String key) {mBranchKey = key;}
}
