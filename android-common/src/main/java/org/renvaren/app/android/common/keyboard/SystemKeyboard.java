/*
 * Hosts the Keyman engine as the system input method. The service's lifecycle and input callbacks
 * are forwarded to KMManager, which builds the keyboard view and handles the typing.
 */
package org.renvaren.app.android.common.keyboard;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.keyman.engine.KMManager;
import com.keyman.engine.KeyboardEventHandler;

/**
 * The app's keyboards offered as a system-wide input method (the service the manifest names
 * ".AppKeyboard"): the Keyman engine draws the keyboard and types into the editor in use.
 */
public class SystemKeyboard extends InputMethodService implements KeyboardEventHandler.OnKeyboardEventListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is added before the engine starts, and onDestroy removes it before the
        // engine stops, in the reverse order.
        KMManager.addKeyboardEventListener(this);
        KMManager.initialize(getApplicationContext(), KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM);
    }

    @Override
    public View onCreateInputView() {
        return KMManager.createInputView(this);
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        KMManager.onStartInput(attribute, restarting);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // Asks the engine to re-read the selection, so that its typing context follows the cursor
        // in the editor in use.
        KMManager.updateSelectionRange(KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KMManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // The listener is removed and the engine shut down before the service's own teardown runs.
        KMManager.removeKeyboardEventListener(this);
        KMManager.onDestroy();
        super.onDestroy();
    }

    /**
     * The keyboard events need no action here, and these empty handlers only meet the interface.
     */
    @Override
    public void onKeyboardLoaded(KMManager.KeyboardType keyboardType) {
    }

    @Override
    public void onKeyboardChanged(String newKeyboard) {
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardDismissed() {
    }
}
