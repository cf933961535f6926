/*
 * List of font groups looked up by exact, case-sensitive name. getFromName tries display names
 * first, so a group whose display name matches the query wins over one whose family name does.
 * Among duplicates, the earliest wins.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.ArrayList;

public class FontGroups extends ArrayList<FontGroup> {

  /**
   * Returns the new group for further setup; duplicate names are not checked.
   */
  public FontGroup add(String name) {
    FontGroup fontFamily = new FontGroup(name);
    add(fontFamily);
    return fontFamily;
  }

  public FontGroup getFromName(String name) {
    FontGroup result = getFromDisplayName(name);
    if (result == null) {
      result = getFromFamilyName(name);
    }
    return result;
  }

  public FontGroup getFromDisplayName(String displayName) {
    FontGroup result = null;
    for (FontGroup group : this) {
      if (group.getDisplayName().equals(displayName)) {
        result = group;
        break;
      }
    }
    return result;
  }

  public FontGroup getFromFamilyName(String name) {
    FontGroup result = null;
    for (FontGroup group : this) {
      if (group.getFamilyName().equals(name)) {
        result = group;
        break;
      }
    }
    return result;
  }
}
