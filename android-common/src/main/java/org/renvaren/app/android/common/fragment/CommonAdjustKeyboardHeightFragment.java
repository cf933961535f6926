/*
 * Dialog fragment with fields for a keyboard height setting and a change listener. The listener is
 * stored through setChangeListener, and the fragment is created through newInstance with no
 * arguments.
 */
package org.renvaren.app.android.common.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.renvaren.app.android.common.components.OnSettingChangeListener;

public  class CommonAdjustKeyboardHeightFragment extends  CommonDialogFragment  {

    private  static  final  String TAG = ("AdjustKbdHeight");
    public static  final String adjustKeyboardHeightKey = "CommonAdjustKeyboardHeight";

    public void setChangeListener(OnSettingChangeListener mChangeListener) {
        this.mChangeListener = mChangeListener;
    }

    private OnSettingChangeListener    mChangeListener;
     private Button resetButton = null;
    private ImageView sampleKeyboard = null;

    private SharedPreferences.Editor editor = null;

    private int  currentHeight = 0;
    private ViewGroup.LayoutParams   layoutParams;

    /**
     * Default constructor required for InstantiationException.
     */
    public CommonAdjustKeyboardHeightFragment() {}

    /**
     * Static factory with no arguments to pass, so no Bundle is set; the public empty constructor
     * lets the framework recreate the fragment on its own.
     */
    public static CommonAdjustKeyboardHeightFragment newInstance() {
        return new CommonAdjustKeyboardHeightFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Returning null means this method gives the dialog built by DialogFragment no content
        // view.
        return null;
    }


}
