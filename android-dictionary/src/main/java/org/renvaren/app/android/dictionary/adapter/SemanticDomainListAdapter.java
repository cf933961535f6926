/*
 * Builds the rows for browsing a semantic domain tree. When a current domain is given, there is a
 * row leading back up from it and, if it has items, a row for its own items; these are followed by
 * one row per listed domain, or a single no-matches row when the caller asks and nothing was
 * added. getView renders each row through a view holder. Each row's title is built from its type,
 * its subtitle lists linked entry names, and its info button calls the listener. Total item counts
 * are computed on demand and cached per domain, so scrolling back over a row does not recompute
 * them.
 */
package org.renvaren.app.android.dictionary.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;

public class SemanticDomainListAdapter extends BaseListAdapter {

    public enum RowType {UP, CURRENT_ENTRIES, DOMAIN, NO_MATCHES}

    /**
     * Pairs a row type with its domain; the domain is null only for the NO_MATCHES row.
     */
    public static class Row {
        public final RowType type;
        public final SemanticDomain domain;

        Row(RowType type, SemanticDomain domain) {
            this.type = type;
            this.domain = domain;
        }
    }

    public interface OnInfoSelectedListener {
        void onInfoSelected(SemanticDomain domain);
    }

    private static final int MAX_SUBTITLE_ENTRIES = 8;
    private final List<Row> mRows;
    private final Index mIndex;
    private final LayoutInflater mInflater;
    private final String mLang;
    /**
     * Read from the "semantic-domain-show-counts" feature; when true, CURRENT_ENTRIES and DOMAIN
     * titles carry an item count.
     */
    private final boolean mShowCounts;
    private final OnInfoSelectedListener mInfoListener;
    private final Map<SemanticDomain, Integer> mTotalCounts;

    /**
     * Extends the base holder's title and subtitle views with the info button.
     */
    private class InfoViewHolder extends ViewHolder {
        ImageButton info;
    }

    public SemanticDomainListAdapter(Context context, Lexicon lexicon, WritingSystem titleWs, SemanticDomain current, List<SemanticDomain> domains, String lang, OnInfoSelectedListener infoListener) {
        super(lexicon, titleWs, lexicon.getMainWritingSystem(), "");
        mLang = lang;
        mInfoListener = infoListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIndex = lexicon.getSemanticDomainIndex();
        mShowCounts = lexicon.getConfig().getFeatures().hasFeature("semantic-domain-show-counts");

        mRows = new ArrayList<>();
        mTotalCounts = new HashMap<>();
        // With no current domain there is neither an UP nor a CURRENT_ENTRIES row, only the domain
        // rows.
        if (current != null) {
            mRows.add(new Row(RowType.UP, current));
            // The CURRENT_ENTRIES row is added only when the current domain has items of its own.
            if (current.hasItems()) {
                mRows.add(new Row(RowType.CURRENT_ENTRIES, current));
            }
        }
        for (SemanticDomain domain : domains) {
            mRows.add(new Row(RowType.DOMAIN, domain));
        }
    }

    /**
     * Adds a row only when nothing was added in the constructor, that is, when there is no current
     * domain and the domain list is empty.
     */
    public void addNoMatchesRowIfEmpty() {
        if (mRows.isEmpty()) {
            mRows.add(new Row(RowType.NO_MATCHES, null));
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getRow passes that null on.
        return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
    }

    public Row getRow(int position) {
        return (Row) getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoViewHolder holder;
        View view = convertView;
        // The row layout is inflated only for new views; recycled views reuse the holder stored in
        // their tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_info, parent, false);
            holder = new InfoViewHolder();
            holder.title = view.findViewById(R.id.item_title);
            holder.subtitle = view.findViewById(R.id.item_subtitle);
            holder.info = view.findViewById(R.id.item_info);
            view.setTag(holder);
        } else {
            holder = (InfoViewHolder) view.getTag();
        }

        if (getTitleFont() != null) {
            holder.title.setTypeface(getTitleFont());
        }
        if (getSubtitleFont() != null) {
            holder.subtitle.setTypeface(getSubtitleFont());
        }
        // The font size comes from the title style; a missing style or a size of 0 or less keeps
        // the layout's size.
        Style style = getLexicon().getAppConfig().getStyles().getStyle(getTitleStyleName());
        if (style != null) {
            int fontSize = style.getPropertyIntegerValue("font-size");
            if (fontSize > 0) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
        }
        holder.title.setTextColor(getTitleTextColor());
        holder.subtitle.setTextColor(getSubTitleTextColor());
        String subtitle = "";

        Row row = getRow(position);
        if (row != null) {
            holder.title.setText(getTitle(row));
            // Only non-UP rows whose domain maps to an index item (position 0 or more) get entry
            // names; NO_MATCHES has no domain, so its subtitle stays empty.
            if (row.domain != null && row.type != RowType.UP && row.domain.getIndexItemPosition() >= 0) {
                subtitle = getEntryNames(row.domain);
            }
        }
        holder.subtitle.setText(subtitle);
        // An empty subtitle is hidden so it takes no space in the row.
        holder.subtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        updateInfoButton(holder.info, row);

        return view;
    }

    private static String formatCount(int count) {
        // Uses the default locale's grouping; in an English locale, 1234 becomes "1,234".
        return NumberFormat.getIntegerInstance().format(count);
    }

    // Total item count of a domain, cached per domain.
    private int getTotalItemCount(SemanticDomain domain) {
        // The first request computes the domain's total and stores it; later requests read the
        // map.
        Integer count = mTotalCounts.get(domain);
        if (count == null) {
            count = domain.getTotalItemCount();
            mTotalCounts.put(domain, count);
        }
        return count;
    }

    private String getTitle(Row row) {
        String title;
        switch (row.type) {
            case UP:
                // Row leading back to the previous level, marked with "‹".
                title = "\u2039 " + row.domain.getDisplayName(mLang);
                break;
            case CURRENT_ENTRIES:
                // The current topic's own items, with an optional count.
                title = StringManager.INSTANCE.getString("Semantic_Domains_In_Topic");
                if (mShowCounts) {
                    // Counts only the current domain's own item indexes, while DOMAIN rows use
                    // getTotalItemCount.
                    title += " (" + formatCount(row.domain.getItemIndexes().size()) + ")";
                }
                break;
            case NO_MATCHES:
                title = StringManager.INSTANCE.getString("Search_No_Matches_Found");
                break;
            default:
                // Regular (DOMAIN) row: name + optional total item count, and a "›"
                // chevron when it has sub-domains.
                title = row.domain.getDisplayName(mLang);
                if (mShowCounts) {
                    title += " (" + formatCount(getTotalItemCount(row.domain)) + ")";
                }
                if (row.domain.hasChildren()) {
                    title += " \u203A";
                }
                break;
        }

        return title;
    }

    // Returns the comma-separated names of the first entries linked to the domain's index item,
    // ending with "…" when there are more. Entries come from the item's senses when it has any,
    // otherwise from its stored entries.
    private String getEntryNames(SemanticDomain domain) {
        // At most 8 names are shown.
        final int maxSubtitleEntries = 8;
        StringBuilder sb = new StringBuilder();
        IndexItem item = mIndex.get(domain.getIndexItemPosition());
        // The item's links are resolved before its senses or entries are read.
        getLexicon().parseIndexItemLinks(mIndex, item);

        // Up to 9 entries are collected, one more than shown, so the code can tell that more exist
        // without gathering them all.
        List<Entry> entries = new ArrayList<>(maxSubtitleEntries + 1);
        if (item.hasSenses()) {
            // Each sense's owning entry, de-duplicated while preserving order.
            Set<Entry> distinct = new LinkedHashSet<>();
            List<Sense> senses = item.getSenses();
            // Stops once 9 distinct entries are found; 20 senses belonging to 3 entries give 3
            // names and no ellipsis.
            for (int i = 0; i < senses.size() && distinct.size() < (maxSubtitleEntries + 1); i++) {
                distinct.add(senses.get(i).getEntry());
            }
            entries.addAll(distinct);
        } else if (item.hasEntries()) {
            List<Entry> stored = item.getEntries();
            // Takes at most the first 9 stored entries.
            entries.addAll(stored.subList(0, Math.min(stored.size(), maxSubtitleEntries + 1)));
        }
        for (int i = 0; i < entries.size() && i < maxSubtitleEntries; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(entries.get(i).getName());
        }
        // Only when 9 entries were collected; 12 linked entries show 8 names followed by "…".
        if (entries.size() > maxSubtitleEntries) {
            sb.append("\u2026");
        }

        return sb.toString();
    }

    private void updateInfoButton(ImageButton infoButton, Row row) {
        // The button is shown only for DOMAIN and UP rows whose domain has a description in mLang,
        // and only when a listener exists.
        boolean show = mInfoListener != null && row != null && row.domain != null
                && (row.type == RowType.DOMAIN || row.type == RowType.UP)
                && row.domain.hasDescription(mLang);
        if (show) {
            infoButton.setContentDescription(StringManager.INSTANCE.getString("Semantic_Domains_About"));
            infoButton.setImageTintList(ColorStateList.valueOf(getTitleTextColor()));
            infoButton.setOnClickListener(v -> mInfoListener.onInfoSelected(row.domain));
        } else {
            // The click handler is cleared so a recycled view does not keep the previous row's
            // action.
            infoButton.setOnClickListener(null);
        }
        infoButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
