/*
 * Bundles the fonts of one family with a list of script names, under a display name that defaults
 * to the family name and can be changed. The copy constructor copies the fonts through the Fonts
 * copy constructor and the scripts into a new list, so the copy can be changed apart from its
 * source.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class FontGroup {
  private final String mFamilyName;
  private String mDisplayName;
  private final List<String> mScripts;
  private final Fonts mFonts;

  public FontGroup(String familyName) {
    mFamilyName = familyName;
    mDisplayName = familyName;
    mFonts = new Fonts();
    mScripts = new ArrayList<>();
  }

  public FontGroup(FontGroup fontGroup) {
    mFamilyName = fontGroup.getFamilyName();
    mDisplayName = fontGroup.getDisplayName();
    mFonts = new Fonts(fontGroup.getFonts());
    mScripts = new ArrayList<>();
    mScripts.addAll(fontGroup.getScripts());
  }

  public String getFamilyName() {return mFamilyName;}

  public String getDisplayName() {return mDisplayName;}
  public void setDisplayName(String displayName) {mDisplayName = displayName;}

  public Fonts getFonts() {return mFonts;}

  /**
   * Example: display name "Sample (Test)" becomes "Sample"; a '(' at position 0 is not cut.
   */
  public String getDisplayNameForFont() {
    String displayName = mDisplayName;

    // Cut off anything starting with the first "(" found
    int parPos = displayName.indexOf('(');
    if (parPos > 0) {
      displayName = StringUtils.left(displayName, parPos);
    }

    return displayName.trim();
  }

  /**
   * Returns the internal list itself, so changes made through it persist in the group.
   */
  public List<String> getScripts() {
    return mScripts;
  }
}
