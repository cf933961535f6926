/*
 * Fills a shared Changes collection either from XML, through a ChangesXmlHandler built on demand,
 * or from tab-delimited text lines. setChanges must be called first, because both paths write into
 * that collection.
 */
package org.renvaren.app.lib.common.parser;

import java.util.List;

import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class ChangesParser extends XmlParser {

    private Changes mChanges;

    @Override
    protected XmlHandler createHandler() {
        // The handler gets the same Changes reference, so entries it parses show up through
        // getChanges.
        ChangesXmlHandler handler = new ChangesXmlHandler();
        handler.setChanges(mChanges);
        return handler;
    }

    public void readFromTabDelimitedLines(List<String> lines) {
        Change change;

        for (String line : lines) {
            List<String> items = StringUtils.split(line, '\t');
            // Only lines with exactly three tab-separated fields are added, e.g. "a\tb\tc"; lines
            // with two or four fields are skipped without notice.
            if (items.size() == 3) {
                change = mChanges.add(items.get(0), items.get(1), items.get(2));
                // changes read from tab-delimited lines start disabled
                change.setEnabled(false);
            }
        }
    }

    public Changes getChanges() {
        return mChanges;
    }

    public void setChanges(Changes changes) {
        this.mChanges = changes;
    }
}
