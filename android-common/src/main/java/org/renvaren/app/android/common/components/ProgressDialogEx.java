/*
 * Shows a progress dialog whose message text uses a given Typeface, applied once the dialog's
 * views exist.
 */
package org.renvaren.app.android.common.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Extends ProgressDialog to allow a Typeface to be specified
 */
public class ProgressDialogEx extends ProgressDialog {
    public ProgressDialogEx(Context context, Typeface typeface) {
        super(context);
        mTypeface = typeface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup must follow super.onCreate, when the platform message view exists. Without a
        // typeface or that view, the default font stays.
        final int messageId = android.R.id.message;
        TextView messageTextView = findViewById(messageId);
        if (messageTextView != null && mTypeface != null)
            messageTextView.setTypeface(mTypeface);
    }

    private Typeface mTypeface;
}
