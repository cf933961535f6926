/*
 * Adapts the shared popup manager to the dictionary app, passing the activity and lexicon to the
 * base class and selecting the font-size layout for text popups.
 */
package org.renvaren.app.android.dictionary.popup;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.popup.CommonPopupManager;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconPopupManager extends CommonPopupManager {
	public LexiconPopupManager(CommonBaseActivity activity, Lexicon app) {
		super(activity, app);
	}

	@Override
	protected int getTextPopupLayoutResourceId() {
		// The font-size layout is the resource returned whenever the base class requests a text
		// popup layout.
		return R.layout.popup_fontsize;
	}
}
