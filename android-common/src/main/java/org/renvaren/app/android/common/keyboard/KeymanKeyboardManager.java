/*
 * Connects the app's keyboard manager to the Keyman engine: keyboards and lexical models from the
 * app configuration are converted into KMManager entries, while selection, removal and lookup find
 * them by keyboard id and language id. initialize must run first, since it sets up KMManager for
 * in-app keyboards and registers this object for keyboard events. Lifecycle calls go straight to
 * KMManager. Static helpers wrap KMManager's per-orientation keyboard heights and turn the current
 * and default heights into the percentage text shown in settings.
 */
package org.renvaren.app.android.common.keyboard;

import android.content.Context;
import android.widget.EditText;

import com.keyman.engine.KMManager;
import com.keyman.engine.KMTextView;
import com.keyman.engine.KeyboardEventHandler;

import java.util.HashMap;
import java.util.List;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeymanKeyboardManager extends KeyboardManager implements KeyboardEventHandler.OnKeyboardEventListener {

    @Override
    public void initialize(Context context, AppDefinition appDef) {
        super.initialize(context, appDef);

        KMManager.setDebugMode(true);
        KMManager.initialize(context, KMManager.KeyboardType.KEYBOARD_TYPE_INAPP);
        KMManager.addKeyboardEventListener(this);
    }

    @Override
    public void addKeyboard(org.renvaren.app.lib.common.config.keyboard.Keyboard keyboard) {
        super.addKeyboard(keyboard);
        // Works on a copy of the keyboard's entries, so the defaults and font mapping below leave
        // the configured keyboard unchanged.
        HashMap<String, String> kbInfo = new HashMap<>(keyboard);

        // Keyboards without a package id are treated as cloud (downloaded) keyboards
        if (!kbInfo.containsKey("packageId")) {
            kbInfo.put("packageId", "cloud");
        }

        // Determine if a mapping to the font's filepath is needed
        String fontFilename = "DejaVuSans.ttf"; // default font, if not found
        String fontName = kbInfo.get("font");

        if (fontName != null && StringUtils.isNotBlank(fontName)) {
            if (fontName.toLowerCase().endsWith(".ttf")) {
                fontFilename = fontName;
            } else {
                // Font is specified for the FontFamily and not the filepath
                Font font = getAppDefinition().getAppConfig().getFonts().getFirstFontVariantForFamily(fontName);
                if (font != null) {
                    fontFilename = font.getFilename();
                }
            }
        }
        kbInfo.put("font", fontFilename);

        // Set the display name for the keyboard, according to the space bar setting
        switch (keyboard.getSpaceBarType()) {
            case CUSTOM_TEXT:
                kbInfo.put("displayName", keyboard.getDisplayName());
                break;
            case LANGUAGE_NAME:
                kbInfo.put("displayName", keyboard.getLanguageName());
                break;
            case BLANK:
                kbInfo.put("displayName", " ");
                break;
        }

        com.keyman.engine.data.Keyboard keyboardInfo = new com.keyman.engine.data.Keyboard(
                kbInfo.get("packageId"),
                kbInfo.get("kbId"),
                kbInfo.get("kbName"),
                kbInfo.get("langId"),
                kbInfo.get("langName"),
                kbInfo.get("version"),
                kbInfo.get("CustomHelpLink"),
                kbInfo.get("kmp"),
                true,
                kbInfo.get("font"),
                kbInfo.get("oskFont")
        );
        keyboardInfo.setDisplayName(kbInfo.get("displayName"));
        KMManager.addKeyboard(getContext(), keyboardInfo);

        // Choose the first keyboard added, by default
        List<com.keyman.engine.data.Keyboard> keyboards = KMManager.getKeyboardsList(getContext());
        // A list of exactly one means this keyboard is the first in the engine, so it becomes the
        // default.
        if (keyboards.size() == 1) {
            KMManager.setDefaultKeyboard(keyboards.get(0));
        }
    }

    /**
     * Creates a percentage string of portrait and landscape modes using current keyboard height
     * For example, 60% portrait, 55% landscape. This is displayed in the device settings.
     */
    public static String createKeyboardString(Context context, String portraitLabel, String landscapeLabel) {
        // Each orientation stays at 100% when its default height is 0, which also avoids dividing
        // by zero.
        Integer percentLandscape = 100, percentPortrait = 100;

        if (KMManager.KeyboardHeight_Context_Landscape_Default != 0) {
            double percentRatio = (KMManager.KeyboardHeight_Context_Landscape_Current * 1.0) / (KMManager.KeyboardHeight_Context_Landscape_Default * 1.0);
            // Rounds up: a current height of 300 against a default of 400 gives 75, and 301 gives
            // 76.
            percentLandscape = (int) Math.ceil(percentRatio * 100);
            // A current height of 0, meaning no height is set, is shown as 100%.
            if (percentLandscape == 0)
                percentLandscape = 100;
        }

        if (KMManager.KeyboardHeight_Context_Portrait_Default != 0) {
            double percentRatio = (KMManager.KeyboardHeight_Context_Portrait_Current * 1.0) / (KMManager.KeyboardHeight_Context_Portrait_Default * 1.0);
            percentPortrait = (int) Math.ceil(percentRatio * 100);
            if (percentPortrait == 0)
                percentPortrait = 100;
        }

        // Produces text such as "75% Portrait, 100% Landscape", with the labels supplied by the
        // caller.
        return percentPortrait.toString() + "% " + portraitLabel + ", " + percentLandscape.toString() + "% " + landscapeLabel;
    }

    @Override
    public void addLexicalModel(LexicalModel lexicalModel) {
        super.addLexicalModel(lexicalModel);
        HashMap<String, String> lmInfo = new HashMap<>(lexicalModel);

        // Lexical models without a package id are treated as cloud (downloaded) models
        if (!lmInfo.containsKey("packageId")) {
            // Missing package ids default to "cloud", the same way addKeyboard handles keyboards.
            lmInfo.put("packageId", "cloud");
        }

        KMManager.addLexicalModel(getContext(), lmInfo);
    }

    @Override
    public void removeKeyboard(org.renvaren.app.lib.common.config.keyboard.Keyboard keyboard) {
        int kbIndex = KMManager.getKeyboardIndex(getContext(),
                keyboard.getKeyboardId(), keyboard.getLanguageId());
        // A negative index means the engine does not hold this keyboard, so nothing is removed.
        if (kbIndex >= 0)
            KMManager.removeKeyboard(getContext(), kbIndex);
    }

    @Override
    public boolean isKeyboardAdded(org.renvaren.app.lib.common.config.keyboard.Keyboard keyboard) {
        int kbIndex = KMManager.getKeyboardIndex(getContext(),
                keyboard.getKeyboardId(), keyboard.getLanguageId());
        return kbIndex >= 0;
    }

    @Override
    public boolean hasReplacementEditTextComponent() {
        // True tells callers to build input fields with createEditTextComponent.
        return true;
    }

    /**
     * Creates an input component based on the KMTextView class.
     *
     * Since this class descends from EditText, it will suffice for most scenarios.
     */
    @Override
    public EditText createEditTextComponent(Context context) {
        return new KMTextView(context);
    }

    @Override
    public void onResume() {
        KMManager.onResume();
    }

    @Override
    public void onPause() {
        KMManager.onPause();
    }

    @Override
    public void onKeyboardLoaded(KMManager.KeyboardType keyboardType) {
    }

    @Override
    public void onKeyboardChanged(String packageId) {
        // Do nothing
    }

    @Override
    public void onKeyboardShown() {
        // Do nothing
    }

    @Override
    public void onKeyboardDismissed() {
        // Do nothing
    }

    @Override
    public void selectKeyboard(org.renvaren.app.lib.common.config.keyboard.Keyboard kb) {
        if (kb != null) {
            String keyboardId = kb.getKeyboardId();
            String langId = kb.getLanguageId();
            int kbIndex = KMManager.getKeyboardIndex(getContext(), keyboardId, langId);
            KMManager.setKeyboard(getContext(), kbIndex);
            // Registers a lexical model only when one exists for the keyboard's language.
            if (getLexicalModels().hasLanguage(langId)) {
                KMManager.registerAssociatedLexicalModel(langId);
            }
        }
    }

    public static void applyKeyboardHeight(Context context, int height) {
        // Stores the height under the device's current orientation; a height of 0 is the reset the
        // resize dialog uses.
        int keyboardOrientation = getOrientation(context);
        KMManager.applyKeyboardHeight(context, height, keyboardOrientation);
    }

    /**
     * Used on rotation, when the height belongs to the orientation that was just left.
     */
    public static void applyKeyboardHeight(Context context, int height, int orientation) {
        KMManager.applyKeyboardHeight(context, height, orientation);
    }

    /**
     * Returns the current height of the keyboard.
     */
    public static int getKeyboardHeight(Context context) {
        int keyboardOrientation = getOrientation(context);
        return KMManager.getKeyboardHeight(context, keyboardOrientation);
    }

    public static int getKeyboardHeight(Context context, int keyboardOrientation) {
        return KMManager.getKeyboardHeight(context, keyboardOrientation);
    }

    /**
     * Returns the default height of the keyboard.
     */
    @SuppressWarnings("SameReturnValue")
    public static int getDefaultKeyboardHeight(Context context) {
        return KMManager.getDefaultKeyboardHeight(context);
    }

    /**
     * Returns the current orientation of the device.
     */
    public static int getOrientation(Context context) {
        return KMManager.getOrientation(context);
    }

    public void applyInsetsToKeyboard(int leftWidthPx, int rightWidthPx, int bottomHeightPx) {
        // Passes the left, right and bottom inset sizes, in pixels, on to the engine's keyboard.
        KMManager.applyInsetsToKeyboard(leftWidthPx, rightWidthPx, bottomHeightPx);
    }
}
