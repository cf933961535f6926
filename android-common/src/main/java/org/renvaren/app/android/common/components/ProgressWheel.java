package org.renvaren.app.android.common.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinning progress wheel shown in the middle of the screen over the current content, until
 * dismissed. Back does not close it.
 */
public class ProgressWheel extends Dialog {

    public ProgressWheel(Context context) {
        super(context);
        // The title feature must be requested before setContentView, or the system throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            // With no background and no dim, only the spinner shows; the content behind stays
            // visible and undimmed.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
    }

    /**
     * Callers keep the returned wheel to dismiss it, since Back cannot.
     */
    public static ProgressWheel show(Context context) {
        ProgressWheel wheel = new ProgressWheel(context);
        wheel.show();
        return wheel;
    }
}
