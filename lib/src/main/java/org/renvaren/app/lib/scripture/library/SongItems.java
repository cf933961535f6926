/*
 * Keeps a list of songs that can be sorted by title and converted to and from tab-separated text
 * lines.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SongItems extends ArrayList<SongItem> {
    public void sort(SongItemCompare comp) {
        if (!this.isEmpty()) {
            SongItemCompare comparator = (comp != null ? comp : new SongItemCompare(null));
            java.util.Collections.sort(this, comparator);
        }
    }

    public void addFromStringList(List<String> lines) {
        // Groups are number, optional published character after "|", and title after a tab.
        // "12|a\tGrace" gives 12, "a" and "Grace". "7\tHymn" gives 7, no character and "Hymn".
        // Lines with no tab are skipped.
        Pattern pattern = Pattern.compile("(.*?)(?:\\|(.*))?\\t(.*)");
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                SongItem item = new SongItem();
                item.setNumber(StringUtils.getIntFromString(m.group(1)));
                if (StringUtils.isNotBlank(m.group(2)))
                    item.setPublishedCharacter(m.group(2));
                item.setTitle(m.group(3));
                this.add(item);
            }
        }
    }

    /**
     * Writes the same "number|char<tab>title" form that addFromStringList reads. The "|char" part
     * appears only when the item has a published character.
     */
    public List<String> toStringList() {
        List<String> strs = new ArrayList<String>();
        for (SongItem item : this) {
            String numStr = Integer.toString(item.getNumber());
            if (item.hasPublishedCharacter())
                numStr += "|" + item.getPublishedCharacter();
            strs.add(numStr + "\t" + item.getTitle());
        }
        return strs;
    }
}
