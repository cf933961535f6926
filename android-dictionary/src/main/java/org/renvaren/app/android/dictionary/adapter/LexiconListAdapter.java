/*
 * Adapts a list of dictionary entries to rows. Each row's title is the entry name in the chosen
 * writing system plus any homonym number, and its subtitle is the entry's summary gloss. Font
 * sizes come from per-script styles, and alignment follows the writing system's direction. Before
 * reading an entry, each bind asks the application's data manager to load that entry's summary.
 * Fast-scroll sections are built in the constructor by the same forward scan over the alphabet as
 * in the index adapter.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import org.renvaren.app.android.dictionary.LexiconApplication;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconListAdapter extends BaseListAdapter implements SectionIndexer {

    private final LayoutInflater mInflater;
    private final List<Entry> mEntries;
    private final LexiconApplication mApplication;

    public LexiconListAdapter(Context context, Lexicon lexicon, WritingSystem writingSystem, WritingSystem subtitleWritingSystem, List<Entry> entries, String lookupText) {
        super(lexicon, writingSystem, subtitleWritingSystem, lookupText);

        // The application is kept so each bind can reach the data manager.
        mApplication = (LexiconApplication)context.getApplicationContext();
        mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        mEntries = entries;

        updateFastScrollingSections();
    }

    /**
     * Records the first position whose normalised name starts with the lookup text plus each
     * alphabet letter, scanning only forward from the last match. Example: lookup "b" and names
     * "bag", "bat", "bed", "bib", "box" give sections "ba" at 0, "be" at 2, "bi" at 3 and "bo" at
     * 4. Four or fewer entries give no sections.
     */
    private void updateFastScrollingSections() {
        WritingSystem writingSystem = getWritingSystem();
        String lookupText = getLookupText();

        // check if alphabet contains a diacritic - if it does assume they are needed for the row scroll index
        boolean stripDiacritics = !writingSystem.checkAlphabetForDiacritics();
        // loop through strings calculating the positions of each starting letter

        mSections.clear();
        if (mEntries.size() > 4) {
            int startAt = 0;
            for (String letter : writingSystem.getAlphabet()) {
                // first find position of letter
                for (int i = startAt; i < mEntries.size(); i++) {
                    String key = getEntry(i).getName();
                    key = writingSystem.removeIgnoreChars(key).toLowerCase();
                    if (stripDiacritics) {
                        key = writingSystem.removeDiacritics(key);
                    }
                    if (key.startsWith(lookupText + letter.toLowerCase())) {
                        mSections.add(i, lookupText + letter);
                        startAt = i + 1;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() { return mEntries != null ? mEntries.size() : 0; }

    @Override
    public Object getItem(int i) { return getEntry(i); }

    private Entry getEntry(int i) {
        // A null list or an out-of-range position gives null, which getView treats as an empty
        // row.
        if (mEntries == null || (i < 0 || i >= getCount())) return null;
        return mEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView)view.findViewById(R.id.item_title);
            holder.subtitle = (TextView)view.findViewById(R.id.item_subtitle);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        if (getTitleFont() != null) {
            holder.title.setTypeface(getTitleFont());
        }
        if (getSubtitleFont() != null) {
            holder.subtitle.setTypeface(getSubtitleFont());
        }

        // The title and subtitle sizes come from separate styles keyed by their own writing-system
        // codes; a size of zero or less leaves the layout size.
        Style style = getLexicon().getAppConfig().getStyles().getStyle(getTitleStyleName());
        if (style != null) {
            int fontSizeProperty = style.getPropertyIntegerValue("font-size");
            if (fontSizeProperty > 0) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeProperty);
            }
        }

        style = getLexicon().getAppConfig().getStyles().getStyle(getSubtitleStyleName());
        if (style != null) {
            int fontSizeProperty = style.getPropertyIntegerValue("font-size");
            if (fontSizeProperty > 0) {
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeProperty);
            }
        }

        // The title writing system's direction sets the alignment of both lines, even though the
        // subtitle may use another writing system.
        if (getWritingSystem().getTextDirection().isRTL()) {
            holder.title.setGravity(Gravity.RIGHT);
            holder.subtitle.setGravity(Gravity.RIGHT);
        }
        else {
            holder.title.setGravity(Gravity.LEFT);
            holder.subtitle.setGravity(Gravity.LEFT);
        }

        holder.title.setTextColor(getTitleTextColor());
        holder.subtitle.setTextColor(getSubTitleTextColor());

        Entry entry = getEntry(i);
        if (entry != null) {
            // The summary must be loaded before the name and gloss are read below; this runs on
            // every bind.
            getDataManager().loadEntrySummaryForListView(entry);

            String title = entry.getName(getWritingSystem());
            // Falls back to the entry's default name when it has none in the chosen writing
            // system.
            if (StringUtils.isBlank(title)) {
                title = entry.getName();
            }

            boolean titleHasHtml = false;
            // A homonym marker makes the title HTML, so it is parsed and set as spannable text.
            if (entry.hasHomonymIndex()) {
                StringBuilder sb = new StringBuilder(title);
                appendHomonymIndex(sb, entry);
                title = sb.toString();
                titleHasHtml = true;
            }
            if (titleHasHtml) {
                holder.title.setText(fromHtml(title), TextView.BufferType.SPANNABLE);
            }
            else {
                holder.title.setText(title);
            }

            // An app feature flag decides whether the part of speech is included in the summary
            // gloss.
            boolean hasPartOfSpeech = getLexicon().getAppConfig().hasFeature("summary-gloss-part-of-speech");
            String subTitle = entry.getSummaryGloss(getLexicon().getWritingSystems(), hasPartOfSpeech);
            // Braces in the gloss mark italics: "{n} dog" becomes "<i>n</i> dog" before HTML
            // parsing. The braces are escaped because replaceAll takes a regular expression.
            subTitle = subTitle.replaceAll("\\{", "<i>");
            subTitle = subTitle.replaceAll("\\}", "</i>");

            // The subtitle is always parsed as HTML, unlike the title.
            holder.subtitle.setText(fromHtml(subTitle), TextView.BufferType.SPANNABLE);
        }

        return view;
    }

    private LexiconDataManager getDataManager() { return mApplication.getLexiconDataManager(); }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSections.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSections.getSectionIndexForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mSections.getTitlesArray();
    }
}
