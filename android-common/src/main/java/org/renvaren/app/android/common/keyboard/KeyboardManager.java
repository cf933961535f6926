/*
 * Wraps an app's keyboard setup around Android's input method services. initialize stores the
 * context and app definition. addKeyboards, removeKeyboards and updateEnabledKeyboards read
 * keyboards and lexical models from that definition's config and pass each one through a per-item
 * hook, which does nothing in this class and can be overridden. The class can also open the system
 * input method settings or picker, and it checks by package name whether this app's input method
 * is enabled or is the current default.
 */
package org.renvaren.app.android.common.keyboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.keyboard.LexicalModels;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyboardManager {
    private AppDefinition mApp;
    private Context mContext;

    public KeyboardManager() { }

    /**
     * Must run before any method that reads mApp, such as addKeyboards; otherwise getKeyboards
     * throws on the null field.
     */
    public void initialize(Context context, AppDefinition app) {
        mApp = app;
        mContext = context;
    }

    public void addKeyboard(Keyboard keyboard) { }

    public void removeKeyboard(Keyboard keyboard) { }

    public void selectKeyboard(Keyboard keyboard) {}

    public void addLexicalModel(LexicalModel lexicalModel) { }

    public boolean hasReplacementEditTextComponent() {
        return false;
    }

    /**
     * Returns a plain AppCompatEditText, which matches hasReplacementEditTextComponent reporting
     * false.
     */
    public EditText createEditTextComponent(Context context) {
        return new AppCompatEditText(context);
    }

    /**
     * Keeps the keyboard clear of the system bars (sizes in pixels). Nothing to do without an
     * in-app keyboard.
     */
    public void applyInsetsToKeyboard(int leftWidthPx, int rightWidthPx, int bottomHeightPx) { }

    public AppDefinition getAppDefinition() { return mApp; }

    public Context getContext() { return mContext; }

    /**
     * Keyboards go first and lexical models second, so every keyboard hook runs before any model
     * hook.
     */
    public void addKeyboards() {
        for (Keyboard keyboard : getKeyboards()) {
            addKeyboard(keyboard);
        }
        addLexicalModels();
    }

    public void addLexicalModels() {
        for (LexicalModel model : getLexicalModels()) {
            addLexicalModel(model);
        }
    }

    public void removeKeyboards() {
        for (Keyboard keyboard : getKeyboards()) {
            removeKeyboard(keyboard);
        }
    }

    public boolean isKeyboardAdded(Keyboard keyboard) {
        return false;
    }

    /**
     * isKeyboardAdded returns false here, so every configured keyboard ends up disabled unless a
     * subclass overrides that check.
     */
    public void updateEnabledKeyboards() {
        for (Keyboard keyboard : getKeyboards()) {
            keyboard.setEnabled(isKeyboardAdded(keyboard));
        }
    }

    protected Keyboards getKeyboards() { return mApp.getAppConfig().getKeyboards(); }

    protected LexicalModels getLexicalModels() { return mApp.getAppConfig().getLexicalModels(); }

    public void onResume() { }

    public void onPause() { }

    /**
     * Opens the system screen where the user turns input methods on. It needs an Activity because
     * it launches a new screen.
     */
    public void showKeyboardSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        activity.startActivity(intent);
    }

    public void showKeyboardPicker() {
        InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService can return null, and in that case no picker is shown.
        if (imManager != null) {
            imManager.showInputMethodPicker();
        }
    }

    /**
     * Returns false when the service is missing or when no enabled input method shares this app's
     * package name. One match is enough, and the loop stops at the first one.
     */
    public boolean isThisKeyboardEnabledInDeviceSettings(Context context) {
        boolean enabled = false;

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Enabled means the keyboard has been turned on.
            // That's necessary, but not sufficient
            List<InputMethodInfo> imes = inputMethodManager.getEnabledInputMethodList();
            String packageLocal = context.getPackageName();
            for(InputMethodInfo inputMethod : imes) {
                String packageName = inputMethod.getPackageName();
                if(packageName.equals(packageLocal)) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * The setting holds a flattened component such as "pkg/.Ime". unflattenFromString gives
     * package "pkg" here, which is then compared with this app's package. A blank value gives
     * false, and so does a value without a slash, because unflattening it returns null.
     */
    public boolean isThisKeyboardChosenAsCurrentInputMethod(Context context) {
        // This means the user has actually selected the keyboard as the
        //    current default keyboard
        boolean result;

        String defaultIME = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        if (StringUtils.isNotBlank(defaultIME)) {
            ComponentName defaultInputMethod = ComponentName.unflattenFromString(defaultIME);
            if (defaultInputMethod != null) {
                result = defaultInputMethod.getPackageName().equals(context.getPackageName());
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
