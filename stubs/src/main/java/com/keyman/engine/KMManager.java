// Stand-in for com.keyman.engine.KMManager (Keyman Engine for Android, SIL; not served by Maven
// Central): the engine's list of installed keyboards and lexical models, the selected keyboard,
// and the keyboard heights per orientation. No keyboard is drawn.
package com.keyman.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import com.keyman.engine.data.Keyboard;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class KMManager {
    public enum KeyboardType {
        KEYBOARD_TYPE_UNDEFINED, KEYBOARD_TYPE_INAPP, KEYBOARD_TYPE_SYSTEM
    }

    /** Intent extras of the help file screen: the keyboard's name and its help link. */
    public static final String KMKey_KeyboardName = "keyboardName";
    public static final String KMKey_CustomHelpLink = "CustomHelpLink";

    /** Height of the keyboard in each orientation, in pixels: the default and the one in use. */
    public static int KeyboardHeight_Context_Portrait_Default = 0;
    public static int KeyboardHeight_Context_Portrait_Current = 0;
    public static int KeyboardHeight_Context_Landscape_Default = 0;
    public static int KeyboardHeight_Context_Landscape_Current = 0;

    private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 250;
    private static final List<Keyboard> sKeyboards = new ArrayList<>();
    private static final List<HashMap<String, String>> sLexicalModels = new ArrayList<>();
    private static final List<KeyboardEventHandler.OnKeyboardEventListener> sListeners = new ArrayList<>();
    private static Keyboard sDefaultKeyboard;
    private static Keyboard sCurrentKeyboard;
    private static HashMap<String, String> sAssociatedLexicalModel;
    private static boolean sDebugMode;
    private static boolean sPaused;
    private static int sInsetLeft, sInsetRight, sInsetBottom;
    private static EditorInfo sEditorInfo;

    private KMManager() {
    }

    public static void setDebugMode(boolean value) {
        sDebugMode = value;
    }

    public static void initialize(Context context, KeyboardType keyboardType) {
        // The keyboard type is ignored here, whereas the engine sets up the in-app or system
        // keyboard it names.
        int height = getDefaultKeyboardHeight(context);
        KeyboardHeight_Context_Portrait_Default = height;
        KeyboardHeight_Context_Landscape_Default = height;
        if (KeyboardHeight_Context_Portrait_Current == 0) {
            KeyboardHeight_Context_Portrait_Current = height;
        }
        if (KeyboardHeight_Context_Landscape_Current == 0) {
            KeyboardHeight_Context_Landscape_Current = height;
        }
    }

    public static void addKeyboardEventListener(KeyboardEventHandler.OnKeyboardEventListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeKeyboardEventListener(KeyboardEventHandler.OnKeyboardEventListener listener) {
        sListeners.remove(listener);
    }

    /** The system keyboard's input view: an empty view of the keyboard height (nothing is drawn). */
    public static View createInputView(InputMethodService service) {
        FrameLayout view = new FrameLayout(service);
        view.setMinimumHeight(getKeyboardHeight(service, getOrientation(service)));
        return view;
    }

    /** Remembers the editor the system keyboard now types into. */
    public static void onStartInput(EditorInfo attribute, boolean restarting) {
        sEditorInfo = attribute;
    }

    public static boolean updateSelectionRange(KeyboardType keyboardType) {
        return sEditorInfo != null;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

    public static void onDestroy() {
        sEditorInfo = null;
    }

    /** Adds the keyboard, or replaces the installed one with the same keyboard and language ids. */
    public static boolean addKeyboard(Context context, Keyboard keyboard) {
        if (keyboard == null || keyboard.getKeyboardID() == null || keyboard.getLanguageID() == null) {
            return false;
        }
        int index = getKeyboardIndex(context, keyboard.getKeyboardID(), keyboard.getLanguageID());
        if (index >= 0) {
            sKeyboards.set(index, keyboard);
        } else {
            sKeyboards.add(keyboard);
        }
        return true;
    }

    public static List<Keyboard> getKeyboardsList(Context context) {
        return new ArrayList<>(sKeyboards);
    }

    public static void setDefaultKeyboard(Keyboard keyboard) {
        sDefaultKeyboard = keyboard;
    }

    /** Index of the keyboard with these ids (the language id in any case), or -1. */
    public static int getKeyboardIndex(Context context, String keyboardID, String languageID) {
        for (int i = 0; i < sKeyboards.size(); i++) {
            Keyboard kb = sKeyboards.get(i);
            if (kb.getKeyboardID().equals(keyboardID) && kb.getLanguageID().equalsIgnoreCase(languageID)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean removeKeyboard(Context context, int position) {
        if (position < 0 || position >= sKeyboards.size()) {
            return false;
        }
        Keyboard removed = sKeyboards.remove(position);
        if (removed == sCurrentKeyboard) {
            sCurrentKeyboard = sDefaultKeyboard != removed ? sDefaultKeyboard : null;
        }
        if (removed == sDefaultKeyboard) {
            sDefaultKeyboard = null;
        }
        return true;
    }

    /** Selects the keyboard at the index and tells the listeners; false for an index out of range. */
    public static boolean setKeyboard(Context context, int position) {
        if (position < 0 || position >= sKeyboards.size()) {
            return false;
        }
        sCurrentKeyboard = sKeyboards.get(position);
        for (KeyboardEventHandler.OnKeyboardEventListener listener : new ArrayList<>(sListeners)) {
            listener.onKeyboardChanged(sCurrentKeyboard.getKeyboardID());
        }
        return true;
    }

    /** Adds the lexical model, or replaces the one with the same model and language ids. */
    public static boolean addLexicalModel(Context context, HashMap<String, String> lexicalModelInfo) {
        String modelId = lexicalModelInfo.get("lmId");
        String langId = lexicalModelInfo.get("langId");
        if (modelId == null || langId == null) {
            return false;
        }
        for (int i = 0; i < sLexicalModels.size(); i++) {
            HashMap<String, String> lm = sLexicalModels.get(i);
            if (modelId.equals(lm.get("lmId")) && langId.equalsIgnoreCase(lm.get("langId"))) {
                sLexicalModels.set(i, lexicalModelInfo);
                return true;
            }
        }
        sLexicalModels.add(lexicalModelInfo);
        return true;
    }

    /** Uses the first lexical model added for the language; false when there is none. */
    public static boolean registerAssociatedLexicalModel(String languageID) {
        for (HashMap<String, String> lm : sLexicalModels) {
            if (languageID != null && languageID.equalsIgnoreCase(lm.get("langId"))) {
                sAssociatedLexicalModel = lm;
                return true;
            }
        }
        return false;
    }

    public static void onResume() {
        sPaused = false;
    }

    public static void onPause() {
        sPaused = true;
    }

    public static void applyKeyboardHeight(Context context, int height, int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            KeyboardHeight_Context_Landscape_Current = height;
        } else {
            KeyboardHeight_Context_Portrait_Current = height;
        }
    }

    public static int getKeyboardHeight(Context context, int orientation) {
        int height = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? KeyboardHeight_Context_Landscape_Current : KeyboardHeight_Context_Portrait_Current;
        return height > 0 ? height : getDefaultKeyboardHeight(context);
    }

    /** The app's keyboard_height dimension, in pixels, as the engine reads it; else 250dp. */
    public static int getDefaultKeyboardHeight(Context context) {
        int id = context.getResources().getIdentifier("keyboard_height", "dimen", context.getPackageName());
        if (id != 0) {
            return (int) context.getResources().getDimension(id);
        }
        return (int) (DEFAULT_KEYBOARD_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static void applyInsetsToKeyboard(int leftWidthPx, int rightWidthPx, int bottomHeightPx) {
        sInsetLeft = leftWidthPx;
        sInsetRight = rightWidthPx;
        sInsetBottom = bottomHeightPx;
    }
}
