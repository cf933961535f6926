/*
 * Collects SMIL timing items for one text file and renders them as the lines of a SMIL 3.0
 * media-overlay document. Items are appended with addItem and written in insertion order, one par
 * element each. They all sit inside a single seq that points at the text filename.
 */
package org.renvaren.app.lib.common.writer.epub;

import java.util.ArrayList;
import java.util.List;

public class EpubSmil {
    public EpubSmil() {
        mSmilItems = new ArrayList<EpubSmilItem>();
    }

    /**
     * Clip times are in milliseconds. The new item is appended first and then returned, so the
     * caller can still change it.
     */
    public EpubSmilItem addItem(String textSource, String audioSource, int clipBegin, int clipEnd) {
        EpubSmilItem item = new EpubSmilItem();
        item.setTextSource(textSource);
        item.setAudioSource(audioSource);
        item.setClipBegin(clipBegin);
        item.setClipEnd(clipEnd);
        mSmilItems.add(item);
        return item;
    }

    public List<EpubSmilItem> getSmilItems() {
        return mSmilItems;
    }

    private List<EpubSmilItem> mSmilItems;

    public String getTextFilename() {
        return mTextFilename;
    }

    public void setTextFilename(String textFilename) {
        mTextFilename = textFilename;
    }

    private String mTextFilename;

    public List<String> getSmilFileLines() {
        List<String> strs = new ArrayList<String>();
        strs.add("<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">");
        strs.add(" <body>");
        // Set the text filename first, because an unset value is concatenated as the text null.
        strs.add("  <seq epub:textref=\"" + getTextFilename() + "\" epub:type=\"bodymatter chapter\">");
        for (EpubSmilItem item : mSmilItems) {
            String clipBegin = this.formatAsSeconds(item.getClipBegin());
            String clipEnd = this.formatAsSeconds(item.getClipEnd());
            strs.add("    <par><text src=\"" + item.getTextSource() + "\"/><audio clipBegin=\"" + clipBegin + "\" clipEnd=\"" + clipEnd + "\" src=\"" + item.getAudioSource() + "\"/></par>");
        }
        strs.add("  </seq>");
        strs.add(" </body>");
        strs.add("</smil>");
        return strs;
    }

    /**
     * Whole seconds drop the fraction; any other value uses Double's default text. So 2000 gives
     * "2", 1500 gives "1.5" and 250 gives "0.25".
     */
    private String formatAsSeconds(int milliseconds) {
        double d = (milliseconds / 1000.0);
        if (d == (long)d) {
            return (String.format("%d", (long) d));
        }
        return (String.format("%s", d));
    }
}
