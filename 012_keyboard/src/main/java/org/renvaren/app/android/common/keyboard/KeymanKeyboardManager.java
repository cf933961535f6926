/*
 * Adapts the app's keyboard configuration to the Keyman engine, which supplies on-screen keyboards
 * and predictive lexical models. initialize must run first: it starts the engine in in-app mode
 * and registers this object as the receiver of the engine's keyboard events. Keyboards and lexical
 * models are copied into string maps, given defaults, and added to the engine. Keyboards are then
 * found by keyboard and language id when they are selected, checked or removed.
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
    public void initialize(Context context, AppDefinition appDefinition) {
        super.initialize(context, appDefinition);
        KMManager.setDebugMode(true);
        KMManager.initialize(context, KMManager.KeyboardType.KEYBOARD_TYPE_INAPP);
        KMManager.addKeyboardEventListener(this);
    }

    @Override
    public void addKeyboard(Keyboard keyboardInfo) {
        super.addKeyboard(keyboardInfo);
        // Defaults are written into a copy, so the caller's keyboard config is left unchanged.
        HashMap<String, String> keyboardMap = new HashMap<>(keyboardInfo);

        // A keyboard with no packageId is added under the "cloud" package.
        if(!keyboardMap.containsKey("packageId")) {
            keyboardMap.put("packageId", "cloud"); //$NON-NLS-1$
        }
        // Font resolution: a name ending in .ttf in any case is used as the file itself, so
        // "Charis.TTF" passes through. Any other non-blank name is treated as a family, and the
        // file of its first variant is used. An unknown family or a blank name keeps
        // DejaVuSans.ttf.
        String font = "DejaVuSans.ttf";
        String fontName = keyboardMap.get("font");
        if(fontName != null && StringUtils.isNotBlank(fontName)) {
            if(fontName.toLowerCase().endsWith(".ttf"))
                font = fontName;
            else {
                Font fontInfo = getAppDefinition().getAppConfig()
                        .getFonts().getFirstFontVariantForFamily(fontName);
                if(fontInfo != null)
                    font = fontInfo.getFilename();
            }
        }
        keyboardMap.put("font", font);
        // text shown on the space bar
        switch(keyboardInfo.getSpaceBarType()) {
            case CUSTOM_TEXT:
                keyboardMap.put("displayName", keyboardInfo.getDisplayName());
                break;
            case LANGUAGE_NAME:
                keyboardMap.put("displayName", keyboardInfo.getLanguageName());
                break;
            case BLANK:
                keyboardMap.put("displayName", " ");
                break;
            default:
                break;
        }

        com.keyman.engine.data.Keyboard kbInfo = new com.keyman.engine.data.Keyboard(
            keyboardMap.get("packageId"),
            keyboardMap.get("kbId"),
            keyboardMap.get("kbName"),
            keyboardMap.get("langId"),
            keyboardMap.get("langName"),
            keyboardMap.get("version"),
            keyboardMap.get("CustomHelpLink"),
            keyboardMap.get("kmp"),
            true,
            keyboardMap.get("font"),
            keyboardMap.get("oskFont")
        );
        kbInfo.setDisplayName(keyboardMap.get("displayName"));
        KMManager.addKeyboard(getContext(), kbInfo);
        // The list holds exactly one entry only after the first keyboard is added, so only that
        // keyboard becomes the default. Later additions leave the default as it is.
        List<com.keyman.engine.data.Keyboard> kbList = KMManager.getKeyboardsList(getContext());
        if(kbList.size() == 1) {
            // set default keyboard
            KMManager.setDefaultKeyboard(kbList.get(0));
        }

    }

    @Override
    public void addLexicalModel(LexicalModel lexicalModel) {
        super.addLexicalModel(lexicalModel);

        // Gets the same "cloud" package default as keyboards, again on a copy.
        HashMap<String, String> lexicalModelMap = new HashMap<>(lexicalModel);
        if(!lexicalModelMap.containsKey("packageId")) {
            lexicalModelMap.put("packageId", "cloud"); //$NON-NLS-1$
        }
        KMManager.addLexicalModel(getContext(), lexicalModelMap);
    }

    public void removeKeyboard(Keyboard keyboard) {
        // A negative index means the engine has no keyboard with this id and language, so nothing
        // is removed.
        int index = KMManager.getKeyboardIndex(getContext(), keyboard.getKeyboardId(), keyboard.getLanguageId());
        if (index >= 0) {
            KMManager.removeKeyboard(getContext(), index);
        }
    }

    public boolean isKeyboardAdded(Keyboard keyboard) {
        int index = KMManager.getKeyboardIndex(getContext(), keyboard.getKeyboardId(), keyboard.getLanguageId());
        return index >= 0;
    }

    public boolean hasReplacementEditTextComponent() {
        return true;
    }

    /**
     * Text fields come from the engine's own text view, so the in-app keyboard can type into them.
     */
    public EditText createEditTextComponent(Context context) {
        return new KMTextView(context);
    }

    /**
     * The engine's event callbacks here and below are accepted and ignored.
     */
    public void onKeyboardLoaded(KMManager.KeyboardType keyboardType) {

    }

    public void onResume() {
        KMManager.onResume();
    }

    public void onPause() {
        KMManager.onPause();
    }

    public void selectKeyboard(Keyboard keyboard) {
        if (keyboard != null) {
            String keyboardId = keyboard.getKeyboardId();
            String languageId = keyboard.getLanguageId();
            int index = KMManager.getKeyboardIndex(getContext(), keyboardId, languageId);
            KMManager.setKeyboard(getContext(), index);
            // A lexical model is registered only when one for this language was added through
            // addLexicalModel.
            if (getLexicalModels().hasLanguage(languageId)) {
                KMManager.registerAssociatedLexicalModel(languageId);
            }
        }
    }

    public void onKeyboardChanged(String s) {

    }

    public void onKeyboardShown() {

    }

    public void onKeyboardDismissed() {

    }
}
