package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SearchResult;

/**
 * An adapter used for a ListView that provides searching result information.
 */
@SuppressWarnings("WeakerAccess")
public class SearchResultsAdapter extends ArrayAdapter<SearchResult>
{
  private LayoutInflater mInflater;
  private AppLibrary mLibrary;
  private Typeface mTypeface1;
  private Typeface mTypeface2;

  /**
   * Represents an individual list item.
   */
  @SuppressWarnings("WeakerAccess")
  protected class ViewHolder
  {
    TextView txvReference;
    TextView txvContext;
  }

  /**
   * Instantiates a new search results viewer ArrayAdapter.
   *
   * @param context The activity context.
   * @param library The library.
   * @param results The list of search results.
   */
  public SearchResultsAdapter(Context context, AppLibrary library, List<SearchResult> results)
  {
    super(context, 0, results);
    mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mLibrary = library;
    // Both typefaces are loaded once here and reused for every row.
    mTypeface1 = getFontManager().loadFontTypeface(context, mLibrary, "ui.search.results-reference");
    mTypeface2 = getFontManager().loadFontTypeface(context, mLibrary, "ui.search.results-context");
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    View view = convertView;

    if (view == null)
    {
      view = mInflater.inflate(R.layout.search_results_item, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.txvReference = view.findViewById(R.id.item_reference);
      viewHolder.txvContext = view.findViewById(R.id.item_context);

      // store the holder with the view.
      view.setTag(viewHolder);
    } else
    {
      viewHolder = (ViewHolder) view.getTag();
    }

    // the search result is taken directly from the AppLibrary
    SearchResult sr = (mLibrary != null ? mLibrary.getSearchResults().get(position) : null);

    // assign values if the object is not null
    if (sr != null)
    {
      Reference ref = sr.getReference();
      // A result without a reference shows an empty title.
      String refTitle = ((ref != null) ? mLibrary.getReferenceDisplayString(mLibrary.getCurrentBookCollection(), ref) : "");
      getFontManager().setFontDetails(mLibrary, viewHolder.txvReference, "ui.search.results-reference", mTypeface1);
      viewHolder.txvReference.setText(refTitle);

      String contextStr = sr.getContext();
      // A blank context is cleared explicitly so a recycled row does not show the previous
      // result's text.
      if (StringUtils.isNotBlank(contextStr))
      {
        // Emphasized text is indicated in the context string by a bracketing ~.
        // The ~ is converted to a space and the text is shown without that styling.
        contextStr = contextStr.replace('~', ' ');
        getFontManager().setFontDetails(mLibrary, viewHolder.txvContext, "ui.search.results-context", mTypeface2);
        viewHolder.txvContext.setText(fromHtml(contextStr));
      }
      else
      {
        viewHolder.txvContext.setText("");
      }
    }

    return view;
  }

  private static Spanned fromHtml(String html)
  {
    // The flag form of fromHtml exists from API 24; older versions use the single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    return Html.fromHtml(html);
  }

  @NonNull
  private FontManager getFontManager()
  {
    return FontManager.INSTANCE;
  }
}
