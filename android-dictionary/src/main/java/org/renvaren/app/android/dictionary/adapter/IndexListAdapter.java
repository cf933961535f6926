/*
 * Adapts a list of index items to rows. Each row shows the item's name as the title and, as the
 * subtitle, the names of the entries the item links to. Those names come from its senses or,
 * failing that, its direct entries. Each item's links are parsed when its row is bound. The
 * fast-scroll section table is built once in the constructor by scanning the items against the
 * writing system's alphabet.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;

public class IndexListAdapter extends BaseListAdapter implements SectionIndexer {
    private final LayoutInflater mInflater;
    private final List<IndexItem> mItems;
    private final Index mIndex;

    public IndexListAdapter(Context context, Lexicon lexicon, Index index, List<IndexItem> items, String lookupText) {
        // Titles use the index's writing system; subtitles use the lexicon's main writing system.
        super(lexicon, index.getWritingSystem(), lexicon.getMainWritingSystem(), lookupText);

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        mIndex = index;
        mItems = items;

        updateFastScrollingSections();
    }

    /**
     * For each alphabet letter in order, finds the first item at or after the previous match whose
     * normalised name starts with the lookup text plus that letter. The scan only moves forward,
     * so a letter whose first match lies before the previous section is skipped. Example: lookup
     * "", alphabet a, b, c, names "apple", "avocado", "banana", "cherry", "date" give sections a
     * at 0, b at 2 and c at 3.
     */
    private void updateFastScrollingSections() {
        WritingSystem writingSystem = getWritingSystem();
        String lookupText = getLookupText();

        // check if alphabet contains a diacritic - if it does assume they are needed for the row scroll index
        boolean stripDiacritics = !writingSystem.checkAlphabetForDiacritics();
        // loop through strings calculating the positions of each starting letter

        mSections.clear();
        // Lists of four or fewer items get no sections at all.
        if (mItems.size() > 4) {
            int startAt = 0;
            for (String letter : writingSystem.getAlphabet()) {
                // first find position of letter
                for (int i = startAt; i < mItems.size(); i++) {
                    String key = mItems.get(i).getName();
                    // Ignore characters are removed and the key is lowercased before comparing,
                    // and the letter is lowercased too, so case never affects the match.
                    key = writingSystem.removeIgnoreChars(key).toLowerCase();
                    if (stripDiacritics) {
                        key = writingSystem.removeDiacritics(key);
                    }
                    if (key.startsWith(lookupText + letter.toLowerCase())) {
                        // The section title keeps the letter's original case.
                        mSections.add(i, lookupText + letter);
                        startAt = i + 1;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() { return mItems != null ? mItems.size() : 0; }

    @Override
    public Object getItem(int i) {
        // A null list or an out-of-range position gives null rather than throwing.
        if (mItems != null && (i >= 0 && i < getCount()))
            return mItems.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }



    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        BaseListAdapter.ViewHolder holder;
        View view = convertView;

        // A new row view gets a holder attached; a recycled view reuses the holder from its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item, parent, false);
            holder = new BaseListAdapter.ViewHolder();
            holder.title = (TextView)view.findViewById(R.id.item_title);
            holder.subtitle = (TextView)view.findViewById(R.id.item_subtitle);

            view.setTag(holder);
        }
        else {
            holder = (BaseListAdapter.ViewHolder)view.getTag();
        }

        // Fonts are applied only when set; otherwise the layout's typeface remains.
        if (getTitleFont() != null) {
            holder.title.setTypeface(getTitleFont());
        }
        if (getSubtitleFont() != null) {
            holder.subtitle.setTypeface(getSubtitleFont());
        }

        // Only the title's size is styled here; a "font-size" of zero or less is ignored,
        // otherwise it is applied in SP.
        Style style = getLexicon().getAppConfig().getStyles().getStyle(getTitleStyleName());
        if (style != null) {
            int fontSizeProperty = style.getPropertyIntegerValue("font-size");
            if (fontSizeProperty > 0) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeProperty);
            }
        }

        holder.title.setTextColor(getTitleTextColor());
        holder.subtitle.setTextColor(getSubTitleTextColor());

        if (mItems != null && holder.title != null) {
            IndexItem indexItem = mItems.get(i);
            if (indexItem != null) {
                String title = indexItem.getName();
                holder.title.setText(title);


                // Links are resolved before the senses and entries are read, and this runs on
                // every bind of the row.
                getLexicon().parseIndexItemLinks(mIndex, indexItem);

                boolean subtitleHasHtml = false;
                StringBuilder subtitle = new StringBuilder();
                // Senses take precedence; direct entries are used only when there are no senses.
                // Names are comma-joined, e.g. "run<sup><small>2</small></sup>, sprint".
                if (indexItem.hasSenses()) {
                    for (int j = 0; j < indexItem.getSenses().size(); j++) {
                        Entry entry = indexItem.getSenses().get(j).getEntry();
                        if (j > 0) {
                            subtitle.append(", ");
                        }
                        subtitle.append(entry.getName());
                        if (entry.hasHomonymIndex()) {
                            appendHomonymIndex(subtitle, entry);
                            subtitleHasHtml = true;
                        }
                    }
                }
                else if (indexItem.hasEntries()) {
                    for (int j = 0; j < indexItem.getEntries().size(); j++) {
                        Entry entry = indexItem.getEntries().get(j);
                        if (j > 0) {
                            subtitle.append(", ");
                        }
                        subtitle.append(entry.getName());
                        if (entry.hasHomonymIndex()) {
                            appendHomonymIndex(subtitle, entry);
                            subtitleHasHtml = true;
                        }
                    }
                }

                // HTML parsing is used only when a homonym marker was appended; otherwise the
                // names are set as plain text.
                if (subtitleHasHtml) {
                    holder.subtitle.setText(fromHtml(subtitle.toString()));
                }
                else {
                    holder.subtitle.setText(subtitle.toString());
                }
            }
        }

        return view;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the item position where the section at that index starts.
        return mSections.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSections.getSectionIndexForPosition(position);
    }

    @Override
    public Object[] getSections() {
        // The section titles shown as fast-scroll labels.
        return mSections.getTitlesArray();
    }
}
