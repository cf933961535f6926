/*
 * Supplies the audio settings menu, a playback-speed entry and a sleep-timer entry each included
 * only when its feature is enabled, either as rows for this ArrayAdapter or as PopupMenuItems.
 * Both forms derive from getMenuItemIds, so a row position maps to an item id by indexing that
 * array again, and each title embeds the current speed or timer value.
 */
package org.renvaren.app.android.scripture.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AudioSettingsMenuAdapter extends ArrayAdapter<String> {

	/**
	 * Item ids shared by the list and popup forms; the same id selects both title and icon.
	 */
	public static final int MENU_ITEM_PLAYBACK_SPEED = 6000;
	public static final int MENU_ITEM_TIMER = 6001;

	private final Context mContext;
	private final AppLibrary mLibrary;

	/**
	 * Titles are computed once here; updateTimer rebuilds them when the timer values change.
	 */
	public AudioSettingsMenuAdapter(Context context, AppLibrary library, int sleepMinutes, String remainingText) {
		super(context, R.layout.sort_order_item, getMenuItems(library, sleepMinutes, remainingText));
		mContext = context;
		mLibrary = library;
	}

	public void updateTimer(int sleepMinutes, String remainingText) {
		clear();
		addAll(getMenuItems(mLibrary, sleepMinutes, remainingText));
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		View view = cv;
		if (view == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			view = inflater.inflate(R.layout.sort_order_item, parent, false);
		}

		TextView textView = view.findViewById(R.id.txvMenuItem);

		Typeface tf = getFontManager().getTypefaceUsingInterfaceFont(mLibrary, "ui.menu", mContext);
		getFontManager().setFontDetails(mLibrary, textView, "ui.menu", tf);

		String currentSortOrderText = getItem(pos);
		textView.setText(currentSortOrderText);
		textView.setCompoundDrawablePadding(getDrawablePadding());
		textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getIcon(pos), null, null, null);

		return view;
	}

	private Drawable getIcon(int pos) {
		Drawable drawable = null;
		// The position is mapped to an id by rebuilding the id list, which matches the titles only
		// while the feature flags and speed support are the same as when the rows were built.
		int menuItemId = getMenuItemId(mLibrary, pos);
		int imageId = getImageResId(menuItemId);

		if (imageId != 0) {
			drawable = ContextCompat.getDrawable(mContext, imageId);
		}

		return drawable;
	}

	private int getDrawablePadding() {
		// 8 dp in pixels: density 2.0 gives 16.
		float dpi = mContext.getResources().getDisplayMetrics().density;
		return Math.round(dpi * 8);
	}

	private static List<String> getMenuItems(AppLibrary library, int sleepMinutes, String remainingText) {
		int[] ids = getMenuItemIds(library);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			titles.add(getMenuItemTitle(library, ids[i], sleepMinutes, remainingText));
		}
		return titles;
	}

	public static int getMenuItemsCount(AppLibrary library) {
		return getMenuItemIds(library).length;
	}

	public static int getMenuItemId(AppLibrary library, int pos) {
		int[] ids = getMenuItemIds(library);
		return ids[pos];
	}

	public static PopupMenuItems getPopupMenuItems(AppLibrary library, int sleepMinutes, String remainingText) {
		int[] ids = getMenuItemIds(library);
		PopupMenuItems items = new PopupMenuItems();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			items.add(id, getImageResId(id), getMenuItemTitle(library, id, sleepMinutes, remainingText));
		}
		return items;
	}

	/**
	 * Counts first to size the array, then fills it in fixed order, speed before timer; with only
	 * the timer enabled, position 0 is the timer.
	 */
	private static int[] getMenuItemIds(AppLibrary library) {
		int idx = 0;
		int length = 0;
		if (hasPlaybackSpeed(library)) {
			length++;
		}
		if (hasSleepTimer(library)) {
			length++;
		}
		int[] ids = new int[length];
		if (hasPlaybackSpeed(library)) {
			ids[idx++] = MENU_ITEM_PLAYBACK_SPEED;
		}
		if (hasSleepTimer(library)) {
			ids[idx++] = MENU_ITEM_TIMER;
		}
		return ids;
	}

	public static boolean hasPlaybackSpeed(AppLibrary library) {
		// Speed needs both the feature flag and a player that can change speed.
		return library.getConfig().getFeatures().hasFeature("settings-audio-speed") &&
				AppMediaPlayer.canChangePlayerSpeed();
	}

	public static boolean hasSleepTimer(AppLibrary library) {
		return library.getConfig().getFeatures().hasFeature("audio-sleep-timer-button");
	}

	public static String getMenuItemTitle(AppLibrary library, int menuItemId, int sleepMinutes, String remainingText) {
		switch (menuItemId) {
			case MENU_ITEM_TIMER:
				String timerTitle = getString("Settings_Audio_Timer");
				// A non-empty remaining text replaces the duration name after the ": ".
				if (remainingText != null && !remainingText.isEmpty()) {
					return timerTitle + ": " + remainingText;
				}
				return timerTitle + ": " + getAudioTimerDisplayName(sleepMinutes);
			case MENU_ITEM_PLAYBACK_SPEED:
			// Unknown ids fall through to the speed title, as they also get the speed icon.
			default:
				float speed = library.getConfig().getFeatures().getFloatValue("audio-speed");
				return getString("Settings_Audio_Speed_Menu_Item") + " " +
						getAudioSpeedDisplayName(speed);
		}
	}

	private static int getImageResId(int menuItemId) {
		switch (menuItemId) {
			case MENU_ITEM_TIMER:
				return R.drawable.ic_timer_black_24;
			case MENU_ITEM_PLAYBACK_SPEED:
			default:
				return R.drawable.ic_speed_black_24;
		}
	}

	private static String getAudioSpeedDisplayName(float playbackSpeed) {
		// Formatted with Locale.US to one decimal so the comparison with "1.0" works in any
		// locale: 1.04 shows the normal-speed string, 1.5 shows "1.5x".
		String formatted = String.format(Locale.US, "%.1f", playbackSpeed);
		if (formatted.equals("1.0")) {
			return getString("Settings_Audio_Speed_Normal");
		}
		return formatted + "x";
	}

	public static String getAudioTimerDisplayName(int sleepMinutes) {
		// 0 is off and 1 has its own singular string; any other value, such as 15, goes into the
		// N-minutes format.
		if (sleepMinutes == 0) {
			return getString("Settings_Audio_Timer_Off");
		}
		if (sleepMinutes == 1) {
			return getString("Settings_Audio_Timer_1_Minute");
		}
		return getStringFormat("Settings_Audio_Timer_N_Minutes", sleepMinutes);
	}

	private FontManager getFontManager() {
		return FontManager.INSTANCE;
	}

	private static String getString(String key) {
		return StringManager.INSTANCE.getString(key);
	}

	private static String getStringFormat(String key, Object... args) {
		return StringManager.INSTANCE.getStringFormat(key, args);
	}
}
