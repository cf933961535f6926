/*
 * Holds one paragraph's style and its text; the handler fills the text with inline tags included.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import org.renvaren.app.lib.common.utils.StringUtils;

public class UsxPara {

    private final String mStyle;
    private String mText;

    /**
     * Gives an empty style, so hasStyle is false. The text stays null until setText is called.
     */
    public UsxPara() {
        mStyle = "";
    }

    public UsxPara(String style) {
        mStyle = style;
    }

    public boolean hasStyle() {
        return StringUtils.isNotBlank(mStyle);
    }

    public String getStyle() {
        return mStyle;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
