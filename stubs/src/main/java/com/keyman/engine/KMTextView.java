// Stand-in for com.keyman.engine.KMTextView (Keyman Engine for Android, SIL; not served by Maven
// Central): the text field the in-app keyboard types into.
package com.keyman.engine;

import android.content.Context;
import android.widget.EditText;

public class KMTextView extends EditText {
    public KMTextView(Context context) {
        super(context);
    }
}
