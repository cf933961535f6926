// Stand-in for com.keyman.engine.KeyboardEventHandler (Keyman Engine for Android, SIL; not served by
// Maven Central): the listener the engine tells of keyboard events.
package com.keyman.engine;

public final class KeyboardEventHandler {
    private KeyboardEventHandler() {
    }

    public interface OnKeyboardEventListener {
        void onKeyboardLoaded(KMManager.KeyboardType keyboardType);

        void onKeyboardChanged(String newKeyboard);

        void onKeyboardShown();

        void onKeyboardDismissed();
    }
}
