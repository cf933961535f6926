/*
 * A table stored as a paragraph so that it can sit among a chapter's or the intro's paras. Its
 * rows are kept in the order added.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;
import java.util.List;

public class UsxTable extends UsxPara {

    List<UsxTableRow> mRows;

    /**
     * Used by UsxParas.addTable, so tables built this way have an empty style.
     */
    public UsxTable() {
        initRows();
    }

    public UsxTable(String style) {
        super(style);
        initRows();
    }

    private void initRows() {
        mRows = new ArrayList<>();
    }

    public UsxTableRow addRow(String style) {
        UsxTableRow row = new UsxTableRow(style);
        mRows.add(row);
        return row;
    }

    public List<UsxTableRow> getRows() {
        return mRows;
    }
}
