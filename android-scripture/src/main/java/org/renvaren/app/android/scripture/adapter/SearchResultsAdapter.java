/*
 * Shows search results as rows holding a formatted reference and a context snippet rendered as
 * HTML. The two typefaces are loaded once in the constructor and applied each time a row is bound.
 * Each row reads its result from the library's current search results at its position. The
 * reference is formatted against the result's own book collection when it names one that exists,
 * and otherwise against the current collection.
 */
package org.renvaren.app.android.scripture.adapter;

import android.annotation.SuppressLint;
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
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SearchResult;

public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

    private LayoutInflater mInflater;
    private AppLibrary mLibrary;
    /**
     * Typefaces for the reference line and the context line, loaded from their ui.search styles.
     */
    private Typeface mTypeface1;
    private Typeface mTypeface2;

    public SearchResultsAdapter(Context context, AppLibrary library, List<SearchResult> searchResults) {
        super(context, 0, searchResults);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLibrary = library;
        mTypeface1 = getFontManager().loadFontTypeface(context, mLibrary, "ui.search.results-reference");
        mTypeface2 = getFontManager().loadFontTypeface(context, mLibrary, "ui.search.results-context");
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        View view = convertView;

        // Views are looked up once per inflated row and cached in the tag holder for recycled
        // rows.
        if (view == null) {
            view = mInflater.inflate(R.layout.search_results_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txvReference = (TextView)view.findViewById(R.id.item_reference);
            viewHolder.txvContext = (TextView)view.findViewById(R.id.item_context);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Reads the result from the library's search results at the same position; with a null
        // library the row is left as it was.
        SearchResult sr = (mLibrary != null) ? mLibrary.getSearchResults().get(position) : null;

        if (sr != null) {
            Reference ref = sr.getReference();
            BookCollection bc = getBookCollectionForSearchResult(ref);
            // A result without a reference shows an empty reference line.
            String refTitle = (ref != null) ? mLibrary.getReferenceDisplayString(bc, ref) : "";

            getFontManager().setFontDetails(mLibrary, viewHolder.txvReference, "ui.search.results-reference", mTypeface1);
            viewHolder.txvReference.setText(refTitle);

            String contextStr = sr.getContext();
            // A blank or null context clears the text, so a recycled row does not keep an older
            // snippet.
            if (StringUtils.isNotBlank(contextStr)) {
                // Replace tildes with spaces to make readable.
                contextStr = contextStr.replace('~', ' ');
                getFontManager().setFontDetails(mLibrary, viewHolder.txvContext, "ui.search.results-context", mTypeface2);
                // The context is parsed as HTML so markup in the snippet renders as styled text.
                viewHolder.txvContext.setText(fromHtml(contextStr));
            } else {
                viewHolder.txvContext.setText("");
            }
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        // Android N added the overload that takes flags; legacy mode parses the same way as the
        // older one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    /**
     * Falls back to the current collection when the reference has no collection id or the id
     * matches no collection.
     */
    private BookCollection getBookCollectionForSearchResult(Reference ref) {
        BookCollection result = mLibrary.getCurrentBookCollection();
        if (ref != null && ref.hasBookCollectionId()) {
            BookCollection bc = mLibrary.getBookCollectionFromId(ref.getBookCollectionId());
            if (bc != null) {
                result = bc;
            }
        }
        return result;
    }

    protected class ViewHolder {
        TextView txvReference;
        TextView txvContext;
    }

}
