/*
 * Holds an ordered list of font variants, where several entries may share one family name. Lookups
 * scan the list in order and return the first match, while family-level queries group variants by
 * family name. Sorting, family-block sorting, renaming and removal change the list in place. Each
 * instance owns its own font-handling object, which the copy constructor creates fresh rather than
 * sharing.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Fonts extends ArrayList<Font>
{
    public static final String BLOOM_FONT_FAMILY = "Andika New Basic";

    private final FontHandling mFontHandling;

    public Fonts()
    {
        mFontHandling = new FontHandling();
    }

    /**
     * Copy Constructor
     */
    public Fonts(Fonts fonts)
    {
        // Builds a new Font from each element, so changing a copied font does not change the
        // source list's font.
        for (Font font : fonts)
        {
            Font copyFont = new Font(font);
            this.add(copyFont);
        }
        // A new handling object is created, so the copy does not inherit the source's
        // font-handling state.
        mFontHandling = new FontHandling();
    }

    /**
     * Add a font.
     */
    public Font add(String family)
    {
        Font font = new Font(family);
        this.add(font);
        return font;
    }

    /**
     * Add a font.
     */
    public Font add(String family, int index)
    {
        Font font = new Font(family);
        this.add(index, font);
        return font;
    }

    /**
     * Each pass finds the first variant with exactly this family and removes it, repeating until
     * none is left. A blank family finds nothing, so nothing is removed.
     */
    public void remove(String family)
    {
        Font font = getFirstFontVariantForFamily(family);
        while (font != null)
        {
            remove(font);
            font = getFirstFontVariantForFamily(family);
        }
    }

    /**
     * Rename a font family.
     */
    public void renameFamily(String oldFamily, String newFamily)
    {
        // The family name must match exactly, including case, and every matching variant is
        // renamed.
        for (Font font : this)
        {
            if (font.getFamily().equals(oldFamily))
                font.setFamily(newFamily);
        }
    }

    public Font getFirst()
    {
        Font font = null;
        if (hasFonts())
            font = this.get(0);
        return font;
    }

    /**
     * Returns true if the Fonts object has some fonts in it.
     */
    public boolean hasFonts()
    {
        return (!this.isEmpty());
    }

    /**
     * Get the font with the specified properties.
     */
    public Font getFont(String fontFamily, String fontWeight, String fontStyle)
    {
        // Tries four matches in turn, each returning the first hit in list order: family, weight
        // and style together; then family only; then weight only, which can return another
        // family's font; then the list's first font. Null arguments become "". A missing style
        // also accepts a font whose style is "normal". For ("Charis", "bold", null), a bold
        // "normal" Charis wins first, then any Charis, then any bold font. An empty list returns
        // null.
        Font result = null;
        String sFamily = (fontFamily == null ? "" : fontFamily);
        String sWeight = (fontWeight == null ? "" : fontWeight);
        String sStyle = (fontStyle == null ? "" : fontStyle);

        for (Font font : this)
        {
            String weight = font.getPropertyValue("font-weight");
            String style = font.getPropertyValue("font-style");
            if ((sFamily.equalsIgnoreCase(font.getFamily())) &&
                    (sWeight.equalsIgnoreCase(weight)) &&
                    (sStyle.equalsIgnoreCase(style) || (sStyle.equals("") && "normal".equals(style))))
            {
                result = font;
                break;
            }
        }

        // If we didn't find a font match, keep looking for a more minimal match.
        if (result == null)
        {
            for (Font font : this)
            {
                if (sFamily.equalsIgnoreCase(font.getFamily()))
                {
                    result = font;
                    break;
                }
            }
        }
        if (result == null)
        {
            for (Font font : this)
            {
                String weight = font.getPropertyValue("font-weight");
                if (sWeight.equalsIgnoreCase(weight))
                {
                    result = font;
                    break;
                }
            }
        }

        // If we STILL didn't find a font match, just use the first font.
        if (result == null)
            result = getFirst();
        return result;
    }

    /**
     * Does this set of fonts contain a font with the specified properties?
     */
    public boolean hasFontWithProperties(String fontFamily, String fontWeight, String fontStyle)
    {
        // Uses the same test as the first pass of getFont, with no fallbacks. fontFamily is used
        // directly, so it must not be null.
        boolean result = false;
        String sWeight = (fontWeight == null ? "" : fontWeight);
        String sStyle = (fontStyle == null ? "" : fontStyle);

        for (Font font : this)
        {
            String weight = font.getPropertyValue("font-weight");
            String style = font.getPropertyValue("font-style");
            if ((fontFamily.equalsIgnoreCase(font.getFamily())) &&
                    (sWeight.equalsIgnoreCase(weight)) &&
                    (sStyle.equalsIgnoreCase(style) || (sStyle.equals("") && "normal".equals(style))))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Does this font set contain all of the fonts passed in compareFonts? That is, it doesn't matter whether it
     * has more fonts than are in compareFonts; does it at least contain the fonts in compareFonts.
     */
    public boolean contains(Fonts compareFonts)
    {
        // True only if every font in compareFonts has a match here by file name. An empty
        // compareFonts returns true.
        boolean result = true;
        for (Font font : compareFonts)
        {
            Font findFont = getMatchingFont(font);
            if (findFont == null)
            {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Compares file names without their paths, ignoring case. Because the loop does not break, the
     * last matching font is returned.
     */
    private Font getMatchingFont(Font compareFont)
    {
        Font result = null;
        for (Font font : this)
        {
            String filename1 = StringUtils.filenameWithoutPath(font.getFilename());
            String filename2 = StringUtils.filenameWithoutPath(compareFont.getFilename());
            if (filename1.equalsIgnoreCase(filename2))
                result = font;
        }
        return result;
    }

    /**
     * Counts variants with exactly this family, case-sensitive, unlike getFont, which ignores
     * case.
     */
    public int getNumFontVariantsForFamily(String fontFamily)
    {
        int count = 0;
        for (Font font : this)
        {
            if (font.getFamily().equals(fontFamily))
                count++;
        }
        return count;
    }

    /**
     * Returns null for a blank family or when no variant matches exactly.
     */
    public Font getFirstFontVariantForFamily(String fontFamily)
    {
        Font result = null;
        if (StringUtils.isNotBlank(fontFamily))
        {
            for (Font font : this)
            {
                if (font.getFamily().equals(fontFamily))
                {
                    result = font;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the first variant's display name, and returns "" when the family is absent.
     */
    public String getDisplayNameForFamily(String fontFamily)
    {
        String result = "";
        Font font = getFirstFontVariantForFamily(fontFamily);
        if (font != null)
            result = font.getDisplayName();
        return result;
    }

    public boolean hasFont(String fontFamily)
    {
        return getNumFontVariantsForFamily(fontFamily) > 0;
    }

    /**
     * True if any family appears more than once. Each entry triggers a full count, so the cost
     * grows with the square of the list size.
     */
    public boolean hasFontVariants()
    {
        boolean result = false;
        for (Font font : this)
        {
            if (getNumFontVariantsForFamily(font.getFamily()) > 1)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false for a blank family. Otherwise true if a variant with exactly this family
     * exists.
     */
    public boolean hasFontFamily(String fontFamily)
    {
        boolean result = false;

        if (StringUtils.isNotBlank(fontFamily))
        {
            Font font = getFirstFontVariantForFamily(fontFamily);
            result = (font != null);
        }

        return result;
    }

    /**
     * Collects family names in first-seen order, keeping each exact string once.
     */
    public List<String> getFamilyNames()
    {
        List<String> result = new ArrayList<String>();
        for (Font font : this)
        {
            String family = font.getFamily();
            if (!result.contains(family))
                result.add(family);
        }
        return result;
    }

    /**
    * Returns the font families in this font list excluding any keyboard family.
    */
    public List<String> getTextFamilyNames()
    {
        List<String> result = new ArrayList<String>();
        List<String> families = getFamilyNames();
        for (String family : families)
        {
            if (!isKeyboardFontFamily(family))
                result.add(family);
        }
        return result;
    }

    /**
    * Returns the first "text" font family (i.e. non-keyboard) in this font list.
    * If none exists, the empty string is returned.
    */
    public String getFirstTextFontFamily()
    {
        // Returns the first non-keyboard family in list order, or "" when every family is a
        // keyboard family or the list is empty.
        List<String> families = getTextFamilyNames();
        return (families.isEmpty() ? "" : families.get(0));
    }

    /**
    * Returns true if this font family follows the keyboard font naming convention.
    */
    public static boolean isKeyboardFontFamily(String family)
    {
        // Only the exact lowercase prefix "font-kb-" marks a keyboard family. Null is never a
        // keyboard family.
        return (family != null && family.startsWith("font-kb-"));
    }

    /**
    * Returns true if this font family is a generic (system-provided) font family (e.g. "serif").
    */
    public static boolean isGenericFontFamily(String family)
    {
        // Input is trimmed and lowercased before the checks. "serif", "sans-serif" and "monospace"
        // match as prefixes, so " Serif Display" is generic. The other keywords must match whole,
        // so "cursive2" is not. Blank input returns false.
        boolean result = false;
        if (StringUtils.isNotBlank(family))
        {
            String lower = family.trim().toLowerCase();
            result = (lower.startsWith("sans-serif") || lower.startsWith("serif") ||
                      lower.startsWith("monospace") || lower.equals("cursive") ||
                      lower.equals("fantasy") || lower.equals("system-ui") ||
                      lower.equals("inherit") || lower.equals("initial") ||
                      lower.equals("unset") || lower.equals("revert") || lower.equals("default"));
        }
        return result;
    }

    /**
    * Count the number of font families in this font list (not the number of variants).
    */
    public int getFamilyCount()
    {
        // Counts distinct exact family strings, so "Arial" and "arial" count as two families.
        List<String> familyNames = getFamilyNames();
        return familyNames.size();
    }

    public void sort()
    {
        // Orders the whole list with FontCompare, skipping the work when the list is empty.
        if (!this.isEmpty())
        {
            FontCompare comparator = new FontCompare();
            Collections.sort(this, comparator);
        }
    }

    /**
    * Sort the variants within the specified font family.
    */
    public void sortVariantsForFamily(String family)
    {
        // Gathers this family's variants, ignoring case, and remembers where the first one sat. It
        // then removes them, sorts them and puts them back as one block at that position. For [A,
        // B2, C, B1], family "B" gives insertAt 1 and a result of [A, B1, B2, C] if FontCompare
        // puts B1 first. Fonts before insertAt never match, so the index stays within the
        // shortened list.
        List<Font> variants = new ArrayList<Font>();
        int insertAt = -1;
        for (int i = 0; i < this.size(); i++)
        {
            Font font = this.get(i);
            if (font.getFamily().equalsIgnoreCase(family))
            {
                if (insertAt < 0)
                    insertAt = i;
                variants.add(font);
            }
        }
        if (variants.size() > 1)
        {
            removeAll(variants);
            variants.sort(new FontCompare());
            addAll(insertAt, variants);
        }
    }

    /**
     * Compares file names without their paths, ignoring case, so a font's full path matches a bare
     * file name.
     */
    public boolean hasFilename(String filename)
    {
        boolean result = false;
        String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
        for (Font font : this)
        {
            String fontFilenameWithoutPath = StringUtils.filenameWithoutPath(font.getFilename());
            if (fontFilenameWithoutPath.equalsIgnoreCase(filenameWithoutPath))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public FontHandling getFontHandling()
    {
        return mFontHandling;
    }

    /**
     * Trims from the end, using the index form of remove, until one font is left. An empty or
     * one-font list is unchanged.
     */
    public void removeAllExeceptFirst()
    {
        while (size() > 1)
            remove(size()-1);
    }
}
