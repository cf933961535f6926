/*
 * Shows the app's user settings as an HTML page in the inherited web viewer and applies the
 * changes the user makes there. displayContent asks the data manager's settings screen writer for
 * the HTML and loads it with JavaScript enabled. A tap on a link of the form "I-n" picks the n-th
 * entry of the app definition's preference settings. It then opens a list or time picker on the
 * activity, toggles a checkbox in place, or opens the keyboard resizer. When a picked value comes
 * back, updatePrefOnValueSelected saves it and either rebuilds the page or patches one summary
 * through JavaScript. A fragment result under "keyboard_height_request" feeds a new height into
 * the "resize-keyboard" setting.
 */
package org.renvaren.app.android.common.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.SettingsScreenWriter;

public abstract class CommonSettingsFragment extends CommonViewerFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is tied to this fragment as its lifecycle owner. A result bundle without a
		// "keyboard_height_changed" string is ignored, and nothing is saved or redrawn.
		getParentFragmentManager().setFragmentResultListener("keyboard_height_request", this, (requestKey, result) -> {
			String percentages = result.getString("keyboard_height_changed");
			if (percentages != null) {
				UserPreferenceSettings settings = getUserPreferenceSettings();
				// Update the pref setting
				for (UserPreferenceSetting setting : settings) {
					// Only the first setting with this key is changed. If none matches, nothing is
					// saved, but the page is still rebuilt below.
					if (setting.getKey().equals("resize-keyboard")) {
						// change the setting using the new value
						setting.setValue(percentages);
						// save the new setting
						getDataManager().saveUserPreferenceSetting(setting);
						break;
					}
				}
				displayContent();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public int getPageMode() {
		return 3;
	}
	
	public boolean isKeymanEmbedded() {
		return getAppConfig().hasKeyboard();
	}

	
	//region View creation methods
	/*--------------------------------------------------------------------------------------------
	View Creation Methods
	--------------------------------------------------------------------------------------------*/
	@Override
	protected void displayContent() {
		// The subclass hook runs before the HTML is written, so anything it changes shows up in
		// this render.
		doBeforeDisplayingContent();
		
		SettingsScreenWriter writer = getDataManager().getSettingsScreenWriter();
		
		// JavaScript is turned on before loading because later updates call page functions such as
		// changeCheckbox and changeSummary instead of reloading.
		getViewer().enableJavaScript();
		String html = writer.writeSettingsScreen();
		getViewer().loadHtml(html);
	}
	//endregion
	

	@Override
	public void updateColorTheme() {
		// Recolours the container and the viewer, then always rebuilds the page, where the parent
		// class refreshes only when a viewer exists.
		int backgroundColor = getBackgroundColor();
		if (getContainerLayout() != null) {
			getContainerLayout().setBackgroundColor(backgroundColor);
		}

		if (hasViewer()) {
			getViewer().setBackgroundColor(backgroundColor);
		}
		displayContent();
	}

	//region Override Methods
	/*--------------------------------------------------------------------------------------------
	Override Methods
	--------------------------------------------------------------------------------------------*/
	protected void doBeforeDisplayingContent() {
		// override if need to do anything else
	}
	//endregion
	
	
	//region Handle Touch Methods
	@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
	@Override
	protected void handleLinkPressed(String url) {
		// The path is stripped first. A remaining text such as "I-4" yields index 4 from what
		// follows the two-character prefix; links without the prefix are ignored.
		String linkText = StringUtils.removePathFromUrl(url);
		if (linkText.startsWith("I-")) {
			int index = StringUtils.getIntFromString(linkText.substring(2));
			UserPreferenceSetting prefSetting = getUserPreferenceSettings().get(index);
			// A null activity means the fragment is detached, and the tap then has no effect.
			CommonBaseActivity activity = (CommonBaseActivity)getActivity();
			if (activity != null) {
				switch (prefSetting.getType()) {
					case LIST:
						activity.showSettingsListSelector(prefSetting, activity);
						break;
					case CHECKBOX:
						// The checkbox value is flipped and written with commit, which writes
						// synchronously, before the data manager re-reads the user preferences.
						prefSetting.setValue(!prefSetting.getBooleanValue());
						SharedPreferences prefs = getAppApplication().getPreferences();
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean(prefSetting.getKey(), prefSetting.getBooleanValue());
						prefsEditor.commit();
						
						getDataManager().readUserPreferences();
						String checkedStr = Boolean.toString(prefSetting.getBooleanValue());
						// Only this checkbox is updated in the page. For example, turning setting
						// 2 on runs changeCheckbox(2, true).
						String jsCommand = "changeCheckbox(" + index + ", " + checkedStr + ")";
						getViewer().runJavaScript(jsCommand);
						break;
					case TIME:
						activity.showSettingsTimePicker(prefSetting, activity);
						break;
					case RESIZE_KEYBOARD:
						// For the KAB program, resizing is refused with an alert unless this app's
						// keyboard is the current input method. A missing keyboard manager counts
						// as not chosen.
						boolean isKAB = getAppConfig().getProgram() == AppBuilderProgram.KAB;
						KeyboardManager keyboardManager = getAppApplication().getKeyboardManager();
						if (isKAB && (keyboardManager == null || !keyboardManager.isThisKeyboardChosenAsCurrentInputMethod(getContext())) ) {
							activity.alertMessage(getString("Settings_Resize_Keyboard_Not_Selected"));
							break;
						}
						activity.showKeyboardResizerFragment(prefSetting, activity);
						break;
				}
			}
		}
	}

	@Override
	protected String getBodyStyleName() {
		return "body.settings";
	}

	/**
	 * Called with a value the user picked. The setting is saved first so that a full rebuild reads
	 * the new value.
	 */
	public void updatePrefOnValueSelected(UserPreferenceSetting prefSetting) {
		// Update the local pref setting
		getDataManager().saveUserPreferenceSetting(prefSetting);
		
		// Update the javascript
		String key = prefSetting.getKey();
		// For these four keys the whole page is rebuilt. Every other key only has its summary text
		// patched in place.
		if (key.equals("interface-language") || key.equals("app-layout-direction") || key.equals("resize-keyboard") || key.equals("color-theme")) {
			displayContent();
		} else {
			// The position comes from the same list that handleLinkPressed indexes when it reads
			// "I-n" links.
			int index = getUserPreferenceSettings().indexOf(prefSetting);
			String summary = "";
			switch (prefSetting.getType()) {
				case LIST:
					summary = getString(prefSetting.getEntry());
					break;
				case CHECKBOX:
					// A checkbox without a summary sends an empty string, which clears the shown
					// summary.
					if (prefSetting.hasSummary()) {
						summary = getString(prefSetting.getSummary());
					}
					break;
				case TIME:
					summary = prefSetting.getValue();
					break;
				case RESIZE_KEYBOARD:
					summary = prefSetting.getValue();
					break;
			}
			// Escape for use inside a single-quoted JavaScript string
			if (summary != null) {
				// Backslashes are doubled first so the ones added for quotes are not doubled
				// again. For example, it's becomes it\'s.
				summary = summary.replace("\\", "\\\\").replace("'", "\\'");
			}
			// For example, index 3 with the time 10:30 runs changeSummary(3, '10:30').
			String jsCommand = "changeSummary(" + index + ", '" + summary + "')";
			getViewer().runJavaScript(jsCommand);
		}
	}
	//endregion

	
	//region Private/Protected Methods
	/*--------------------------------------------------------------------------------------------
	Private/Protected Methods
	--------------------------------------------------------------------------------------------*/
	protected UserPreferenceSettings getUserPreferenceSettings() {
		// The single settings list that link handling, summary updates and the keyboard-height
		// listener all read and change.
		return getAppDefinition().getUserPreferenceSettings();
	}
	//endregion
}
