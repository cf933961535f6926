/*
 * An ordered list of paragraphs, with helpers that create a new para or table, append it and
 * return it.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;

public class UsxParas extends ArrayList<UsxPara> {


    public UsxPara add(String style) {
        UsxPara para = new UsxPara(style);
        add(para);
        return para;
    }

    public UsxPara addTable() {
        UsxTable table = new UsxTable();
        add(table);
        return table;
    }

    /**
     * Matches the style ignoring case and returns the first match's text. When no para matches,
     * the result is the empty string.
     */
    public String getFirstParaContent(String style) {
        String result = "";
        for (UsxPara para: this) {
            if (para.getStyle().equalsIgnoreCase(style)) {
                result = para.getText();
                break;
            }
        }
        return result;
    }
}
