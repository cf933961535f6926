/*
 * Keyboard-app main activity that supplies the keyboard-height settings page and opens links into
 * the bundled keyboard docs in the keyboard engine's help viewer. For a docs link it takes the
 * keyboard ID from the first path segment, looks up that keyboard's name in the engine's list, and
 * starts the help activity. Other links go to the base activity.
 */
package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.keyboard.MainActivity;
import org.renvaren.app.android.common.components.OnSettingChangeListener;
import org.renvaren.app.android.common.fragment.CommonAdjustKeyboardHeightFragment;
import org.renvaren.app.android.common.keyboard.AdjustKeyboardHeightFragment;

public class AppMainActivity extends MainActivity {


    @Override
    public CommonAdjustKeyboardHeightFragment getSettingsResizeKeyboardFragment(int index, OnSettingChangeListener listener) {
        return AdjustKeyboardHeightFragment.newInstance(index, listener);
    }


    @Override
    protected void openWebsite(final String url) {
        if (url != null) {
            String normalizedUrl = url.replaceFirst("^file:/+", "");
            String docsPrefix = "android_asset/keyboard/docs/";
            if (normalizedUrl.startsWith(docsPrefix)) {
                String tail = normalizedUrl.substring(docsPrefix.length());
                int slash = tail.indexOf('/');
                // The ID is the text before the next slash, so k/a.html gives k; a tail with no
                // slash, such as index.html, or one starting with a slash gives null and no
                // lookup.
                String keyboardId = (slash > 0) ? tail.substring(0, slash) : null;
                String keyboardName = null;
                if (keyboardId != null) {
                    java.util.List<com.keyman.engine.data.Keyboard> kbds = com.keyman.engine.KMManager.getKeyboardsList(this);
                    if (kbds != null) {
                        for (com.keyman.engine.data.Keyboard kbd : kbds) {
                            if (keyboardId.equals(kbd.getKeyboardID())) {
                                keyboardName = kbd.getKeyboardName();
                                break;
                            }
                        }
                    }
                }
                android.content.Intent kmIntent = new android.content.Intent(this, com.keyman.engine.KMHelpFileActivity.class);
                // The name extra is left out when no keyboard matched or its name is empty.
                if (keyboardName != null && !keyboardName.isEmpty()) {
                    kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_KeyboardName, keyboardName);
                }
                kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_CustomHelpLink, normalizedUrl);
                startActivity(kmIntent);
                return;
            }
        }
        // A null URL or one outside the docs folder gets the base handling.
        super.openWebsite(url);
    }

}
