/*
 * Holds the per-layout settings in list order plus a default layout mode, and answers lookups over
 * that list: the entry for a mode, whether any mode or a given mode is enabled, how many are
 * enabled, and the first enabled mode. The no-argument constructor seeds single pane, two pane and
 * verse by verse in that order, with single pane as the default.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutsConfig extends ArrayList<LayoutConfig> {

    private LayoutMode mDefaultLayoutMode;

    public LayoutsConfig() {
        initialise();
    }

    /**
     * Rebuilds each entry through the LayoutConfig copy constructor, keeping the order, rather
     * than adding the source's entries themselves.
     */
    public LayoutsConfig(LayoutsConfig layoutsConfig) {
        mDefaultLayoutMode = layoutsConfig.getDefaultLayoutMode();
        for (LayoutConfig lc1 : layoutsConfig) {
            LayoutConfig lc2 = new LayoutConfig(lc1);
            add(lc2);
        }
    }

    private void initialise() {
        mDefaultLayoutMode = LayoutMode.SINGLE_PANE;
        LayoutConfig lc = new LayoutConfig(LayoutMode.SINGLE_PANE);
        add(lc);
        lc = new LayoutConfig(LayoutMode.TWO_PANE);
        // Only the two-pane entry gets features here: link set true and both sizes set to 60.
        lc.getFeatures().setBooleanValue("link", true);
        lc.getFeatures().setIntegerValue("size-portrait", 60);
        lc.getFeatures().setIntegerValue("size-landscape", 60);
        add(lc);
        lc = new LayoutConfig(LayoutMode.VERSE_BY_VERSE);
        add(lc);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Needs equal counts and pairwise-equal entries at each index, so the same layouts in a
        // different order compare unequal; the default mode is not compared.
        if (obj instanceof LayoutsConfig) {
            LayoutsConfig lcs = (LayoutsConfig) obj;
            result = true;
            if (lcs.size() == size()) {
                for (int i = 0; i < size(); i++) {
                    LayoutConfig lc1 = get(i);
                    LayoutConfig lc2 = lcs.get(i);
                    if (!lc1.equals(lc2)) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public LayoutMode getDefaultLayoutMode() {
        return mDefaultLayoutMode;
    }

    public void setDefaultLayoutMode(LayoutMode layout) {
        mDefaultLayoutMode = layout;
    }

    public LayoutConfig getLayoutConfig(LayoutMode layout) {
        LayoutConfig result = null;

        for (LayoutConfig lc : this) {
            // Returns the first entry with that mode, or null when none matches.
            if (lc.getLayoutMode() == layout) {
                result = lc;
                break;
            }
        }

        return result;
    }

    public boolean hasEnabledLayout() {
        boolean result = false;

        for (LayoutConfig lc : this) {
            if (lc.isEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isLayoutEnabled(LayoutMode layoutMode) {
        LayoutConfig lc = getLayoutConfig(layoutMode);
        return lc != null && lc.isEnabled();
    }

    public LayoutMode getFirstEnabledLayoutMode() {
        // Falls back to SINGLE_PANE when no entry is enabled or the list is empty; with the seeded
        // order, enabling only two pane and verse by verse yields TWO_PANE.
        LayoutMode layoutMode = LayoutMode.SINGLE_PANE;

        for (LayoutConfig lc : this) {
            if (lc.isEnabled()) {
                layoutMode = lc.getLayoutMode();
                break;
            }
        }

        return layoutMode;
    }

    public int getEnabledLayoutCount() {
        int result = 0;

        for (LayoutConfig lc : this) {
            if (lc.isEnabled()) {
               ++result;
            }
        }

        return result;
    }
}
