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

import java.util.Locale;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * An adapter used for the audio settings menu.
 */
public class AudioSettingsMenuAdapter extends ArrayAdapter<String>
{

  private final Context mContext;
  private final AppLibrary mLibrary;

  /**
   * Instantiates a new AudioSettingsMenuAdapter.
   * @param context The context.
   * @param library The library.
   */
  public AudioSettingsMenuAdapter(Context context, AppLibrary library)
  {
    // The menu items are computed once here, so a later change to the audio speed is shown only by
    // a new adapter.
    super(context, R.layout.sort_order_item, getMenuItems(library));
    mContext = context;
    mLibrary = library;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;

    if (row == null)
    {
      // The cast requires the adapter to be created with an Activity context; an application
      // context would fail here.
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(R.layout.sort_order_item, parent, false);
    }

    TextView tv = row.findViewById(R.id.txvMenuItem);

    // The typeface is looked up on every bind, for recycled rows as well as new ones.
    Typeface typeface =
        getFontManager().getTypefaceUsingInterfaceFont(mLibrary, "ui.menu", mContext);
    getFontManager().setFontDetails(mLibrary, tv, "ui.menu", typeface);

    // set value in text view
    tv.setText(getItem(position));

    return row;
  }

  /**
   * Gets the menu items to be displayed.
   * @param library The library.
   * @return Array of string to display as menu item descriptions.
   */
  private static String[] getMenuItems(AppLibrary library)
  {
    // One item only: the speed label. getMenuItemsCount builds the same array, so the two stay in
    // step.
    float speed = library.getConfig().getFeatures().getFloatValue("audio-speed");
    return new String[] { getString("Settings_Audio_Speed") + ": "
        + getAudioSpeedDisplayName(speed) };
  }

  /**
   * Gets the number of menu items.
   * @param library The library.
   * @return The number of items as int.
   */
  public static int getMenuItemsCount(AppLibrary library)
  {
    String[] items = getMenuItems(library);
    return items.length;
  }

  /**
   * Gets the display name for an audio speed value
   * @param speed The speed.
   * @return The display string for the value.
   */
  private static String getAudioSpeedDisplayName(float speed)
  {
    // Locale.US keeps the decimal point a dot, so 1.0 formats as "1.0x" and the equality test
    // below can match; 1.25 shows as "1.3x" with one decimal.
    String displayName = String.format(Locale.US, "%.1f", speed) + "x";
    // Any speed that rounds to 1.0 (0.96 to 1.04) is shown with the localized "normal" label
    // instead of a number.
    if (displayName.equals("1.0x"))
    {
      displayName = getString("Settings_Audio_Speed_Normal");
    }

    return displayName;
  }

  @NonNull
  private FontManager getFontManager()
  {
    return FontManager.INSTANCE;
  }

  private static String getString(String id)
  {
    return StringManager.INSTANCE.getString(id);
  }
}
