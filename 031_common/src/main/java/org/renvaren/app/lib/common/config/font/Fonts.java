/*
 * Holds the loaded fonts as an ordered list and answers lookups by family, weight, style or file
 * name. Family matching differs by method: getFont and hasFontWithProperties ignore case, while
 * the variant, remove and family-name helpers compare exactly. getFont never returns null while
 * the list is non-empty, because it falls back through looser matches down to the first font. Each
 * list also owns a FontHandling object with the GeckoView choice, which is never shared between
 * lists or copies.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Fonts extends ArrayList<Font> {

    private final FontHandling mFontHandling;

    public Fonts() {
        mFontHandling = new FontHandling();
    }

    /**
     * The copy gets its own new FontHandling, so the source list's GeckoView flag is not carried
     * over and starts false.
     */
    public Fonts(Fonts fonts){
        // Make a 'deep' copy of fonts
        for(Font font : fonts){
            Font copyFont = new Font(font);
            add(copyFont);
        }
        mFontHandling = new FontHandling();
    }

    public Font add(String family) {
        Font font = new Font(family);
        add(font);
        return font;
    }

    public Font add(String family, int index) {
        Font font = new Font(family);
        add(index, font);
        return font;
    }

    /**
     * Rescans from the start after each removal until no font of the exact family is left. A blank
     * family finds nothing, so nothing is removed.
     */
    public void remove(String family) {
        Font font = getFirstFontVariantForFamily(family);
        while (font != null) {
            remove(font);
            font = getFirstFontVariantForFamily(family);
        }
    }

    public Font getFirst() {
        return hasFonts() ? get(0) : null;
    }

    public boolean hasFonts() {
        return !isEmpty();
    }

    /**
     * Tries four passes in order. First it wants family, weight and style all matching, ignoring
     * case, where an empty or null style also accepts "normal". Then family alone, then weight
     * alone, then the first font. Example: asking for ("Andika", "700", null) over [Andika 400
     * normal, Andika 700 normal] skips the first on weight and picks the second, because the empty
     * style accepts "normal".
     */
    public Font getFont(String fontFamily, String fontWeight, String fontStyle) {
        // NOTE: this routine will always return a font as long as there are any fonts loaded

        // Handle nulls
        String sFamily = (fontFamily == null)? "" : fontFamily;
        String sWeight = (fontWeight == null)? "" : fontWeight;
        String sStyle = (fontStyle == null)? "" : fontStyle;

        Font result = null;
        for (Font font : this) {
            String weight = font.getPropertyValue("font-weight");
            String style = font.getPropertyValue("font-style");
            if (sFamily.equalsIgnoreCase(font.getFamily()) && sWeight.equalsIgnoreCase(weight) &&
                            (sStyle.equalsIgnoreCase(style) || (sStyle.equals("") && style.equals("normal")))) {
                result = font;
                break;
            }
        }
        // No exact variant exists, so any font of the same family is preferred over a font of
        // another family.
        if (result  == null) {
            for (Font font : this) {
                if (sFamily.equalsIgnoreCase(font.getFamily())) {
                    result = font;
                    break;
                }
            }
        }
        // No family match exists, so a font of another family with the same weight is preferred.
        if (result  == null) {
            for (Font font : this) {
                String weight = font.getPropertyValue("font-weight");
                if (sWeight.equalsIgnoreCase(weight)) {
                    result = font;
                    break;
                }
            }
        }
        if (result  == null) {
            result = getFirst();
        }
        return result;
    }

    /**
     * Uses the same exact test as the first pass of getFont, but with no fallback. Only weight and
     * style are defaulted, so the caller must pass a non-null family.
     */
    public boolean hasFontWithProperties(String fontFamily, String fontWeight, String fontStyle) {
        // Handle nulls
        String sWeight = (fontWeight == null)? "" : fontWeight;
        String sStyle = (fontStyle == null)? "" : fontStyle;

        // Check for font given parameters
        boolean result = false;
        for (Font font : this) {
            String weight = font.getPropertyValue("font-weight");
            String style = font.getPropertyValue("font-style");
            if (fontFamily.equalsIgnoreCase(font.getFamily()) &&
                    sWeight.equalsIgnoreCase(weight) &&
                    (sStyle.equalsIgnoreCase(style) ||
                            (sStyle.equals("") && style.equals("normal")))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when every font in compareFonts has a file of the same name here, ignoring path
     * and case. An empty compareFonts gives true.
     */
    public boolean contains(Fonts compareFonts) {
        boolean result = true;
        // check make sure all compareFonts are in this font list
        for (Font font : compareFonts) {
            Font findFont = getMatchingFont(font);
            if (findFont == null) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Compares bare file names, ignoring case. It does not stop at the first hit, so the last
     * matching font in list order is returned.
     */
    private Font getMatchingFont(Font compareFont) {
        Font result = null;
        for (Font font : this) {
            String filename1 = StringUtils.filenameWithoutPath(font.getFilename());
            String filename2 = StringUtils.filenameWithoutPath(compareFont.getFilename());
            if (filename1.equalsIgnoreCase(filename2)) {
                result = font;
            }
        }
        return result;
    }

    /**
     * Counts with exact, case-sensitive equality, so "Andika" and "andika" count as different
     * families.
     */
    public int getNumFontVariantsForFamily(String fontFamily) {
        // Will return count for each variation, bold, italics, etc.
        // The family name must match exactly.
        int count = 0;
        for (Font font : this) {
            if (font.getFamily().equals(fontFamily)) {
                count++;
            }
        }
        return count;
    }

    public Font getFirstFontVariantForFamily(String fontFamily) {
        Font result = null;
        if (StringUtils.isNotBlank(fontFamily)) {
            for (Font font : this) {
                if (font.getFamily().equals(fontFamily)) {
                    result = font;
                    break;
                }
            }
        }
        return result;
    }

    public String getDisplayNameForFamily(String fontFamily) {
        String result = "";
        Font font = getFirstFontVariantForFamily(fontFamily);
        if (font != null) {
            result = font.getDisplayName();
        }
        return result;
    }

    public boolean hasFont(String fontFamily){
        return (getNumFontVariantsForFamily(fontFamily) > 0);
    }

    /**
     * Calls the counting method for each font, so the cost grows with the square of the list size.
     */
    public boolean hasFontVariants() {
        // As soon as a single font has a variant we can say we have fonts variants
        boolean result = false;
        for (Font font : this) {
            if (getNumFontVariantsForFamily(font.getFamily()) > 1) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasFontFamily(String fontFamily) {
        boolean result = false;
        if (StringUtils.isNotBlank(fontFamily)) {
            Font font = getFirstFontVariantForFamily(fontFamily);
            result = (font != null);
        }
        return result;
    }

    /**
     * Keeps the order in which each family first appears. Names that differ only in case are kept
     * as separate entries.
     */
    public List<String> getFamilyNames() {
        List<String> result = new ArrayList<>();
        for (Font font : this) {
            String family = font.getFamily();
            if (!result.contains(family)) {
                result.add(family);
            }
        }
        return result;
    }

    public int getFamilyCount() {
        List<String> familyNames = getFamilyNames();
        return familyNames.size();
    }

    public void sort() {
        if (!isEmpty()) {
            FontCompare comparator = new FontCompare();
            Collections.sort(this, comparator);
        }
    }

    /**
     * Strips the path from both sides and ignores case, so "/a/b/Font.TTF" matches a stored
     * "font.ttf".
     */
    public boolean hasFilename(String filename) {
        boolean result = false;
        String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
        for (Font font : this) {
            String fontFilenameWithoutPath = StringUtils.filenameWithoutPath(font.getFilename());
            if (fontFilenameWithoutPath.equalsIgnoreCase(filenameWithoutPath)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public FontHandling getFontHandling() {
        return mFontHandling;
    }

    /**
     * Removes from the end with the int index overload of remove. An empty or single-font list is
     * left unchanged.
     */
    public void removeAllExeceptFirst() {
        while(this.size() > 1) {
            remove(this.size()-1);
        }
    }
}
