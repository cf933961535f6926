/*
 * Holds the state shared by the dictionary's list adapters: the title and subtitle writing
 * systems, fonts, colours, the lookup prefix, the lexicon and a section table. Subclasses fill the
 * section table for fast scrolling. Subclasses build row text as HTML with appendHomonymIndex and
 * render it through fromHtml. Style names are derived from writing-system codes so per-script font
 * sizes can be looked up in the app config.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.renvaren.app.lib.common.config.ListSections;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public abstract class BaseListAdapter extends BaseAdapter {
    private final WritingSystem mWritingSystem;
    private final WritingSystem mSubtitleWritingSystem;
    private Typeface mTitleFont;
    private Typeface mSubtitleFont;
    private String mLookupText;
    private int mTitleTextColor;
    private int mSubTitleTextColor;
    /**
     * Filled by subclasses; maps list positions to section titles used by the fast-scroll index.
     */
    protected ListSections mSections;
    private Lexicon mLexicon;

    /**
     * Stored in each row view's tag so recycled rows skip the findViewById lookups.
     */
    protected class ViewHolder {
        public TextView title;
        public TextView subtitle;
    }

    public BaseListAdapter(Lexicon lexicon, WritingSystem writingSystem, WritingSystem subtitleWritingSystem, String lookupText) {
        mLookupText = lookupText;
        mWritingSystem = writingSystem;
        mSubtitleWritingSystem = subtitleWritingSystem;
        mLexicon = lexicon;

        mSections = new ListSections();
    }

    public Typeface getTitleFont() {
        return mTitleFont;
    }

    public void setTitleFont(Typeface font) {
        mTitleFont = font;
    }

    public Typeface getSubtitleFont() {
        return mSubtitleFont;
    }

    public void setSubtitleFont(Typeface font) {
        mSubtitleFont = font;
    }

    public WritingSystem getWritingSystem() {
        return mWritingSystem;
    }

    public WritingSystem getSubtitleWritingSystem() {
        return mSubtitleWritingSystem;
    }

    public String getLookupText() {
        return mLookupText;
    }

    public void setLookupText(String lookupText) {
        mLookupText = lookupText;
    }

    public int getTitleTextColor() { return mTitleTextColor; }

    public void setTitleTextColor(int color) { mTitleTextColor = color; }

    public int getSubTitleTextColor() { return mSubTitleTextColor; }

    public void setSubTitleTextColor(int color) { mSubTitleTextColor = color; }

    /**
     * Example: a writing system with code "en" gives "ui.list-item-title-en".
     */
    protected String getTitleStyleName() { return "ui.list-item-title-" + getWritingSystem().getCode(); }
    protected String getSubtitleStyleName() { return "ui.list-item-subtitle-" + getSubtitleWritingSystem().getCode(); }

    public Lexicon getLexicon() { return mLexicon; }

    public void setLexicon(Lexicon lexicon) { mLexicon = lexicon;  }

    /**
     * Needs a non-null lexicon.
     */
    protected Config getConfig() { return getLexicon().getConfig(); }

    /**
     * Returns the position recorded for that title in the section table.
     */
    public int getPositionForSectionTitle(String sectionTitle) { return mSections.getPositionForTitle(sectionTitle); }

    protected static Spanned fromHtml(String html) {
        // On API 24 and later, legacy mode keeps the same block handling as the single-argument
        // overload used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){ // code for android 7+
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

        }else{ // else code for android 6-
            return Html.fromHtml(html);
        }
    }

    /**
     * Appends the homonym number as small superscript or subscript HTML; any format other than
     * SUPERSCRIPT gives subscript. Example: index 2 with SUPERSCRIPT appends
     * "<sup><small>2</small></sup>". The result only displays correctly if passed through
     * fromHtml.
     */
    protected void appendHomonymIndex(StringBuilder sb, Entry entry) {
        int homonymIndex = entry.getHomonymIndex();
        SubscriptSuperscript homonymFormat = getConfig().getHomonymNumberFormat();
        switch (homonymFormat) {
            case SUPERSCRIPT:
                sb.append("<sup><small>").append(homonymIndex).append("</small></sup>");
                break;
            default:
                sb.append("<sub><small>").append(homonymIndex).append("</small></sub>");
                break;
        }
    }
}
