/*
 * Backs a song list with rows that show a song number, or a published character, next to a title,
 * and builds fast-scroll sections at every tenth song number. The constructor and setItems both
 * rebuild the section index from the current items, so the indexes always match the list being
 * shown. getView inflates a row once, styles its number and title views from merged config styles,
 * and caches those views in a ViewHolder for reuse. The number column width comes from
 * setSongNumberWidth and is applied only when a row is first inflated, so it has to be set before
 * rows are created.
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.library.SongOrder;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class SongListItemAdapter extends BaseAdapter implements SectionIndexer {
    private final Context mContext;
    private final AppLibrary mLibrary;
    private final Book mBook;
    private final BookCollection mBookCollection;
    private final LayoutInflater mInflater;
    private final SongOrder mSongOrder;
    /**
     * Item positions where a fast-scroll section starts; entry i here pairs with title i in
     * mSectionTitles.
     */
    private final ArrayList<Integer> mSections;
    private final ArrayList<String> mSectionTitles;
    private SongItems mItems;
    /**
     * Pixel width of the number column; it stays 0 until setSongNumberWidth is called.
     */
    private int mSongNumberWidth;

    public SongListItemAdapter(Context context, AppLibrary library, Book book,
                               SongItems items, SongOrder songOrder) {
        super();
        mContext = context;
        mLibrary = library;
        mBook = book;
        mBookCollection = library.getBookCollectionFromBook(book);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
        mSongOrder = songOrder;
        mSections = new ArrayList<>();
        mSectionTitles = new ArrayList<>();
        updateFastScrollingSections();
    }

    private void updateFastScrollingSections() {
        mSections.clear();
        mSectionTitles.clear();
        // Lists of four or fewer items get no sections, so getSections returns an empty array and
        // the position lookups fall back to 0.
        if (mItems.size() > 4) {
            switch (mSongOrder) {
                case BY_SONG_NUMBER:
                case BY_FAVORITES:
                    for (int j = 0; j < mItems.size(); j++) {
                        SongItem item = mItems.get(j);
                        int itemNumber = item.getNumber();
                        // Only items whose number is a multiple of ten start a section; for songs
                        // numbered 1 to 25 this gives sections at the items numbered 10 and 20,
                        // titled "10" and "20".
                        if ((itemNumber % 10) == 0) {
                            mSections.add(j);
                            mSectionTitles.add(Integer.toString(itemNumber));
                        }
                    }
                    break;
                // Title order adds no sections, so lists sorted by title have no fast-scroll
                // index.
                case BY_SONG_TITLE:
                default:
                    break;
            }
        }
    }

    /**
     * Sections are rebuilt before notifyDataSetChanged so the fast scroller reads indexes that
     * match the new items.
     */
    public void setItems(SongItems items) {
        mItems = items;
        updateFastScrollingSections();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        // A null list or a position outside 0 to count-1 returns null instead of throwing.
        if (mItems !=null && (position >= 0 && position < getCount())) {
            obj = mItems.get(position);
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change when setItems reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;

        // Layout params and fonts are set only on first inflation; recycled rows keep them, so a
        // later width change does not reach rows that already exist.
        if (view == null) {
            view = mInflater.inflate(R.layout.song_list_item, parent, false);
            viewHolder = new ViewHolder();

            Config config = getLibrary().getConfig();

            viewHolder.numberView = view.findViewById(R.id.item_number);
            // A fixed width with 16dp margins on each side keeps the numbers lined up in one
            // column.
            LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(mSongNumberWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = GraphicsUtils.dpToPixels(mContext, 16);
            layout1.setMargins(margin, 0, margin, 0);
            viewHolder.numberView.setLayoutParams(layout1);
            viewHolder.numberView.setMaxLines(1);
            Style songNumberStyle = config.getMergedStyle("ui.song.number", mBookCollection, mBook);
            getFontManager().setFontDetails(getLibrary(), viewHolder.numberView, songNumberStyle, parent.getContext());

            viewHolder.titleView = view.findViewById(R.id.item_title);
            Style songTitleStyle = config.getMergedStyle("ui.song.title", mBookCollection, mBook);
            getFontManager().setFontDetails(getLibrary(), viewHolder.titleView, songTitleStyle, parent.getContext());

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // A null item leaves the row's text unchanged.
        SongItem item = mItems.get(position);

        if (item != null) {
            String numberStr;
            // A published character, when present, is shown in place of the formatted song number.
            if (item.hasPublishedCharacter()) {
                numberStr = item.getPublishedCharacter();
            } else {
                numberStr = DisplayWriter.formatNumber(mBookCollection, mBook,
                        item.getNumber());
            }
            viewHolder.numberView.setText(numberStr);

            String title = DisplayWriter.formatSongTitle(item.getTitle());
            viewHolder.titleView.setText(title);
        }

        return view;
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    @Override
    public int getPositionForSection(int section) {
        // Sections past the end clamp to the last section's start, and with no sections every
        // section maps to position 0; with starts [9, 19], section 5 returns 19.
        int result = 0;
        if (!mSections.isEmpty()) {
            result = (section < mSections.size()) ? mSections.get(section) :
                    mSections.get(mSections.size() - 1);
        }
        return result;
    }

    @Override
    public int getSectionForPosition(int position) {
        int result = 0;
        if (!mSections.isEmpty()) {
            // Keeps the last section whose start is strictly before the position; with starts [9,
            // 19], position 19 gives section 0 and position 20 gives section 1.
            for (int i = 0; i < mSections.size(); i++) {
                int sectionPos = mSections.get(i);
                if (sectionPos < position) {
                    result = i;
                }
            }
        }
        return result;
    }

    public void setSongNumberWidth(int width) {
        mSongNumberWidth = width;
    }

    @Override
    public Object[] getSections() {
        // The titles are song numbers as strings, in the same order as mSections.
        return mSectionTitles.toArray();
    }

    protected static class ViewHolder {
        TextView numberView;
        TextView titleView;
    }

    public AppLibrary getLibrary() {
        return mLibrary;
    }
}
