/*
 * Holds a table row's style and its cells, in the order UsxHandler adds them.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;
import java.util.List;

public class UsxTableRow {

    private final String mStyle;
    List<UsxTableCell> mCells;

    public UsxTableRow(String style) {
        mStyle = style;
        mCells = new ArrayList<>();
    }

    /**
     * Creates a cell, appends it and returns it, so the handler can set the cell's text when the
     * cell element ends.
     */
    public UsxTableCell addCell(String style, String align) {
        UsxTableCell cell = new UsxTableCell(style, align);
        mCells.add(cell);
        return cell;
    }

    public List<UsxTableCell> getCells() {
        return mCells;
    }

    public String getStyle() {
        return mStyle;
    }
}
