/*
 * Base class for the app's fragments, holding the helpers they share. It reaches app-wide objects
 * (definition, config, runtime values, preferences, page stack) through the hosting activity's
 * application, and sends messages and dialogs through CommonBaseActivity on the UI thread. It
 * builds the navigation toolbar either as a horizontal BottomNavigationView or, in landscape when
 * the layout has a side toolbar container, as a vertical strip of ImageButtons, and keeps the
 * selected item id and visibility in fields so the bar can be rebuilt on rotation. It also loads
 * audio sources into a player and defines two AsyncTask bases, one polling a DownloadManager
 * download and one searching storage for a media file. Subclasses supply getLayout() and
 * getBottomToolbarsView(), which the inset, toolbar and shadow code all rely on.
 */
package org.renvaren.app.android.common.fragment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.OnDialogClosedListener;
import org.renvaren.app.android.common.components.ProgressCallback;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioPrepareResult;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.android.common.utils.DownloadUtils;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.FontUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.config.Values;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.PageStack;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.VideoDownloadItem;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Listens for item selection on the Material navigation bar itself, and forwards each selection,
 * from either bar form, to mBottomNavigationListener.
 */
public abstract class CommonBaseFragment extends Fragment implements NavigationBarView.OnItemSelectedListener  {
	/**
	 * Set from the "fragment-id" argument by readFragmentId(); stays 0 when there are no
	 * arguments. Shown in log tags.
	 */
	protected int mFragmentId;

	/**
	 * Both managers are created lazily by their getters and then reused for the life of the
	 * fragment.
	 */
	private FileManager mFileManager = null;
	private DownloadManager mDownloadManager = null;

	/**
	 * Callback that receives the selected item from either navigation form; side-bar buttons pass
	 * a SideNavigationMenuItem in place of a framework menu item.
	 */
	public interface OnBottomNavigationMenuListener {
		boolean onBottomNavigationMenuItemSelected(@NonNull MenuItem item);		
	}

	protected static final String LOG_TAG_AUDIO = "AB-Audio";
	/**
	 * Key in the shared runtime Values store, so the flag is visible to any fragment that reads
	 * the same key.
	 */
	private static final String AUDIO_DOWNLOAD_NEEDED = "audio-download-needed";
	protected static final boolean DOWNLOAD_NO_PROGRESS = false;
	protected static final boolean DOWNLOAD_SHOW_PROGRESS = true;
	/**
	 * The current navigation view, either a NavigationBarView or a LinearLayout of side buttons;
	 * replaced on every orientation rebuild.
	 */
	protected View mBottomNavigationView;
	/**
	 * Intended visibility, kept apart from the view so it can be reapplied when the view is
	 * recreated.
	 */
	private boolean mBottomNavigationViewVisible = false;
	/**
	 * Menu id of the selected item (5000 plus its index in the config list), or 0 for none.
	 * Written by both kinds of selection and read when recolouring side buttons and rebuilding.
	 */
	private int mBottomNavigationSelectedItemId = 0;
	protected OnBottomNavigationMenuListener mBottomNavigationListener;
	protected View mBottomToolbarShadow;
	/**
	 * Bound to the main looper, so runnables posted through getHandler() run on the UI thread
	 * whatever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Default page mode; subclasses override it to report another value.
	 */
	public int getPageMode() {
		return 0;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// The framework call must run first; the rebuild below then picks side or bottom form from
		// the new configuration.
		super.onConfigurationChanged(newConfig);
		
		// Recreate bottom navigation toolbar for orientation change
		updateBottomNavigationToolbarForOrientation();
		
		// Padding depends on which navigation form is now present, so the layout is asked to apply
		// insets again.
		requestApplyInsetsToLayout();
	}

	/**
	 * Returns null while the fragment is detached. The cast assumes the application object is a
	 * CommonBaseApplication.
	 */
	protected CommonBaseApplication getAppApplication() {
		CommonBaseApplication result = null;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			result = (CommonBaseApplication)activity.getApplicationContext();
		}
		return result;
	}

	/**
	 * Each getter in this chain returns null as soon as a link is missing, so a detached fragment
	 * yields null instead of throwing.
	 */
	protected AppDefinition getAppDefinition() {
		AppDefinition result = null;
		CommonBaseApplication app = getAppApplication();
		if (app != null) {
			result = app.getAppDefinition();
		}
		return result;
	}

	protected AppConfig getAppConfig() {
		AppConfig result = null;
		AppDefinition app = getAppDefinition();
		if (app != null) {
			result = app.getAppConfig();
		}
		return result;
	}

	protected Features getFeatures() {
		Features result = null;
		AppConfig config = getAppConfig();
		if (config != null) {
			result = config.getFeatures();
		}
		return result;
	}
	/**
	 * False when detached; otherwise the config decides by feature name.
	 */
	protected boolean hasFeature(String featureName) {
		boolean result = false;
		AppDefinition app = getAppDefinition();
		if (app != null) {
			result = app.getAppConfig().hasFeature(featureName);
		}
		return result;
	}

	protected Handler getHandler() {
		return mHandler;
	}

	/**
	 * The page stack lives on the application, so it outlives this fragment.
	 */
	protected PageStack getPageStack() {
		CommonBaseApplication appl = getAppApplication();
		if (appl != null) {
			return appl.getPageStack();
		} else {
			return null;
		}
	  }

	protected AssetManager getAssets() {
		AssetManager result = null;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			result = activity.getAssets();
		}
		return result;
	}

	/**
	 * Returns null while detached, as for the other application-backed getters.
	 */
	protected SharedPreferences getPreferences() {
	    SharedPreferences result = null;
		CommonBaseApplication appl = getAppApplication();
		if (appl != null) {
			result = appl.getPreferences();
		}
		return result;
	}

	/**
	 * The runtime Values object is the shared store used below for the "audio-download-needed" and
	 * "file-to-find" keys.
	 */
	protected Values getRuntimeValues() {
		AppConfig config = getAppConfig();
		if (config != null) {
			return config.getRuntimeValues();
		} else {
			return null;
		}
	}

	/**
	 * Cached after the first successful lookup; if the first call happens while detached it
	 * returns null and a later call tries again.
	 */
	protected DownloadManager getDownloadManager() { // Used by the child BaseDownloadMonitorTask class.
		if (mDownloadManager == null) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				mDownloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
			}
		}
		return mDownloadManager;
	}

	/**
	 * Built once with whatever activity and definition exist on first call; later calls return
	 * that same instance.
	 */
	protected FileManager getFileManager() { // Used by the child BaseDownloadMonitorTask class.
		if (mFileManager == null) {
			mFileManager = new FileManager(getActivity(), getAppDefinition());
		}
		return mFileManager;
	}

	/**
	 * Unlike the nearby getters this one has no null check, so it needs an attached activity.
	 */
	protected MediaPlayerManager getMediaPlayerManager() {
		return getAppApplication().getMediaPlayerManager();
	}

	protected boolean hasContext() {
		return (getContext() != null);
	}

	/**
	 * Looks strings up by text id in the shared StringManager rather than by Android resource id.
	 */
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	protected String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}

	/**
	 * Combines two hidden-state flags into the window's soft input mode, so the keyboard is not
	 * shown when the window gains focus.
	 */
	protected void supressKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	protected int getScreenFullWidth() {
		return GraphicsUtils.getScreenFullWidth(getActivity());
	}

	protected int getScreenFullHeight() {
		return GraphicsUtils.getScreenFullHeight(getActivity());
	}

	/**
	 * Applies the left and right insets (system bars or display cutout) to the layout.
	 * The bottom padding is taken from getBottomInset(), which subclasses can override.
	 */
	protected void initLeftAndRightInsets(View layout) {
		// Runs each time insets are dispatched to the layout, for example after
		// requestApplyInsetsToLayout() or a rotation.
		ViewCompat.setOnApplyWindowInsetsListener(layout, new OnApplyWindowInsetsListener() {
			@NotNull
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NotNull View v, @NotNull WindowInsetsCompat insets) {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				
				// Check for display cutout (for edge-to-edge screens using side nav bar)
				DisplayCutoutCompat cutout = insets.getDisplayCutout();
				// A missing cutout counts as 0, so only the system bars then decide the side
				// padding.
				int safeLeft = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
				int safeRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;
				
				// Use the maximum of system bars and display cutout for horizontal padding
				int leftPadding = Math.max(systemBars.left, safeLeft);
				// The larger value wins on each side; for example system bar left 0 and cutout
				// safe left 80 gives a left padding of 80.
				int rightPadding = Math.max(systemBars.right, safeRight);
				
				// The default getBottomInset() returns the view's current bottom padding, so the
				// bottom is left unchanged unless a subclass overrides it.
				int bottomPadding = getBottomInset(v, insets);
				
				// Apply all insets to the view (left, right, and bottom)
				v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, bottomPadding);
				
				// The same side padding, plus the system bar bottom, is passed to the keyboard
				// manager so the on-screen keyboard lines up with the content.
				CommonBaseApplication appl = getAppApplication();
				appl.getKeyboardManager().applyInsetsToKeyboard(leftPadding, rightPadding, systemBars.bottom);
				return insets;
			}
		});
	}

	/**
	 * Hook for subclasses; the default keeps the existing bottom padding.
	 */
	protected int getBottomInset(View v, WindowInsetsCompat insets) {
		return v.getPaddingBottom();
	}

	/**
	 * Applies bottom inset to a ListView by setting its padding.
	 * This prevents the bottom navigation bar from overlapping content in edge-to-edge mode.
	 */
	protected void initInsetsForListView(final ListView listView) {
		// Important: clipToPadding must be false so content can scroll behind system bars
		listView.setClipToPadding(false);
		
		// Each dispatch replaces the bottom padding with the navigation bar height rather than
		// adding to it, so any bottom padding set in the layout is lost.
		ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> {
			// Get the system navigation bar insets (at the bottom)
			Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

			// Apply the bottom inset as bottom padding to the ListView
			v.setPadding(
					v.getPaddingLeft(),
					v.getPaddingTop(),
					v.getPaddingRight(),
					navBar.bottom
			);

			// Return the original insets
			return insets;
		});
		
		// Request insets to be applied immediately
		ViewCompat.requestApplyInsets(listView);
	}

	/**
	 * Same handling as initInsetsForListView(): clip off, bottom padding set to the navigation bar
	 * height, then an immediate inset request.
	 */
	protected void initInsetsForRecyclerView(final RecyclerView recyclerView) {
		// Important: clipToPadding must be false so content can scroll behind system bars
		recyclerView.setClipToPadding(false);
		
		ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
			// Get the system navigation bar insets (at the bottom)
			Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

			// Apply the bottom inset as bottom padding to the RecyclerView
			v.setPadding(
					v.getPaddingLeft(),
					v.getPaddingTop(),
					v.getPaddingRight(),
					navBar.bottom
			);

			// Return the original insets
			return insets;
		});
		
		// Request insets to be applied immediately
		ViewCompat.requestApplyInsets(recyclerView);
	}
	
	/**
	 * Compares full screen size, whereas isScreenLandscape() reads the configuration; the two can
	 * differ on a square screen.
	 */
	protected boolean isScreenPortrait() {
		return getScreenFullHeight() > getScreenFullWidth();
	}

	/**
	 * Falls back to 0 (fully transparent) when the style has no usable colour.
	 */
	protected int getStyleColor(String styleName, String property) {
	    return getStyleColor(styleName, property, 0);
	}

	protected int getStyleColor(String styleName, String property, int defaultColor) {
		// Needs an attached fragment, because getAppDefinition() returns null otherwise.
		String colorDef = getAppDefinition().getAppConfig().getStylePropertyColorValue(styleName, property);
		return GraphicsUtils.parseColor(colorDef, defaultColor);
	}

	protected Typeface getTypefaceFromFontName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		} else {
			// Builds the asset path from the name, for example "Charis" becomes
			// "fonts/Charis.ttf". A blank name returns null without touching assets.
			return FontUtils.loadTypefaceFromAssets(getActivity(), "fonts/" + name + ".ttf");
		}
	}
	
	protected Typeface getTypefaceUsingInterfaceFont(AppDefinition app, String styleName) {
		return getFontManager().getTypefaceUsingInterfaceFont(app, styleName, getContext());
	}

	public void setFontDetails(AppDefinition app, TextView view, String styleName, Context context) {
		getFontManager().setFontDetails(app, view, styleName, context);
	}

	public void setFontDetails(AppDefinition app, TextView view, String styleName, Typeface typeface) {
		getFontManager().setFontDetails(app, view, styleName, typeface);
	}
	
	protected FontManager getFontManager() {
		return FontManager.INSTANCE;
	}
	
	/**
	 * Gives the button the style's font, its text colour (gray if unset), and a rounded background
	 * in the style's background colour (white if unset).
	 */
	@SuppressLint("NewApi")
	protected void formatButton(AppDefinition app, TextView btn, String styleName, Typeface typeface) {
		getFontManager().setFontDetails(app, btn, styleName, typeface);
		String colorStr = app.getAppConfig().getStylePropertyColorValue(styleName, "color");
		btn.setTextColor(GraphicsUtils.parseColor(colorStr, Color.GRAY));
		
		colorStr = app.getAppConfig().getStylePropertyColorValue(styleName, "background-color");
		int backColor = GraphicsUtils.parseColor(colorStr, Color.WHITE);
		GradientDrawable gd = new GradientDrawable();
	    gd.setColor(backColor);
	    gd.setCornerRadius(5);
	    // The stroke uses the fill colour, so the 1 px border blends with the background and only
	    // the 5 px rounded corners show.
	    gd.setStroke(1, backColor);
	    btn.setBackground(gd);
	}
	
	protected int dpToPixels(int dp) {
		return GraphicsUtils.dpToPixels(getActivity(), dp);
	}

	protected int pixelsToDp(int px) {
		return GraphicsUtils.pixelsToDp(getActivity(), px);
	}

	protected WebViewer createWebViewer(int backgroundColor) {
		return getAppApplication().createWebViewer(getActivity(), backgroundColor);
	}

	/**
	 * Safe to call from a background thread, since the display step is posted to the UI thread.
	 */
	protected void showToast(final String message) {
		Activity activity = getActivity();
        if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// if the interface language does not use the system font then it is possible
					// the toast message will not display correctly, so alert the message instead.
					WritingSystem lang = getAppDefinition().getAppConfig().getCurrentInterfaceLanguage();
					// A toast draws in the system font, so a language that needs its own font gets
					// a dialog instead. A null language counts as using the system font.
					if (lang == null || lang.usesSystemFont()) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} else {
						alertMessage(message);
					}
				}
			});
        }
	}

	/**
	 * The dialog helpers below all post to the UI thread and do nothing when no activity is
	 * attached.
	 */
	protected void showMessageDialog(MessageDialogInfo info) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.showMessageDialog(info));
		}
	}

	/**
	 * Does not post to the UI thread; it reads the activity's state directly.
	 */
	protected boolean hasProgressDialog() {
		CommonBaseActivity activity = getCommonBaseActivity();
		return (activity != null) && activity.hasProgressDialog();
	}
	
	protected void removeProgressDialog() {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.removeProgressDialog());
		}
	}

	protected void showProgressDialog(MessageDialogInfo info) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.showProgressDialog(info));
		}
	}
	
	// This can be overridden in a fragment to do special processing of a color theme change.
	public void updateColorTheme() {
	}

	protected void updateProgressDialog(int value) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.updateProgressDialog(value));
		}
	}

	/**
	 * Attaches the snackbar to the activity's root content view, so it appears whichever fragment
	 * view is on screen.
	 */
	protected void showSnackbar(String msg, int duration) {
		Activity activity = getActivity();
		if (activity != null) {
			View layout = activity.findViewById(android.R.id.content);
			Snackbar snackbar = Snackbar.make(layout, msg, duration);
			snackbar.show();
		}
	}

	/**
	 * Returns null while detached; the cast assumes the host activity is a CommonBaseActivity.
	 */
	protected CommonBaseActivity getCommonBaseActivity() {
		return ((CommonBaseActivity)getActivity());
	}

	protected void alertMessage(final String message) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.alertMessage(message));
		}
	}

	protected void alertMessage(final String title, final String message) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.alertMessage(title, message));
		}
	}

	/**
	 * The callback and error flag are passed on to the activity's dialog unchanged.
	 */
	protected void alertMessage(final String title, final String message, final OnDialogClosedListener callback,
					  final boolean isError) {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> activity.alertMessage(title, message, callback, isError));
		}
	}

	protected boolean isActionBarVisible() {
		CommonBaseActivity activity = getCommonBaseActivity();
		if (activity != null) {
			return activity.isActionBarVisible();
		} else {
			return false;
		}
	}

	/**
	 * If the screen is set up to display the AppBar in a list with other fragments then the
	 * app bar will have a shadow which needs to be removed.
	 */
	protected void hideAppBarShadow() {
		// Unlike most helpers here, this one does not check for a detached activity before using
		// it.
		CommonBaseActivity commonActivity = getCommonBaseActivity();
        ActionBar actionBar = commonActivity.getSupportActionBar();
        if(actionBar != null) {
			actionBar.setElevation(0);
        }
	}

	/**
	 * SENSOR_LANDSCAPE still lets the sensor choose between the two landscape directions.
	 */
	protected void lockOrientationLandscape() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			Log.i("Orientation", "Screen orientation locked to Landscape");
		}
	}

	protected void lockOrientationPortrait() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			Log.i("Orientation", "Screen orientation locked to Portrait");
		}
	}

	protected void unlockOrientation() {
		Activity activity = getActivity();
		if (activity != null) {
			// UNSPECIFIED gives orientation back to the system and the user's rotation setting.
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			Log.i("Orientation", "Screen orientation unlocked");
		}
	}

	/**
	 * Escapes a string for a double-quoted script literal: backslashes first, so the later escapes
	 * are not doubled, then quotes; carriage returns are dropped and newlines become \n. For
	 * example a"b followed by a newline becomes a\"b\n. Null gives an empty string.
	 */
	protected static String encodeForJavaScript(String input) {
		if (input == null) {
			return "";
		}
		return input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
	}
	
	/**
	 * NONE from addAudioFileToMediaPlayer means the source was set (or nothing failed), and only
	 * then does preparation start. Any other result is returned unchanged for the caller to act
	 * on.
	 */
	protected AudioPrepareResult prepareAudioDataSource(AudioFileInfo audioFileInfo, AppMediaPlayer player) {
		AudioPrepareResult result = AudioPrepareResult.NONE;
		
		// Don't try to add a blank audio file to the media player.
		if (audioFileInfo != null) {
			// A null info skips this step, leaving the result NONE, so prepareAsync() then runs on
			// whatever source the player already has.
			result = addAudioFileToMediaPlayer(audioFileInfo, player);
		}
		
		if (result == AudioPrepareResult.NONE) {
		    // Prepare the player to start streaming or playing audio.
	        boolean success = player.prepareAsync();
	        if (!success) {
				// On failure the player's own prepare result replaces NONE, so callers can tell
				// that preparation failed.
				showToast("Failed to prepare audio file");
				result = player.getMediaPrepareResult();
	        }
		}
		return result;
	}
	
	/**
	 * Adds the audio file to the media player. This can then be used to start streaming/playing audio.
	 */
	protected AudioPrepareResult addAudioFileToMediaPlayer(AudioFileInfo audioFileInfo, AppMediaPlayer player) {
		AudioPrepareResult result = AudioPrepareResult.NONE;
		boolean isDataSourceSetOK = false;
		AudioSource audioSource = getAudioSource(audioFileInfo);
		String filename;
		// Uses the alternate filename when the info object provides one, for every source type
		// below.
		if (audioFileInfo.hasObfuscatedFilename()) {
			filename = audioFileInfo.getObfuscatedFilename();
		} else {
			filename = audioFileInfo.getFilename();
		}
		// Cleared on every call so the shared flag holds no value left from an earlier file.
		setAudioDownloadNeeded(false);
		// With no configured source the file is read from assets.
		AudioSourceType sourceType = audioSource != null ? audioSource.getType() : AudioSourceType.ASSETS;
		switch (sourceType) {
			case ASSETS:
				String assetsFilename = getAudioFilenameInAssets(filename);
				// The asset path is resolved under the "audio" folder by FileUtils.
				isDataSourceSetOK = player.addMediaFromAssets(getAssets(), assetsFilename);
				
				// Display toast if the local audio file in the assets is not found.
				if (!isDataSourceSetOK) {
					showToast("Failed to open audio file: " + player.getErrorMessage());
					result = player.getMediaPrepareResult();
				}
				break;
			case FOLDER:
			case DOWNLOAD:
			case FCBH:
				// If the audio file was previously found in external storage, add that device media file.
				if (audioFileInfo.isFound()) {
					String audioFilename = audioFileInfo.getExternalFilePath();
					if (StringUtils.isNotBlank(audioFilename)) {
						isDataSourceSetOK = player.addMediaFromFileOnDevice(getContext(), audioFilename);
						if (!isDataSourceSetOK) {
							showToast("Failed to prepare audio file");
							result = player.getMediaPrepareResult();
						}
					}
				} else { // audio file needs to be streamed or downloaded
					// Streaming only runs when the app definition has streaming selected for this
					// source; otherwise the caller is told to find or download the file.
					if (getAppDefinition().isAudioStreamingSelected(audioSource)) {
						Log.i(LOG_TAG_AUDIO, "Preparing audio file for streaming: " + StringUtils.filenameWithoutPath(filename));
						// A DOWNLOAD source with no stored URL gets one built from the source's
						// HTTP address and the filename, and it is saved on the info object for
						// later calls.
						if (!audioFileInfo.hasDownloadUrl() && (audioSource.getType() == AudioSourceType.DOWNLOAD)) {
							audioFileInfo.setDownloadUrl(getDownloadFilePath(audioSource, filename));
						}
						String streamUrl = audioFileInfo.getDownloadUrl();
						Log.d(LOG_TAG_AUDIO, "Stream URL: " + streamUrl);
						isDataSourceSetOK = player.addMediaFromUrl(streamUrl);
						if (!isDataSourceSetOK) {
							result = player.getMediaPrepareResult();
						}
					} else {
						// Data source stays unset here, so the volume step below is skipped.
						result = AudioPrepareResult.FILE_NOT_FOUND; // The file needs to be found and or downloaded.
					}
				}
				break;
			default:
				break;
		}

		// Set the volume level if it has been changed.
		if (isDataSourceSetOK) {
			player.setVolume(audioFileInfo.getVolume());
		}
		return result;
	}

	private String getAudioFilenameInAssets(String filename) {
		return FileUtils.getAssetsFilename(getContext(), filename, "audio");
	}

	/**
	 * Both overloads need an attached fragment, since they go through getAppDefinition() with no
	 * null check.
	 */
	protected AudioSource getAudioSource(AudioFileInfo audioFileInfo) {
		return getAppDefinition().getAudioSource(audioFileInfo);
	}

	// Gets the audio source with the specified source ID.
	protected AudioSource getAudioSource(String sourceId) {
		return getAppDefinition().getAppConfig().getAudioSources().getFromId(sourceId);
	}

	/**
	 * Defaults to false when the key has never been written to the runtime values.
	 */
	protected boolean isAudioDownloadNeeded() {
		return getRuntimeValues().getBoolean(AUDIO_DOWNLOAD_NEEDED, false);
	}
	
	protected void setAudioDownloadNeeded(boolean value) {
		getRuntimeValues().putBoolean(AUDIO_DOWNLOAD_NEEDED, value);
	}

	/**
	 * Returns the full URL path for the audio file, made from the HTTP address of the audio source
	 * and the filename.
	 */
	protected String getDownloadFilePath(AudioSource audioSource, String filename) {
		// Adds a slash only when the address lacks one; for example address "files/" and filename
		// "Track 1.mp3" give "files/Track%201.mp3".
		String httpAddress = audioSource.getHttpAddress();
		String urlPath = httpAddress + (httpAddress.endsWith("/") ? "" : "/") + filename;
		// Replace all spaces " " with "%20" since spaces are not allowed in an HTTP address.
		urlPath = urlPath.replaceAll(" ", "%20");
		return urlPath;
	}

	/**
	 * URLDecoder also turns "+" into a space, so "a%20b+c" decodes to "a b c". UTF-8 is always
	 * supported by the platform, so the catch branch keeps the input only as a formal fallback.
	 */
	protected String decodeUtf8Url(String input) {
		String result;
		try {
			result = URLDecoder.decode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = input;
		}
		return result;
	}

	/**
	 * A new Random is made per call; nextInt(89999) gives 0 to 89998, so adding 10000 gives 10000
	 * to 99998.
	 */
	protected static int getRandomFragmentId() {
		// Generate a random number between 10000 and 99998:
		Random random = new Random();
		return random.nextInt(89999) + 10000;
	}

	protected int getFragmentId() {
		return mFragmentId;
	}

	/**
	 * Leaves mFragmentId unchanged when the fragment has no arguments, and sets it to 0 when the
	 * key is absent.
	 */
	protected void readFragmentId() {
		Bundle args = getArguments();
		if (args != null) {
			mFragmentId = args.getInt("fragment-id", 0);
		}
	}

	/**
	 * The tag joins the class name and fragment id, for example "AB-MyFragment-12345", so logs
	 * from several instances of one fragment class can be told apart.
	 */
	protected void log(String message) {
		Log.d("AB-" + getClass().getSimpleName() + "-" + getFragmentId(), message);
	}

	/**
	 * Subclasses return true when they show their own keyboard; showSystemKeyboard() then does
	 * nothing.
	 */
	protected boolean isUsingKeymanKeyboard() {
		return false;
	}

	protected void hideSystemKeyboard(EditText editText) {
		if (editText != null) {
			Activity activity = getActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Hiding needs only the view's window token, so it runs even when the custom
					// keyboard override is on.
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		}
	}

	protected void showSystemKeyboard(EditText editText) {
		if (editText != null && !isUsingKeymanKeyboard()) {
			Activity activity = getActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// SHOW_IMPLICIT asks for the keyboard as a non-explicit request, which the
					// system may decline.
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}
	}

	/**
	 * Passing an empty link means only a config item that also has no link can be picked by type.
	 */
	protected void addBottomNavigationToolbar(NavigationMenuItemType selectedItemType) {
		addBottomNavigationToolbar(selectedItemType, "");
	}

	/**
	 * Does nothing when the config has no navigation items, they are disabled, there is no
	 * container view, or the fragment is detached. Otherwise it builds, fills, wires and colours
	 * the bar in that order.
	 */
	protected void addBottomNavigationToolbar(NavigationMenuItemType selectedItemType, String link) {
		if (!getAppConfig().hasBottomNavigationItem()) {
			return;
		}
		
		if (!getAppConfig().getBottomNavigationItems().isEnabled()) {
			return;
		}

		LinearLayout toolbarContainer = getBottomNavigationToolbarContainerView();
		Activity activity = getActivity();

		if ((toolbarContainer != null) && (activity != null)) {
			View navigationView = createBottomNavigationView(activity);
			
			// The view is added to its container before it is filled; populate then clears and
			// adds menu items or buttons.
			toolbarContainer.addView(navigationView);
			// Passing 0 as the id to restore makes selection follow the item type and link.
			populateBottomNavigationView(navigationView, selectedItemType, link, 0);
			
			// Set the item selected listener
			setBottomNavigationItemSelectedListener(navigationView);
			
			mBottomNavigationView = navigationView;
			// Visibility is tracked in a field so a later orientation rebuild can restore it.
			mBottomNavigationViewVisible = true;
			
			updateBottomNavigationToolbarColors();
			requestApplyInsetsToLayout();
			
			// We only want to show the bottom toolbar shadow if the toolbar is at the bottom on portrait screens.
			if (isBottomNavigationSideBar()) {
				hideBottomToolbarShadowIfNoToolbarsVisible();
			} else {
				showBottomToolbarShadow();
			}
		}
	}

	/**
	 * Side form is a vertical LinearLayout, wrap width by full height, for ImageButtons; bottom
	 * form is a Material BottomNavigationView, full width by wrap height. Both animate layout
	 * changes.
	 */
	private View createBottomNavigationView(Activity activity) {
		View result;

		if (this.isBottomNavigationSideBar()) {
			LinearLayout navigationRailView = new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			navigationRailView.setLayoutParams(layoutParams);
			navigationRailView.setOrientation(LinearLayout.VERTICAL);
			navigationRailView.setLayoutTransition(new LayoutTransition());

			result = navigationRailView;
		} else {
			BottomNavigationView bottomNavigationView = new BottomNavigationView(activity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			bottomNavigationView.setLayoutParams(layoutParams);

			// Use the LABEL_VISIBILITY_LABELED mode to keep item icons in same horizontal position and
			// avoid "jumping" when an item is selected.
			bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

			// Use the same text appearance for inactive and active items.
			bottomNavigationView.setItemTextAppearanceInactive(R.style.BottomNavigationItemText);
			bottomNavigationView.setItemTextAppearanceActive(R.style.BottomNavigationItemText);
			bottomNavigationView.setItemTextAppearanceActiveBoldEnabled(false); // don't use boldText for the selected item

			bottomNavigationView.setLayoutTransition(new LayoutTransition());

			result = bottomNavigationView;
		}

		return result;
	}

	/**
	 * Only the Material bar has a menu listener; side buttons get click listeners in
	 * addSideNavigationButton().
	 */
	private void setBottomNavigationItemSelectedListener(View navigationView) {
		if (navigationView instanceof NavigationBarView) {
			((NavigationBarView)navigationView).setOnItemSelectedListener(this);
		}
	}

	/**
	 * Fills either form from the config list and picks the selected item. A nonzero
	 * selectedItemIdToRestore selects by menu id; 0 selects by type and link. When several items
	 * match, the last one wins.
	 */
	private void populateBottomNavigationView(View navigationView, NavigationMenuItemType selectedItemType,
			String link, int selectedItemIdToRestore) {
		// Ids start at 5000 so they stay clear of 0, which the class uses to mean no selection.
		int itemId = 5000;
		int bottomNavigationItemIndex = 0;
		int maxItemCount = 5;
		int selectedItemId = 0;

		// Clear existing items
		if (navigationView instanceof NavigationBarView) {
			((NavigationBarView)navigationView).getMenu().clear();
		} else if (navigationView instanceof LinearLayout) {
			((LinearLayout)navigationView).removeAllViews();
		}

		// Loop through the bottom navigation items defined in the app config.
		for (NavigationMenuItem item : getAppConfig().getBottomNavigationItems()) {
			// Only the first five config entries are considered; later ones are skipped, but the
			// loop still walks them.
			if (bottomNavigationItemIndex < maxItemCount) {
				if (isBottomButtonShown(item.getType())) {
					WritingSystem lang = getAppConfig().getCurrentInterfaceLanguage();
					String caption = item.getTitle(lang != null ? lang.getCode() : "");
					// The id comes from the position in the config list, not the count shown, so a
					// hidden item leaves a gap: showing entries 0 and 2 gives ids 5000 and 5002.
					itemId = 5000 + bottomNavigationItemIndex;

					Drawable icon = null;
					if (item.hasImage()) {
						// Icons target 24 dp; when no image matches that size the largest
						// available image is used instead.
						int iconDimension = dpToPixels(24); // Use 24x24 dp icon size
						Image image = item.getImages().getMatchingImage(iconDimension, iconDimension);
						if (image == null) {
							image = item.getImages().getBiggest();
						}
						Bitmap iconBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), image.getFilename());
						icon = new BitmapDrawable(getResources(), iconBitmap);
					}

					if (navigationView instanceof NavigationBarView) {
						MenuItem menuItem = ((NavigationBarView)navigationView).getMenu()
								.add(Menu.NONE, itemId, Menu.NONE, caption);
						menuItem.setIcon(icon);
					} else if (navigationView instanceof LinearLayout) {
						// Create side navigation button
						addSideNavigationButton((LinearLayout)navigationView, itemId, caption, icon);
					}

					// if this is the selected item
					if (selectedItemIdToRestore == itemId) {
						// Restoring by id: for example selectedItemIdToRestore 5002 selects the
						// config entry at index 2, if it is still shown.
						selectedItemId = itemId;

					} else if (selectedItemIdToRestore == 0) {
						if (item.getType() == selectedItemType) {
							// A match needs the same type and either the same first link text or
							// no link on both sides; an item with a link never matches a blank
							// link.
							if (item.getLink().hasText() && (link != null) && link.equals(item.getLink().getFirstText())) {
								selectedItemId = itemId;
							} else {
								// Can't compare links so select an item of the selected type
								// only if neither has a link.
								if (StringUtils.isBlank(link) && !item.getLink().hasText()) {
									selectedItemId = itemId;
								}
							}
						}
					}
				}
			}

			// Counts every config entry, shown or not, which keeps the ids fixed to list
			// positions.
			bottomNavigationItemIndex++;
		}

		// The selection is stored either way, so side-button colouring and later rebuilds see the
		// same id.
		if (selectedItemId > 0) {
			if (navigationView instanceof NavigationBarView) {
				((NavigationBarView)navigationView).setSelectedItemId(selectedItemId);
			}
			mBottomNavigationSelectedItemId = selectedItemId;
		} else {
			if (navigationView instanceof NavigationBarView) {
				// With no match, every Material item is unchecked, since the menu would otherwise
				// mark its first item as checked.
				deselectAllBottomNavigationButtons((NavigationBarView)navigationView);
			}
			mBottomNavigationSelectedItemId = 0;
		}
	}

	/**
	 * Makes a 56 dp square, transparent ImageButton with 12 dp padding on each side, leaving 32 dp
	 * for the icon, and the caption as content description.
	 */
	private void addSideNavigationButton(LinearLayout navigationView, int itemId, String caption, Drawable icon) {
		ImageButton button = new ImageButton(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				dpToPixels(56), // Side navigation button width
				dpToPixels(56)  // Square button
		);
		button.setLayoutParams(layoutParams);
		button.setImageDrawable(icon);
		button.setContentDescription(caption);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setPadding(dpToPixels(12), dpToPixels(12), dpToPixels(12), dpToPixels(12));
		button.setBackgroundColor(Color.TRANSPARENT);

		// Store the menu item (with its item ID) in the tag
		button.setTag(new SideNavigationMenuItem(itemId, caption, icon));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object tag = view.getTag();
				if (tag instanceof SideNavigationMenuItem) {
					SideNavigationMenuItem menuItem = (SideNavigationMenuItem) tag;
					// The selection is stored before recolouring, because the colour pass compares
					// each button's id with this field.
					mBottomNavigationSelectedItemId = menuItem.getItemId();
					updateBottomNavigationToolbarColors();

					if (mBottomNavigationListener != null) {
						// The side button's return value is ignored, unlike the Material path.
						mBottomNavigationListener.onBottomNavigationMenuItemSelected(menuItem);
					}
				}
			}
		});

		navigationView.addView(button);
	}

	// This method needs to be called if the screen orientation changes between portrait and landscape.
	protected void updateBottomNavigationToolbarForOrientation() {
		Activity activity = getActivity();
		LinearLayout toolbarContainer = getBottomNavigationToolbarContainerView();
		if (mBottomNavigationView != null && activity != null && toolbarContainer != null) {
			// Remove existing view from its parent
			ViewParent parent = mBottomNavigationView.getParent();
			if (parent instanceof LinearLayout) {
				((LinearLayout) parent).removeView(mBottomNavigationView);
			}

			// Recreate the appropriate view for the new orientation
			View navigationView = createBottomNavigationView(activity);
			toolbarContainer.addView(navigationView);
			// A null type and empty link with the stored id mean only the restore-by-id branch can
			// select; a stored id of 0 leaves no item selected.
			populateBottomNavigationView(navigationView, null, "", mBottomNavigationSelectedItemId); // restores its selection state
			setBottomNavigationItemSelectedListener(navigationView);

			// Restore visibility state
			navigationView.setVisibility(mBottomNavigationViewVisible ? View.VISIBLE : View.GONE);
			mBottomNavigationView = navigationView;
			
			// Re-apply colors and insets
			updateBottomNavigationToolbarColors();
			requestApplyInsetsToLayout();
			
			// We only want to show the bottom toolbar shadow if the toolbar is at the bottom on portrait screens.
			// If it is currently visible then update its visibility for the new orientation.
			if (mBottomNavigationViewVisible) {
				if (isBottomNavigationSideBar()) {
					hideBottomToolbarShadowIfNoToolbarsVisible();
				} else {
					showBottomToolbarShadow();
				}
			}
		}
	}

	/**
	 * Does nothing unless a subclass overrides getLayout().
	 */
	protected void requestApplyInsetsToLayout() {
		LinearLayout layout = getLayout();
		if (layout != null) {
			ViewCompat.requestApplyInsets(layout);
		}
	}

	/**
	 * Needs an attached CommonBaseActivity; there is no null check.
	 */
	protected void requestApplyInsetsToToolbar() {
		getCommonBaseActivity().requestApplyInsetsToToolbar();
	}

	/**
	 * The group is made checkable without exclusivity so every item can be unchecked, then
	 * exclusivity is restored so later taps check exactly one item.
	 */
	private static void deselectAllBottomNavigationButtons(NavigationBarView bottomNavigationView) {
		bottomNavigationView.getMenu().setGroupCheckable(0, true, false);
		for (int i = 0; i<bottomNavigationView.getMenu().size(); i++) {
			bottomNavigationView.getMenu().getItem(i).setChecked(false);
		}
		bottomNavigationView.getMenu().setGroupCheckable(0, true, true);
	}

	/**
	 * Hook for subclasses to hide some item types; hidden entries still use up one of the five
	 * slots.
	 */
	protected boolean isBottomButtonShown(NavigationMenuItemType type) {
		return true; // by default show all buttons
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		boolean result = false;
		// Stored before the listener runs, so the listener and later rebuilds see the new
		// selection.
		mBottomNavigationSelectedItemId = item.getItemId();
		if (mBottomNavigationListener != null) {
			// Without a listener the result stays false, and a Material navigation bar then does
			// not show the tapped item as selected.
			result = mBottomNavigationListener.onBottomNavigationMenuItemSelected(item);
		}
		return result;
	}

	/**
	 * Colours the bar from the app styles: background (also passed to the system navigation bar),
	 * icon tint, text colour, then the shadow. Icon and text default to dark gray, and black when
	 * selected.
	 */
	protected void updateBottomNavigationToolbarColors() {
		View bottomNavigationView = mBottomNavigationView;
		if (bottomNavigationView != null) {
			// Background color
			int color = getStyleColor("ui.bottom-navigation.bar", "background-color");
			bottomNavigationView.setBackgroundColor(color);
			CommonBaseActivity activity = getCommonBaseActivity();
			if (activity != null) {
				activity.updateSystemNavigationBarColor(color);
			}

			// Order matters: a ColorStateList uses the first state set that matches, and the empty
			// set matches everything, so the selected state must come first.
			int[][] states = new int[][] {
					new int[] {android.R.attr.state_selected}, // Selected state
					new int[0] // Default state
			};

			// Icon color
			String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.bottom-navigation.item.icon", "color");
			int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.DKGRAY);
			String iconColorStrSel = getAppConfig().getStylePropertyColorValue("ui.bottom-navigation.item.icon.selected", "color");
			int iconColorSel = GraphicsUtils.parseColor(iconColorStrSel, Color.BLACK);
			int[] iconColors = new int[] {
					iconColorSel,
					iconColor
			};
			ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);

			if (bottomNavigationView instanceof NavigationBarView) {
				((NavigationBarView)bottomNavigationView).setItemIconTintList(iconColorsStateList);
			} else if (bottomNavigationView instanceof LinearLayout) {
				// Side buttons have no selected-state tint, so each one gets a fixed colour chosen
				// from the stored selected id.
				updateSideNavigationButtonColors((LinearLayout)bottomNavigationView, iconColor, iconColorSel);
			}

			// Text color
			String textColorStr = getAppConfig().getStylePropertyColorValue("ui.bottom-navigation.item.text", "color");
			int textColor = GraphicsUtils.parseColor(textColorStr, Color.DKGRAY);
			String textColorStrSel = getAppConfig().getStylePropertyColorValue("ui.bottom-navigation.item.text.selected", "color");
			int textColorSel = GraphicsUtils.parseColor(textColorStrSel, Color.BLACK);
			int[] textColors = new int[] {
					textColorSel,
					textColor
			};
			ColorStateList textColorsStateList = new ColorStateList(states, textColors);

			// Text colours apply only to the Material bar; side buttons show no text.
			if (bottomNavigationView instanceof NavigationBarView) {
				((NavigationBarView)bottomNavigationView).setItemTextColor(textColorsStateList);
			}

			updateToolbarShadowColors();
		}
	}

	/**
	 * Checks each button's tag id against mBottomNavigationSelectedItemId, applies the selected or
	 * normal icon colour, and sets the selected flag to match.
	 */
	private void updateSideNavigationButtonColors(LinearLayout navigationView, int iconColor, int iconColorSel) {
		for (int i = 0; i < navigationView.getChildCount(); i++) {
			View child = navigationView.getChildAt(i);
			if (child instanceof ImageButton) {
				ImageButton button = (ImageButton) child;
				boolean selected = false;
				Object tag = child.getTag();
				if (tag instanceof SideNavigationMenuItem) {
					selected = ((SideNavigationMenuItem)tag).getItemId() == mBottomNavigationSelectedItemId;
				}
				int color = selected ? iconColorSel : iconColor;
				button.setColorFilter(color);
				child.setSelected(selected);
			}
		}
	}

	/**
	 * Creates the shadow on first use, so it is only added to the layout when it needs to show.
	 */
	protected void showBottomToolbarShadow() {
		createBottomToolbarShadow();
		if (mBottomToolbarShadow != null) {
			mBottomToolbarShadow.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideBottomToolbarShadow() {
		if (mBottomToolbarShadow != null) {
			mBottomToolbarShadow.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the shadow only when no other child of the bottom toolbars view is visible.
	 */
	protected void hideBottomToolbarShadowIfNoToolbarsVisible() {
		if (mBottomToolbarShadow != null) {
			if (!isBottomToolbarVisible()) {
				mBottomToolbarShadow.setVisibility(View.GONE);
			}
		}
	}
	
	protected boolean hasBottomNavigationToolbar() {
		return mBottomNavigationView != null;
	}
	
	/**
	 * Needs getBottomToolbarsView() to be overridden, since the default returns null. The shadow
	 * is skipped because it is a child of the same container.
	 */
	protected boolean isBottomToolbarVisible() {
		boolean result = false;
		LinearLayout bottomToolbars = getBottomToolbarsView();
		for (int i = 0; i < bottomToolbars.getChildCount(); i++) {
			View toolbar = bottomToolbars.getChildAt(i);
			// if toolbar is not shadow view then check visibility of toolbar
			if (toolbar != mBottomToolbarShadow) {
				if (toolbar.getVisibility() == View.VISIBLE) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * The flag is cleared even if there is no bar yet, so a bar added or rebuilt later starts from
	 * the stored state.
	 */
	protected void hideBottomNavigationToolbar() {
		Activity activity = getActivity();
		mBottomNavigationViewVisible = false;
		if (hasBottomNavigationToolbar() && (activity != null)) {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The view is read when the runnable runs, after any rebuild has replaced
						// it.
						mBottomNavigationView.setVisibility(View.GONE);
						hideBottomToolbarShadowIfNoToolbarsVisible();
						requestApplyInsetsToLayout(); // Update padding when hiding toolbar
					}
				});
			} catch (Exception e) {
				// ignore errors
			} 
		}
	}

	/**
	 * Unlike hide, the flag changes only when a bar exists and an activity is attached.
	 */
	protected void showBottomNavigationToolbar() {
		Activity activity = getActivity();
		if (hasBottomNavigationToolbar() && (activity != null)) {
			try {
				mBottomNavigationViewVisible = true;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						mBottomNavigationView.setVisibility(View.VISIBLE);
						if (isBottomNavigationSideBar()) {
							hideBottomToolbarShadowIfNoToolbarsVisible();
						} else {
							showBottomToolbarShadow();
						}
						requestApplyInsetsToLayout(); // Update padding when showing toolbar
					}
				});
			} catch (Exception e) {
				// ignore errors
			} 
		}
	}
	
	/**
	 * Only the shadow is removed; the navigation view and its state are kept.
	 */
	protected void resetBottomToolbars() {
		// Only reset the shadow.
		removeBottomToolbarShadow();
	}
	
	/**
	 * Clearing the field lets createBottomToolbarShadow() add a new shadow next time.
	 */
	protected void removeBottomToolbarShadow() { 
		if (mBottomToolbarShadow != null) {
			getBottomToolbarsView().removeView(mBottomToolbarShadow);
			mBottomToolbarShadow = null;
		}
	}

	/**
	 * Adds a full-width, 4 dp high view at index 0, so it sits above every bottom toolbar in the
	 * container.
	 */
	protected void createBottomToolbarShadow() {
		if (mBottomToolbarShadow == null) {
			View shadowView = new View(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(4));
			layoutParams.setMargins(0, 0, 0, 0);
			shadowView.setLayoutParams(layoutParams);
			shadowView.setPadding(0,0,0,0);
			getBottomToolbarsView().addView(shadowView, 0); // add shadow at top of toolbars (first position)
			mBottomToolbarShadow = shadowView;
			updateToolbarShadowColors(mBottomToolbarShadow);
		}
	}
	
	protected void updateToolbarShadowColors() {
		updateToolbarShadowColors(mBottomToolbarShadow);
	}

	/**
	 * Fills the view with a gradient from the UI background colour to the theme's
	 * ToolbarShadowColor, both read from the current config.
	 */
	protected void updateToolbarShadowColors(View shadowView) {
        if (shadowView != null) {
			String colorTop = getAppConfig().getStylePropertyColorValue("ui.background", "background-color");
			String colorBottom = getAppConfig().getColorDefs().getColorStringFromName("ToolbarShadowColor", getAppConfig().getCurrentColorTheme());

			GradientDrawable backColor = GraphicsUtils.getGradientColor(colorTop, colorBottom);
	    	GraphicsUtils.setBackgroundDrawable(shadowView, backColor);
        }
	}

	protected LinearLayout getLayout() { // override so subclass returns layout for insets
		return null;
	}

	protected LinearLayout getBottomToolbarsView() { // override so subclass returns bottom toolbars view
		return null;
	}

	/**
	 * Side form needs both a landscape configuration and a layout that contains R.id.sideToolbars;
	 * otherwise the bottom container is used.
	 */
	protected boolean isBottomNavigationSideBar() {
		return isScreenLandscape() && (getSideToolbarsView() != null);
	}

	protected LinearLayout getBottomNavigationToolbarContainerView() {
		LinearLayout result;

		if (isBottomNavigationSideBar()) {
			result = getSideToolbarsView();
		} else {
			result = getBottomToolbarsView();
		}

		return result;
	}

	/**
	 * Looks the container up by id each call and returns null when the layout lacks it or
	 * getLayout() is not overridden.
	 */
	protected LinearLayout getSideToolbarsView() { // finds the side toolbars view in the layout
		LinearLayout result = null;

		LinearLayout layout = getLayout();
		if (layout != null) {
			result = layout.findViewById(R.id.sideToolbars);
		}

		return result;

	}

	protected boolean isScreenLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	protected boolean isBottomNavigationViewVisible() {
		return mBottomNavigationViewVisible;
	}

	/**
	 * Keeps the input unchanged only if UTF-8 is not supported, which the platform always
	 * supports.
	 */
	protected String decodeUrlPath(String encodedPath) {
		try {
			return URLDecoder.decode(encodedPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return encodedPath;
		}
	}

	/**
	 * Polls DownloadManager for the download with getCurrentDownloadId(), shows progress in a
	 * cancellable dialog, then checks the file at the destination. doInBackground() returns null
	 * on success, "CANCELLED" after a cancel, or a localized error message. Execute it with the
	 * download URL and the destination folder as the first two parameters.
	 */
	protected abstract class BaseDownloadMonitorTask extends AsyncTask<String, Integer, String> {

		private String mDestFilename;
		private PowerManager.WakeLock mWakeLock;
		private String mUrlPath;
		/**
		 * How long, in milliseconds, a download may stay pending before it counts as timed out.
		 */
		private long mTimeout = 10000L;
		private long mStartTime;
		private final DownloadItem mDownloadItem;
		/**
		 * Reset whenever the download is running again, so each pause logs its reason once.
		 */
		private boolean mLoggedPauseReason = false; // only log the first pause reason per download

		public BaseDownloadMonitorTask(DownloadItem downloadItem) {
			mDownloadItem = downloadItem;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the polling starts, so the dialog is visible from the
			// start.
			buildAndShowDownloadProgressDialog();
		}

		private void buildAndShowDownloadProgressDialog() {
			MessageDialogInfo info = new MessageDialogInfo(getProgressTitle(), getProgressMessage());
			info.setProgressBarType(ProgressBarType.DETERMINATE);
			info.setButtons(EnumSet.of(ButtonType.CANCEL));
			MessageDialogListener listener = new MessageDialogListener() {
				public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
					switch (buttonType) {
						case CANCEL:
							// cancel(true) ends the polling loop on its next check and leads
							// doInBackground() to its cancelled branch.
							cancel(true);
							break;
						default:
							break;
					}
				}
			};
			info.setListener(listener);

			showProgressDialog(info);
		}

		protected abstract String getProgressTitle();

		protected abstract String getProgressMessage();

		@Override
		protected String doInBackground(String... sUrl) {
			String error = null;

			boolean isFinished = false;
			boolean isTimeout = false;
			mStartTime = System.currentTimeMillis();
			// Checks status every 500 ms until it fails, succeeds, times out while pending, or the
			// task is cancelled.
			while (!isFinished && !isCancelled()) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(getCurrentDownloadId());
				Cursor c = getDownloadManager().query(query);
				// When no row is found for the id, this pass changes nothing and the loop polls
				// again.
				if (c.moveToFirst()) {
					int colIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(colIndex);
					switch (status) {
						case DownloadManager.STATUS_FAILED:
							// A failed download ends polling with no message of its own; the file
							// check below then decides the error.
							isFinished = true;
							break;
						case DownloadManager.STATUS_PENDING:
							long waitTime = (System.currentTimeMillis() - mStartTime);
							if (waitTime > mTimeout) {
								isFinished = true;
								isTimeout = true;
							}
							break;
						case DownloadManager.STATUS_RUNNING:
						case DownloadManager.STATUS_PAUSED:
							int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

							long size = c.getInt(sizeIndex);
							long downloaded = c.getInt(downloadedIndex);
							double progress = 0;

							// A size of -1 means the total is unknown and progress stays 0; for
							// example 500,000 of 2,000,000 bytes gives 25.
							if (size != -1) progress = downloaded * 100.0 / size;

							publishProgress((int) progress);
							if (status == DownloadManager.STATUS_PAUSED) {
								if (!mLoggedPauseReason) {
									logDownloadPausedReason(c);
								}
							} else {
								// reset the logged pause reason flag so we get a pause reason once per download
								mLoggedPauseReason = false;
							}
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
							isFinished = true;
							break;
					}
				}
				// Each query opens a new cursor, so it is closed on every pass.
				c.close();

				// No sleep after the final pass, so the result is reported without extra delay.
				if (!isFinished && !isCancelled()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ignore) {

					}
				}
			}

			mUrlPath = sUrl[0];

			if (isCancelled()) {
				// A cancelled download is removed from DownloadManager and from the application's
				// download list.
				getDownloadManager().remove(getCurrentDownloadId());
				CommonBaseApplication appl = getAppApplication();
				appl.removeDownload(mUrlPath);
				error = "CANCELLED";
			} else {
				if (isTimeout) {
					error = getString("Audio_Download_Timeout");
				} else {
					// The local filename is the URL's last segment with %20 changed back to
					// spaces, the reverse of getDownloadFilePath().
					String filename = StringUtils.removePathAndQueryFromUrl(mUrlPath);
					filename = filename.replaceAll("%20", " "); // replace %20 with spaces to get correct filename
					String destPath = sUrl[1];
					mDestFilename = FileUtils.fileSep(destPath, filename);
					if (FileUtils.fileExists(mDestFilename)) {
						long fileSizeBytes = FileUtils.getFileSizeInBytes(mDestFilename);
						// Files smaller than getMinFileSizeInBytes() (100 bytes by default) count
						// as failed, and they are deleted so a later check does not take them as
						// complete.
						if (fileSizeBytes < getMinFileSizeInBytes()) {
							error = getString("Audio_Check_Connection");
							// remove invalid downloaded files so we don't think they are correct when restarting
							FileUtils.deleteFile(mDestFilename);
						} else {
							moveDownloadedFileToMediaStoreIfRequired(mDestFilename);
							// Reports 100 and pauses 700 ms, giving the dialog time to show a full
							// bar before onPostExecute() may remove it.
							publishProgress(100);
							try {
						        Thread.sleep(700);
						    } catch (InterruptedException ignore) {
						    }
						}
					} else {
						error = getString("Audio_Check_Connection");
					}
				}
			}

			return error;
		}

		/**
		 * Reads the reason column from the current cursor row and logs it as text through
		 * DownloadUtils.
		 */
		private void logDownloadPausedReason(Cursor c) {
			int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			int reason = c.getInt(reasonIndex);
			// reason can be an error code or a pause code:
			// ERROR_CANNOT_RESUME, ERROR_DEVICE_NOT_FOUND, ERROR_FILE_ALREADY_EXISTS, ERROR_FILE_ERROR,
			// ERROR_HTTP_DATA_ERROR, ERROR_INSUFFICIENT_SPACE, ERROR_TOO_MANY_REDIRECTS, ERROR_UNHANDLED_HTTP_CODE,
			// ERROR_UNKNOWN, PAUSED_QUEUED_FOR_WIFI, PAUSED_UNKNOWN, PAUSED_WAITING_FOR_NETWORK, PAUSED_WAITING_TO_RETRY
			String reasonStr = DownloadUtils.getDownloadManagerFailureReason(reason);
			Log.i(LOG_TAG_AUDIO, "Download paused: " + reasonStr);
			mLoggedPauseReason = true;
		}

		private void moveDownloadedFileToMediaStoreIfRequired(String downloadedFilename) {
			// Only files whose configured storage location is MEDIA_STORE are moved, into a
			// subfolder named after the app.
			if (isCopyToMediaStore(downloadedFilename)) {
				FileManager fm = getFileManager();
				fm.moveFileToMediaStore(downloadedFilename, getMediaStoreSubFolder());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Runs on the UI thread; the first value is the percentage sent by publishProgress().
			updateProgressDialog(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Null is the success signal from doInBackground(); any string is an error or the
			// cancel marker.
			boolean success = result == null;

			CommonBaseApplication appl = getAppApplication();
			// The entry is removed here too, so it is gone for successful and failed downloads as
			// well as cancelled ones.
			appl.removeDownload(mUrlPath);
			if (mWakeLock != null) {
				mWakeLock.release();
			}

			if (hasProgressDialog() && isProgressDialogRemovedAfterDownload()) {
				removeProgressDialog();
			}

			if (success) {
				Log.i(LOG_TAG_AUDIO, "Download success: " + StringUtils.filenameWithoutPath(mDestFilename));
				onDownloadSuccess();
			} else {
				// A cancel is shown no message; other errors run the subclass hook first, then a
				// toast and an error log.
				if (!result.equals("CANCELLED")) {
					doBeforeShowingDownloadError();
					showToast(getString("Audio_Download_Error") + " " + result);
					Log.e(LOG_TAG_AUDIO, "Download failed: " + result);
				}
			}
		}

		/**
		 * Hook for subclasses to act before the download error toast is shown.
		 */
		protected void doBeforeShowingDownloadError() {
		}

		/**
		 * Subclasses return false to keep the dialog open after the download, for example to
		 * follow with more work.
		 */
		protected boolean isProgressDialogRemovedAfterDownload() {
			return true;
		}

		protected abstract void onDownloadSuccess();

		protected long getMinFileSizeInBytes() {
			return 100;
		}

		protected abstract long getCurrentDownloadId();

		protected String getDestFilename() {
			return mDestFilename;
		}

		protected DownloadItem getDownloadItem() {
			return mDownloadItem;
		}

		/**
		 * True when the item passed to the constructor is a video download.
		 */
		protected boolean isVideoDownload() {
			return mDownloadItem instanceof VideoDownloadItem;
		}

		protected boolean isCopyToMediaStore(String filename) {
			StorageLocation location = getAppConfig().getMediaStorageLocation(filename);
			return (location == StorageLocation.MEDIA_STORE);
		}

		protected String getMediaStoreSubFolder() {
			return getAppDefinition().getAppName();
		}
	}

	/**
	 * Searches device storage for an audio or video file and reports found, not found, needs
	 * download or needs streaming to the listener. Each new task records its file's index in the
	 * shared runtime values, so a result from an older search is dropped.
	 */
	protected abstract class SearchForFileTask extends AsyncTask<String, Integer, String> {
		private final FileToFind mFileToFind;
		private final SearchForFileListener mListener;
		private boolean mProcessedFileNotFound = false;
		private ProgressCallback mProgressCallback = null;
		private boolean mShowingProgress = false;
		
		public SearchForFileTask(FileToFind fileToFind, SearchForFileListener listener) {
			mFileToFind = fileToFind;
			mListener = listener;
			// Runs in the constructor, so the newest task becomes current as soon as it is
			// created, before it executes.
			updateCurrentFileToFind(fileToFind);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AudioSource audioSource = mFileToFind.getSource();
			boolean isStreamingEnabled = getAppDefinition().isStreamingSelected(audioSource, mFileToFind.getType());
			// The progress callback is given only when streaming is off; with streaming on the
			// search never calls publishProgress, so no dialog appears.
			if (!isStreamingEnabled) {
				mProgressCallback = new ProgressCallback() {
					@Override
					public void onStartProgress() {
						publishProgress(0);
					}
				};
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
	        // Recorded so onPostExecute() removes the dialog only if one was shown.
	        mShowingProgress = true;
	    	showSearchProgressDialog();
	    }

		private void showSearchProgressDialog() {
			MessageDialogInfo info = new MessageDialogInfo("", getMessage());
			info.setProgressBarType(ProgressBarType.INDETERMINATE);
			info.setButtons(EnumSet.of(ButtonType.CANCEL));
			MessageDialogListener listener = new MessageDialogListener() {
				public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
					// Any button cancels the search; onCancelled() then handles it as file not
					// found.
					cancel(true);
				}
			};
			info.setListener(listener);

			showProgressDialog(info);
		}
		private String getMessage() {
			String result;
			switch (mFileToFind.getType()) {
			case VIDEO:
				result = getString("Video_Looking_For_File");
				break;
			case AUDIO:
			default:
				result = getString("Audio_Looking_For_File");
				break;
			}
			return result;
		}
		
		@Override
		protected String doInBackground(String... sUrl) {
			String result = null;
			
			// Only an audio result is written back to its AudioFileInfo, marking it found for
			// addAudioFileToMediaPlayer(); a video result is just returned.
			switch (mFileToFind.getType()) {
			case AUDIO:
				AudioFileInfo audioFileInfo = mFileToFind.getAudioFileInfo();
				result = getAudioFilenameFromExternalStorage(mFileToFind, mProgressCallback);
				if (StringUtils.isNotBlank(result)) {
					audioFileInfo.setExternalFilePath(result);
					audioFileInfo.setFound(true);
				}
				break;
			case VIDEO:
				result = getVideoFilenameFromExternalStorage(mFileToFind, mProgressCallback);
				break;
			default:
				break;
			}
			
			return result;
		}
		
		protected String getAudioFilenameFromExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
			String result = null;
			MediaFileFinder finder = getMediaFileFinder();
			if (finder != null) {
				result = finder.findAudioFileInExternalStorage(fileToFind, callback);
			}
			return result;
		}
		
		protected String getVideoFilenameFromExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
			String result = null;
			MediaFileFinder finder = getMediaFileFinder();
			if (finder != null) {
				result = finder.findVideoFileInExternalStorage(fileToFind, callback);
			}
			return result;
		}

		protected abstract MediaFileFinder getMediaFileFinder();

		@Override
		protected void onPostExecute(String result) {
	        if (mShowingProgress) {
	        	removeProgressDialog();
	        }
			
	        // An index that differs from the stored current one means a newer search has started,
	        // so this result is dropped.
	        if (mFileToFind.getIndex() == getCurrentFileToFindIndex()) {
	        	if (StringUtils.isNotBlank(result)) {
		        	mListener.onFileFound(mFileToFind);
				} else {
					doOnFileNotFound();
				}
	        } else {
	        	// A more recent search has been started since this one, so ignore this result.
	        	Log.d(LOG_TAG_AUDIO, "Find file #" + mFileToFind.getIndex() + ": Result ignored since we have launched a more recent search");
	        }
		}
		
		@Override
		protected void onCancelled(String result) {
			doOnFileNotFound();
		}

		/**
		 * Download and FCBH sources turn a miss into a stream or download request, depending on
		 * whether streaming is selected; other sources report not found unless cancelled. The flag
		 * makes this run at most once per task.
		 */
		private void doOnFileNotFound() {
			if (!mProcessedFileNotFound) {
				AudioSourceType sourceType = mFileToFind.getSource().getType();
				if ((sourceType == AudioSourceType.DOWNLOAD) || (sourceType == AudioSourceType.FCBH)) {
					if (getAppDefinition().isStreamingSelected(mFileToFind.getSource(), mFileToFind.getType())) {
						mListener.onFileNeedsToBeStreamed(mFileToFind);
					} else {
		        		mListener.onFileNeedsToBeDownloaded(mFileToFind);
		        	}
	        	} else {
	        		if (!isCancelled()) {
	        			mListener.onFileNotFound(mFileToFind);
	        		}
	        	}
				mProcessedFileNotFound = true;
			}
		}
	}
	
	/**
	 * Returns -1 when no search has been recorded yet.
	 */
	private int getCurrentFileToFindIndex() {
		return getRuntimeValues().getInteger("file-to-find", -1);
	}

	protected void updateCurrentFileToFind(FileToFind fileToFind) {
		if (fileToFind != null) {
			// A null file leaves the stored index unchanged.
			getRuntimeValues().putInteger("file-to-find", fileToFind.getIndex());
		}
	}

	/**
	 * Minimal MenuItem for side-bar buttons so they can use the same listener as the Material bar.
	 * It carries only id, title and icon; setters are no-ops that return this, and other getters
	 * return fixed defaults.
	 */
	private static class SideNavigationMenuItem implements MenuItem {
		private final int mItemId;
		private final String mTitle;
		private final Drawable mIcon;

		SideNavigationMenuItem(int itemId, String title, Drawable icon) {
			mItemId = itemId;
			mTitle = title;
			mIcon = icon;
		}

		@Override
		public int getItemId() {
			return mItemId;
		}

		@Override
		public int getGroupId() {
			return 0;
		}

		@Override
		public int getOrder() {
			return 0;
		}

		@Override public MenuItem setTitle(CharSequence title) {
			return this;
		}
		@Override public MenuItem setTitle(int title) {
			return this;
		}

		@Override
		public CharSequence getTitle() {
			return mTitle;
		}

		@Override public MenuItem setTitleCondensed(CharSequence title) {
			return this;
		}

		@Override
		public CharSequence getTitleCondensed() {
			// The full title is also returned as the condensed title.
			return mTitle;
		}

		@Override public MenuItem setIcon(Drawable icon) {
			return this;
		}

		@Override public MenuItem setIcon(int iconRes) {
			return this;
		}

		@Override
		public Drawable getIcon() {
			return mIcon;
		}

		@Override public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}
		@Override public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}
		@Override public MenuItem setNumericShortcut(char numericChar, int numericModifiers) {
			return this;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public int getNumericModifiers() {
			return 0;
		}

		@Override public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}
		@Override public MenuItem setAlphabeticShortcut(char alphaChar, int alphaModifiers) {
			return this;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		@Override
		public int getAlphabeticModifiers() {
			return 0;
		}

		@Override public MenuItem setCheckable(boolean checkable) { return this; }
		@Override public boolean isCheckable() { return false; }
		@Override public MenuItem setChecked(boolean checked) { return this; }
		/**
		 * Always unchecked; side-button selection is shown by colour in
		 * updateSideNavigationButtonColors() instead.
		 */
		@Override public boolean isChecked() { return false; }

		@Override
		public MenuItem setVisible(boolean visible) {
			return this;
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			return this;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return this;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override public void setShowAsAction(int actionEnum) {}
		@Override public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}
		@Override public MenuItem setActionView(View view) {
			return this;
		}
		@Override public MenuItem setActionView(int resId) {
			return this;
		}
		@Override public View getActionView() {
			return null;
		}
		@Override public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}
		@Override public ActionProvider getActionProvider() {
			return null;
		}
		@Override public boolean expandActionView() {
			return false;
		}
		@Override public boolean collapseActionView() {
			return false;
		}
		@Override public boolean isActionViewExpanded() {
			return false;
		}
		@Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}
	}
}
