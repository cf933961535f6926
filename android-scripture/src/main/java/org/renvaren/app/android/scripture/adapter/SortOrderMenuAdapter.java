/*
 * Builds a localized sort-order menu for annotation lists, choosing the entries by page mode, and
 * draws each row in the interface menu font. A row's position maps back to an annotation sort
 * order through getAnnotationSortOrder, so the entry order in getMenuItems must match that
 * mapping.
 */
package org.renvaren.app.android.scripture.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.annotations.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class SortOrderMenuAdapter extends ArrayAdapter<String> {
    private String[] mItems;
    private Context mContext;
    private AppLibrary mLibrary;

    public SortOrderMenuAdapter(Context context, AppLibrary library, int pageMode) {
        // getMenuItems is static so it can run before super, and its array becomes the adapter's
        // items.
        super(context, R.layout.sort_order_item, getMenuItems(pageMode));
        mContext = context;
        mLibrary = library;
    }

    @Override
    @NonNull
    public View getView(int position,
                        View convertView, @NonNull ViewGroup parent) {
        View row = convertView;

        if (row == null)
        {
            // The context must be an Activity, because its layout inflater is used.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.sort_order_item, parent, false);
        }

        TextView tv = row.findViewById(R.id.txvMenuItem);

        // The typeface is resolved and applied on every bind, recycled rows included.
        Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(mLibrary, "ui.menu", mContext);
        getFontManager().setFontDetails(mLibrary, tv, "ui.menu", typeface);

        String label = getItem(position);

        tv.setText(label);

        return row;
    }

    private static String[] getMenuItems(int pageMode) {
        String[] sortOrders;
        switch (pageMode) {
            // Mode 61 offers reference, date and color; modes 60 and 62 leave out color; any other
            // mode gives an empty menu.
            case 61:
                sortOrders = new String[] {getString("Annotation_Sort_Order_Reference"),
                        getString("Annotation_Sort_Order_Date"),
                        getString("Annotation_Sort_Order_Color")};
                break;
            case 60:
            case 62:
                sortOrders = new String[] {getString("Annotation_Sort_Order_Reference"),
                        getString("Annotation_Sort_Order_Date")};
                break;
            default:
                sortOrders = new String[] {};
                break;
        }
        return sortOrders;
    }

    public AnnotationSortOrder getAnnotationSortOrder(int position) {
        AnnotationSortOrder order;
        switch (position) {
            // Position 0, and any position not listed, maps to reference order; position 2 only
            // exists in the mode 61 menu.
            case 1:
                order = AnnotationSortOrder.DATE_MODIFIED;
                break;
            case 2:
                order = AnnotationSortOrder.COLOR;
                break;
            default:
                order = AnnotationSortOrder.REFERENCE;
                break;
        }
        return order;
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    private static String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
