package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;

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

/**
 * This custom ListView adapter is used to populate info for the song list items.
 */
public class SongListItemAdapter extends BaseAdapter implements SectionIndexer
{
  private final AppLibrary mLibrary;
  private final Context mContext;
  private final Book mBook;
  private final BookCollection mBookCollection;
  private final SongOrder mSongOrder;
  private SongItems mItems;
  private final LayoutInflater mInflater;
  private int mSongNumberWidth;
  private final ArrayList<Integer> mSections;
  private final ArrayList<String> mSectionTitles;

  /**
   * Represents a single list item view holder.
   */
  @SuppressWarnings("WeakerAccess")
  protected static class ViewHolder
  {
    TextView numberView;
    TextView titleView;
  }

  /**
   * Instantiates and populates variables for the song list item adapter.
   *
   * @param context The context.
   * @param library The app library.
   * @param book The book.
   * @param items The list of song items.
   * @param order The order of the items (by number, title, book order).
   */
  @SuppressWarnings("WeakerAccess")
  public SongListItemAdapter(Context context, AppLibrary library, Book book,
      SongItems items, SongOrder order)
  {
    mContext = context;
    mLibrary = library;
    mBook = book;
    mBookCollection = library.getBookCollectionFromBook(book);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mItems = items;
    mSongOrder = order;

    mSections = new ArrayList<>();
    mSectionTitles = new ArrayList<>();
    updateFastScrollingSections();
  }

  /**
   * Creates the array of sections (scroller labels used in the fast scrolling thumb).
   */
  private void updateFastScrollingSections()
  {
    mSections.clear();
    mSectionTitles.clear();

    // only use the sections if we have a lot of songs and we are ordering by number
    if (mItems.size() > 4)
    {
      switch (mSongOrder)
      {
        case BY_SONG_NUMBER:
        {
          // TODO: currently we will hard-code intervals of 10, might want to calculate this
          // based on the number of songs we have, so we can have something in the middle
          for (int j = 0; j < mItems.size(); j++)
          {
            // A section starts at every song whose number is a multiple of 10; songs 1 to 25 give
            // sections at the positions of 10 and 20, titled "10" and "20".
            int itemNumber = mItems.get(j).getNumber();
            if (itemNumber % 10 == 0)
            {
              mSections.add(j);
              mSectionTitles.add(Integer.toString(itemNumber));
            }
          }
          break;
        }
      }

    }
  }

  /**
   * Rebuilds the sections before notifying, so fast scroll matches the new items.
   */
  public void setItems(SongItems items)
  {
    mItems = items;
    updateFastScrollingSections();
    notifyDataSetChanged();
  }

  public int getCount()
  {
    return (mItems != null ? mItems.size() : 0);
  }

  public Object getItem(int position)
  {
    return ((mItems != null) && (position >= 0) && (position < getCount()) ? mItems.get(position) : null);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;

    View view = convertView;
    if (view == null)
    {
      view = mInflater.inflate(R.layout.song_list_item, parent, false);

      viewHolder = new ViewHolder();
      // Fonts, widths and border colour are set only on inflation; recycled rows keep them and
      // only their text is updated.
      Config config = getLibrary().getConfig();

      // number
      viewHolder.numberView = view.findViewById(R.id.item_number);
      // make view use set width (this will ensure all of the song titles are lined up)
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
          mSongNumberWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
      int margin = GraphicsUtils.dpToPixels(mContext, 16);
      layout.setMargins(margin, 0, margin, 0);
      viewHolder.numberView.setLayoutParams(layout);
      viewHolder.numberView.setMaxLines(1);
      Style songNumberStyle = config.getMergedStyle("ui.song.number", mBookCollection, mBook);
      getFontManager().setFontDetails(getLibrary(), viewHolder.numberView, songNumberStyle, parent.getContext());

      // song title
      viewHolder.titleView = view.findViewById(R.id.item_title);
      Style songTitleStyle = config.getMergedStyle("ui.song.title", mBookCollection, mBook);
      getFontManager().setFontDetails(getLibrary(), viewHolder.titleView, songTitleStyle, parent.getContext());

      // bottom line
      View bottomLine = view.findViewById(R.id.item_bottom_border);

      // get the border line color
      String color = config.getStylePropertyColorValue("ui.song.border", "background-color");
      int bkColor = GraphicsUtils.parseColor(color, Color.LTGRAY);
      bottomLine.setBackgroundColor(bkColor);

      view.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    SongItem item = mItems.get(position);
    if (item != null)
    {
      String numberStr;
      // A published character, when present, replaces the formatted song number.
      if (item.hasPublishedCharacter())
      {
        numberStr = item.getPublishedCharacter();
      }
      else
      {
        numberStr = DisplayWriter.formatNumber(mBookCollection, mBook, item.getNumber());
      }
      viewHolder.numberView.setText(numberStr);

      String title = DisplayWriter.formatSongTitle(item.getTitle());
      viewHolder.titleView.setText(title);
    }

    return view;
  }

  @NonNull
  private FontManager getFontManager()
  {
    return FontManager.INSTANCE;
  }

  /*
  Interface methods
   */

  public int getPositionForSection(int section)
  {
    int result = 0;
    if (!mSections.isEmpty())
    {
      // A section past the end maps to the last section's position.
      result = (section < mSections.size() ? mSections.get(section) : mSections.get(mSections.size() - 1));
    }
    return result;
  }

  public int getSectionForPosition(int position)
  {
    int result = 0;
    if (!mSections.isEmpty())
    {
      for (int i = 0; i < mSections.size(); i++)
      {
        int sectionPos = mSections.get(i);
        // The strict comparison means the row that starts a section still reports the previous
        // section; with sections at 9 and 19, position 19 gives section 0.
        if (sectionPos < position)
        {
          result = i;
        }
      }
    }
    return result;
  }

  public Object[] getSections()
  {
    // Titles and positions share the same index, since both lists are filled together.
    return mSectionTitles.toArray();
  }

  /*
  Helper methods
   */

  /**
   * Sets the song number width.
   * @param width The width to set.
   */
  @SuppressWarnings("WeakerAccess")
  public void setSongNumberWidth(int width)
  {
    mSongNumberWidth = width;
  }

  public AppLibrary getLibrary()
  {
    return mLibrary;
  }
}
