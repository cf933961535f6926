/*
 * Keeps an ordered list of styles, each with a name, declarations, description and category, mixed
 * with section heading entries, plus a cache from requested names to styles that getStyle fills
 * and addStyle and removeStyle keep in step. Styles are found by name ignoring case, by category
 * and name ending, or by heading description, and addStyle reuses a matching style before
 * appending one. The two patterns fetched in init are handed to every declarations parse, so init
 * must run before any add with declarations, which both constructors ensure. Static helpers merge
 * styles and drop headings that have no styles under them.
 */
package org.renvaren.app.lib.common.config.style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Styles extends ArrayList<Style> {

    /**
     * Both patterns come from StyleDeclarations in init and are passed to every declarations parse
     * in addOrModifyDeclarations.
     */
    private Pattern mPropertyDefPattern;
    private Pattern mContentSingleQuotePattern;
    /**
     * Keyed by the exact spelling asked for, so one style may sit under several keys such as Body
     * and body, since getStyle caches each spelling it resolves.
     */
    private Map<String, Style> mLookup;

    public Styles() {
        init();
    }

    public Styles(Styles styles) {
        // copyFrom runs init itself, so this constructor needs no separate init call.
        copyFrom(styles);
    }

    @Override
    public void clear() {
        super.clear();
        // The null check lets clear run before init has built the cache.
        if (mLookup != null) {
            mLookup.clear();
        }
    }

    public void copyFrom(Styles styles) {
        // init comes first so the patterns and cache exist before the list is filled; clear then
        // empties any entries this list already had.
        init();
        clear();
        // A null source leaves this list empty.
        if (styles != null) {
            for (Style style : styles) {
                // Each entry is a new Style object built from the source's, so this list holds its
                // own Style objects rather than the source's.
                Style newStyle = new Style(style);
                add(newStyle);
            }
        }
    }

    private void init() {
        mPropertyDefPattern = StyleDeclarations.getPropertyDefPattern();
        mContentSingleQuotePattern = StyleDeclarations.getContentSingleQuotePattern();
        mLookup = new HashMap<String, Style>();
    }

    public Style getStyle(String styleName) {
        Style result = null;
        // A null or blank name returns null without searching.
        if (StringUtils.isNotBlank(styleName)) {
            // The cache is tried first with the exact key; on a miss the list is scanned ignoring
            // case, so getStyle("body") finds a style named Body and then caches it under "body".
            result = mLookup.get(styleName);
            if (result == null) {
                for (Style style : this) {
                    if (styleName.equalsIgnoreCase(style.getName())) {
                        result = style;
                        mLookup.put(styleName, style);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public Style getOrAddStyle(String styleName) {
        // The lookup ignores case, so an existing Body is returned for body; only a miss appends a
        // new style under the requested spelling.
        Style style = getStyle(styleName);
        if (style == null) {
            style = addStyle(styleName);
        }
        return style;
    }

    public boolean hasStyle(String styleName) {
        return (getStyle(styleName) != null);
    }

    public boolean hasStyleNameEndingWith(String category, String ending) {
        return (getFirstStyleEndingWith(category, ending) != null);
    }

    public Style getFirstStyleEndingWith(String category, String ending) {
        Style result = null;
        for (Style style : this) {
            // A style with a category matches only an equal category; a style without one matches
            // only when category is null or blank, e.g. an uncategorised style with category "" is
            // a match.
            boolean matchingCategory = style.hasCategory() ? style.getCategory().equals(category) :
                    StringUtils.isBlank(category);
            if (matchingCategory && style.getName().endsWith(ending)) {
                result = style;
                break;
            }
        }
        return result;
    }

    /**
     * Same tests as getFirstStyleEndingWith but with no early exit, so the last match in list
     * order wins.
     */
    public Style getLastStyleEndingWith(String category, String ending) {
        Style result = null;
        for (Style style : this) {
            boolean matchingCategory = style.hasCategory() ? style.getCategory().equals(category) :
                    StringUtils.isBlank(category);
            if (matchingCategory && style.getName().endsWith(ending)) {
                result = style;
            }
        }
        return result;
    }

    /**
     * Only entries for which isStylesSectionHeading is true are compared, by exact description; a
     * null or blank description returns null at once.
     */
    public Style getStyleSectionHeadingFromDescription(String description) {
        Style result = null;
        if (StringUtils.isNotBlank(description)) {
            for (Style style : this) {
                if (style.isStylesSectionHeading()) {
                    if (style.getDescription().equals(description)) {
                        result = style;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Styles with no category never match here, even when category is blank.
     */
    public boolean hasStyleOfCategory(String category) {
        boolean result = false;
        for (Style style : this) {
            if (style.hasCategory() && style.getCategory().equals(category)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Appends without checking for an existing name, so two calls give two entries, and the cache
     * then points at the newest under that exact spelling.
     */
    public Style addStyle(String styleName) {
        Style style = new Style(styleName);
        this.add(style);
        mLookup.put(styleName, style);
        return style;
    }

    public Style addStyle(String styleName, String declarations) {
        return addStyle(styleName, "", declarations, "");
    }

    /**
     * Reuses a style found ignoring case or appends one, then overwrites its description and
     * category before passing declarations to addOrModifyDeclarations.
     */
    public Style addStyle(String styleName, String description, String declarations, String category) {
        Style style = getOrAddStyle(styleName);
        style.setDescription(description);
        style.setCategory(category);
        addOrModifyDeclarations(style, declarations);
        return style;
    }

    public void addOrModifyDeclarations(Style style, String declarations) {
        style.getDeclarations().addOrModifyDeclarations(declarations, mPropertyDefPattern, mContentSingleQuotePattern);
    }

    /**
     * Returns null and changes nothing when a style of that name exists in any letter case;
     * otherwise adds it with no category.
     */
    public Style addStyleIfNotAlready(String styleName, String description, String declarations) {
        Style result = null;
        if (!hasStyle(styleName)) {
            result = addStyle(styleName, description, declarations, "");
        }
        return result;
    }

    public void swapLeftAndRightStyles() {
        for (Style style : this) {
            style.swapLeftAndRightProperties();
        }
    }

    /**
     * Builds a new Style from baseStyle and applies each override declaration in turn, so override
     * values replace base values for the same property; a null override returns the new Style
     * unchanged.
     */
    public static Style mergeStyles(Style baseStyle, Style overrideStyle) {
        Style style = new Style(baseStyle);
        if (overrideStyle != null) {
            for (StyleDeclaration decl : overrideStyle.getDeclarations()) {
                style.addOrModifyDeclaration(decl.getProperty(), decl.getValue());
            }
        }
        return style;
    }

    public static Style mergeStyles(Style baseStyle, Style overrideStyle1, Style overrideStyle2) {
        // overrideStyle2 is applied after overrideStyle1, so where both set a property the value
        // from overrideStyle2 is kept.
        Style style = mergeStyles(baseStyle, overrideStyle1);
        if (overrideStyle2 != null) {
            for (StyleDeclaration decl : overrideStyle2.getDeclarations()) {
                style.addOrModifyDeclaration(decl.getProperty(), decl.getValue());
            }
        }
        return style;
    }

    /**
     * A heading is a style with an empty name, the heading text as description and
     * setIsDefault(true), appended at the end.
     */
    public Style addStyleSectionHeading(String heading) {
        Style headingStyle = new Style("");
        headingStyle.setDescription(heading);
        headingStyle.setIsDefault(true);
        this.add(headingStyle);
        return headingStyle;
    }

    public Style addStyleSectionHeading(int index, String heading) {
        Style headingStyle = new Style("");
        headingStyle.setDescription(heading);
        headingStyle.setIsDefault(true);
        // ArrayList.add throws IndexOutOfBoundsException unless index is from 0 to size().
        this.add(index, headingStyle);
        return headingStyle;
    }

    public void addStyleSectionHeading(String category, String heading) {
        Style headingStyle = addStyleSectionHeading(heading);
        // The category is set on the heading already in the list.
        headingStyle.setCategory(category);
    }

    public void addStyleSectionHeading(int index, String category, String heading) {
        Style headingStyle = addStyleSectionHeading(index, heading);
        headingStyle.setCategory(category);
    }

    /**
     * Any entry counts, not only headings: the test is the shared category rule plus an exact
     * description match.
     */
    public boolean hasStyleSectionHeading(String category, String heading) {
        boolean result = false;
        for (Style style : this) {
            boolean matchingCategory = style.hasCategory() ? style.getCategory().equals(category) :
                    StringUtils.isBlank(category);
            if (matchingCategory && style.hasDescription() && style.getDescription().equals(heading)) {
                result = true;
                break;
            }
        }
        return result;
     }

    /**
     * The result is a new Styles holding the same Style objects, not copies, with its own cache;
     * headings of the category that end up with no styles after them are then dropped.
     */
    public Styles getStylesForCategory(String category) {
        Styles result = new Styles();
        for (Style style : this) {
            if (style.hasCategory() && style.getCategory().equals(category)) {
                result.add(style);
            }
        }
        removeSectionHeadingsWithNoStyles(result);
        return result;
    }

    public boolean hasStylesForCategory(String category) {
        boolean result = false;
        for (Style style : this) {
            if (style.hasCategory() && style.getCategory().equals(category)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void removeStylesForCategory(String category) {
        // Only entries left in the filtered list are removed, so a heading of this category with
        // no styles under it stays in this list.
        List<Style> toRemove = getStylesForCategory(category);
        for (Style style : toRemove) {
            removeStyle(style);
        }
    }

    public void removeStyle(String name) {
        // The name lookup ignores case, as in getStyle.
        Style style = getStyle(name);
        if (style != null) {
            removeStyle(style);
        }
    }

    /**
     * remove() drops the first entry equal to this style; every cache entry that points to it is
     * cleared, whatever the case of its key.
     */
    public void removeStyle(Style style) {
        if (style != null) {
            remove(style);
            mLookup.values().removeAll(Collections.singleton(style));
        }
    }

    public static void removeStylesFromList(List<Style> stylesList, List<Style> stylesToRemove) {
        // Removal comes before pruning so headings whose styles were all just removed are dropped
        // too.
        stylesList.removeAll(stylesToRemove);
        removeSectionHeadingsWithNoStyles(stylesList);
    }

    public static void removeSectionHeadingsWithNoStyles(List<Style> styles) {
        // Headings to drop are gathered during the walk and removed afterwards, since removing
        // inside the for-each loop would throw ConcurrentModificationException.
        List<Style> stylesToRemove = new ArrayList<Style>();
        Style currentSectionHeading = null;
        int stylesInSection = 0;
        for (Style style : styles) {
            // Non-heading entries are counted per section and a heading followed directly by
            // another heading is marked, e.g. [H1, a, H2, H3, b] marks H2 only; entries before the
            // first heading belong to no section.
            if (style.isStylesSectionHeading()) {
                if (currentSectionHeading != null) {
                    if (stylesInSection == 0) {
                        // Get rid of this section heading
                        stylesToRemove.add(currentSectionHeading);
                    }
                }
                currentSectionHeading = style;
                stylesInSection = 0;
            } else {
                stylesInSection++;
            }
        }
        // Check final section for being empty
        if (currentSectionHeading != null) {
            // For [H1, a, H2] the trailing H2 has a count of zero and is marked here.
            if (stylesInSection == 0) {
                // Get rid of this section heading
                stylesToRemove.add(currentSectionHeading);
            }
        }

        // removeAll drops every entry equal to a marked heading, not just one occurrence.
        styles.removeAll(stylesToRemove);
    }

    /**
     * The font families the styles name in font-family, each once, in style order.
     */
    public java.util.List<String> getFontFamilies() {
        // Values are trimmed before the duplicate test, so " Arial" and "Arial" give one entry;
        // null or blank values are skipped.
        java.util.List<String> result = new java.util.ArrayList<>();
        for (Style style : this) {
            String family = style.getPropertyValue("font-family");
            if (StringUtils.isNotBlank(family) && !result.contains(family.trim())) {
                result.add(family.trim());
            }
        }
        return result;
    }

    /**
     * Every style whose font-family is oldFamily gets newFamily instead.
     */
    public void replaceFontFamily(String oldFamily, String newFamily) {
        // Both sides are trimmed before an exact, case-sensitive comparison; newFamily is written
        // as given, and a null or blank oldFamily changes nothing.
        if (StringUtils.isNotBlank(oldFamily)) {
            for (Style style : this) {
                String family = style.getPropertyValue("font-family");
                if (family != null && family.trim().equals(oldFamily.trim())) {
                    style.addOrModifyDeclaration("font-family", newFamily);
                }
            }
        }
    }
}
