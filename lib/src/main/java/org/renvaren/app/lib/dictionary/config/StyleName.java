/*
 * Adds dictionary-specific style name constants to those inherited from CommonStyleName.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.config.CommonStyleName;

public class StyleName extends CommonStyleName
{
    /**
     * The values share the "ui." prefix, and all but UI_SEARCH_TITLE end in a hyphen.
     */
    public static final String UI_VIEWER_TITLE = "ui.viewer-title-";
    public static final String UI_SEARCH_TITLE = "ui.search-title";
    public static final String UI_ALPHABET_BUTTON = "ui.alphabet-button-";
    public static final String UI_LIST_ITEM_TITLE = "ui.list-item-title-";
    public static final String UI_LIST_ITEM_SUBTITLE = "ui.list-item-subtitle-";


}
